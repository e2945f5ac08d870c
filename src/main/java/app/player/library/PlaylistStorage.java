/*
 * Persists a track list and a current index in one private SharedPreferences file. The list is
 * stored as Gson JSON under "audioArrayList" and the index as an int under "audioIndex". Each
 * method opens the preferences itself from the stored context, so the calls need no order.
 */
package app.player.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class PlaylistStorage
{
	// Store audio files in SharedPreferences
	private Context context;
	/**
	 * Reassigned by every method before use.
	 */
	private SharedPreferences prefs;
	
	public PlaylistStorage(Context context){
		this.context = context;
	}
	
	/**
	 * commit writes synchronously before returning, unlike the setters' apply.
	 */
	public void clearAll() {
		prefs = context.getSharedPreferences(" com.example.audioplayer.STORAGE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	//====================================
	// GETTERS
	//====================================
	
	public ArrayList<TrackInfo> getAudioList(){
		prefs = context.getSharedPreferences(" com.example.audioplayer.STORAGE", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json = prefs.getString("audioArrayList", null);
		java.lang.reflect.Type type = new TypeToken<ArrayList<TrackInfo>>() {}.getType();
		// Returns null when nothing has been saved, since Gson maps a null JSON string to null.
		return gson.fromJson(json, type);
	}
	
	public int getAudioIndex(){
		prefs = context.getSharedPreferences(" com.example.audioplayer.STORAGE", Context.MODE_PRIVATE);
		return prefs.getInt("audioIndex", -1);//return -1 if no data found
	}
	
	//====================================
	// SETTERS
	//====================================
	
	public void saveAudioList(ArrayList<TrackInfo> audioList) {
		prefs = context.getSharedPreferences(" com.example.audioplayer.STORAGE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		// A null list is stored as the text "null", which getAudioList reads back as null.
		String json = gson.toJson(audioList);
		editor.putString("audioArrayList", json);
		// apply returns at once and writes to disk in the background.
		editor.apply();
	}
	
	public void saveAudioIndex(int index) {
		prefs = this.context.getSharedPreferences(" com.example.audioplayer.STORAGE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("audioIndex", index);
		editor.apply();
	}

}
