/*
 * Robolectric test that launches the home screen and gives the main looper one second so that work
 * queued at startup runs. It then expects the four menu buttons to be visible with text, the ad
 * banner to be gone, and the background video view to hold a player that loops and is playing.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startShowsHomeScreenAndLoopsBackgroundClip() {
        // The host is installed before the activity is built, because setup() takes the activity
        // through create, start and resume in one call.
        MediaHost.install(RuntimeEnvironment.getApplication());
        start_activity activity = Robolectric.buildActivity(start_activity.class).setup().get();
        // Without this idle, callbacks posted during startup would not have run yet when the
        // player is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        for (int id : new int[]{R.id.button_browse, R.id.button_media, R.id.button2, R.id.btn_more}) {
            Button button = activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.getText().length() > 0);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        FastVideoView background = activity.findViewById(R.id.mainVideoView);
        assertNotNull(background.getMediaPlayer());
        assertTrue(background.getMediaPlayer().isLooping());
        assertTrue(background.isPlaying());
    }
}
