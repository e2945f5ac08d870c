/*
 * Loads the app's video and audio items into a grid in the background and opens the tapped item in
 * a player activity. LoadVideosTask fills the videos list through loadVideoList, then builds the
 * adapter on the UI thread. When an interstitial ad exists, a tap first shows the ad and stores
 * the position in pendingPosition; the ad's dismiss or failure callback then opens the item. When
 * the opened screen reports a deletion under request code 99, the returned position is removed
 * from both the list and the adapter.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.mivoro.AdManager;
import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;

import app.player.library.MediaItem;

import java.util.ArrayList;

import mp.format.video.converter.pro.R;
import video.format.converter.adapter.VideoListAdapter;

@TargetApi(5)
public class VideoListActivity extends Activity {
	
	
	private GridView gridView;
	private PowerManager.WakeLock wakeLock;
	private VideoListAdapter adapter;

	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private AdManager bannerAd, interstitialAd;
	/**
	 * Passed to the adapter as its sort order; stays 0 here.
	 */
	private int sortOrder = 0;

	/**
	 * Raw list of MediaItem entries; the adapter is given this same list.
	 */
	private ArrayList videos = new ArrayList();

	/**
	 * Passed to the adapter as its offset; stays 0 here.
	 */
	private int galleryOffset = 0;
	
	/**
	 * 0 means no pending click; otherwise it holds position + 100. Position 0 is thus stored as
	 * 100 and stays distinct from the empty value.
	 */
	private int pendingPosition = 0;
	
	private void setupViews() {
		gridView = findViewById(R.id.VideogridView);
		
		Button btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
        	}
		);
	}

	
	/**
	 * Audio files, judged by extension, go to AudioPlayerActivity and all others to
	 * ShareVideoActivity. The position extra lets ShareVideoActivity send the index back after a
	 * delete, and request code 99 selects that handling in onActivityResult.
	 */
	private void openVideo(int position) {
		MediaItem videoInfo = (MediaItem) this.videos.get(position);
		Intent intent = null;
		if (FileUtil.isAudioFile(FileUtil.getExtension(videoInfo.fileName)))
			intent = new Intent(this, AudioPlayerActivity.class);
		else
			intent = new Intent(this, ShareVideoActivity.class);
		intent.putExtra("videofilename", videoInfo.fileName);
		intent.putExtra("position", position);
		intent.putExtra("isfrommain", false);
        startActivityForResult(intent, 99);
	}

	/**
	 * Called when the ad is dismissed or fails, and does nothing if no click is pending. It clears
	 * the pending value before opening, so a second callback does not open the video twice, and
	 * shows the main layout again, which onItemClicked hid for the ad.
	 */
	private void openPendingVideo() {
		if (pendingPosition == 0) return;
		// Undoes the +100 offset added in onItemClicked.
		int position = pendingPosition - 100;
		pendingPosition = 0;
		findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
		openVideo(position);
	}


	/**
	 * Runs on the background thread of LoadVideosTask. It empties the list, then queries two media
	 * kinds (1 and 2), filtered by the app's folder name, into it. Returns false when nothing was
	 * found, and then no adapter is set.
	 */
	private boolean loadVideoList() {

		String str_folder_name = getResources().getString(R.string.folder_name);
		videos.clear();
		MediaUtil.queryMediaItems(this, 1, videos, str_folder_name, true);
		MediaUtil.queryMediaItems(this, 2, videos, str_folder_name, true);

		return !videos.isEmpty();
	}

	/**
	 * Sets up the image loader with memory and disc caching, RGB_565 bitmaps, a 400 ms fade-in and
	 * a weak-reference memory cache; it is cleared and destroyed in onDestroy.
	 */
	private void initImageLoader() {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
		builder.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400));
		com.nostra13.universalimageloader.core.DisplayImageOptions options = builder.build();
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getApplicationContext());
		configBuilder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(options);

		com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = configBuilder.build();

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		imageLoader.init(config);
	}
	
	public void onItemClicked( final int position )
	{
		// The main layout is hidden while the ad shows and is made visible again by
		// openPendingVideo.
		if (interstitialAd != null)
		{
			pendingPosition = position + 100;
			interstitialAd.showAd();
            LinearLayout main = findViewById(R.id.ll_main);
            main.setVisibility(View.INVISIBLE);
		} else {
			openVideo(position);
		}
	}
	
	/**
	 * Example: 16 dp at density 2.75 gives 44 px after rounding.
	 */
	public int dpToPx(int dp) 
    {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 99:
                    int posNeedRemove = data.getIntExtra("position", 0);
                    // Out-of-range positions are ignored, so a stale index cannot throw.
                    if (posNeedRemove < 0 || posNeedRemove >= videos.size()) return;
                    videos.remove(posNeedRemove);
                    // The entry is removed from both the list and the adapter so they stay in
                    // step.
                    adapter.removeItem(posNeedRemove);
                    break;
            }
        } else {
            // Any other result just refreshes the grid.
            try {
                if(adapter !=null)
                    adapter.notifyDataSetChanged();
            }
            catch(NullPointerException e)
            {

            }
        }
    }
	
	/**
	 * Changes only the list, not the adapter.
	 */
	public void removeVideo(int position) {
		videos.remove(position);
	}

	/**
	 * Finishes this activity and returns to start_activity with the activities above it cleared.
	 */
	@Override
	public void onBackPressed() {
		finish();
		Intent intent = new Intent(this, start_activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_video_list);
        if (MediaUtil.isSoundSupported())
        {
            ViewGroup adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        } else {
            bannerAd = AdManager.createBanner(R.id.adView, this);
            // The banner frame is made visible when the ad helper provides one.
            FrameLayout banner = bannerAd == null ? null : bannerAd.getBanner();
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
            interstitialAd = AdManager.createInterstitial(this);
            if (interstitialAd != null) interstitialAd.setListener(new AdManager.AdListener() {

                @Override
                public void onAdFailed(int errorCode, String msg) {
                    Log.e("VideoListActivity", "onAdFailedToLoad[" + errorCode + "] = " + msg);
                    openPendingVideo();
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdDismissed() {
                    openPendingVideo();
                }
            });
        }
        wakeLock = MediaUtil.createWakeLock(this);



    	setupViews();

    	videos.clear();
        initImageLoader();
    	// Loading starts only after the image loader is ready, since the adapter built on
    	// completion is given that loader.
    	new LoadVideosTask().execute("");

    }

    
    @Override
    protected void onDestroy() {
    	// The banner is destroyed together with the interstitial; both exist only when the ad
    	// branch in onCreate ran.
    	if (interstitialAd != null)
        {
            interstitialAd.destroyAds();
            bannerAd.destroyAds();
        }
    	// Removes the keep-screen-on flag from the window.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
        }
    }


   
    @Override
	protected void onPause() {
		MediaUtil.releaseWakeLock(wakeLock);
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
        // Acquires the wake lock, with a 1000 ms value, before the base resume; it is released in
        // onPause.
        MediaUtil.acquireWakeLock(wakeLock, 1000L);
		super.onResume();
	}
	
	
	@SuppressLint("NewApi")
	private class LoadVideosTask extends AsyncTask {
        ProgressDialog progressDialog = null;

        @Override
		protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoListActivity.this);
			progressDialog.setMessage("Loading ...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return loadVideoList();
		}

		@Override
		protected void onPostExecute( Object result) {

            if (progressDialog != null) {
                try {
                    // Dismissal can throw IllegalArgumentException when the dialog's window is no
                    // longer attached; that is ignored.
                    progressDialog.dismiss();
                }
                catch (IllegalArgumentException e) {
                }
            }

            // The result is the Boolean returned by loadVideoList.
            if ((Boolean)result) {
                adapter = new VideoListAdapter(VideoListActivity.this, videos, imageLoader, 2, galleryOffset, sortOrder);
                gridView.setAdapter(adapter);
            }
		}
	}

}
