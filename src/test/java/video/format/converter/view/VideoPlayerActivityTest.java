package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mp.format.video.converter.pro.R;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void fullscreenRotatesLocksSkipsFadesTheHeaderAndKeepsThePosition() throws Exception {
        Intent intent = open(25, 5000L);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        FastVideoView view = player.findViewById(R.id.avp_video);
        idle(200);
        assertTrue(view.isPlaying());
        assertBetween(5000, 5300, view.getCurrentPosition());
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.avp_text)).getText().toString());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        View rotate = player.findViewById(R.id.iv_rotate);
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.getRequestedOrientation());
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        View indicator = player.findViewById(R.id.ll_fforward);
        long played = lead(view);
        doubleTap(view, view.getWidth() * 0.75f);
        assertBetween(10000 - 100, 10000 + 100, lead(view) - played);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_fforward).getVisibility());
        idle(1400);
        assertEquals(View.GONE, indicator.getVisibility());
        played = lead(view);
        doubleTap(view, view.getWidth() * 0.25f);
        assertBetween(-10000 - 100, -10000 + 100, lead(view) - played);
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_fbackward).getVisibility());
        idle(1400);

        player.findViewById(R.id.iv_lock).performClick();
        rotate.performClick();
        played = lead(view);
        doubleTap(view, view.getWidth() * 0.75f);
        touchUp(player.findViewById(R.id.btnBack));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertBetween(-100, 100, lead(view) - played);
        assertEquals(View.GONE, indicator.getVisibility());
        assertFalse(player.isFinishing());
        player.findViewById(R.id.iv_lock).performClick();
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View header = player.findViewById(R.id.ll_header);
        assertEquals(View.GONE, header.getVisibility());
        tap(view, 50);
        idle(1000);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(0.6f, header.getAlpha(), 0.01f);
        idle(2500);
        assertEquals(View.GONE, header.getVisibility());

        int position = view.getCurrentPosition();
        controller.pause();
        idle(2000);
        assertFalse(view.isPlaying());
        assertEquals(position, view.getCurrentPosition());
        controller.resume();
        idle(200);
        assertTrue(view.isPlaying());
        assertBetween(position, position + 300, view.getCurrentPosition());

        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        position = view.getCurrentPosition();
        FastVideoView again = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup(state).get().findViewById(R.id.avp_video);
        idle(200);
        assertTrue(again.isPlaying());
        assertBetween(position, position + 300, again.getCurrentPosition());
        touchUp(player.findViewById(R.id.btnBack));
        assertTrue(player.isFinishing());
    }

    /** A skip stops at the clip's ends (none at the end itself); a kept position of 100 ms or less gives way to the intent's. */
    @Test
    public void skipsStayWithinTheClipAndATinyKeptPositionIsIgnored() throws Exception {
        Intent intent = open(3, 0L);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        FastVideoView view = player.findViewById(R.id.avp_video);
        idle(3500);
        assertFalse(view.isPlaying());
        assertEquals(view.getDuration(), view.getCurrentPosition());
        doubleTap(view, view.getWidth() * 0.75f);
        assertEquals(View.GONE, player.findViewById(R.id.ll_fforward).getVisibility());
        assertEquals(view.getDuration(), view.getCurrentPosition());
        doubleTap(view, view.getWidth() * 0.25f);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_fforward).getVisibility());
        assertEquals(0, view.getCurrentPosition());

        Bundle state = new Bundle();
        state.putLong("current_position", 100L);
        view = Robolectric.buildActivity(VideoPlayerActivity.class, intent.putExtra("current_position", 1500L)).setup(state).get()
                .findViewById(R.id.avp_video);
        idle(100);
        assertBetween(1500, 1800, view.getCurrentPosition());
    }

    private static Intent open(int seconds, long position) throws Exception {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File video = TestMedia.video(Files.createTempDirectory("player").toFile(), "clip.mp4", seconds, 160, 120);
        MediaHost.register(video);
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("videofilename", video.getPath()).putExtra("current_position", position);
    }

    /** The position less the clock: it stays the same while playing, and a skip moves it. */
    private static long lead(FastVideoView view) {
        return view.getCurrentPosition() - SystemClock.uptimeMillis();
    }

    private static void assertBetween(long low, long high, long value) {
        assertTrue(low + " <= " + value + " <= " + high, value >= low && value <= high);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touchUp(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** Two taps 100 ms apart, then the seek it asks for. */
    private static void doubleTap(View v, float x) {
        tap(v, x);
        idle(100);
        tap(v, x);
        idle(50);
    }
}
