/*
 * Plays a video file or Uri on its own surface and also serves as the MediaController's
 * MediaPlayerControl. openVideo builds a fresh MediaPlayer and prepares it asynchronously;
 * onPrepared records the video size, applies the stored position and any pending start, then
 * notifies the listener. The surface callbacks and openVideo each attach the display only if the
 * other side already exists, so they can run in either order. position and startWhenPrepared carry
 * requests over an unprepared player, and over stopVideo, which releases the player. A gesture
 * detector turns single taps into showing or hiding the controller and passes double-tap events on
 * unless locked.
 */
package video.format.converter.view;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

/**
 * SurfaceView that owns its MediaPlayer. Setting a path prepares the player at once; the display
 * is attached whenever both the surface and the player exist, so playback does not wait for a
 * surface. Calls made before the player is prepared (seekTo, start) are kept and applied once it is.
 */
public class FastVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaController.MediaPlayerControl
{
    /** Fired after the player is prepared. */
    public interface PreparedListener {
        void onPrepared();
    }

    /**
     * Same callback as PreparedListener. Being its subtype keeps a lambda given to
     * setOnPreparedListener unambiguous.
     */
    public interface OnPreparedListener extends PreparedListener {
    }

    /** Single tap; show tells whether the controls are now shown. */
    public interface OnTouchedListener {
        void onTouched(boolean show);
    }

    /** The events of a double tap (down, moves and up of the second tap). */
    public interface OnDblTouchedListener {
        void onDblTouched(MotionEvent ev);
    }

    /**
     * Ten seconds, in milliseconds.
     */
    private static final int SKIP_MS = 10000;

    private MediaPlayer player = null;
    /**
     * Every call to player is guarded by this flag; it is cleared by release() and by a playback
     * error.
     */
    private boolean prepared = false;
    /**
     * Set by start() before preparation and cleared in onPrepared, so one start() call starts at
     * most once.
     */
    private boolean startWhenPrepared = false;
    /** Position to apply once prepared, and the position kept over pause and stop. */
    private int position = 0;
    private String path = null;
    /**
     * Null while no surface exists; openVideo then leaves attaching to surfaceCreated.
     */
    private SurfaceHolder surfaceHolder = null;
    /**
     * Both stay 0 until onPrepared, so onMeasure keeps the default size until then.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private boolean locked = false;
    private boolean controlsShown = false;
    /**
     * While null, showError does nothing.
     */
    private String errorMessage = null;

    private PreparedListener preparedListener = null;
    private MediaPlayer.OnCompletionListener completionListener = null;
    private OnTouchedListener touchedListener = null;
    private OnDblTouchedListener dblTouchedListener = null;
    private MediaController mediaController = null;
    private GestureDetector gestureDetector;

    public FastVideoView(Context context) {
        this(context, null);
    }

    public FastVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this callback the view would never learn of its surface and could not attach it
        // to the player.
        getHolder().addCallback(this);
        setFocusable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                controlsShown = !controlsShown;
                if (mediaController != null) {
                    if (controlsShown) mediaController.show(); else mediaController.hide();
                }
                if (touchedListener != null) touchedListener.onTouched(controlsShown);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                if (dblTouchedListener != null) dblTouchedListener.onDblTouched(e);
                return true;
            }
        });
    }

    /** Opens the path (a file path or a Uri string such as android.resource://pkg/id) and prepares it. */
    public void setVideoPath(String path) {
        this.path = path;
        // The new file starts at 0 and does not start by itself; the caller still has to call
        // start().
        position = 0;
        startWhenPrepared = false;
        openVideo();
    }

    private void openVideo() {
        // Frees any earlier player before making a new one, so only one exists at a time.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                requestLayout();
                // A position kept from seekTo, pause or stopVideo is applied here, which is how
                // resumeVideo continues where playback stopped.
                if (position > 0) mp.seekTo(position);
                if (startWhenPrepared) mp.start();
                startWhenPrepared = false;
                if (preparedListener != null) preparedListener.onPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("FastVideoView", "playback error " + what + "/" + extra + " for " + path);
                // Returning true keeps the player from also calling the completion listener after
                // the error.
                prepared = false;
                showError();
                return true;
            }
        });
        try {
            if (path.contains("://")) {
                player.setDataSource(getContext(), Uri.parse(path));
            } else {
                player.setDataSource(path);
            }
            if (surfaceHolder != null) player.setDisplay(surfaceHolder);
            // Returns at once; onPrepared runs later, so nothing after this call may assume the
            // player is ready.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.e("FastVideoView", "can't open " + path, e);
            showError();
        }
    }

    private void showError() {
        if (errorMessage != null) {
            new AlertDialog.Builder(getContext()).setMessage(Html.fromHtml(errorMessage))
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    private void release() {
        if (player != null) {
            // Clears prepared even when there is no player, so the flag cannot outlive the player.
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** The prepared player, or null before it is prepared. */
    public MediaPlayer getMediaPlayer() {
        return prepared ? player : null;
    }

    public void setOnPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnTouchedListener(OnTouchedListener listener) {
        touchedListener = listener;
    }

    public void setOnDblTouchedListener(OnDblTouchedListener listener) {
        dblTouchedListener = listener;
    }

    /** HTML shown in a dialog when the file can't be played. */
    public void setCustomeErrorMessage(String message) {
        errorMessage = message;
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) mediaController.hide();
        mediaController = controller;
        // The controller calls back into this view's MediaPlayerControl methods, not into the
        // MediaPlayer directly.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(this);
        controlsShown = false;
    }

    public void setDefaultMediaController(Context context) {
        setMediaController(new MediaController(context));
    }

    /** While locked, touches are taken and ignored. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void start() {
        // Before preparation the request is only recorded, and onPrepared carries it out.
        if (prepared) player.start(); else startWhenPrepared = true;
    }

    @Override
    public void pause() {
        // Also cancels a start queued before preparation; the position is saved only when
        // something was actually playing.
        startWhenPrepared = false;
        if (isPlaying()) {
            position = player.getCurrentPosition();
            player.pause();
        }
    }

    public void pausePlayback() {
        pause();
    }

    public void resumePlayback() {
        start();
    }

    /** Stops and releases the player, keeping the position for resumeVideo. */
    public void stopVideo() {
        if (prepared) {
            // The position is read before stop(), because it cannot be read once the player is
            // released.
            position = player.getCurrentPosition();
            player.stop();
        }
        release();
        startWhenPrepared = false;
    }

    /** Plays again from the kept position, preparing the path again after stopVideo. */
    public void resumeVideo() {
        // openVideo, unlike setVideoPath, leaves position alone, so onPrepared seeks to the kept
        // point and then honours the start queued just below.
        if (player == null && path != null) openVideo();
        start();
    }

    /** Moves SKIP_MS forward or back, within [0, duration]. Returns whether the position changed. */
    public boolean skip(boolean forward) {
        if (!prepared) return false;
        int current = player.getCurrentPosition();
        // Clamped to [0, duration], e.g. at 5000 ms back gives max(0, -5000) = 0; at 55000 of
        // 60000 forward gives min(60000, 65000) = 60000; when already at an end, target equals
        // current and false is returned.
        int target = Math.max(0, Math.min(player.getDuration(), current + (forward ? SKIP_MS : -SKIP_MS)));
        if (target == current) return false;
        seekTo(target);
        return true;
    }

    @Override
    public void seekTo(int ms) {
        // Stored even when unprepared, so a seek made before preparation is applied in onPrepared.
        position = ms;
        if (prepared) player.seekTo(ms);
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation the kept position is reported, so the controller shows where playback
        // will resume.
        return prepared ? player.getCurrentPosition() : position;
    }

    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public int getBufferPercentage() {
        // Reports the whole file as buffered once prepared.
        return prepared ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Works on an unprepared player too, since only a missing player gives 0.
        return player != null ? player.getAudioSessionId() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always returns true so the view keeps receiving the rest of each gesture; while locked,
        // the events are simply dropped.
        if (!locked) gestureDetector.onTouchEvent(ev);
        return true;
    }

    /** Keeps the video's aspect ratio inside the space given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no video size yet, getDefaultSize falls back to the measure spec's size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares aspect ratios without division: 1920x1080 in 1000x1000
            // gives 1920000 > 1080000, so height becomes 1000 * 1080 / 1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Attaches the surface if the player was created before it existed.
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Detaches the player so it does not keep drawing to a freed surface.
        if (player != null) player.setDisplay(null);
    }
}
