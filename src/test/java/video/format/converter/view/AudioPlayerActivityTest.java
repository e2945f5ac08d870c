/*
 * Drives the audio player screen under Robolectric, with a MediaPlayerService built by hand and
 * bound through the shadow application, playing real ffmpeg-made tones. Robolectric only records
 * started services, so idle hands each recorded start intent to the service and lets the main
 * looper run before and after. The tests tap list rows and drag seek bars with synthetic touch
 * events. They then check the playing track, the highlighted row, the share chooser, the delete
 * dialog, and behaviour when the screen is recreated and closed.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;
import video.format.converter.adapter.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test before the screen starts; idle delivers start intents to it.
     */
    private ServiceController<MediaPlayerService> service;

    /** As Android would: the service exists to be bound (each startService is handed on by the caller). */
    static ServiceController<MediaPlayerService> hostService(Application app) {
        // create() runs onCreate; the binder from onBind is what any bindService for this
        // component then receives.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.get().onBind(null));
        return service;
    }

    private void idle(int ms) {
        // Runs posted main-thread work for the given time first, so startService calls made in it
        // are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent started;
        // Delivers every start intent recorded so far, in order, with flags 0 and start id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        // Another 100 ms lets callbacks posted by onStartCommand run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Started as the start screen starts it. */
    private ActivityController<AudioPlayerActivity> start(String file) {
        // The extras the start screen puts in: the file path and the from-main flag.
        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("videofilename", file).putExtra("isfrommain", true);
        // setup() runs create, start and resume; idle(1000) then lets the service start and play.
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        idle(1000);
        return controller;
    }

    private static void tap(View row) {
        RecyclerView rv = (RecyclerView) row.getParent();
        // Row centre in the RecyclerView's coordinates, since a row's left and top are relative to
        // its parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up are sent to the RecyclerView, not the row, so the list's own touch handling
        // sees the tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View row(AudioPlayerActivity activity, String name) {
        // The child index follows the shown title order, so the row must be laid out to be found.
        return ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildAt(names(activity).indexOf(name));
    }

    private static List<String> names(AudioPlayerActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static void drag(SeekBar bar, float fraction) {
        // x lies at the given share of the track between the paddings: width 200, padding 10 each
        // side and 0.75 give 10 + 0.75 × 180 = 145.
        float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // The press starts at x 1, at the bar's left edge, so the move and release carry the thumb
        // to x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean highlighted(View row) {
        // The cast assumes a plain colour background; a row counts as highlighted only with the
        // selected colour and a visible seek bar.
        return ((ColorDrawable) row.getBackground()).getColor() == row.getContext().getColor(R.color.selected)
                && row.findViewById(R.id.sb_pos).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsPlaysPausesResumesSeeksSwitchesSharesAndDeletes() {
        MediaHost.install(app);
        service = hostService(app);
        File out = new File(Environment.getExternalStorageDirectory(), "VideoConverter");
        // a lies in the output folder and in the store, b only in the store, and c.wav only in the
        // folder.
        File a = TestMedia.audio(out, "a.mp3", 20);
        File b = TestMedia.audio(new File(app.getCacheDir(), "music"), "b.mp3", 20);
        TestMedia.audio(out, "c.wav", 1);
        MediaHost.register(a);
        MediaHost.register(b);

        // The media store's a and b, and the output folder's c: a, in both, is listed once.
        AudioPlayerActivity activity = start(a.getAbsolutePath()).get();
        assertEquals(List.of("a.mp3", "b.mp3", "c.wav"), names(activity));
        MediaPlayerService player = service.get();
        // The service's track title holds the full path of the file it plays.
        assertEquals(a.getAbsolutePath(), player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());
        assertTrue(highlighted(row(activity, "a.mp3")));

        // A tap on b switches tracks through the broadcast; its row is highlighted, its bar moves.
        tap(row(activity, "b.mp3"));
        idle(1000);
        assertEquals(b.getAbsolutePath(), player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());
        View rowB = row(activity, "b.mp3");
        assertTrue(highlighted(rowB) && !highlighted(row(activity, "a.mp3")));
        SeekBar bar = rowB.findViewById(R.id.sb_pos);
        int progress = bar.getProgress();
        idle(2000);
        // Progress must grow over two more seconds while b plays.
        assertTrue(bar.getProgress() > progress);

        // A second tap pauses, a third resumes.
        tap(rowB);
        idle(1000);
        int paused = player.getMediaPlayer().getCurrentPosition();
        assertFalse(player.isPlaying());
        idle(1000);
        // The position stays put across a second of idling while paused.
        assertEquals(paused, player.getMediaPlayer().getCurrentPosition());
        tap(rowB);
        idle(1000);
        assertTrue(player.isPlaying());
        assertTrue(player.getMediaPlayer().getCurrentPosition() > paused);

        // Dragging the bar seeks to its share of the track.
        drag(bar, 0.75f);
        idle(0);
        int duration = player.getMediaPlayer().getDuration();
        // Progress reads as a percentage: the position must lie within 1% of the duration of
        // progress × duration / 100.
        assertEquals(bar.getProgress() * duration / 100f, player.getMediaPlayer().getCurrentPosition(), duration / 100f);
        // A 75% drag must land above 60, so the thumb really moved.
        assertTrue(bar.getProgress() > 60);

        // Share sends the playing track through the FileProvider and stops playback.
        activity.findViewById(R.id.btnShare).performClick();
        idle(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // b sits under the cache directory, so its shared URI goes through the provider's cache
        // path.
        assertEquals(Uri.parse("content://mp.format.video.converter.pro.provider/cache/music/b.mp3"),
                share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertFalse(player.isPlaying());

        // Delete asks about the playing track, stops it, removes the file and returns to the start.
        tap(rowB);
        // Sharing stopped the player, so this tap on b starts it again before the delete.
        idle(500);
        assertTrue(player.isPlaying());
        activity.findViewById(R.id.btnDelete).performClick();
        idle(0);
        assertFalse(player.isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the file about to be deleted.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(b.getAbsolutePath()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(b.exists());
        assertTrue(a.exists());
        // A fresh screen no longer lists b, while a and c remain.
        assertEquals(List.of("a.mp3", "c.wav"), names(start(a.getAbsolutePath()).get()));
        assertTrue(activity.isFinishing());
        // After deleting, the screen finishes and starts the start screen.
        assertEquals(start_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileOutsideTheListPlaysThroughTheMediaExtraAndBackStopsIt() {
        MediaHost.install(app);
        service = hostService(app);
        File d = TestMedia.audio(new File(app.getCacheDir(), "in"), "d.mp3", 20);
        MediaHost.register(d);
        // Removing d's store row leaves the file playable but in no list, so only the intent extra
        // names it.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{d.getAbsolutePath()});

        ActivityController<AudioPlayerActivity> controller = start(d.getAbsolutePath());
        assertTrue(names(controller.get()).isEmpty());
        assertEquals(d.getAbsolutePath(), service.get().getCurrentTrack().getTitle());
        assertTrue(service.get().isPlaying());

        // Turned, the screen binds the playing service again, so its Back still stops it.
        controller.recreate();
        idle(1000);
        AudioPlayerActivity activity = controller.get();
        assertTrue(service.get().isPlaying());

        activity.findViewById(R.id.btnBack).performClick();
        // Back stops playback at once, without any idling.
        assertFalse(service.get().isPlaying());
        assertTrue(activity.isFinishing());
        assertEquals(start_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
        // After destroy, no connection is still bound and at least one was unbound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
