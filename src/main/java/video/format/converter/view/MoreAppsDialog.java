/*
 * Shows a "more apps" dialog filled from a remote JSON config. showDialog builds the dialog, and
 * loadConfig reads the JSON on a background thread, then posts populateDialog to the main looper.
 * populateDialog binds up to three app rows, falls back to a single built-in row when none is
 * visible, and only then shows the dialog. If the fetch or the parse fails, the dialog never
 * appears. Tapping a row's icon looks up its id in appIds and opens the matching store page. The
 * dialog, context and app name are static, so they are shared across instances and replaced on
 * each showDialog.
 */
package video.format.converter.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import mp.format.video.converter.pro.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.video.converter.util.MediaUtil;

public class MoreAppsDialog {

	private static Dialog dialog = null;
	private static Context appContext = null;
	private static String appName = "";
	/**
	 * This is filled on the background thread and read by populateDialog on the main thread, only
	 * after the whole read has finished.
	 */
	String json = "";
	URL configUrl = null;
	/**
	 * Each slot holds the store id for one row (first, second, third). The click handler reads the
	 * array at tap time.
	 */
	private String[] appIds = new String[3];
	/**
	 * Counts the rows made visible during one populateDialog pass.
	 */
	private int visibleCount = 0;

	public void init (Context context, boolean option){
		appIds[0] = "";
		appIds[1] = "";
		appIds[2] = "";

		appContext = context;
		appName = MediaUtil.getAppName(appContext);
		// Passes no preferences editor; showDialog does not use one.
		showDialog(appContext, null);
	}

	private boolean populateDialog(){
		//This grabs the number of the day; at this point we don't employ this.
		Calendar c = Calendar.getInstance(); 
		int day = c.get(Calendar.DAY_OF_WEEK);
		
		JSONObject appsObject = null;
		JSONObject firstAppConf;
		JSONObject secondAppConf;
		JSONObject thirdAppConf;
		try {
			// Expects the object MP4VideoConverter.MoreApps with first_app, second_app and
			// third_app. A missing key throws JSONException, so the method returns false and the
			// dialog stays hidden.
			appsObject = new JSONObject(json).getJSONObject("MP4VideoConverter").getJSONObject("MoreApps");
			firstAppConf = appsObject.getJSONObject("first_app");
			secondAppConf = appsObject.getJSONObject("second_app");
			thirdAppConf = appsObject.getJSONObject("third_app");
			
			// Reset before binding, so the fallback check below counts only this pass.
			visibleCount = 0;
			appIds[0] = setupApp(R.id.first_app, R.id.ib_first_app, R.id.tv_first_app, firstAppConf);
			appIds[1] = setupApp(R.id.second_app, R.id.ib_second_app, R.id.tv_second_app, secondAppConf);
			appIds[2] = setupApp(R.id.third_app, R.id.ib_third_app, R.id.tv_third_app, thirdAppConf);

			if (visibleCount == 0){
				setupFallbackApp();
			}
			
			// BadTokenException, thrown when the owning window is gone, is caught below and turns
			// into a false return.
			dialog.show();
			return true;
		} catch (JSONException | WindowManager.BadTokenException | NumberFormatException e1) {
			return false;
		}
	}
	
	/**
	 * Tries the file manager package in the first row. bindAppRow returns true only when that
	 * package is not installed; otherwise the row is rebound to a developer listing id with the
	 * "dev?" prefix, which openMarket opens as the developer page. Both rows pass an empty icon
	 * URL, so the icon is set from a drawable instead of being downloaded.
	 */
	private void setupFallbackApp(){
		String appId = "com.mivoro.FileManager";
		int resImageId = R.drawable.file_manager;
		boolean install = bindAppRow(R.id.first_app, R.id.ib_first_app, R.id.tv_first_app, "", "com.mivoro.FileManager", "This FileManager app is tightly integrated into MP4 Video Converter and allows you amongst other things to also utilize a secondary SD Card.", true);
		if (install){
			resImageId = R.drawable.file_manager;
		} else {
			appId = "dev?id=DEVELOPER_ID";
			resImageId = R.drawable.red_heart;
			install = bindAppRow(R.id.first_app, R.id.ib_first_app, R.id.tv_first_app, "", "dev?id=DEVELOPER_ID", "Thank you for supporting us and installing so many of our apps.", true);
		}
		ImageButton imgButton = dialog.findViewById(R.id.ib_first_app);
		imgButton.setImageResource(resImageId);
		// Stored after binding; this still takes effect because the click handler reads appIds
		// when tapped.
		appIds[0] = appId;
	}
	
	private String setupApp(int layoutId, int btnId, int textId, JSONObject conf){
		String appId = "",
				 name = "", icon = "";
		String show = "false";
		// The keys are read in order, so a missing "text" key stops the reading before "show",
		// leaving "false" and hiding the row.
		try {
			icon = conf.getString("icon");
			appId = conf.getString("app_id");
			name = conf.getString("text");
			show = conf.getString("show");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// parseBoolean is true only for "true" in any letter case; "yes" or "1" hide the row.
		bindAppRow(layoutId, btnId, textId, icon, appId, name, Boolean.parseBoolean(show));
		// The id is returned even for a hidden row.
		return appId;
	}
	
	private boolean bindAppRow(int layoutId, int btnId, int textId, String iconUrl, final String appId, String text, boolean show){
		LinearLayout layout = dialog.findViewById(layoutId);
		ImageButton image = dialog.findViewById(btnId);
		TextView label = dialog.findViewById(textId);
		// A row is shown only when the config asks for it and the package is not already enabled
		// on the device.
		boolean isInstalled = MediaUtil.isPackageEnabled(appId, appContext.getPackageManager());
		if (show && !isInstalled){
			layout.setVisibility(View.VISIBLE);
			label.setText(text);
			if (!iconUrl.isEmpty()){
				new IconLoadTask(image).execute(new String[]{iconUrl});	
			}
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int btnId = v.getId();
					// The id is picked by the tapped view's id rather than captured from appId,
					// because the caller writes appIds only after this method returns.
					String id_ = appIds[0];
					switch (v.getId()) {
					case R.id.ib_first_app:
						id_ = appIds[0];
						break;
					case R.id.ib_second_app:
						id_ = appIds[1];
						break;
					case R.id.ib_third_app:
						id_ = appIds[2];
						break;
					default:
						id_ = appIds[0];
						break;
					}
					Log.i("MoreApps", id_ + String.format(" :: id: %d, fa: %d sa: %d ta: %d", btnId, R.id.ib_first_app, R.id.ib_second_app, R.id.ib_third_app));
					openApp(id_);
				}
			};
			
			image.setOnClickListener(clickListener);
			visibleCount++;
			return true;
		} else {
			layout.setVisibility(View.GONE);
		}
		return false;
	}
	
	/**
	 * Downloads an icon off the UI thread and sets it on the button in onPostExecute.
	 */
	private class IconLoadTask extends AsyncTask<String, Void, Bitmap>{

		ImageButton button;
		public IconLoadTask(ImageButton button) {
			super();
			this.button = button;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String fromUrl = params[0];
			try {
				URL url = new URL(fromUrl);
				InputStream in = url.openStream();
				// decodeStream returns null for data it cannot decode, and any exception also
				// leaves null, so the button image is cleared.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", "" + e.getMessage());
				e.printStackTrace();			
			}
			return bitmap;
		};
		
		@Override
		protected void onPostExecute(Bitmap result) {
			button.setImageBitmap(result);
		}
	}
	
	/**
	 * Opens the market place and either opens the specified app, or the list of apps by the specified developer
	 * @param id Starts with dev? if the list of apps from a developer. Otherwise an app id
	 */
	private static void openMarket(String id){
		// The market scheme is tried first; if no app handles it, ActivityNotFoundException
		// switches to the web store page. For example, "com.example" opens details?id=com.example.
		boolean isDev = id.startsWith("dev?");
		try {
			if (isDev)
				appContext.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://"+ id)));
			else
				appContext.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=" + id)));
		} 
		catch (ActivityNotFoundException anfe) 
		{
			if (isDev)
				appContext.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/" + id)));
			else
				appContext.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/details?id=" + id))); 
		}
	}

	/**
	 * Loads the json config file and shows the dialog
	 */
	private void loadConfig() {
		try {
			// If this throws, configUrl stays null, openStream throws NullPointerException, and
			// the outer catch logs it.
			configUrl = new URL("https://moreapps.example/MP4VideoConverter.json");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Cleared so that each load starts from an empty string.
					json = "";
					try (BufferedReader in = new BufferedReader(new InputStreamReader(configUrl.openStream()))) {
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							// The lines are joined without separators, which the JSON parser
							// accepts.
							json += inputLine;
						}
						
						// A main-looper handler is used because populateDialog touches views.
						// Nothing is posted if reading fails.
						Handler finishHandler = new Handler(Looper.getMainLooper());
						finishHandler.post(new Runnable() {  
						  @Override
						  public void run() {
						  populateDialog();
						  }
						});
					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		thread.start();
	}
	/**
	 * The static function to open the market page of the configured app
	 * @param appId the id of the app to open
	 */
	static void openApp(String appId) {
		openMarket(appId);
	}
	
	/**
	 * Shows the More Apps dialog
	 * @param context the parent
	 * @param editor Prefs
	 */
	public void showDialog(final Context context, final SharedPreferences.Editor editor) {
		// Replaces the shared static dialog, so rows bound later belong to this instance.
		dialog = new Dialog(context);
		dialog.setTitle(context.getResources().getString(R.string.more_apps));
		dialog.setContentView(R.layout.more_apps);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.semi_blue)));

		TextView label = dialog.findViewById(R.id.tv_ifyou);
		label
		.setText(context.getResources().getString(R.string.ifyouenjoy)
				+ " "
				+ appName 
				+ ", " + context.getResources().getString(R.string.get_more));
		
		// Only starts the fetch; the dialog is shown later by populateDialog.
		loadConfig();
		
		Button button = dialog.findViewById(R.id.btn_dismiss);
		final Dialog dialog_ = dialog;
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_.dismiss();
			}
		});
	}
}
