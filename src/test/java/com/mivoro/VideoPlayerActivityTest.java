/*
 * Drives VideoPlayerActivity under Robolectric, with MediaHost installed and fake media files and
 * web responses. The helpers read the activity's mediaPlayer by reflection to see what Go handed
 * on and whether it is playing, and go clicks the button then waits on the main looper. The cases
 * cover a file from a view intent, a served web address, a missing file that only logs an error,
 * shared text that is decoded, and an empty field that sets an error and hands nothing on.
 */
package com.mivoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.TestWeb;
import mp.format.video.converter.pro.host.MediaHost;
import video.format.converter.view.VideoCutActivityTest;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoPlayerActivity start(Intent intent) {
        MediaHost.install(RuntimeEnvironment.getApplication());
        // setup() runs the activity through create, start and resume, so the intent is already
        // read when the views are queried.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /** What Go handed to the player: its data source, or null when nothing was handed on. */
    private static String handedOn(VideoPlayerActivity activity) {
        // mediaPlayer and its dataSource are private, so they are read by reflection.
        Object player = ReflectionHelpers.getField(activity, "mediaPlayer");
        return ReflectionHelpers.getField(player, "dataSource");
    }

    private static boolean playing(VideoPlayerActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mediaPlayer"), "playing");
    }

    /** Presses Go, then runs the main looper until done holds. */
    private static void go(VideoPlayerActivity activity, BooleanSupplier done) {
        activity.findViewById(R.id.go_button).performClick();
        VideoCutActivityTest.await(done);
    }

    @Test
    public void goPlaysTheIntentsFileAndAServedAddressButNotAMissingFile() throws Exception {
        File clip = TestMedia.video(tmp.newFolder("my clips"), "a.mp4", 1, 160, 120);
        VideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
        EditText field = activity.findViewById(R.id.uri);
        assertEquals("file://" + clip.getAbsolutePath(), field.getText().toString());
        go(activity, () -> playing(activity));
        assertTrue(playing(activity));
        assertNull(field.getError());

        // Web access goes to TestWeb, so the address below is answered with the clip's bytes.
        TestWeb.install();
        TestWeb.serve("https://clips.example/a.mp4", Files.readAllBytes(clip.toPath()));
        field.setText("https://clips.example/a.mp4");
        go(activity, () -> playing(activity));
        assertTrue(playing(activity));
        // The address has to reach the web layer unchanged as the first request.
        assertEquals("https://clips.example/a.mp4", TestWeb.requests().get(0));

        field.setText(new File(clip.getParentFile(), "gone.mp4").getPath());
        // A missing file is expected to log "Error: 1" under the activity's class name and leave
        // playback stopped.
        go(activity, () -> ShadowLog.getLogsForTag(VideoPlayerActivity.class.getName()).stream().anyMatch(l -> l.msg.equals("Error: 1")));
        assertFalse(playing(activity));
    }

    @Test
    public void sharedTextIsDecodedAndAnEmptyFieldStartsNothing() throws Exception {
        File clip = TestMedia.video(tmp.newFolder("clips"), "a b.mp4", 1, 160, 120);
        // Spaces are encoded as %20 in the shared text; the field is expected to show them
        // decoded.
        String encoded = clip.getAbsolutePath().replace(" ", "%20");
        // The shared text is expected to win over the intent's own data Uri.
        VideoPlayerActivity activity = start(new Intent(Intent.ACTION_SEND, Uri.parse("file:///other.mp4"))
                .putExtra(Intent.EXTRA_TEXT, encoded));
        EditText field = activity.findViewById(R.id.uri);
        assertEquals(clip.getAbsolutePath(), field.getText().toString());

        field.setText("");
        activity.findViewById(R.id.go_button).performClick();
        // An empty field is expected to set an error on the field and hand nothing on to the
        // player.
        assertEquals(activity.getString(R.string.uri_error), field.getError().toString());
        assertNull(handedOn(activity));
        assertFalse(playing(activity));
    }
}
