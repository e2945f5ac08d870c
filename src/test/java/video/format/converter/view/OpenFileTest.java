/*
 * Delivers activity results to a fresh home screen and checks which screen it starts and with what
 * extras. A picked video opens the cut screen, audio opens the audio player, a file-manager result
 * opens the cut screen flagged as such, and a missing file starts nothing. The second test replays
 * the lifecycle of a home screen returning from the picker and checks that its own clip ends up
 * stopped.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call builds a new home screen. The start queued during setup is drained first, so the
     * returned intent, or null when nothing started, comes only from the delivered result.
     */
    private Intent answer(int requestCode, Intent data) {
        start_activity home = Robolectric.buildActivity(start_activity.class).setup().get();
        shadowOf(home).getNextStartedActivity();
        home.onActivityResult(requestCode, Activity.RESULT_OK, data);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void pickerAndFileManagerResultsOpenTheRightScreen() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File video = TestMedia.video(tmp.getRoot(), "clip.mp4", 2, 160, 120);
        File audio = TestMedia.audio(tmp.getRoot(), "tone.mp3", 2);
        Uri videoUri = MediaHost.register(video);
        MediaHost.register(audio);

        // Request code 12346 carries the picked Uri in the data field.
        Intent cut = answer(12346, new Intent().setData(videoUri));
        assertEquals(VideoCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), cut.getStringExtra("videofilename"));
        assertEquals("160x120", cut.getStringExtra("videoresolution"));
        // Size is bytes over 1024 with two decimals; for example, 2048 bytes gives "2.00kB".
        assertEquals(String.format("%.2fkB", video.length() / 1024.0), cut.getStringExtra("videosize"));
        // A 2 s clip is shown as minutes, seconds and milliseconds.
        assertEquals("00:02.000", cut.getStringExtra("videoduration"));

        // This is a plain file Uri rather than the one register returned, so both forms must
        // resolve.
        Intent player = answer(12346, new Intent().setData(Uri.fromFile(audio)));
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(audio.getAbsolutePath(), player.getStringExtra("videofilename"));
        File wma = TestMedia.audio(tmp.getRoot(), "tone.wma", 2);
        MediaHost.register(wma);
        // A wma file also goes to the audio player.
        assertEquals(AudioPlayerActivity.class.getName(), answer(12346, new Intent().setData(Uri.fromFile(wma))).getComponent().getClassName());

        // Request code 12321 passes a path in the FileName extra instead of a Uri.
        Intent fromManager = answer(12321, new Intent().putExtra("FileName", video.getAbsolutePath()));
        assertEquals(VideoCutActivity.class.getName(), fromManager.getComponent().getClassName());
        assertEquals(true, fromManager.getBooleanExtra("fromfilemanager", false));

        // A file that was never created starts no screen.
        assertNull(answer(12346, new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.mp4")))));

        // metadata that can't be read: length and resolution come from ffprobe
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.getAbsolutePath()), new RuntimeException("no decoder"));
        // The cut screen must still get resolution and duration when the retriever throws for this
        // path.
        Intent probed = answer(12346, new Intent().setData(Uri.fromFile(video)));
        assertEquals("160x120", probed.getStringExtra("videoresolution"));
        assertEquals("00:02.000", probed.getStringExtra("videoduration"));
    }

    @Test
    public void aHomeScreenFinishedByAnOpenedFileLeavesItsClipStopped() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File video = TestMedia.video(tmp.getRoot(), "clip.mp4", 1, 160, 120);
        MediaHost.register(video);
        // Back from the picker, as Android would: start, the result, resume, then the stops of a finishing screen.
        ActivityController<start_activity> home = Robolectric.buildActivity(start_activity.class).setup().pause().stop().restart();
        home.get().onActivityResult(12346, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        home.resume().pause().stop();
        // Idling for a second lets any delayed start of playback run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((FastVideoView) home.get().findViewById(R.id.mainVideoView)).isPlaying());
    }
}
