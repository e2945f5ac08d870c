/*
 * Wraps a SharedPreferences file named by MediaUtil.getAppNameWithSuffix, together with an
 * in-memory progress record whose step starts at STEP_NONE. String settings go through a single
 * editor kept for the object's lifetime, and toString renders the progress record as JSON.
 */
package app.player.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import com.video.converter.util.MediaUtil;

public class SettingsStore
{
	public enum ProcessStep
	{
		STEP_NONE,
		STEP_DO_IN_BACKGROUND,
		STEP_START_EXECUTE,
		STEP_TRANSCODE,
		STEP_SEGMENT_VIDEO,
		STEP_REVERSE_SEGMENTS,
		STEP_CONCAT_SEGMENTS,
		STEP_POST_PRECESSING
	}
	
	public class Progress {
		public ProcessStep step;
		public Progress() {
			step = ProcessStep.STEP_NONE;
		}
	}
	
	/**
	 * Static, so each new instance replaces the context and store name for the whole class.
	 */
	private static Context appContext = null;
	private static String storeName = "";
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	
	private Progress config = null;
	
	public SettingsStore(Context context) {
		config = new Progress();
		
		appContext = context;
		storeName = MediaUtil.getAppNameWithSuffix(context, false);
		prefs = appContext.getSharedPreferences(storeName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public Progress getConfig() { return config; }
	
	public String getString(String key, String defVal) { return prefs.getString(key, defVal); }
	
	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.apply();
	}
	
	@Override
	public String toString() {
		return new Gson().toJson(config);
	}

}
