/*
 * Tests the result screen shown after a conversion, started with the extras the cut screen passes.
 * One long test covers playback, the info dialog, a fullscreen round trip that hands over the
 * position, sharing through the app's content provider, renaming and leaving. The other tests
 * cover sharing a file outside the app folders and where the screen goes on delete or back.
 * converted writes a 3 s 160x120 clip under external storage and registers it, so each test works
 * on a real file.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.player.library.MediaItem;
import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    @Test
    public void resultScreenPlaysShowsRenamesSharesAndGoesFullscreen() throws Exception {
        File video = converted("mp4-000-clip.mp4");
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, fromCut(video)).setup().get();
        LinearLayout strip = share.findViewById(R.id.cv_ll_range);
        // Scaling 56 by the clip's 160:120 ratio gives 8960/120, which integer division truncates
        // to 74.
        int thumbWidth = 56 * 160 / 120;
        // The strip fills in over time, so the looper is idled every 20 ms for up to about ten
        // seconds, until the first thumbnail has the expected width.
        for (int i = 0; i < 500 && (strip.getChildCount() == 0 || width(strip.getChildAt(0)) != thumbWidth); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("160x120", text(share, R.id.vid_resolution));
        assertEquals("00:03.000", text(share, R.id.vid_duration));
        // The expected size text comes from MediaItem's own formatting of the byte count, so the
        // check follows whatever formatSize produces.
        MediaItem size = new MediaItem();
        size.sizeLabel = Long.toString(video.length());
        size.formatSize();
        assertEquals(size.sizeLabel, text(share, R.id.vid_size));
        assertEquals("mp4-000-clip.mp4", text(share, R.id.tvFileName));
        // The last thumbnail must have the full width too.
        assertEquals(thumbWidth, width(strip.getChildAt(strip.getChildCount() - 1)));

        FastVideoView view = share.findViewById(R.id.cv_fastvideo);
        // A tap on the hidden overlay starts playback, and 500 ms of looper time lets it begin.
        share.findViewById(R.id.avc_hidden_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(view.isPlaying());

        share.findViewById(R.id.iv_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(video.getPath(), ((TextView) info.findViewById(R.id.tv_path)).getText().toString());
        info.findViewById(R.id.btn_okay).performClick();

        share.findViewById(R.id.avc_fullscreen).performClick();
        // Fullscreen starts the player for a result and passes the current position, which must be
        // at least the 500 ms played. It also pauses the local view.
        ShadowActivity.IntentForResult full = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), full.intent.getComponent().getClassName());
        assertEquals(video.getPath(), full.intent.getStringExtra("videofilename"));
        assertTrue(full.intent.getLongExtra("current_position", 0) >= 500);
        assertFalse(view.isPlaying());
        // Drained here so that the share checks below read the share start and not this one.
        shadowOf(share).getNextStartedActivity(); // the same start, from the plain queue
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, full.intent).setup().get();
        player.onBackPressed();
        // The player's back result is delivered by hand, after which playback must resume.
        shadowOf(share).receiveResult(full.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(view.isPlaying());

        share.findViewById(R.id.btnShare).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mp.format.video.converter.pro.provider", stream.getAuthority());
        // Opening the Uri through the resolver must give a descriptor whose size equals the file's
        // length.
        assertEquals(video.length(), share.getContentResolver().openFileDescriptor(stream, "r").getStatSize());

        share.findViewById(R.id.iv_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_target_name)).setText("renamed.mp4");
        // After the rename, the file on disk and the label take the new name, and the dialog
        // closes.
        rename.findViewById(R.id.btn_okay).performClick();
        assertTrue(new File(video.getParent(), "renamed.mp4").exists());
        assertFalse(video.exists());
        assertEquals("renamed.mp4", text(share, R.id.tvFileName));
        assertFalse(rename.isShowing());
        // Sharing again must now serve the renamed file.
        share.findViewById(R.id.btnShare).performClick();
        stream = ((Intent) shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(video.getParent(), "renamed.mp4").length(), share.getContentResolver().openFileDescriptor(stream, "r").getStatSize());

        // Back, on a screen that came from neither main nor the file manager, finishes it.
        share.findViewById(R.id.btnBack).performClick();
        assertTrue(share.isFinishing());
    }

    /** A video outside the app's folders (an SD card, a typed output folder) is shared through the provider too. */
    @Test
    public void sharesAVideoOutsideTheAppFolders() throws Exception {
        MediaHost.install(RuntimeEnvironment.getApplication());
        // The file lies under the app's data directory rather than the converter folder, yet it
        // must still get a provider Uri.
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getDataDir(), "card"), "clip.mp4", 1, 160, 120);
        ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, fromCut(video)).setup().get();
        share.findViewById(R.id.btnShare).performClick();
        Uri stream = ((Intent) shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mp.format.video.converter.pro.provider", stream.getAuthority());
        assertEquals(video.length(), share.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }

    /** Where the screen returns: home after a delete or back when it came from there, else to its caller. */
    @Test
    public void leavingReturnsToWhereTheScreenCameFrom() throws Exception {
        File video = converted("clip.mp4");
        ShareVideoActivity fromMain = Robolectric.buildActivity(ShareVideoActivity.class,
                fromCut(video).putExtra("isfrommain", true)).setup().get();
        // From main, deleting and confirming removes the file and returns home with CLEAR_TOP,
        // without an OK result.
        fromMain.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        Intent home = shadowOf(fromMain).getNextStartedActivity();
        assertEquals(start_activity.class.getName(), home.getComponent().getClassName());
        assertNotEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertNotEquals(Activity.RESULT_OK, shadowOf(fromMain).getResultCode());

        video = converted("clip2.mp4");
        ShareVideoActivity fromManager = Robolectric.buildActivity(ShareVideoActivity.class,
                fromCut(video).putExtra("fromfilemanager", true)).setup().get();
        // From the file manager, back returns home with a flag asking it to go to the file
        // manager, and the screen finishes.
        fromManager.findViewById(R.id.btnBack).performClick();
        home = shadowOf(fromManager).getNextStartedActivity();
        assertEquals(start_activity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("gotofilemanager", false));
        assertTrue(fromManager.isFinishing());
    }

    private static File converted(String name) {
        // Installing the host here lets this call be the first step of a test.
        MediaHost.install(RuntimeEnvironment.getApplication());
        File video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "VideoConverter"), name, 3, 160, 120);
        MediaHost.register(video);
        return video;
    }

    /** The extras VideoCutActivity gives the result screen. */
    private static Intent fromCut(File video) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class).putExtra("videofilename", video.getPath())
                .putExtra("isfrommain", false).putExtra("fromfilemanager", false);
    }

    private static int width(android.view.View thumb) {
        // Reads the drawable's intrinsic width, not the view's laid-out width.
        return ((ImageView) thumb).getDrawable().getIntrinsicWidth();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
