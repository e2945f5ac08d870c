/*
 * End-to-end Robolectric tests of the cut and convert screen on generated clips, with output
 * checked by the ffprobe and ffmpeg command-line tools, which must be on the path. open() feeds a
 * picked file into start_activity and builds VideoCutActivity from the intent that follows.
 * Helpers set spinners, drag the trim slider, press Create and wait while pumping the main looper
 * alongside real sleeps. The tests cover video conversions, audio extraction, pause and continue,
 * cancel, a failing input, the output-folder dialog, codec choice and percent scaling. Run state
 * is read from static fields of VideoCutActivity and FFmpeg, and the "apprater" preferences are
 * checked for success and failure counts.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivoro.FFmpeg;
import com.video.converter.util.FileUtil;
import com.waynell.videorangeslider.RangeSlider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class VideoCutActivityTest {
    /**
     * Each test gets its own directory, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 3 s clip, known to the host. */
    private File clip() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File clip = TestMedia.video(tmp.getRoot(), "clip.mp4", 3, 160, 120);
        // The clip is registered so the host can resolve it when the picker result is handled.
        MediaHost.register(clip);
        return clip;
    }

    /** VideoCutActivity as start_activity opens it for the picker's answer, with its clip prepared. */
    static VideoCutActivity open(File media) {
        start_activity home = Robolectric.buildActivity(start_activity.class).setup().get();
        // Draining the intent queued during home's setup ensures that the next intent read is the
        // one the result triggers.
        shadowOf(home).getNextStartedActivity();
        // Delivers the picked file's Uri as a successful result under the request code
        // start_activity handles for the picker.
        home.onActivityResult(12346, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(media)));
        VideoCutActivity cut = Robolectric.buildActivity(VideoCutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling runs work posted during setup before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return cut;
    }

    /**
     * Items are matched by toString. If several match, the last one wins, and with no match the
     * selection is left unchanged.
     */
    private static void select(Activity a, int spinnerId, String item) {
        Spinner spinner = a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
            }
        }
        // The idle lets the selection listener run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the slider's left thumb (from its current place) to a share of its width. */
    private static void trimStart(Activity a, float share) {
        RangeSlider slider = a.findViewById(R.id.range_slider);
        float y = slider.getHeight() / 2f, x = share * slider.getWidth();
        long t = SystemClock.uptimeMillis();
        // Converts the left index to pixels, assuming indices span 0 to 10000 across the width.
        // For example, index 5000 on a 300-pixel slider starts the drag at x 150.
        float from = slider.getLeftIndex() / 10000f * slider.getWidth();
        // Down, move and up share one timestamp: the press lands on the thumb's current position
        // and is released at the target.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the main looper and real time run until done holds (at most 60 s). */
    public static void await(BooleanSupplier done) {
        // At most 600 rounds, each advancing the looper by 100 ms and sleeping 50 ms of real time,
        // which is 60 s of looper time. The final assert fails the test if done is still false.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses Create and waits for the next screen. */
    static Intent create(Activity a) {
        a.findViewById(R.id.btn_create).performClick();
        // peek leaves the intent queued, and the get below consumes it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** ffprobe's values, one a line, of the first stream of a kind (v, a), e.g. probe(f, "v", "stream=width"). */
    static String probe(File f, String stream, String entries) {
        try {
            // The selector picks the first stream of the kind. The nw=1:nk=1 option drops section
            // wrappers and keys, so each value sits on its own line, e.g. "h264\n352\n240". The
            // exit code is not checked, and errors go to stderr, leaving the output empty.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream + ":0", "-show_entries", entries,
                    "-of", "default=nw=1:nk=1", f.getPath()).start();
            return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses Create and, once the tool has written progress, Pause. */
    private static Button startAndPause(VideoCutActivity cut) {
        cut.findViewById(R.id.btn_create).performClick();
        File progress = new File(cut.getCacheDir(), "render_progress.txt");
        // Polls in 1 ms sleeps until the progress file has content and FFmpeg reports progress
        // above zero, so Pause lands mid-run. Running out of rounds does not fail here.
        for (int i = 0; i < 60000 && (progress.length() == 0 || FFmpeg.getProgress() <= 0); i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Button pause = cut.progressDialog.findViewById(R.id.btn_pause);
        pause.performClick();
        return pause;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void convertsTrimmedVideoWithProgressPauseAndResult() {
        VideoCutActivity cut = open(clip());
        // 240P with 4:3 is expected to give 352x240 at 15 fps, as probed below.
        select(cut, R.id.spinner_format, "avi");
        select(cut, R.id.spinner_resolution, "240P");
        select(cut, R.id.spinner_aspect, "4:3");
        select(cut, R.id.spinner_frames, "15");
        select(cut, R.id.spinner_vbitrate, "256k");
        // Trimming the first third of a 3 s clip leaves about 2 s, which is checked within 0.2 s.
        trimStart(cut, 1 / 3f);
        Intent share = create(cut);

        File avi = new File(share.getStringExtra("videofilename"));
        assertEquals(ShareVideoActivity.class.getName(), share.getComponent().getClassName());
        // Outputs are named format-index-source.ext inside a VideoConverter folder under the
        // target path, and the first one gets index 000.
        assertEquals(new File(FileUtil.getTargetPath(cut) + "VideoConverter", "avi-000-clip.avi"), avi);
        assertEquals("h264\n352\n240\n4:3\n15/1", probe(avi, "v", "stream=codec_name,width,height,display_aspect_ratio,r_frame_rate"));
        assertEquals(2.0, Double.parseDouble(probe(avi, "v", "stream=duration")), 0.2);
        // A successful run adds one to the rater's success count and posts one notification.
        assertEquals(1, cut.getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("convert_success", 0));
        NotificationManager nm = (NotificationManager) cut.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        ShareVideoActivity player = Robolectric.buildActivity(ShareVideoActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the hidden overlay starts playback.
        player.findViewById(R.id.avc_hidden_overlay).performClick();
        assertTrue(((FastVideoView) player.findViewById(R.id.cv_fastvideo)).isPlaying());

        // webm, 144P in portrait, whole length: pause holds the percent reached, continue finishes
        trimStart(cut, 0);
        select(cut, R.id.spinner_format, "webm");
        select(cut, R.id.spinner_resolution, "144P");
        select(cut, R.id.spinner_aspect, "Keep");
        // The orientation toggle gives a portrait result: 144P comes out 144 wide and 256 high.
        cut.findViewById(R.id.iv_orientation).performClick();
        Button pause = startAndPause(cut);
        ConversionProgressDialog progress = cut.progressDialog;
        assertEquals("Continue", pause.getText().toString());
        File webm = new File(VideoCutActivity.outputFile);
        // The test waits until a nonzero percent shows, then lets 1.5 s of real time pass. An
        // unchanged text and file size show that pause stops the work.
        await(() -> !text(progress, R.id.trans_text).equals("0.0 %"));
        String reached = text(progress, R.id.trans_text);
        long size = webm.length();
        long until = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > until);
        assertEquals(reached, text(progress, R.id.trans_text));
        assertEquals(size, webm.length());
        // The comma is replaced because a locale may print a decimal comma.
        double percent = Double.parseDouble(reached.replace(" %", "").replace(',', '.'));
        assertTrue(reached, percent > 0 && percent < 100);
        // The paused button now reads Continue, and pressing it again resumes the run to the end.
        pause.performClick();
        await(() -> shadowOf(cut).peekNextStartedActivity() != null);
        assertEquals(webm.getPath(), shadowOf(cut).getNextStartedActivity().getStringExtra("videofilename"));
        assertEquals("vp9\n144\n256", probe(webm, "v", "stream=codec_name,width,height"));
        assertEquals(2, cut.getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("convert_success", 0));
    }

    @Test
    public void aFailureReturnsHomeAndCancelDeletesPartialOutput() throws IOException {
        MediaHost.install(RuntimeEnvironment.getApplication());
        // A text file with an .mp4 name is expected to fail conversion.
        File bad = new File(tmp.getRoot(), "notes.mp4");
        try (FileWriter w = new FileWriter(bad, StandardCharsets.UTF_8)) {
            w.write("not a video");
        }
        VideoCutActivity failing = open(bad);
        Intent home = create(failing);
        assertEquals(start_activity.class.getName(), home.getComponent().getClassName());
        assertEquals("The conversion failed: this file could not be converted.", ShadowToast.getTextOfLatestToast());
        // The failed run leaves no output file, and the failure count rises to one.
        assertFalse(new File(VideoCutActivity.outputFile).exists());
        SharedPreferences rater = failing.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        assertEquals(1, rater.getInt("failed_count", 0));

        VideoCutActivity cut = open(clip());
        select(cut, R.id.spinner_format, "webm");
        startAndPause(cut);
        File partial = new File(VideoCutActivity.outputFile);
        // The partial output already exists while paused. Confirming cancel in the alert deletes
        // it, starts no screen and leaves the success count at zero.
        assertTrue(partial.exists());
        cut.progressDialog.findViewById(R.id.btn_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !cut.progressDialog.isShowing());
        assertEquals("Converting Video Canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(partial.exists());
        assertNull(shadowOf(cut).getNextStartedActivity());
        assertEquals(0, rater.getInt("convert_success", 0));
    }

    @Test
    public void extractsTrimmedAudioAsMp3WavAndMp2() {
        VideoCutActivity cut = open(clip());
        // In audio-only mode, the resolution spinner offers sample rates.
        cut.findViewById(R.id.cb_audio_only).performClick();
        select(cut, R.id.spinner_format, "mp3");
        select(cut, R.id.spinner_resolution, "22050");
        select(cut, R.id.spinner_bitrate, "96k");
        trimStart(cut, 1 / 3f);
        Intent player = create(cut);
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        File mp3 = new File(player.getStringExtra("videofilename"));
        assertEquals("mp3-000-clip.mp3", mp3.getName());
        assertEquals("mp3", probe(mp3, "a", "stream=codec_name"));
        // Like the video, the trimmed audio lasts about 2 s, checked within 0.15 s.
        assertEquals(2.0, Double.parseDouble(probe(mp3, "a", "format=duration")), 0.15);

        select(cut, R.id.spinner_format, "wav");
        File wav = new File(create(cut).getStringExtra("videofilename"));
        assertEquals("pcm_s16le\n22050", probe(wav, "a", "stream=codec_name,sample_rate"));
        assertEquals(2.0, Double.parseDouble(probe(wav, "a", "format=duration")), 0.15);

        // mp2 has no 11025 Hz: the rate is raised to 44100.
        select(cut, R.id.spinner_format, "mp2");
        select(cut, R.id.spinner_resolution, "11025");
        File mp2 = new File(create(cut).getStringExtra("videofilename"));
        assertEquals("mp2\n44100", probe(mp2, "a", "stream=codec_name,sample_rate"));
        // Back on the screen, Create again with the spinners as they are gives another mp2.
        assertEquals("mp2-001-clip.mp2", new File(create(cut).getStringExtra("videofilename")).getName());

        // the spinners' first picks keep the source's rate and bitrate: wav is still pcm_s16le
        select(cut, R.id.spinner_format, "wav");
        select(cut, R.id.spinner_resolution, "Keep Current");
        select(cut, R.id.spinner_bitrate, "Keep");
        assertEquals("pcm_s16le", probe(new File(create(cut).getStringExtra("videofilename")), "a", "stream=codec_name"));
    }

    @Test
    public void outputFolderIsTypedResetAndUsedByTheNextConversion() {
        VideoCutActivity cut = open(clip());
        // The settings dialog is expected to show the current target path.
        cut.findViewById(R.id.iv_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        TextView field = settings.findViewById(R.id.tv_target_path);
        assertEquals(FileUtil.getTargetPath(cut), field.getText().toString());
        settings.findViewById(R.id.btn_browse).performClick();
        // Without a file manager installed, browsing shows only a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have to install FileManager"));
        field.setText("/elsewhere/");
        settings.findViewById(R.id.btn_default).performClick();
        // Default resets the field to the external storage root plus a slash.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", field.getText().toString());

        String typed = new File(tmp.getRoot(), "out").getPath() + "/";
        field.setText(typed);
        // Okay closes the dialog and stores the typed path, which the next 3gp run then writes
        // under, as h263 at 176x144.
        settings.findViewById(R.id.btn_okay).performClick();
        assertFalse(settings.isShowing());
        assertEquals(typed, FileUtil.getTargetPath(cut));
        select(cut, R.id.spinner_format, "3gp");
        File out = new File(create(cut).getStringExtra("videofilename"));
        assertEquals(new File(typed + "VideoConverter", "3gp-000-clip.3gp"), out);
        assertEquals("h263\n176\n144", probe(out, "v", "stream=codec_name,width,height"));
    }

    @Test
    public void codecChoiceAndProgressScale() throws Exception {
        VideoCutActivity cut = open(clip());
        String h264 = new File(tmp.getRoot(), "clip.mp4").getPath();
        // The results are joined with spaces so that one assert checks all five containers in
        // order: copy for the first three, wm2 for wmv and mpeg2video for mpg.
        assertEquals("copy copy copy wm2 mpeg2video", String.join(" ", cut.resolveVideoCodec(h264, "mp4"),
                cut.resolveVideoCodec(h264, "MKV"), cut.resolveVideoCodec(h264, "webm"), cut.resolveVideoCodec(h264, "wmv"),
                cut.resolveVideoCodec(h264, "mpg")));
        assertEquals("copy mp2 adpcm_swf wav", String.join(" ", cut.resolveAudioCodec(h264, "mp4"),
                cut.resolveAudioCodec(h264, "mkv"), cut.resolveAudioCodec(h264, "flv"), cut.resolveAudioCodec(h264, "wav")));
        String mpeg4 = TestMedia.video(tmp.getRoot(), "old.avi", 1, 160, 120).getPath();
        File yuv444 = new File(tmp.getRoot(), "yuv444.mkv");
        // The exit code must be 0, and inheritIO shows ffmpeg's errors in the test log.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", h264, "-pix_fmt", "yuv444p", yuv444.getPath())
                .inheritIO().start().waitFor());
        // An mpeg4 source going into mov, and an h264 source in yuv444p going into mp4, are both
        // re-encoded to h264 rather than copied.
        assertEquals("h264 h264", cut.resolveVideoCodec(mpeg4, "mov") + " " + cut.resolveVideoCodec(yuv444.getPath(), "mp4"));

        // a trimmed run's percent is the tool's share of the whole input scaled by the trimmed share
        ConversionProgressDialog dialog = new ConversionProgressDialog(cut);
        dialog.show();
        // A maximum of 50 scales the tool's raw value: 25.0 shows as 25 / 50 = 50.0 %, and 60.0,
        // past the limit, shows as 100.0 %.
        dialog.setMaxProgress(50);
        File progress = new File(cut.getCacheDir(), "progress.txt");
        // The dialog is expected to read the progress file at the path set here.
        FFmpeg.setOutputPath(progress.getPath());
        for (String[] raw : new String[][]{{"25.0", "50.0 %"}, {"60.0", "100.0 %"}}) {
            Files.write(progress.toPath(), ("progress : " + raw[0] + " : %\n").getBytes(StandardCharsets.UTF_8));
            long until = System.currentTimeMillis() + 700;
            // 700 ms of real time gives the dialog's timer a chance to read the rewritten file.
            await(() -> System.currentTimeMillis() > until);
            assertEquals(raw[1], text(dialog, R.id.trans_text));
        }
        // The timer is stopped so that it does not keep polling after the test ends.
        dialog.stopTimer();
    }
}
