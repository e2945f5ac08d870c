package video.format.converter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import mp.format.video.converter.pro.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.mivoro.AdManager;
import com.video.converter.util.MediaUtil;

/**
 * Use this class to display a pop-up dialog to advertise another app. AppPromo reads the details of the
 * promoted app from the JSON file whose link can be found in the jsonUrl variable below.
 * After initializing the class call onAppLaunch(Context context) to activate tracking.
 */
public class AppPromo
{
	private String promoImageUrl = "https://www.promo-host.example/AppPromo/CPU_feature.jpg";
	private String iconUrl = "https://www.promo-host.example/AppPromo/CPU_icon.png";
	private String iconTopMargin = "";
	
	private String title = "CPU Information";
	private String reviewCount = "84";
	private String header = "CPU Information";
	private String text = "The most amazing way to view your devices information.";
	private String appId = "com.example.cpuinformation";

	private String jsonUrl = "https://promo-host.example/MP4VideoConverter.json";

	String jsonData = "";
	URL jsonUrlObject = null;

	private int imageLoadCounter = 0;

	private static Context appContext;
	
	/// The name of the file in SharedPreferences where AppPromo will write information about the status of your promoted app.
	public static String promoPrefsName = "MP4VideoConverterAppPromo";
	/// Maximum number of dialogs to be shown to a user daily.
	private static int maxPerDay = 3;
	private static Dialog promoDialog;
	/// Set to true to always show the promo dialog.
	private static boolean forceShow = false;


	/**
	 * PROMOS holds ids joined and terminated by ';', for example "a;b;".
	 */
	private static String addPromoId(String current, String promoId, SharedPreferences sp) {
		String result = current;
		if(current.isEmpty()) {
			result = promoId + ";";
			sp.edit().putString("PROMOS", result).apply();
		} else {
			String[] splitPromos = current.split(";");
			boolean contains = false;
			for(int i=0; i<splitPromos.length; i++) {
			    if(splitPromos[i].equals(promoId)) {
			        contains = true;
			        break;
			    }
			}
			if(!contains) {
				result = result + promoId + ";";
				sp.edit().putString("PROMOS", result).apply();
			}
		}
		return result;
	}

	private boolean parseJson() {
		Log.i("PAX2", "checkJSON :: " + jsonData);
		if(jsonData.isEmpty()) {
			promoDialog.dismiss();
			return false;
		}

		try
		{
			JSONObject json = new JSONObject(jsonData);
			// The JSON must contain the object MP4VideoConverter.AppPromo2. Otherwise
			// JSONException is logged and false is returned.
			JSONObject json_app = json.getJSONObject("MP4VideoConverter");
			JSONObject json_promo = json_app.getJSONObject("AppPromo2");

			// displayApp returns an empty id when the promo must not be shown, which dismisses the
			// dialog. The method still returns true in that case.
			appId = displayApp(R.id.iv_appfeature, R.id.iv_appicon, R.id.tv_apptitle, R.id.tv_reviewcount, R.id.tv_appname, R.id.tv_apptext, json_promo);

			Log.i("PAX2", "Returned APP ID :: " + appId);
			if(appId.isEmpty()) {
				promoDialog.dismiss();
			}

			return true;
		}
		catch (JSONException e)
		{
			Log.i("PAX2", "EXCEPTION :: " + e.getMessage());
		} 
		catch (WindowManager.BadTokenException e)
		{
			Log.i("PAX2", "BadToken :: " + e.getMessage());
		} catch(NumberFormatException e)
		{
			Log.i("PAX2", "NumberFormat :: " + e.getMessage());
		}
		
		Log.i("PAX2", "checkJSON OUT !!! ");
		return false;
	}

	private void downloadApp() {
		//
		// Mark promise
		//
		String promisedKey = appId + ".PROMISE";
		// The promise is stored under "<appId>.PROMISE" in promoPrefsName, where shouldShowAds
		// reads it.
		SharedPreferences sp = appContext.getSharedPreferences(promoPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// isPromoBlocked compares against this exact marker value to detect that the user went to
		// the store from the dialog.
		editor.putLong(promisedKey, 1234321L);
		editor.apply();

		openMarket(appId);
	}

	private String displayApp(int featureViewId, int iconViewId, int titleViewId, int reviewCountViewId, int headerViewId, int textViewId, JSONObject promoSection)
	{
		Log.i("PAX2", "displayApp ENTER the dragon");
		String icon = "";
		String id = "";
		String show = "false";
		String jTitle = "";
		String jReviewCount = "";
		String jIconTop = "";
		String jHeader = "";
		String txt = "";
		String jFeature = "";

		JSONException exception = null;
		try {
			jFeature = promoSection.getString("feature");
			icon = promoSection.getString("icon");
			jTitle = promoSection.getString("title");
			jReviewCount = promoSection.getString("review_count");
			jIconTop = promoSection.getString("icon_top");
			jHeader = promoSection.getString("header");
			txt = promoSection.getString("text");
			id = promoSection.getString("app_id");
			show = promoSection.getString("show");

			promoImageUrl = jFeature;
			iconUrl = icon;
			iconTopMargin = jIconTop;
			title = jTitle;
			reviewCount = jReviewCount;
			header = jHeader;
			text = txt;
			appId = id;

		} catch (JSONException e) { exception = e; }
		if(exception != null)
			exception.printStackTrace();

		// appId is overwritten even when parsing failed part-way, so it may be empty.
		appId = id;
		promoDialog.setTitle(jTitle);

		Log.i("PAX2", "What I got icon: " + icon + " id: " + id + " show: " + show + " txt: " + txt);
		boolean alreadyInstalled = MediaUtil.isPackageEnabled(id, appContext.getPackageManager());
		// parseBoolean is true only for "true" in any case. Any other value hides the promo.
		boolean bShow = Boolean.parseBoolean(show);
		// forceShow skips the installed check but not the show flag from the JSON.
		if(bShow && (forceShow || !alreadyInstalled)) {
			ImageView ivFeature = promoDialog.findViewById(featureViewId);
			ImageView ivIcon = promoDialog.findViewById(iconViewId);
			new ImageLoadTask(ivFeature).execute(promoImageUrl);
			new ImageLoadTask(ivIcon).execute(iconUrl);
			TextView tvTitle = promoDialog.findViewById(titleViewId);
			TextView tvReviewCount = promoDialog.findViewById(reviewCountViewId);
			TextView tvHeader = promoDialog.findViewById(headerViewId);
			TextView tvText = promoDialog.findViewById(textViewId);
			tvTitle.setText(title);
			tvReviewCount.setText("(" + reviewCount + ")");
			tvHeader.setText(header);
			tvText.setText(text);
			return id;
		} else {
			return "";
		}
	}

	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		ImageView imageView;
		
		public ImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			try {
				InputStream in = new URL(params[0]).openStream();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch(Exception e) { 
				Log.e("PAX2", "" + e.getMessage());
				e.printStackTrace();
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			try
			{
				imageView.setImageBitmap(bmp);

				ImageView icon = promoDialog.findViewById(R.id.iv_appicon);
				if(!iconTopMargin.isEmpty()) {
					// The margin is parsed as a decimal integer in pixels. Any other text leaves the
					// dialog unshown.
					int topMargin = Integer.parseInt(iconTopMargin, 10);
					android.widget.RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams)icon.getLayoutParams();
					p.setMargins(0, topMargin, 0, 0);
					icon.setLayoutParams(p);
				}

				// Get the dimensions of the display
				Display ds = ((WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				android.graphics.Point displaySize = new android.graphics.Point();
				ds.getSize(displaySize);
				// The icon is sized to a third of the display width. For example, a 1080 px wide
				// display gives a 360 px square.
				int imgWidth = (int)(displaySize.x/3.0f);

				icon.setMinimumWidth(imgWidth);
				icon.setMaxWidth(imgWidth);
				icon.setMinimumHeight(imgWidth);
				icon.setMaxHeight(imgWidth);


				Log.i("PAX2", "CurrentLoadCounter :: " + imageLoadCounter);
				// Two ImageLoadTasks are started per dialog, and the dialog is shown only when the
				// second one finishes. A failed download still counts, because its null bitmap
				// reaches onPostExecute too. The counter is never reset, so every later completion
				// calls show() again.
				if(imageLoadCounter++ >= 1) {
					promoDialog.show();
				}
			} catch(WindowManager.BadTokenException | NumberFormatException e) { e.printStackTrace(); }
		}
	}

	private void loadCachedJson() {
		// forceShow empties the cache so the JSON is always downloaded.
		if(forceShow == true) {
			jsonData = "";
			return;
		}

		long nowDate = System.currentTimeMillis();

		SharedPreferences sp = appContext.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		String storedJSON = sp.getString("data", "");
		long storedDate = sp.getLong("data_date", 0);
		// 86400 * 1000 = 86,400,000 ms, which is 24 hours and still fits in int.
		long storedDateTwentyFour = storedDate + (86400*1000);

		Log.i("PAX2", String.format(" LAST = %d NOW = %d ", storedDate, nowDate));
		// Refresh the JSON only if it's been over 24 hours
		if(storedDate == 0 || nowDate > storedDateTwentyFour) {
			Log.i("PAX2", "RELOAD JSON");
			editor.putString("data", "");
			storedJSON = "";
		} else {
			Log.i("PAX2", "DONT't RELOAD JSON");
		}
		editor.apply();

		jsonData = storedJSON;
	}

    private static void openMarket(String appPrefix) {
        try {
        	// The store app's market scheme is tried first, and the web page is the fallback when
        	// no activity handles it.
        	appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPrefix)));
        } catch (android.content.ActivityNotFoundException anfe) {
        	appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPrefix)));
        }
    }


	private void fetchJson() {
		try
		{
			jsonUrlObject = new URL(jsonUrl);
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}


		loadCachedJson();

		Log.i("PAX2", "LOCAL JSON :: " + jsonData);
		// Cached JSON is parsed right away on the calling thread, with no network access.
		if(!jsonData.isEmpty()) {
			parseJson();
			return;
		}

	    // The download runs off the main thread. parseJson is posted back to the main looper
	    // because it touches the dialog's views.
	    Thread thread = new Thread(new Runnable(){
	        @Override
	        public void run() {
	            try {

	    			Log.i("PAX2", "LOADING JSON");
	            	jsonData = "";
	            	try (BufferedReader in = new BufferedReader(new InputStreamReader(jsonUrlObject.openStream())))
	            	{
	            		String inputLine;

	            		while ((inputLine = in.readLine()) != null)
	            			jsonData = jsonData + inputLine;

	        			Handler mainHandler = new Handler(Looper.getMainLooper()); 

	        			Runnable myRunnable = new Runnable() {
						    public void run() {
						    	parseJson();
						    }
						}; 

						mainHandler.post(myRunnable);
	            	}
	            	catch (IOException e)
	            	{
	            		e.printStackTrace();
	            	}

	            } catch(Exception e) {
	                e.printStackTrace();
	            }
	        }
	    });

	    thread.start();
	}

	private static boolean isPromoBlocked(Context context, SharedPreferences sp, String promoId, long duration) {
	    	SharedPreferences.Editor editor = sp.edit();

	    	Date currentDate = new Date();
			long currentTime = currentDate.getTime();
			String promisedKey = promoId + ".PROMISE";
			String durationKey = promoId + ".DUR";
			String promoKey = promoId + ".PROMO";
			boolean alreadyInstalled = MediaUtil.isPackageEnabled(promoId, context.getPackageManager());
			// The default is 31 days. The long literal keeps 86400 * 1000 * 31 = 2,678,400,000
			// from overflowing int.
			long promoDuration = sp.getLong(durationKey, 86400L * 1000 * 31);

			long promisedStrengthKey = sp.getLong(promisedKey, 0);  

			//
			// Promise resolve
			//
			if(promisedStrengthKey == 1234321) {
				if(alreadyInstalled == false) {
					Toast t = Toast.makeText(context, "Could not find Promo App. Please install again.", Toast.LENGTH_LONG);
					t.show();

					editor.putLong(promisedKey, 0);  
					editor.apply();
					return true;
				} else {
					//
					// Resolve the promise and save the configuration of this promo at the same time
					//
					editor.putLong(promisedKey, 0);
					editor.putLong(durationKey, duration);
					editor.putLong(promoKey, currentTime);
					editor.apply();
					Log.i("PAX2", "REGISTERED PROMO for " + promoId);
					return false;
				}
			} else {
				//
				// Hmm, perhaps you managed to install the app for reals ? Or it got installed
				// while dialog was being displayed.
				//
				if(alreadyInstalled == true) {
					// A start time of 0 means no promise was ever resolved for this id, so an
					// install made outside the dialog does not count as a promo.
					long promoStartTime = sp.getLong(promoKey, 0);  
					if(promoStartTime != 0) {
						//
						// The promo counts as expired once it is too old
						//
						if((currentTime - promoStartTime) > promoDuration) {
							Log.i("PAX2", "PROMO EXPIRED for " + promoId);
							return true;
						} else {
							//
							// The promo is still ongoing, so no ads
							//
							Log.i("PAX2", "PROMO ONGOING for " + promoId);
							return false;
						}
					} else {
						//
						// Installed without any promo registered for it
						// 
						Log.i("PAX2", "PROMO APP installed without offer for : " + promoId);
						return true;
					}
				} else {
					//
					// Not installed
					//
					return true;
				}
			}
	}

	/**
	 * Determines whether this app should show ads with promotions given the promotion history stored in promoPrefsName.
	 * @param context
	 * @param promoId ID of your promoted app, ex com.example.cpuinformation. This is a forwarded promo and we need it to properly manage and store any new promotions.
	 * @param promoDurationMs Time duration for this new promo. If promoDurationMs is milliseconds per 30 days, this promo will be considered expired 30 days after its addition to the shared preferences contained in promoPrefsName.
	 * @return true if ads should be shown, false otherwise.
	 */
	public static boolean shouldShowAds(Context context, String promoId, long promoDurationMs) {
		SharedPreferences sp = context.getSharedPreferences(promoPrefsName, Context.MODE_PRIVATE);
		String promoIds = sp.getString("PROMOS", "");
		
		promoIds = addPromoId(promoIds, promoId, sp);
		Log.i("PAX2", "ALL PROMOS :: " + promoIds);

		boolean ourPromoResult = isPromoBlocked(context, sp, promoId, promoDurationMs);
		if(ourPromoResult == true) {
	    	// Ads are shown only when every promo in the list, including this one, is blocked. A
	    	// single ongoing or just-resolved promo suppresses them.
	    	if( !promoIds.isEmpty() ) {
	    		String[] splitPromos = promoIds.split(";");

	    		if(splitPromos.length > 0) {
	    			for(int i=0; i<splitPromos.length; i++) {
	    				// Other promos are checked with duration 0. If a pending promise of
	    				// another promo resolves here, 0 is the duration stored for it.
	    				boolean result = isPromoBlocked(context, sp, splitPromos[i], 0);
	    				if(result != true) {
	    					Log.i("PAX2", "showAds 2 :: return false");
	    					return false;
	    				}
	    			}
	    		}
	    	}
	    	//
	    	// There are no promos, it's time to show ADS up!
	    	//
	    	Log.i("PAX2", "SO LETS SHOW ADS ..."); 
	    	return true;
		} else {
			Log.i("PAX2", "showAds 1 :: return false");
			return false;
		}
	}

	/**
	 * Call to activate promo tracking.
	 * @param context
	 */
	public void onAppLaunch(Context context) {
		// appContext is static and must be set before showDialog, downloadApp or openMarket run.
		appContext = context;
    	//
    	// Now lets check promo stuff ...
    	//
    	SharedPreferences sp = context.getSharedPreferences(promoPrefsName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();

    	//
    	// How many times was the app launched so far ?
    	//
    	long launchCount = sp.getLong("launch_count", 0);

    	launchCount++;
    	editor.putLong("launch_count", launchCount);

    	//
    	// How many ads were shown today ? and what was the last date ads were shown ?
    	//
    	int todaysCount = sp.getInt("todays_count", 0);
    	// The cap is read from prefs on every launch and defaults to 3.
    	maxPerDay = sp.getInt("max_per_day", 3);

    	Long lastView = sp.getLong("last_view", 0l);
    	// The first launch seeds last_view with the current time, so the 24-hour reset is measured
    	// from then.
    	if(lastView == 0)
    	{
    		lastView = System.currentTimeMillis();
        	editor.putLong("last_view", lastView);
    	}
    	Log.i("PAX2", "LaunchCount = " + launchCount + " todays_count = " + todaysCount + " vs MAX_PER_DAY = " + maxPerDay);

		long now = System.currentTimeMillis();
		boolean bShow = false; 


    	if(forceShow)
    	{
    		Log.i("PAX2", "BEFORE FORCE OF SHOW");
			showDialog(appContext, editor);
    	} else
    	{
    		//
    		// We only show ads 1 in 4 app launches
    		//
    		if( (launchCount % 4) == 3 ) {

    			//
    			// Too many ads today ? If not show one today, otherwise show some other day (next day)
    			//
    			if(todaysCount >= maxPerDay) {
    				// Once the daily cap is reached, the count resets only after 24 hours
    				// (86,400,000 ms) since the last shown dialog.
    				if(now >= lastView + (86400*1L*1000L) ) {
    					todaysCount = 0;
    			    	editor.putInt("todays_count", todaysCount);
    			    	bShow = true;
    				} else {
    					bShow = false;
    				}
    			} else {
    				bShow = true;
    			}

    			if(bShow == true) {
	    			// The offset is zero, so this only requires that the clock is not before
	    			// last_view.
	    			if(now >= lastView + (0 * 1000l))  {
		    			editor.putLong("last_view", now);
		    			editor.putInt("todays_count", ++todaysCount);
						Log.i("PAX2", "BEFORE SHOW");
	    				showDialog(appContext, editor);
	    			}
	    		}
	    	} 
    	}
		Log.i("PAX2", "AFTER SHOW");
    	// One editor collects every change of this launch, including those passed to showDialog,
    	// and writes them in a single apply.
    	editor.apply();
    }

	/**
	 * Displays Advertising Dialogue
	 * @param context
	 * @param editor
	 */
	public void showDialog(Context context, SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		// The static field always points at the newest dialog. parseJson, displayApp and the image
		// tasks read it.
		promoDialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.app_promo2);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Set blue promo background
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor( R.color.semi_blue )));

		dialog.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadApp();
			}
		});
		dialog.findViewById(R.id.btn_googleplay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadApp();
			}
		});
		dialog.findViewById(R.id.iv_appicon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadApp();
			}
		});

		// This must run after the content view is set, because parsing fills views inside
		// promoDialog.
		fetchJson();
	}

}
