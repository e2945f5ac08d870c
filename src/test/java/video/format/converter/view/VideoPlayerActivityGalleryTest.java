package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.video.converter.util.AlwaysSpinMe;
import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityGalleryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playAllPlaysTheGalleryInTurn() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        MediaHost.register(TestMedia.video(tmp.getRoot(), "a.mp4", 1, 160, 120));
        MediaHost.register(TestMedia.video(tmp.getRoot(), "b.mp4", 2, 320, 240));
        SelectVideoActivity library = SelectVideoActivityTest.start();
        for (int row = 0; row < 2; row++) {
            SelectVideoActivityTest.rowMenu(library, row, R.id.itm_gallery);
            SelectVideoActivityTest.enter(0, null);
        }
        SelectVideoActivityTest.selectEntry(library, 4);
        AlwaysSpinMe sort = library.findViewById(R.id.sp_sort);
        sort.setSelection(0);
        SelectVideoActivityTest.awaitLoad();
        sort.setSelection(0);
        SelectVideoActivityTest.awaitLoad();
        library.findViewById(R.id.btnPlayAll).performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("GALLERY", intent.getStringExtra("videofilename"));

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FastVideoView video = player.findViewById(R.id.avp_video);
        TextView name = player.findViewById(R.id.avp_text);
        assertEquals("b.mp4", name.getText().toString());
        assertTrue(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("a.mp4", name.getText().toString());
        assertTrue(video.isPlaying());
        assertEquals(1000, video.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("a.mp4", name.getText().toString());
        assertFalse(video.isPlaying());
    }
}
