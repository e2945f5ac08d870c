/*
 * Shows one video file with playback, a strip of frame thumbnails under a range slider, file
 * details, and buttons to go fullscreen, delete, share, rename and show info. onCreate reads the
 * file name and wires the views. When the video view reports it is prepared, prepareThumbnails
 * sizes and adds placeholder image views and fills the details. ThumbnailTask then extracts frames
 * in the background and swaps them into those placeholders by view id. The static durationMs and
 * videoInfo are shared by the slider listener, frame extraction and the dialogs. Ads are created
 * only when MediaUtil.isSoundSupported() returns false.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mivoro.AdManager;
import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;
import com.waynell.videorangeslider.RangeSlider;

import app.player.library.Label;
import app.player.library.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import mp.format.video.converter.pro.R;

public class ShareVideoActivity extends Activity {
    /**
     * Last left-thumb value from the slider, on the 0..10000 scale the listener divides by, not a
     * time; a seek happens only when a new value differs from it.
     */
    private static long lastSeekPosition;
    /**
     * Video length in milliseconds, set in prepareThumbnails from the video view; it stays 0 until
     * then, so earlier slider moves seek to 0.
     */
    private static long durationMs;
    /**
     * Details of the shown file: fileName from the intent, plus the duration, resolution and size
     * labels that updateInfoViews shows.
     */
    static MediaItem videoInfo = new MediaItem();
    /**
     * Created in onCreate, acquired in onResume and released in onPause.
     */
    private PowerManager.WakeLock wakeLock = null;
    private FastVideoView videoView = null;
    MediaInfoDialog infoDialog = null;
    RenameDialog renameDialog = null;
    /**
     * Extracts thumbnails off the UI thread, then sets them into the placeholder views that
     * prepareThumbnails created with ids from 16666 upward.
     */
    private class ThumbnailTask extends AsyncTask<Integer, Void, Integer>
    {
        ArrayList<Bitmap> frames = null;

        int frameCount = 0;

        @Override
        protected Integer doInBackground(Integer... params) {
            // Counts outside 1..100 fall back to 8, the same rule prepareThumbnails applies.
            frameCount = params[0];
            if (frameCount < 1 || frameCount > 100) frameCount = 8;
            frames = extractFrames(frameCount);
            // The integer result is not used; onPostExecute checks the frames field instead.
            if (frames != null) return 1;
            return 0;
        }

        protected void onPostExecute(Integer result) {
            // Null means extraction threw, so the dummy placeholders stay as they are.
            if (frames == null) return;

            for (int index = 0; index < frames.size(); ++index) {
                // Views are matched by list index: frame 0 goes to id 16666, frame 1 to 16667 and
                // so on. A view that is not found is skipped.
                ImageView iv = findViewById(16666+index);
                if (iv == null) continue;
                Bitmap bm = frames.get(index);
                // Each placeholder is resized to the exact bitmap size, so the strip keeps the
                // scaled thumbnail dimensions.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                lp.gravity = Gravity.CENTER;
                lp.height = bm.getHeight();
                lp.width = bm.getWidth();
                iv.setLayoutParams(lp);
                iv.setMaxHeight(bm.getHeight());
                iv.setMaxWidth(bm.getWidth());
                iv.setMinimumHeight(bm.getHeight());
                iv.setMinimumWidth(bm.getWidth());
                iv.setAdjustViewBounds(true);
                iv.setImageBitmap(frames.get(index));
            }
        }
    }

    private boolean resumeAfterPlayback = false;
    private boolean fromMainScreen = false;
    private boolean fromFileManager = false;
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    
    /**
     * Returns up to the requested number of bitmaps, spaced evenly over durationMs and each scaled
     * to thumbWidth by thumbHeight; those sizes must already be set by prepareThumbnails. Frames
     * the retriever cannot decode are left out, so the list can be shorter than asked. Returns
     * null if the retriever throws a RuntimeException.
     */
    private ArrayList<Bitmap> extractFrames(int frames) {
        ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Example: a 10000 ms video with 8 frames gives a step of 1250 ms.
            double stepMs = ((double)durationMs) / ((double)frames);
            mmr.setDataSource(videoInfo.fileName);
            Bitmap frame = mmr.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            for(int index = 0; index < frames; ++index) {
                long milsec = (long) (index * stepMs);
                // getFrameAtTime takes microseconds, so index 3 in the example becomes 3750 ms,
                // that is 3750000 µs.
                milsec *= 1000;
                // The first frame, at time 0, is taken at 100000 µs (0.1 s) instead.
                if (milsec == 0) milsec = 100000;
                frame = mmr.getFrameAtTime(milsec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    // The scaled copy is what goes into the list; filter false scales without
                    // bilinear filtering.
                    frame = Bitmap.createScaledBitmap(frame, thumbWidth, thumbHeight, false);
                    bms.add(frame);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on both success and failure;
                // release declares IOException on newer platform levels, hence the catch.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bms;
    }
    
    /**
     * Copies the videoInfo labels into the detail views, then shows the bare file name.
     */
    private void updateInfoViews() {
        ((TextView)findViewById(R.id.vid_resolution)).setText(videoInfo.resolution);
        ((TextView)findViewById(R.id.vid_duration)).setText(videoInfo.mimeType);
        ((TextView)findViewById(R.id.vid_size)).setText(videoInfo.sizeLabel);

        TextView tvFName = findViewById(R.id.tvFileName);
        // Keeps the part after the last slash: "/sdcard/Movies/a.mp4" gives "a.mp4". With no
        // slash, lastIndexOf returns -1 and the whole name is kept.
        String fname = videoInfo.fileName.substring(videoInfo.fileName.lastIndexOf("/")+1);
        tvFName.setText(fname);
    }
    
    /**
     * Only the left thumb is drawn and used, as a seek position.
     */
    private void setupRangeSlider() {
        RangeSlider slider = findViewById(R.id.range_slider);
        slider.setDrawRightThumb(false);
        slider.setRangeChangeListener(new RangeSlider.a(){

            @Override
            public void a(RangeSlider rangeSlider, int left, int right) {
                // The left value is a fraction of 10000: left 2500 on a 60000 ms video gives 15000
                // ms.
                long ltime = (long) ((((double)left) / 10000.0) * (double)durationMs);
                // Seeking only on a changed value avoids repeated seeks when the listener reports
                // the same position again.
                if (lastSeekPosition != left) {
                    videoView.seekTo((int)ltime);
                }
                lastSeekPosition = left;
            }
            
        });
    }
    
    /**
     * Opens VideoPlayerActivity at the current position, or at 100 ms when not playing, and pauses
     * playback here. Request code 123 is matched in onActivityResult, and resumeAfterPlayback
     * records whether to restart playback on return.
     */
    private void openFullscreen() {
        long pos = 100;
        Intent intent = null;
        if (videoView.isPlaying()) {
            pos = videoView.getCurrentPosition();
            videoView.pause();
            resumeAfterPlayback = true;
        } else {
            resumeAfterPlayback = false;
        }
        intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("videofilename", videoInfo.fileName);
        intent.putExtra("current_position", pos);
        startActivityForResult(intent, 123);
    }

    /**
     * Must run after the video is prepared and the slider is laid out, since it reads the player's
     * video size and the slider's width and height. It sets durationMs and the thumbnail size,
     * fills videoInfo and the detail views, and sizes the video view. It then adds placeholder
     * image views with ids 16666 + index and returns their count for ThumbnailTask.
     */
    private int prepareThumbnails()
    {
        long duration = videoView.getDuration();
        durationMs = duration;

        MediaPlayer mp = videoView.getMediaPlayer();
        double mpWidth = mp.getVideoWidth();
        double mpHeight = mp.getVideoHeight();
        // Clamping the height to at least 1 keeps the aspect-ratio division from dividing by zero.
        if (mpHeight <= 1.0)
        {
            mpHeight = 1.0;
        }

        RangeSlider slider = findViewById(R.id.range_slider);

        int sliderWidth = slider.getWidth();

        double dheight = slider.getHeight();
        // Each thumbnail is as tall as the slider and keeps the video's aspect ratio: a 120 px
        // slider and a 1920x1080 video give about 213 px wide.
        double dthumbWidth = dheight * (mpWidth / mpHeight );
        thumbHeight = slider.getHeight();
        thumbWidth = (int) dthumbWidth;

        // Enough thumbnails to cover the slider, plus one: a 1000 px slider with 213.33 px
        // thumbnails gives 4 + 1 = 5.
        int thumbCount = (int) (((double)sliderWidth) / dthumbWidth) + 1;

        // If the video width is 0 while the slider has width, the division is infinite. The cast
        // then gives Integer.MAX_VALUE, and adding 1 overflows below 1, so this case also falls
        // back to 8.
        if (thumbCount < 1 || thumbCount > 100) thumbCount = 8;

        File file = new File(videoInfo.fileName);
        // The duration text is stored in the mimeType field, which updateInfoViews shows in the
        // duration view.
        videoInfo.mimeType = videoInfo.formatDuration(duration);
        videoInfo.resolution = String.format("%dx%d", (int)mpWidth, (int)mpHeight);
        // The raw byte count is stored first, and formatSize is then called on videoInfo.
        videoInfo.sizeLabel = Long.toString(file.length());
        videoInfo.formatSize();
        updateInfoViews();

        FastVideoView cvv        = findViewById(R.id.cv_fastvideo);
        RelativeLayout.LayoutParams lp  = (RelativeLayout.LayoutParams)cvv.getLayoutParams();
        // Landscape video fills the width, otherwise it fills the height; the existing layout
        // params object is changed in place.
        if (mpWidth > mpHeight)
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        else
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // One placeholder bitmap is shared by every image view until ThumbnailTask replaces it.
        Bitmap dummy = BitmapFactory.decodeResource(this.getResources(), R.drawable.video_dummy_150);

        LinearLayout ll = findViewById(R.id.cv_ll_range);
        for (int index = 0; index < thumbCount; ++index)
        {
            ImageView iv = new ImageView(this);
            ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(thumbWidth, thumbHeight);
            iv.setLayoutParams(lp2);
            iv.setAdjustViewBounds(true);
            iv.setImageBitmap(dummy);
            iv.setId(16666 + index);
            ll.addView(iv);
        }
        return thumbCount;
    }
    public void deleteVideoFile(String filename){
    	FileUtil.deleteMediaFile(this,filename);
    }
    
    /**
     * Pauses playback and asks for confirmation; on yes the file is deleted. When opened from the
     * main screen, it finishes and returns to start_activity with the activities above it cleared.
     * Otherwise it returns RESULT_OK with the list position it was given, so the caller can drop
     * that entry.
     */
    public void showDeleteDialog() {
    	if (videoView.isPlaying()) videoView.pausePlayback();
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	Intent intent = null;
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                        deleteVideoFile(videoInfo.fileName);
                        if (fromMainScreen) {
	                        finish();
	                        intent = new Intent(ShareVideoActivity.this, start_activity.class);
	                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                        startActivity(intent);
                        } else {
	                        intent  = new Intent();
	                        // The position extra comes from VideoListActivity, which removes this
	                        // index from its list on request code 99.
	                        intent.putExtra("position", getIntent().getIntExtra("position", 0));
	                        ShareVideoActivity.this.setResult(RESULT_OK,intent);
	                        finish();
                        }
                        break;

                case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        String msgYNConfirmation = getResources().getString(R.string.str_delete_this_video, videoInfo.fileName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setMessage(msgYNConfirmation).setPositiveButton("Yes", dialogClickListener)
		        .setNegativeButton("No", dialogClickListener).show();
    }
    
    /**
     * Handles the return from fullscreen (request 123); playback resumes only if it was playing
     * when fullscreen opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 123) {
                Toast toast = Toast.makeText(this, "returned playing video", Toast.LENGTH_LONG);
                toast.show();
                if (resumeAfterPlayback) {
                    videoView.resumePlayback();
                }
            }
        }
    }
    /**
     * When opened from the main screen or the file manager, start_activity is brought to the front
     * first; gotofilemanager tells it whether to open its file manager. The default handling then
     * finishes this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = null;
        if (fromMainScreen || fromFileManager)
        {
            intent = new Intent(this, start_activity.class);
            intent.putExtra("gotofilemanager", fromFileManager);
        }
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share);
        // Ads are created only when this check is false; otherwise the ad container is hidden and
        // adBanner and adInterstitial stay null.
        if (MediaUtil.isSoundSupported())
        {
            ViewGroup adView = findViewById(R.id.adView);
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);

        } else {
            adBanner = AdManager.createBanner(R.id.adView, this);
            adInterstitial = AdManager.createInterstitial(this);
            // Both failure and dismissal route to onAdUnavailable, which does nothing.
            if (adInterstitial != null) adInterstitial.setListener(new AdManager.AdListener() {

                @Override
                public void onAdFailed(int error, String msg) {
                    Log.e("ShareVideoActivity :: ", "InterstitialAd :: onAdFailedToLoad[" + error + "] = " + msg);
                    onAdUnavailable();
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdDismissed() {
                    onAdUnavailable();
                }
            });
        }

    	wakeLock = MediaUtil.createWakeLock(this);
    	// Placeholder labels, shown until prepareThumbnails fills in the real values.
    	videoInfo.resolution = "0x0";
        videoInfo.mimeType = "00:00";
        videoInfo.sizeLabel = "0B";
        
        
        videoView = findViewById(R.id.cv_fastvideo);
        // After a configuration change the file name comes from the retained Label. Otherwise it
        // comes from the intent extra "videofilename", and getExtras() must not be null.
        Label ltext = (Label)getLastNonConfigurationInstance();
        if (ltext != null)
        {
        	videoInfo.fileName = ltext.getText();
        } else {
        	videoInfo.fileName = getIntent().getExtras().getString("videofilename");
        }

        fromMainScreen = getIntent().getExtras().getBoolean("isfrommain", false);
        fromFileManager = getIntent().getExtras().getBoolean("fromfilemanager", false);

        videoView.setVideoPath(videoInfo.fileName);
        // Positions the player 100 ms in before playback starts.
        videoView.seekTo( 100 );
        videoView.setDefaultMediaController( this );
        
        File file = new File(videoInfo.fileName);
        // The size is filled in now when the file exists, and set again once the video is
        // prepared.
        if (file.exists()){
        	videoInfo.sizeLabel = Long.toString(file.length());
        	videoInfo.formatSize();
        }
        
        ImageView hiddenOV = findViewById(R.id.avc_hidden_overlay);
        hiddenOV.setClickable(true);
        // Tapping the overlay hides it and the play button and starts playback; its own listener
        // is removed, so this runs only once.
        hiddenOV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageView playButton = findViewById(R.id.avc_play_button);
				playButton.setVisibility(ImageView.GONE);
				ImageView hiddenOV = findViewById(R.id.avc_hidden_overlay);
				hiddenOV.setVisibility(ImageView.GONE);
				v.setOnClickListener(null);
                videoView.start();
			}
        	
        });
        TextView fullscreenButton = findViewById(R.id.avc_fullscreen);
        fullscreenButton.setOnClickListener(
        	new View.OnClickListener(){
				@Override
				public void onClick(View v) {
                    openFullscreen();
				}
        	}
        );
        TextView tvBack = findViewById(R.id.tvVideolistname2);
        tvBack.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ShareVideoActivity.this.onBackPressed();
                    }
                }
        );
        Button buttonBack = findViewById(R.id.btnBack);
		buttonBack.setOnClickListener(
    		new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ShareVideoActivity.this.onBackPressed();
				}
        	}
		);
		Button btnDelete = findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(
    		new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showDeleteDialog();
				}
        	}
		);
		Button btnShare = findViewById(R.id.btnShare);
		btnShare.setOnClickListener(
    		new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					shareVideo();
				}
        	}
		);
		Button iv_info = findViewById(R.id.iv_info);
        iv_info.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The info and rename dialogs are created on first use and reused
                        // afterwards.
                        if (infoDialog == null)
                            infoDialog  = new MediaInfoDialog();
                        infoDialog.open(ShareVideoActivity.this,false,videoInfo);
                    }
                }
        );
        ImageView iv_rename = findViewById(R.id.iv_rename);
        iv_rename.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (renameDialog == null)
                            renameDialog  = new RenameDialog();
                        renameDialog.showForShare(ShareVideoActivity.this, videoInfo.fileName);
                    }
                }
        );
        setupRangeSlider();

        // Thumbnails are built only once the player is prepared, because prepareThumbnails needs
        // the duration and the video size.
        videoView.setOnPreparedListener(new FastVideoView.PreparedListener() {
            @Override
            public void onPrepared() {
                int thumbCount = prepareThumbnails();
                new ThumbnailTask().execute(thumbCount);
            }
        });
        updateInfoViews();
    }
    
    @Override
    protected void onDestroy() {
    	// The ad objects exist only when the ad branch in onCreate ran; the banner is destroyed
    	// together with the interstitial.
    	if (adInterstitial != null)
        {
            adInterstitial.destroyAds();
            adBanner.destroyAds();

        }
        super.onDestroy();
    }
    
    @Override
	protected void onPause() {
		MediaUtil.releaseWakeLock(wakeLock);
		
		super.onPause();
		
		Log.i("VideoView", "In on pause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Acquired with a 1000 ms value passed to MediaUtil; released again in onPause.
		MediaUtil.acquireWakeLock(wakeLock, 1000L);
	}

    public void  shareVideo(){
        if (videoView.isPlaying()) {
            videoView.pausePlayback();
        }
    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Video Converter");
		shareIntent.setType("video/*");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "video");
			
		final File file = new File(videoInfo.fileName);

		try
        {
            // The FileProvider authority is the package name plus ".provider". getUriForFile
            // throws IllegalArgumentException when the file is outside the provider's configured
            // paths; a plain file URI is then sent instead.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Where to Share?"));
    }

    /**
     * Handle AdManager events.
     */

    private void onAdUnavailable()
    {}

    /**
     * Created in onCreate only when ads are shown; null otherwise.
     */
    private AdManager adBanner, adInterstitial;

}
