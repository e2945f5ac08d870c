package com.mivoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoPlayerActivity start(Intent intent) {
        MediaHost.install(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /** What Go handed to the player: its data source, or null when nothing was handed on. */
    private static String handedOn(VideoPlayerActivity activity) {
        Object player = ReflectionHelpers.getField(activity, "mediaPlayer");
        return ReflectionHelpers.getField(player, "dataSource");
    }

    private static boolean prepared(VideoPlayerActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mediaPlayer"), "prepared");
    }

    @Test
    public void goPlaysTheAddressFromTheIntentData() throws Exception {
        File clip = TestMedia.video(tmp.newFolder("my clips"), "a.mp4", 1, 160, 120);
        VideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));
        EditText field = activity.findViewById(R.id.uri);
        assertEquals("file://" + clip.getAbsolutePath(), field.getText().toString());

        activity.findViewById(R.id.go_button).performClick();
        assertEquals("file://" + clip.getAbsolutePath(), handedOn(activity));
        assertTrue(prepared(activity));
        assertNull(field.getError());
    }

    @Test
    public void sharedTextIsDecodedAndAnEmptyFieldStartsNothing() throws Exception {
        File clip = TestMedia.video(tmp.newFolder("clips"), "a b.mp4", 1, 160, 120);
        String encoded = clip.getAbsolutePath().replace(" ", "%20");
        VideoPlayerActivity activity = start(new Intent(Intent.ACTION_SEND, Uri.parse("file:///other.mp4"))
                .putExtra(Intent.EXTRA_TEXT, encoded));
        EditText field = activity.findViewById(R.id.uri);
        assertEquals(clip.getAbsolutePath(), field.getText().toString());

        field.setText("");
        activity.findViewById(R.id.go_button).performClick();
        assertEquals(activity.getString(R.string.uri_error), field.getError().toString());
        assertNull(handedOn(activity));
        assertFalse(prepared(activity));
    }
}
