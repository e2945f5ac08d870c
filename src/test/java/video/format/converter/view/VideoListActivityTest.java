package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.player.library.MediaItem;
import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;
import video.format.converter.adapter.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    @Test
    public void convertedFilesOpenTheirScreenAndADeleteDropsTheRow() throws Exception {
        MediaHost.install(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File out = new File(Environment.getExternalStorageDirectory(), "VideoConverter");
        File video = TestMedia.video(out, "clip.mp4", 2, 160, 120);
        File audio = TestMedia.audio(out, "tone.mp3", 1);
        MediaHost.register(video);
        MediaHost.register(audio);

        start_activity home = Robolectric.buildActivity(start_activity.class).setup().get();
        home.findViewById(R.id.button2).performClick();
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        GridView grid = list.findViewById(R.id.VideogridView);
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(video.getPath(), ((MediaItem) grid.getAdapter().getItem(0)).fileName);
        assertEquals("160x120", ((MediaItem) grid.getAdapter().getItem(0)).resolution);
        assertEquals(audio.getPath(), ((MediaItem) grid.getAdapter().getItem(1)).fileName);

        // Deleting the audio of row 1 in the audio player drops that row, not row 0.
        grid.getChildAt(1).performClick();
        Intent player = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(audio.getPath(), player.getStringExtra("videofilename"));
        ServiceController<MediaPlayerService> service = AudioPlayerActivityTest.hostService(RuntimeEnvironment.getApplication());
        AudioPlayerActivity audioPlayer = Robolectric.buildActivity(AudioPlayerActivity.class, player).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        audioPlayer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.exists());
        shadowOf(list).receiveResult(player, shadowOf(audioPlayer).getResultCode(), shadowOf(audioPlayer).getResultIntent());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(video.getPath(), ((MediaItem) grid.getAdapter().getItem(0)).fileName);

        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ShareVideoActivity.class.getName(), opened.intent.getComponent().getClassName());
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, opened.intent).setup().get();
        share.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        shadowOf(list).receiveResult(opened.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertEquals(0, grid.getAdapter().getCount());
    }
}
