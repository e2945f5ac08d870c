/*
 * Checks the media info dialog that the cut screen's info icon opens, for a plain generated clip
 * and for a copy that carries spherical metadata. The spherical copy is built by walking the mp4
 * box tree through big-endian 32-bit size fields, which is ByteBuffer's default order. A uuid box
 * is inserted at the end of the video trak, and the sizes of that trak and of moov grow to match.
 * A second test muxes in a subtitle track with an external ffmpeg process. It also adds a raw
 * track to the shadow extractor before the dialog opens.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A copy of an mp4 (moov after mdat) with Spherical Video V1 metadata at the end of its video trak. */
    private static File spherical(File in, File out, String stereoMode) throws IOException {
        // Top-level boxes are walked from offset 0 by adding each box's 32-bit size. The loop
        // assumes that moov exists and that no box uses a 64-bit or zero size; otherwise it runs
        // past the buffer.
        ByteBuffer d = ByteBuffer.wrap(Files.readAllBytes(in.toPath()));
        int moov = 0, trak;
        while (!type(d, moov).equals("moov")) {
            moov += d.getInt(moov);
        }
        // Children of moov start 8 bytes past its header. A trak is taken only when its bytes
        // contain "vide", so a trak without that text, such as an audio one, is skipped.
        for (trak = moov + 8; !type(d, trak).equals("trak")
                || !new String(d.array(), trak, d.getInt(trak), StandardCharsets.ISO_8859_1).contains("vide"); ) {
            trak += d.getInt(trak);
        }
        byte[] xml = ("<?xml version=\"1.0\"?><rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true</GSpherical:Spherical>"
                + "<GSpherical:Stitched>true</GSpherical:Stitched><GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
                + "<GSpherical:StereoMode>" + stereoMode + "</GSpherical:StereoMode></rdf:SphericalVideo>").getBytes(StandardCharsets.UTF_8);
        // The new box is 4 size bytes, 4 type bytes and a 16-byte uuid, hence 24 plus the XML. It
        // goes at the trak's end and so becomes the trak's last child: a trak at offset 1000 of
        // size 500 gets it at 1500.
        int size = 24 + xml.length, at = trak + d.getInt(trak);
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put("uuid".getBytes(StandardCharsets.US_ASCII))
                .putLong(0xffcc8263f8554a93L).putLong(0x8814587a02521fddL).put(xml);
        // Sizes are raised in d before copying because the copies read d's backing array. Since
        // moov follows mdat, the inserted bytes shift no sample data.
        d.putInt(moov, d.getInt(moov) + size).putInt(trak, d.getInt(trak) + size);
        byte[] all = new byte[d.capacity() + size];
        System.arraycopy(d.array(), 0, all, 0, at);
        System.arraycopy(box.array(), 0, all, at, size);
        // Everything from the insert point on moves up by size bytes.
        System.arraycopy(d.array(), at, all, at + size, d.capacity() - at);
        Files.write(out.toPath(), all);
        return out;
    }

    private static String type(ByteBuffer d, int box) {
        // The type is the four ASCII bytes that follow a box's 4-byte size.
        return new String(d.array(), box + 4, 4, StandardCharsets.US_ASCII);
    }

    /**
     * Registers the file, opens the cut screen on it and taps its info icon, then returns the
     * latest dialog the shadows recorded.
     */
    private static Dialog info(File media) {
        MediaHost.register(media);
        VideoCutActivity cut = VideoCutActivityTest.open(media);
        cut.findViewById(R.id.iv_info).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTracksProbeValuesAndSphericalMetadata() throws IOException {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File plain = TestMedia.video(tmp.getRoot(), "plain.mp4", 2, 160, 120);
        Dialog d = info(plain);
        assertEquals(plain.getPath(), text(d, R.id.tv_path));
        assertEquals("160x120", text(d, R.id.tv_resolution));
        // Length shows with six decimals, and 4:3 is 160x120 divided by their common factor 40.
        assertEquals("2.000000", text(d, R.id.tv_length));
        assertEquals("4:3 ( sample 1:1 )", text(d, R.id.tv_aspect));
        assertEquals("25/1", text(d, R.id.tv_fps));
        assertEquals("h264 (H.264 / AVC / MPEG-4 AVC / MPEG-4 part 10)", text(d, R.id.tv_video_codec));
        assertEquals("mp4", text(d, R.id.tv_video_format));
        assertEquals("aac", text(d, R.id.tv_audio_codec));
        assertEquals("44.1 kHz", text(d, R.id.tv_sample_rate));
        assertEquals("mono", text(d, R.id.tv_audio_type));
        assertEquals("Not Tagged", text(d, R.id.tv_360_metadata));
        assertEquals(View.GONE, d.findViewById(R.id.ll_stereo_mode).getVisibility());
        // Bitrates depend on the encoder, so only a nonzero kb/s value is required.
        assertTrue(text(d, R.id.tv_video_bitrate).matches("[1-9]\\d* kb/s"));
        assertTrue(text(d, R.id.tv_audio_bitrate).matches("[1-9]\\d* kb/s"));
        // OK must dismiss the dialog.
        d.findViewById(R.id.btn_okay).performClick();
        assertFalse(d.isShowing());

        // The same clip with metadata added must switch the tag text and show the stereo mode row
        // that was hidden above.
        Dialog sd = info(spherical(plain, new File(tmp.getRoot(), "360.mp4"), "top-bottom"));
        assertEquals("Is Tagged", text(sd, R.id.tv_360_metadata));
        assertEquals(View.VISIBLE, sd.findViewById(R.id.ll_stereo_mode).getVisibility());
        assertEquals("top-bottom", text(sd, R.id.tv_360_stereomode));
    }

    @Test
    public void aSubtitleAfterTheAudioAndAnIntegerColorFormatKeepTheDetails() throws Exception {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File plain = TestMedia.video(tmp.getRoot(), "plain.mp4", 2, 160, 120);
        File srt = tmp.newFile("subs.srt"), subs = new File(tmp.getRoot(), "subs.mp4");
        Files.write(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello\n".getBytes(StandardCharsets.UTF_8));
        // Needs ffmpeg on the PATH. Both inputs are mapped and streams are copied, with the SubRip
        // text converted to mov_text for mp4, so the subtitle lands after the audio track.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", plain.getPath(), "-i", srt.getPath(), "-map", "0",
                "-map", "1", "-c", "copy", "-c:s", "mov_text", subs.getPath()).inheritIO().start().waitFor());
        MediaHost.register(subs);
        VideoCutActivity cut = VideoCutActivityTest.open(subs);
        // The extractor also reports a raw track whose color format is an integer, as MediaFormat keeps it.
        MediaFormat raw = MediaFormat.createVideoFormat("video/raw", 160, 120);
        raw.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
        // The track is added after the cut screen opened but before the info tap, so the dialog's
        // probe sees it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(subs.getPath()), raw, new byte[0]);
        cut.findViewById(R.id.iv_info).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The integer color format shows as its bare number, and the audio details must still be
        // filled in.
        assertEquals("21", text(d, R.id.tv_video_format));
        assertEquals("aac", text(d, R.id.tv_audio_codec));
        assertEquals("44.1 kHz", text(d, R.id.tv_sample_rate));
        assertTrue(text(d, R.id.tv_audio_bitrate).matches("[1-9]\\d* kb/s"));
    }
}
