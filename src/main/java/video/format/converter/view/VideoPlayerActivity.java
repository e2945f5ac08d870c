/*
 * Plays one video file full screen or, when started with the "GALLERY" marker, the clips of one
 * gallery in turn. onCreate wires touch, rotation, lock and completion handlers to a
 * FastVideoView, takes the source and start position from the intent extras or the saved state,
 * and starts playback. The lifecycle callbacks share savedPosition and wasPlaying: onPause and
 * onSaveInstanceState record where playback was, and onResume seeks back there, pausing again
 * unless the video had been playing. One Handler posts the delayed tasks that hide the seek
 * indicator and the landscape header, and each show method removes its pending task before posting
 * a new one.
 */
package video.format.converter.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.player.library.GalleryManager;
import com.mivoro.SoundManager;
import com.video.converter.util.MediaUtil;
import mp.format.video.converter.pro.R;

public class VideoPlayerActivity extends Activity {

    /**
     * Set before playVideo so the prepared listener starts the player, then cleared there; onPause
     * sets it only if the video was playing, and onResume pauses when it is false.
     */
    private boolean wasPlaying = false;
	/**
	 * Milliseconds that onResume seeks to; onPause, onConfigurationChanged and onSaveInstanceState
	 * update it only while the video plays, so a paused video keeps the last recorded position.
	 */
	private long savedPosition = 100L;
    /**
     * Selects the next rotation step in toggleRotation and cycles 0, 1, 2, 0: 0 forces landscape,
     * 1 forces portrait, 2 returns to unspecified.
     */
    private int orientationMode = 0;
    /**
     * Created while the activity is constructed on the main thread, so the posted hide tasks run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Gallery mode fields: currentItem stays null for a single file, which is how the completion
     * listener knows there is no next clip.
     */
    private GalleryManager playlist = null;
    private GalleryManager.Gallery currentItem = null;
    /**
     * Holds the gallery index from the intent at first, then the index of the current clip within
     * that gallery.
     */
    private int playlistIndex = 0;
    private int sortOrder = 0;

    /**
     * Converts 110 dp to pixels with the display density, e.g. a density of 2.0 gives 220 px of
     * top padding; hiding the header gives 0.
     */
    private void setVideoPadding(boolean isHidden) {
        RelativeLayout rlFvv = findViewById(R.id.rl_fvv);
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) rlFvv.getLayoutParams();
        int paddingDp = isHidden ? 0 : 110;
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                paddingDp,
                getResources().getDisplayMetrics()
        );
        rlFvv.setPadding(0, pad, 0, 0);
    }

    /**
     * Case 0 forces landscape without padding and case 1 forces portrait with padding. Case 2
     * leaves the choice to the system and sets the padding from the orientation the configuration
     * reports at that moment.
     */
    private void toggleRotation() {
        final ImageView iv_rotate = findViewById(R.id.iv_rotate);
        boolean hide = true;

        switch (orientationMode) {
            case 0:
                orientationMode++;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                iv_rotate.setImageResource(R.drawable.rotate_landscape);
                break;

            case 1:
                orientationMode++;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                iv_rotate.setImageResource(R.drawable.rotate_portrait);
                hide = false;
                break;

            case 2:
                orientationMode = 0;
                int orientation = getResources().getConfiguration().orientation;
                hide = (orientation == Configuration.ORIENTATION_LANDSCAPE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                iv_rotate.setImageResource(R.drawable.rotate_auto);
                break;
        }

        setVideoPadding(hide);
    }

    /**
     * Finishes the fade by taking the indicator out of the layout after its alpha has reached 0.
     */
    private Runnable hideSeekIndicatorTask = new Runnable() {
        @Override
        public void run() {
            LinearLayout llSeek = findViewById(R.id.ll_fforward);
            llSeek.setVisibility(View.GONE);
        }
    };

    /**
     * Removing the pending hide task first means repeated double taps restart the timer. The hide
     * runs 1350 ms later, 50 ms after the 1300 ms fade ends, so the view is removed only once
     * fully transparent.
     */
    private void showSeekIndicator(boolean forward) {
        final LinearLayout llSeek = findViewById(R.id.ll_fforward);
        final ImageView ivForward = findViewById(R.id.iv_fforward);
        final ImageView ivBackward = findViewById(R.id.iv_fbackward);

        handler.removeCallbacks(hideSeekIndicatorTask);

        if (forward) {
            ivForward.setVisibility(View.VISIBLE);
            ivBackward.setVisibility(View.INVISIBLE);
        } else {
            ivForward.setVisibility(View.INVISIBLE);
            ivBackward.setVisibility(View.VISIBLE);
        }

        llSeek.setAlpha(0.8f);
        llSeek.setVisibility(View.VISIBLE);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(llSeek, "alpha", 0.8f, 0.0f);
        fadeOut.setDuration(1300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeOut);

        animatorSet.start();

        handler.postDelayed(hideSeekIndicatorTask, 1350);
    }

    /**
     * The fullscreen and hide-navigation flags remove both system bars, and the layout flags keep
     * the content laid out as if they were absent, so the video does not shift when bars reappear.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE
        );

     }

    /**
     * While true, the back button, close text and rotate icon ignore input, but the lock icon
     * stays active so the screen can be unlocked; the same flag is passed to the video view.
     */
    private boolean locked = false;
    private void toggleLock() {
        final ImageView iv_lock = findViewById(R.id.iv_lock);

        locked = !locked;

        iv_lock.setImageResource(locked ? R.drawable.lock_closed : R.drawable.lock_open);

        FastVideoView fastVideoView = findViewById(R.id.avp_video);
        fastVideoView.setLocked(locked);
    }

    /**
     * The title is the text after the last slash; a path without one shows whole, since
     * lastIndexOf returns -1 and substring starts at 0.
     */
    private void playVideo(String videoFileName, long seekTo) {
        final TextView view_name = findViewById(R.id.avp_text);

        String videoName = videoFileName.substring(videoFileName.lastIndexOf("/") + 1);
        view_name.setText(videoName);

        FastVideoView fastVideoView = findViewById(R.id.avp_video);

        fastVideoView.setVideoPath(videoFileName);

        // A video already playing is stopped before seeking, so playback restarts from seekTo.
        if (fastVideoView.isPlaying()) {
            fastVideoView.stopVideo();
        }

        fastVideoView.seekTo((int) seekTo);
        fastVideoView.start();
    }

    /**
     * Rechecks orientation because the device may have turned to portrait during the delay, where
     * the header must stay visible.
     */
    private Runnable hideHeaderTask = new Runnable() {
        @Override
        public void run() {
            LinearLayout llHeader = findViewById(R.id.ll_header);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                llHeader.setVisibility(View.GONE);
                llHeader.setAlpha(0.0f);
            }
        }
    };

    /**
     * Only landscape auto-hides: showing fades the header from 0 to 0.6 alpha over 800 ms and
     * schedules a hide after 3000 ms. Portrait keeps it fully opaque whatever show is.
     */
    private void toggleHeader(boolean show) {
        final LinearLayout llHeader = findViewById(R.id.ll_header);

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            handler.removeCallbacks(hideHeaderTask);

            if (!show) {
                llHeader.setVisibility(View.GONE);
                llHeader.setAlpha(0.0f);
            } else {
                llHeader.setVisibility(View.VISIBLE);
                llHeader.setAlpha(0.0f);

                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(llHeader, "alpha", 0.0f, 0.6f);
                fadeIn.setDuration(800);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(fadeIn);

                animatorSet.start();

                handler.postDelayed(hideHeaderTask, 3000);
            }
        } else {
            llHeader.setVisibility(View.VISIBLE);
            llHeader.setAlpha(1.0f);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_video_player);
        // Every way out finishes this screen: a caller that asked for a result resumes its clip.
        setResult(RESULT_OK);

        final LinearLayout llHeader = findViewById(R.id.ll_header);
        final LinearLayout llName = findViewById(R.id.ll_name);

        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Starting in landscape hides the header and name rows and drops the top padding.
        if (isLandscape) {
            llHeader.setVisibility(View.GONE);
            llName.setVisibility(View.GONE);

            setVideoPadding(true);
        }

        Button button = findViewById(R.id.btnBack);
        // Returning true while locked consumes the touch; otherwise ACTION_UP finishes the screen
        // and false lets the button keep its normal press handling.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (locked)
                    return true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }

                return false;
            }
        });

        // Behaves like the back button: ignored while locked, finishes on release.
        TextView btnClose = findViewById(R.id.tvVideolistname2);
        btnClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (locked)
                    return true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }

                return false;
            }
        });

        final ImageView iv_rotate = findViewById(R.id.iv_rotate);
        iv_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked)
                    return;

                MediaUtil.performFeedback(iv_rotate, R.raw.click);
                toggleRotation();
            }
        });

        final ImageView iv_lock = findViewById(R.id.iv_lock);
        iv_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaUtil.performFeedback(iv_lock, R.raw.click);
                toggleLock();
            }
        });

        final FastVideoView videoView = findViewById(R.id.avp_video);
        // Taps on the video report whether the header should show, and toggleHeader applies it per
        // orientation.
        videoView.setOnTouchedListener(new FastVideoView.OnTouchedListener() {
            @Override
            public void onTouched(boolean show) {
                toggleHeader(show);
            }
        });

        // Starts the player only when a start was requested, then clears the request so later
        // preparations stay paused.
        videoView.setOnPreparedListener(new FastVideoView.OnPreparedListener() {
            @Override
            public void onPrepared() {
                if (wasPlaying) {
                    videoView.getMediaPlayer().start();
                }
                wasPlaying = false;
            }
        });

        // The tap side picks the direction: with a width of 1080, x = 700 exceeds 540 and skips
        // forward. The indicator shows only when skip returns true.
        videoView.setOnDblTouchedListener(new FastVideoView.OnDblTouchedListener() {
            @Override
            public void onDblTouched(MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        boolean isRight = ev.getX() > videoView.getWidth() / 2f;
                        if (videoView.skip(isRight)) {
                            showSeekIndicator(isRight);
                        }
                        break;
                }
            }
        });

        videoView.setDefaultMediaController(this);

        // The extras must contain "videofilename"; a missing "current_position" reads as 0.
        final String videoFileName = getIntent().getExtras().getString("videofilename");
        Long current_position = getIntent().getExtras().getLong("current_position");

        // A restored position of 100 ms or less is ignored, e.g. 80 keeps the intent value.
        if (savedInstanceState != null) {
            long restoredPosition = savedInstanceState.getLong("current_position", 0);
            if (restoredPosition > 100)
                current_position = restoredPosition;
        }

        String source = videoFileName;
        // In gallery mode current_position carries the gallery index, the first clip of the sorted
        // gallery becomes the source, and playback starts at 0.
        if (source.equals("GALLERY")) {
            playlist = new GalleryManager(this);
            playlist.loadGalleries();

            playlistIndex = current_position.intValue();
            sortOrder = Long.valueOf(getIntent().getExtras().getLong("sort_order")).intValue();

            currentItem = playlist.getGallery(playlistIndex);
            if (currentItem != null) {
                currentItem.refreshPaths(this, sortOrder);
                source = currentItem.getPath(0);

                source.isEmpty();
                playlistIndex = 0;
            }
            current_position = 0L;
        }

        // Moves to the next clip of the gallery; an empty path from getPath is taken as the end of
        // the list, and the index goes back to 0 without starting playback.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (currentItem == null)
                    return;

                playlistIndex++;
                String videoPath = currentItem.getPath(playlistIndex);

                if (!videoPath.isEmpty()) {
                    wasPlaying = true;
                    playVideo(videoPath, 0L);
                    savedPosition = 0L;
                } else {
                    playlistIndex = 0;
                }
            }
        });

        // Registers the click sound id with SoundManager and loads it; the empty listener means
        // playback does not wait for loading.
        SoundManager.init();
        List<Integer> soundIds = new ArrayList<>();
        soundIds.add(R.raw.click);
        SoundManager.getInstance().setSoundIds(soundIds);
        SoundManager.getInstance().loadSounds(this, new SoundManager.SoundLoadListener() {
            @Override
            public void onSoundsLoaded() {

            }
        });

        // first rotation step: landscape
        toggleRotation();

		// wasPlaying makes the prepared listener start playback, and savedPosition lets onResume
		// seek to the same start position.
		wasPlaying = true;
        playVideo(source, current_position);
        savedPosition = current_position;
	}

    /**
     * Called in place of recreation for configuration changes the activity handles itself. Resets
     * header alpha and cancels a pending hide so a landscape timer cannot hide the header after
     * turning to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LinearLayout llHeader = findViewById(R.id.ll_header);
        LinearLayout llName = findViewById(R.id.ll_name);
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            llHeader.setVisibility(View.GONE);
            llName.setVisibility(View.GONE);
        } else {
            llHeader.setVisibility(View.VISIBLE);
            llName.setVisibility(View.VISIBLE);
        }

        setVideoPadding(isLandscape);

        llHeader.setAlpha(1.0f);
        handler.removeCallbacks(hideHeaderTask);

        FastVideoView videoView = findViewById(R.id.avp_video);
        if (videoView.isPlaying())
            savedPosition = videoView.getCurrentPosition();
    }

    /**
     * Stops playback only if the video is still playing when the screen is destroyed.
     */
    @Override
	protected void onDestroy() {

		FastVideoView videoView = findViewById(R.id.avp_video);
		
		if (videoView.isPlaying())
			videoView.stopVideo();
		
		super.onDestroy();
	}

	/**
	 * A new MediaController is attached on each start, before super.onStart.
	 */
	@Override
	protected void onStart () {

		FastVideoView videoView = findViewById(R.id.avp_video);
		
		MediaController mediaController = new MediaController(this);
		
		videoView.setMediaController(mediaController);

        super.onStart();
	}

	/**
	 * Stops playback whenever the screen leaves view; onResume later seeks and resumes from
	 * savedPosition.
	 */
	@Override
	protected void onStop() {
		FastVideoView videoView = findViewById(R.id.avp_video);
		videoView.stopVideo();
		
		super.onStop();
	}

    /**
     * Reapplies the immersive flags each time focus returns, e.g. after a dialog or after the bars
     * were swiped in.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * wasPlaying is cleared first so it ends up true only if the video was playing at the moment
     * of pausing.
     */
    @Override
    public void onPause() {
        wasPlaying = false;

        FastVideoView videoView = findViewById(R.id.avp_video);

        if (videoView.isPlaying()) {
            savedPosition = videoView.getCurrentPosition();
            wasPlaying = true;
            videoView.pause();
        }

        super.onPause();
    }

    /**
     * Seeks, resumes, then pauses again if the video was not playing, so a paused clip reappears
     * at its frame without running.
     */
    @Override
    public void onResume() {
        super.onResume();

		FastVideoView videoView = findViewById(R.id.avp_video);
		
		videoView.seekTo((int) savedPosition);
		videoView.resumeVideo();
        if (!wasPlaying)
            videoView.pause();
    }

    /**
     * Written under the key onCreate reads; the long is boxed as a Long, which getLong reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FastVideoView videoView = findViewById(R.id.avp_video);

        if (videoView.isPlaying ()) 
			savedPosition = videoView.getCurrentPosition();

        // perform save playing position
        outState.putSerializable("current_position", savedPosition);
    }

    /**
     * Plays the click feedback on the rotate icon, then the default back handling finishes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "onBackPressed registered.", Toast.LENGTH_LONG).show();

        ImageView iv_rotate = findViewById(R.id.iv_rotate);
        MediaUtil.performFeedback(iv_rotate, R.raw.click);
        super.onBackPressed();
    }

}
