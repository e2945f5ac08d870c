/*
 * Shows one video with a trim slider, a strip of preview frames and output option spinners, then
 * converts the chosen range with FFmpeg and opens a result screen. onCreate loads the file from
 * the intent into the static videoInfo, and the player's prepared callback sets duration, adds
 * placeholder thumbnails and starts ThumbnailTask to fill them. The spinners write their picks
 * into static fields, and ConvertTask reads those fields on its background thread to build the
 * command. It probes the source with ffprobe only when a codec would otherwise be "copy". When the
 * task ends, onPostExecute checks the output, updates counters in the "apprater" preferences and
 * navigates, either at once or after an interstitial ad through pendingAdAction and
 * handlePendingAd.
 */
package video.format.converter.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivoro.AdManager;
import com.mivoro.FFmpeg;
import com.mivoro.MediaScanHelper;
import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;
import com.waynell.videorangeslider.RangeSlider;

import app.player.library.Label;
import app.player.library.MediaItem;
import app.player.library.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mp.format.video.converter.pro.R;

/**
 * The static fields below are shared between the activity and its ConvertTask, and they keep their
 * values across instances of this activity, so a new screen starts from the last picks until
 * onCreate or a spinner callback overwrites them.
 */
public class VideoCutActivity extends Activity {
	private AdManager adBanner = null;
	/**
	 * Slider indices on the 0 to 10000 scale used throughout, remembered so the range listener can
	 * tell which thumb moved; the initial values match a full-length selection.
	 */
	private static long lastSeekEnd = 10000, lastSeekStart = 0;
	/**
	 * Length in milliseconds, set only in onPrepared; until then every slider-to-time conversion
	 * yields 0.
	 */
	private static long duration;
	private PowerManager.WakeLock wakeLock = null;
	private FastVideoView videoView = null;
	private ConvertTask convertTask = null;
	private AdManager interstitialAd = null;
	ConversionProgressDialog progressDialog = null;
	TargetPathDialog settingsDialog = null;
	MediaInfoDialog infoDialog = null;
	private boolean paused = false;
	/**
	 * Set by cancelConversion and read in onPostExecute, which deletes the partial output and
	 * clears it again.
	 */
	private boolean cancelled = false;
	/**
	 * Empty means FileUtil.getTargetPath picks the folder; onCreate loads it from the
	 * "target_path" setting and setTargetPath replaces it.
	 */
	static String targetPath = "";
	/**
	 * Lets onActivityResult resume preview playback only if it was running when the full-screen
	 * player opened.
	 */
	private boolean wasPlayingBeforePlayer = false;
	/**
	 * Makes the high video bitrate warning fire at most once per activity instance.
	 */
	private boolean highBitrateWarned = false;
	/**
	 * Thumbnail size in pixels, computed in onPrepared from the slider height and video aspect,
	 * then used by extractFrames to scale every frame.
	 */
	private int thumbWidthPx = 0;
	private int thumbHeightPx = 0;
	private SettingsStore prefs = null;
	/**
	 * Toggled by the orientation icon; buildVideoScaleArgs swaps width and height when it is set.
	 */
	private boolean portrait = false;
	private boolean fromFileManager = false;
	/**
	 * Audio codec name of the source as reported by ffprobe; empty until resolveVideoCodec runs,
	 * and resolveAudioCodec treats empty as not yet probed.
	 */
	private String sourceAudioCodec = "";

	static String audioBitrate = "128k";
	/**
	 * The same spinner is reused for sample rates in audio-only mode, so this also holds labels
	 * such as "44.1k" that convertAudioOnly maps to -ar.
	 */
	static String resolutionLabel = ""; //144P, 240P

	static MediaItem videoInfo = new MediaItem();

	/**
	 * Written by the convert methods on the background thread and read afterwards by onPostExecute
	 * and openResultScreen.
	 */
	static String outputFile = "";
	static String outputFormat = "mp4";
	/**
	 * 0 means nothing pending, 10 means go to the main screen and 20 means open the result screen;
	 * finishAfterAd sets it before showing the interstitial.
	 */
	private int pendingAdAction = 0;

	/**
	 * Called when the interstitial is dismissed or fails to load. The action is cleared before
	 * navigating, so a second callback for the same ad does nothing.
	 */
	private void handlePendingAd() {
		if (pendingAdAction == 0) {
			return;
		}

		int action = pendingAdAction;
		pendingAdAction = 0;
		if (action == 10) {
			openResultScreen(true);
		} else if (action == 20) {
			openResultScreen(false);
		}
	}

	/**
	 * Samples count frames spread evenly over duration and scales each to the thumbnail size.
	 * Returns null when the retriever throws a RuntimeException, such as a source it cannot open,
	 * and otherwise a list that can be shorter than count because frames the retriever cannot
	 * return are skipped.
	 */
	private ArrayList<Bitmap> extractFrames(int count) {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try {
			// Example: duration 80000 ms and count 8 give a step of 10000 ms, so frames are taken
			// at 0, 10, 20 and so on up to 70 seconds.
			double stepMs =(double)duration / count;
			metaRetriever.setDataSource(videoInfo.fileName);
			metaRetriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			for (int i =0 ; i < count; i++) {
				// frame time in microseconds
				long frameTimeUs=  ((long)(i * stepMs)) * 1000;
		    	// The first sample at time 0 is moved to 100 ms (100000 microseconds).
		    	if (frameTimeUs==0) {
		    		frameTimeUs = 100*1000;
		    	}
		        Bitmap frame = metaRetriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		        if (frame!=null) {
		        	frame = Bitmap.createScaledBitmap(frame, thumbWidthPx, thumbHeightPx, false);
		        	bitmaps.add(frame);
		        }
			}
		} catch (RuntimeException r) {
			r.printStackTrace();
			return null;
		} finally {
			// The retriever is released on every path, including the null return; release is
			// declared to throw IOException on newer platform levels, hence the inner catch.
			try {
				metaRetriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	        return bitmaps;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The wake lock is held only while the screen is in the foreground; onResume acquires it
		// again.
		MediaUtil.releaseWakeLock(wakeLock);
		Log.i("VideoView", "In on pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MediaUtil.acquireWakeLock(wakeLock, 1000);
	}

	/**
	 * Fills the three info labels from videoInfo; the duration label shows the mimeType field,
	 * which onCreate fills from the "videoduration" extra.
	 */
	private void showMediaInfo() {
		TextView tv = findViewById(R.id.vid_resolution);
		tv.setText(videoInfo.resolution);
		tv = findViewById(R.id.vid_duration);
		tv.setText(videoInfo.mimeType);
		tv = findViewById(R.id.vid_size);
		tv.setText(videoInfo.sizeLabel);
	}

	/**
	 * Runs extractFrames off the UI thread, then places the frames into the ImageViews that
	 * onPrepared created with ids 16666 plus their index.
	 */
	private class ThumbnailTask extends AsyncTask<Integer, Void, Integer> {
		int frameCount = 0;
		ArrayList<Bitmap> frames = null;

		@Override
		protected Integer doInBackground(Integer... params) {
			frameCount = params[0];
			// Same bounds and fallback as the count check in onPrepared.
			if (frameCount < 1 || frameCount > 100) {
				frameCount = 8;
			}
			frames = extractFrames(frameCount);
			return frames == null ? 0 : 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A failed extraction leaves the dummy placeholders in place.
			if (frames == null) {
				return;
			}

			// Views beyond the number of frames returned keep their dummy bitmap.
			for (int i = 0; i < frames.size(); i++) {
				ImageView thumbView = findViewById(i+16666);
				if (thumbView!=null) {
					Bitmap bitmap = frames.get(i);
					// The views were added to a LinearLayout, which turns their params into its
					// own type on addView, so this cast holds.
					LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)thumbView.getLayoutParams();
					ll.gravity = Gravity.CENTER;
					ll.height = bitmap.getHeight();
					ll.width = bitmap.getWidth();
					thumbView.setLayoutParams(ll);
					thumbView.setMaxHeight(bitmap.getHeight());
					thumbView.setMaxWidth(bitmap.getWidth());
					thumbView.setMinimumHeight(bitmap.getHeight());
					thumbView.setMinimumWidth(bitmap.getWidth());
					thumbView.setAdjustViewBounds(true);
					thumbView.setImageBitmap(frames.get(i));
				}
			}
		}
	}

	/**
	 * The listener below turns slider indices into milliseconds. Example: start 2500 and end 7500
	 * on a 60000 ms video give 15000, 45000 and a length of 30000. The preview seeks to whichever
	 * edge changed since the last call, start taking precedence, so the user sees the frame being
	 * dragged to.
	 */
	private void setupRangeSlider() {
		RangeSlider rSlider = findViewById(R.id.range_slider);
		rSlider.setRangeChangeListener(new RangeSlider.a() {
			@Override
			public void a(RangeSlider slider, int start, int end) {
				long startTime = (long) ((start / 10000.0) * duration);
				long endTime = (long) ((end / 10000.0) * duration);
				long durationTime = endTime - startTime;

				if (lastSeekStart != start) {
					videoView.seekTo(((int) startTime));
				} else if (lastSeekEnd != end) {
					videoView.seekTo(((int) endTime));
				}
				lastSeekStart = start;
				lastSeekEnd = end;

				TextView tv = findViewById(R.id.avc_cut_start_time);
				String strTime = videoInfo.formatDuration(startTime);
				tv.setText(strTime);

				tv = findViewById(R.id.avc_cut_duration);
				strTime = videoInfo.formatDuration(durationTime);
				tv.setText(strTime);

				tv = findViewById(R.id.avc_cut_end_time);
				strTime = videoInfo.formatDuration(endTime);
				tv.setText(strTime);
			}
		});
	}

	private static void logError(String msg) {
		Log.e("VideoCutActivity :: ", msg);
	}

	/**
	 * Fills each option spinner from its string array. The aspect and frame rate spinners have no
	 * listener because buildVideoScaleArgs and buildFrameRateArgs read their selection at convert
	 * time. The listeners set here stay attached when updateAudioOnlyMode later swaps adapters.
	 */
	private void setupSpinners() {
		Spinner spinner = findViewById(R.id.spinner_resolution);
		String dropdown[] = getResources().getStringArray(R.array.arr_resolution);
		ArrayAdapter<String> adapter =  new ArrayAdapter<String> (this, R.layout.spinner_item, dropdown);
	    spinner.setAdapter(adapter);

	    // Platform levels below 20 start with a different default resolution entry.
	    if (Build.VERSION.SDK_INT < 20) {
		    spinner.setSelection(2);
	    } else {
		    spinner.setSelection(0);
	    }

	    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos,
	           long id) {
	        	// Also runs for the initial selection, so resolutionLabel matches the spinner
	        	// before any user action.
	        	resolutionLabel = parent.getItemAtPosition(pos).toString();

	        	CheckBox chkAudioOnly = findViewById(R.id.cb_audio_only);
	        	// In audio-only mode these controls are already hidden by updateAudioOnlyMode, so
	        	// visibility is only adjusted for video.
	        	if (!chkAudioOnly.isChecked()) { //video selected
	        		// Position 0 hides the aspect spinner, its label and the orientation icon;
	        		// every other position shows them.
	        		int show = pos==0 ? View.GONE: View.VISIBLE;
	        		Spinner spinAspect = findViewById(R.id.spinner_aspect);
	        		TextView tvAspect = findViewById(R.id.tv_aspect);
	        		ImageView ivOrientation = findViewById(R.id.iv_orientation);
	        		spinAspect.setVisibility(show);
	        		tvAspect.setVisibility(show);
	        		ivOrientation.setVisibility(show);
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });

	    spinner = findViewById(R.id.spinner_format);
		dropdown = getResources().getStringArray(R.array.arr_format);
		adapter =  new ArrayAdapter<String> (this, R.layout.spinner_item, dropdown);
	    spinner.setAdapter(adapter);

	    // Platform levels below 20 also start with a different default format entry.
	    if (Build.VERSION.SDK_INT < 20) {
		    spinner.setSelection(1);
	    } else {
		    spinner.setSelection(0);
	    }

	    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos,
	           long id) {
	        	outputFormat = parent.getItemAtPosition(pos).toString();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });

	    //audio bitrate spinner
	    spinner = findViewById(R.id.spinner_bitrate);
		dropdown = getResources().getStringArray(R.array.arr_audio_bitrates);
		adapter =  new ArrayAdapter<String> (this, R.layout.spinner_item, dropdown);
	    spinner.setAdapter(adapter);
		spinner.setSelection(0);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos,
	           long id) {
	        	audioBitrate = parent.getItemAtPosition(pos).toString();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });

	    //aspect spinner
		spinner = findViewById(R.id.spinner_aspect);
		dropdown = getResources().getStringArray(R.array.arr_aspect);
		adapter =  new ArrayAdapter<String> (this, R.layout.spinner_item, dropdown);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);

		//frame rate spinner
		spinner = findViewById(R.id.spinner_frames);
		dropdown = getResources().getStringArray(R.array.arr_framerate);
		adapter =  new ArrayAdapter<String> (this, R.layout.spinner_item, dropdown);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);

		//video bitrate
		spinner = findViewById(R.id.spinner_vbitrate);
		dropdown = getResources().getStringArray(R.array.arr_video_bitrates);
		adapter =  new ArrayAdapter<String> (this, R.layout.spinner_item, dropdown);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos,
	           long id) {
	        	parent.getItemAtPosition(pos);
	        	// Only positions above 7 can trigger the one-time warning, and only when
	        	// MediaUtil.isSoundSupported is false.
	        	if (pos > 7) {
	        		if (!highBitrateWarned && !MediaUtil.isSoundSupported()) {
	        			highBitrateWarned = true;
	        			onHighBitrateWarning();
	        		}
	        	}
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
	}

	private void onHighBitrateWarning() {
	}

	/**
	 * Pauses the preview and hands its position to the full-screen player. When the preview is not
	 * playing, 100 ms is sent instead. Request code 1221 must match VIDEO_PLAYER in
	 * onActivityResult.
	 */
	private void openVideoPlayer() {
		long currentPos = 100;
		if (videoView.isPlaying()) {
			currentPos = videoView.getCurrentPosition();
			videoView.pause();
			wasPlayingBeforePlayer = true;
		} else {
			wasPlayingBeforePlayer = false;
		}

		final int VIDEO_PLAYER = 1221;
		Intent i = new Intent(this, VideoPlayerActivity.class);
		i.putExtra("videofilename", videoInfo.fileName);
		i.putExtra("current_position", currentPos);
		startActivityForResult(i, VIDEO_PLAYER);
	}

	/**
	 * Blocks touches on the window while converting and sets the dialog's maximum to the share of
	 * the video being converted. Example: indices 2500 and 7500 give 50.0; an unknown duration of
	 * 0 gives 100. Called from the ConvertTask constructor on the UI thread.
	 */
	private void showProgressDialog() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		progressDialog = new ConversionProgressDialog(this);
		progressDialog.show();

		RangeSlider rSlider = findViewById(R.id.range_slider);
		long startTime = (long) ((rSlider.getLeftIndex() / 10000.0) * duration);
		long endTime = (long) ((rSlider.getRightIndex() / 10000.0) * duration);

		double percentToConvert = 0;
		if (duration > 0) {
			percentToConvert = (endTime - startTime) * 100.0 / duration;
		} else {
			percentToConvert = 100;
		}
		progressDialog.setMaxProgress(percentToConvert);
	}

	/**
	 * Clears the touch block set in showProgressDialog; a failing dismiss is only logged so
	 * onPostExecute can continue.
	 */
	private void hideProgressDialog() {
		progressDialog.hide();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		try {
			progressDialog.stopTimer();
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the format and resolution spinners between the audio and video arrays and shows
	 * only the controls that apply to the mode. The audio bitrate spinner appears only in audio
	 * mode, and aspect, orientation and frame or bitrate rows only in video mode.
	 */
	private void updateAudioOnlyMode(boolean isAudioOnly) {
		Spinner spinnerResolution = findViewById(R.id.spinner_resolution);
		Spinner spinnerFormat = findViewById(R.id.spinner_format);
		Spinner spinnerBitrate = findViewById(R.id.spinner_bitrate);
		Spinner spinnerAspect = findViewById(R.id.spinner_aspect);
		LinearLayout ll_framebit = findViewById(R.id.ll_framebit);
		TextView tvRes = findViewById(R.id.tv_res);
		TextView tvBitrate = findViewById(R.id.tv_bitrate);
		TextView tvAspect = findViewById(R.id.tv_aspect);
		ImageView ivOrientation = findViewById(R.id.iv_orientation);
		
		ArrayAdapter<CharSequence> formatAdapter, resolutionAdapter; 
		int vis = View.VISIBLE;
		int hide = View.GONE;

		if (isAudioOnly) {
			formatAdapter = ArrayAdapter.createFromResource(VideoCutActivity.this, R.array.arr_audio_fmt, android.R.layout.simple_spinner_item);	 
			resolutionAdapter = ArrayAdapter.createFromResource(VideoCutActivity.this, R.array.arr_audio_sample, android.R.layout.simple_spinner_item);
			tvRes.setText(R.string.str_sample);
			spinnerBitrate.setVisibility(vis);
			tvBitrate.setVisibility(vis);
			spinnerAspect.setVisibility(hide);
			tvAspect.setVisibility(hide);
			ivOrientation.setVisibility(hide);
			ll_framebit.setVisibility(hide);
		} else {
			formatAdapter = ArrayAdapter.createFromResource(VideoCutActivity.this, R.array.arr_format, android.R.layout.simple_spinner_item);	 
			resolutionAdapter = ArrayAdapter.createFromResource(VideoCutActivity.this, R.array.arr_resolution, android.R.layout.simple_spinner_item);
			tvRes.setText(R.string.str_res);
			spinnerBitrate.setVisibility(hide);
			tvBitrate.setVisibility(hide);
			spinnerAspect.setVisibility(vis);
			tvAspect.setVisibility(vis);
			ivOrientation.setVisibility(vis);
			ll_framebit.setVisibility(vis);
		}

		//change spinners content
		spinnerFormat.setAdapter(formatAdapter);
		spinnerResolution.setAdapter(resolutionAdapter);

		//set to default spinner selection
		resolutionLabel = spinnerResolution.getItemAtPosition(0).toString();
		outputFormat = spinnerFormat.getItemAtPosition(0).toString();
	}

	/**
	 * Resolve the most compatible audio codec for a destination.
	 * Use "copy" when the destination matches source codec.
	 */
	public String resolveAudioCodec(String srcFile, String destExt) {
		// Probes the source only while no audio codec is cached. A source without an audio stream
		// stays empty, so each call probes again and returns the encoder name for the extension.
		// Example: an aac source going to mp4 matches "aac" and yields "copy"; an mp3 source going
		// to mp4 yields "aac".
		if (sourceAudioCodec.isEmpty()) {
			resolveVideoCodec(srcFile, destExt);
		}
		
		String codecName = codecForExtension(destExt);

		if (sourceAudioCodec.isEmpty()) {
			return codecName;
		}

		boolean isMatch = codecName.equalsIgnoreCase(sourceAudioCodec);
		return isMatch ? "copy" : codecName;
	}

	/**
	 * Resolve the most compatible video codec for a destination.
	 * Use "copy" if it matches with source
	 */
	public String resolveVideoCodec(String srcFile, String destExt) {
		// FFmpeg.setOutputPath is static, so this probe redirects the shared output file;
		// convertVideo and convertAudioOnly set it back to the progress file only after resolving
		// codecs.
		FFmpeg ffmpeg = new FFmpeg();
		String outputFilePath = getApplicationContext().getCacheDir() + File.separator + "ffprobe_output.txt";
		FFmpeg.setOutputPath(outputFilePath);

		String command = "-hide_banner -show_format -show_streams SOURCE ";
		ffmpeg.runFfprobeWithReplacements(command, srcFile, "");
		// Keys have the form "stream:property", as getStreamProperty rebuilds them.
		TreeMap<String, String> tree = ffmpeg.parseIniFile();
		String videoStream = "";
		String soundStream = "";

		//determine video/sound stream names
		for (Map.Entry<String, String> t : tree.entrySet()) {
			String key = t.getKey();
			if (key.contains("codec_type")) {
				key = key.substring(0, key.indexOf(':'));
				if (t.getValue().equals("video")) {
					videoStream = key;
				} else if (t.getValue().equals("audio")) {
					soundStream = key;
				}
			} else if (key.contains("nb_streams")) {
				key.substring(0, key.indexOf(':'));
			}
		}

		// Besides choosing the video codec, the probe fills the audio codec cache that
		// resolveAudioCodec uses.
		sourceAudioCodec = getStreamProperty(tree, soundStream, "codec_name");
		String pixFormat = getStreamProperty(tree, videoStream, "pix_fmt");
		String videoCodec = getStreamProperty(tree, videoStream, "codec_name");
		String codecName = "copy";

		// Copy is kept only when the source already has the target codec in yuv420p. Example: an
		// hevc source going to mp4 gives "h264". A missing stream yields empty strings, which
		// never match, so the codec is re-encoded. Extensions not listed keep "copy".
		if (destExt.equalsIgnoreCase("avi") || destExt.equalsIgnoreCase("mov") ||
				destExt.equalsIgnoreCase("mp4") || destExt.equalsIgnoreCase("flv") ||
				destExt.equalsIgnoreCase("mkv")) {
			if (!videoCodec.contains("h264") || !pixFormat.contains("yuv420p")) {
				codecName = "h264";
			}
		} else if (destExt.equalsIgnoreCase("wmv")) {
			if (!videoCodec.contains("wm2") || !pixFormat.contains("yuv420p")) {
				codecName = "wm2";
			}
		} else if (destExt.equalsIgnoreCase("mpg") || destExt.equalsIgnoreCase("mpeg")) {
			if (!videoCodec.contains("mpeg2video") || !pixFormat.contains("yuv420p")) {
				codecName = "mpeg2video";
			}
		}
		return codecName;
	}

	public void cancelConversion() {
		// The flag is set before stopping FFmpeg so onPostExecute, which runs once the process
		// returns, treats the output as cancelled.
		cancelled = true;
		if (convertTask != null) {
			convertTask.cancel();
		}
	}

	/**
	 * mp4/3gp map to aac and flv to adpcm_swf. An extension FileUtil.isAudioFile accepts maps to
	 * itself, which for wav, wma and oga is no encoder: convertAudioOnly takes only a "copy"
	 * answer. Anything else maps to mp2.
	 */
	private String codecForExtension(String ext) {
		String codecName = ext;
		switch(ext) {
		case "mp4":
		case "3gp":
			codecName = "aac";
			break;
		case "flv":
			codecName = "adpcm_swf"; 
			break;
		default:
			if (FileUtil.isAudioFile("."+ext)) {
				codecName = ext;
			} else {
				codecName = "mp2";
			}
			
		}
		return codecName;
	}

	private String getStreamProperty(TreeMap<String, String> tree,
			String stream, String property) {
		// An absent stream gives keys such as ":codec_name", which are not found, so the result is
		// empty.
		String key = stream + ":" + property;
		return tree.containsKey(key) ? tree.get(key) : "";
	}

	/**
	 * Position 0 adds no options, leaving the encoder's own rate. Other entries must be a number
	 * followed by one unit character, otherwise parseFloat throws. Example: "1000k" gives unit "k"
	 * and a buffer of 500.0k, so the result is " -b 1000k -maxrate 1000k -bufsize  500.0k ".
	 */
	private String buildVideoBitrateArgs() {
		Spinner spinner = findViewById(R.id.spinner_vbitrate);
		int pos = spinner.getSelectedItemPosition();
		String value = spinner.getItemAtPosition(pos).toString();
		if (pos == 0) {
			return "";
		}
		// buffer size is half the bitrate, keeping its unit suffix
		int len = value.length();
		String unit = value.substring(len - 1, len);
		String bufSize = " " + (Float.parseFloat(value.substring(0, len - 1)) / 2.0f) + unit;
		return " -b " + value + " -maxrate " + value + " -bufsize " + bufSize + " ";
	}

	private String buildFrameRateArgs() {
		Spinner spinner = findViewById(R.id.spinner_frames);
		int pos = spinner.getSelectedItemPosition();
		String value = spinner.getItemAtPosition(pos).toString();
		// Position 0 adds no -r option, so the source frame rate is kept.
		if (pos == 0) {
			return "";
		}
		return " -r " + value + " ";
	}

	private String getProgressFilePath() {
		// Handed to the static FFmpeg output path before a conversion and removed by
		// FFmpeg.deleteProgressFile in onPostExecute.
		return getApplicationContext().getCacheDir() + File.separator + "render_progress.txt";
	}

	/**
	 * Maps resolutionLabel to a fixed width and height, with a separate size set when is3gp is
	 * true. Labels not listed, such as the audio sample rate labels, return an empty string, so no
	 * scaling is applied and the video codec can stay "copy". Example: "720P" gives 1280x720, or
	 * 720x1280 in portrait mode.
	 */
	private String buildVideoScaleArgs(boolean is3gp) {
		String w = "", h = "";
		switch (resolutionLabel) {
		case "144P":
			w = is3gp ? "176" : "256";
			h = "144";
			break;
		case "240P":
			w = is3gp ? "176" : "352";
			h = is3gp ? "144" : "240";
			break;
		case "360P":
			w = is3gp ? "352" : "480";
			h = is3gp ? "288" : "360";
			break;
		case "480P":
			w = is3gp ? "352" : "858";
			h = is3gp ? "288" : "480";
			break;
		case "720P":
			w = is3gp ? "704" : "1280";
			h = is3gp ? "576" : "720";
			break;
		case "1080P":
			w = is3gp ? "1408" : "1920";
			h = is3gp ? "1152" : "1080";
			break;
		case "1440P":
			w = is3gp ? "1408" : "2560";
			h = is3gp ? "1152" : "1440";
			break;
		case "2160P":
			w = is3gp ? "1408" : "3840";
			h = is3gp ? "1152" : "2160";
			break;
		}
		String extra = "";
		if (w.isEmpty() || h.isEmpty()) {
			return extra;
		} else {
			if (portrait) {
				String t = h;
				h = w;
				w = t;
			}
		}

		Spinner spinner = findViewById(R.id.spinner_aspect);
		int pos = spinner.getSelectedItemPosition();
		String value = spinner.getItemAtPosition(pos).toString();
		
		// "1:1" forces square pixels, the listed ratios set the display aspect, and "Keep" fits
		// the video inside the box and pads it centred. Example with 1280x720 and "Keep": " -vf
		// scale=1280:720:force_original_aspect_ratio=decrease,pad=1280:720:(ow-iw)/2:(oh-ih)/2 ".
		// Anything else only scales.
		switch (value) {
		case "1:1":
			extra = " -vf scale="+w+"x"+h+",setsar=1:1 ";
			break;
		case "21:9":
		case "16:9":
		case "9:21":
		case "9:16":
		case "4:3":
		case "3:4":
			extra = " -vf scale="+w+"x"+h+",setdar="+value+" ";
			break;
		case "Keep":
			extra = " -vf scale="+w+":"+h+":force_original_aspect_ratio=decrease,pad="+w+":"+h+":(ow-iw)/2:(oh-ih)/2 ";
			break;
		default:
			extra = " -vf scale="+w+"x"+h+" ";
			break;
		}

		return extra;
	}
	
	/*
	 * To hide system UI
	 */
	private void hideSystemUi() {
		// Only screens under 800 pixels high go immersive, the same threshold onCreate uses to
		// shrink the preview.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.heightPixels >= 800) return;

		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	private void onPreConvert() {
	}

	/**
	 * Built on the UI thread by the create button, where its constructor opens the progress
	 * dialog. The command is built and run in the background, and results are handled back on the
	 * UI thread. cancel and setPaused reach the FFmpeg instance, which stays null until the
	 * background work creates it.
	 */
	@SuppressLint("NewApi")
	private class ConvertTask extends AsyncTask<Object, Void, Void> {
		FFmpeg ffmpeg = null;
		/**
		 * These fields shadow the statics of the same names, which is why the methods read the
		 * statics through the class name.
		 */
		String sourcePath, outputFormat, resolution;

		@Override
		protected Void doInBackground(Object... params) {
			CheckBox chkAudioOnly = findViewById(R.id.cb_audio_only);
			if (chkAudioOnly.isChecked()) {
				convertAudioOnly();
			} else {
				convertVideo();
			}
			return null;
		}

		/**
		 * Builds the video command in stages. Each later rule overrides earlier codec picks,
		 * scaling forces re-encoding, and any codec still set to "copy" is settled by probing the
		 * source.
		 */
		protected void convertVideo() {
			sourcePath = videoInfo.fileName; 
			outputFormat = VideoCutActivity.outputFormat; 
			resolution =  VideoCutActivity.resolutionLabel;

			// A missing "videofilename" extra leaves the source path null; the user is told and
			// nothing is run.
			if (sourcePath ==  null || outputFormat == null || resolution == null) {
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Something went terribly wrong. Please try again.", Toast.LENGTH_LONG).show());
				return;
			}

			String targetDir = targetPath.isEmpty() ? FileUtil.getTargetPath(VideoCutActivity.this) : targetPath;
			outputFile = FileUtil.getUniqueOutputPath(sourcePath, outputFormat, null, targetDir);
			String inputExt = FileUtil.getExtensionLower(sourcePath);
			Log.i("VideoCutVideo", " fn="+outputFile+" ext="+inputExt);

	        String vcodec = "", acodec = "", extra = "";
	        String scaleArgs = buildVideoScaleArgs(false);
	        boolean isAvi = outputFormat.equalsIgnoreCase("avi");

	        // The checks below run in order, and later matches overwrite earlier ones. Example: an
	        // mpg source going to mp4 first gets h263 and mp2, then ends with libx264 and aac from
	        // the non-mp4 input rule.
	        if (isAvi || outputFormat.equalsIgnoreCase("mov")) {
	            acodec = "mp2";
	            vcodec = "libx264";
	        } else { 
	        	acodec = "copy";
	        	vcodec = "copy";
	        }

	        if (outputFormat.equalsIgnoreCase("flv")) {
	            acodec = "adpcm_swf";
	            vcodec = "libx264";
	        } else if (outputFormat.equalsIgnoreCase("wmv")) {
	            acodec = "mp2";
	            vcodec = "wmv2";
	            extra = " -q 6 ";
	        }

	        if (inputExt.contains("wmv") && outputFormat.equalsIgnoreCase("mp4")) {
	        	vcodec = "libx264";
	            acodec = "aac";
	        }

	        if (outputFormat.equalsIgnoreCase("mpg") || outputFormat.equalsIgnoreCase("mpeg")) {
	            vcodec = "mpeg2video";
	            acodec = "mp2";
	            extra = " -q 6 ";
	        }

	        if (outputFormat.equalsIgnoreCase("webm")) {
	            vcodec = "vp9";
	            acodec = "vorbis";
	            extra =  " -strict -2 -ac 2 ";
	        }

	        if (inputExt.contains("mpg") || inputExt.contains("mpeg") ||
	        		(inputExt.contains("wmv") && outputFormat.equalsIgnoreCase("3gp"))) {
	            acodec = "mp2";
	            vcodec = "h263";
	        }

	        if (!inputExt.contains("mp4") && outputFormat.contains("mp4")) {
	            vcodec = "libx264";
	            acodec = "aac";
			}

	        // Output to 3gp always re-encodes to h263 with mono 8000 Hz audio at 12k, and uses the
	        // 3gp size table.
	        if (outputFormat.contains("3gp")) {
	        	String sourceResolution = videoInfo.resolution;
	        	
	        	//force adjust resolution for source
	        	if (resolutionLabel.contains("Keep Current")) {
	        		resolutionLabel = "480P";
	        		if (sourceResolution!=null && !sourceResolution.isEmpty()) {
	        			try {
		        			String sizes[] = sourceResolution.split("x");
		        			if (sizes.length >= 2) {
		        				Integer width = 0;
		        				try {
		        					width = Integer.parseInt(sizes[0]);
		        				} catch (NumberFormatException x) {
		        				}
		        				
		        				if (width > 704) {
		        					resolutionLabel = "1080P";
		        				} else if (width > 352) {
		        					resolutionLabel = "720P";
		        				} else if (width > 176) {
		        					resolutionLabel = "480P";
		        				} else {
		        					resolutionLabel = "240P";
		        				}
		        			}
	        			} catch (NumberFormatException x) {
	        				x.printStackTrace();
	        			}
	        		}
	        	}
	        	
	            scaleArgs = buildVideoScaleArgs(true);
	            // The extra format, rate, channel and bitrate options ride inside the audio codec
	            // string because it is inserted right after -acodec.
	            acodec = "aac -f 3gp -ar 8000 -ac 1 -ab 12k ";
	            vcodec = "h263";
	        }

			RangeSlider rSlider = findViewById(R.id.range_slider);
	        String stripStart = "";

	        //start trimmer
			if (rSlider.getLeftIndex() > 0) {
				long startTime = (long) ((rSlider.getLeftIndex() / 10000.0) * duration);
				stripStart = " -ss "+videoInfo.formatDuration(startTime)+" ";
			}

			String stripEnd = "";
			// -to gets the length of the selection rather than its end time, since the input seek
			// makes output time start at the cut start. Example: indices 2500 and 7500 on 60000 ms
			// give 30000 ms.
			if (rSlider.getRightIndex() < 10000) {
				long startTime = (long) ((rSlider.getLeftIndex() / 10000.0) * duration);
				long endTime = (long) ((rSlider.getRightIndex() / 10000.0) * duration);
				long durationTime = endTime - startTime;
				if (durationTime > 0) {
					stripEnd = " -to "+videoInfo.formatDuration(durationTime)+" ";
				}
			}

			//scaling needs re-encoding
			if (!scaleArgs.isEmpty() && vcodec.contains("copy")) {
				if (outputFormat.equalsIgnoreCase("avi") || outputFormat.equalsIgnoreCase("mov") || outputFormat.equalsIgnoreCase("mp4")) {
					vcodec = "libx264";
				} else if (outputFormat.equalsIgnoreCase("wmv")) {
					vcodec = "wmv2";
				} else if (outputFormat.equalsIgnoreCase("mpg") || outputFormat.equalsIgnoreCase("mpeg")) {
					vcodec = "mpeg2video";
				} else if (outputFormat.equalsIgnoreCase("flv") || outputFormat.equalsIgnoreCase("mkv")) {
					vcodec = "libx264";
				}
			}

			// Codec resolution runs before the progress path is set below, because the probe uses
			// the same static output path.
			if (vcodec.contains("copy")) {
				vcodec = resolveVideoCodec(sourcePath, outputFormat);
			}
			if (acodec.contains("copy")) {
				acodec = resolveAudioCodec(sourcePath, outputFormat);
			}

			String movFlags = "";
			// Re-encoded mp4 output gets its index moved to the front of the file.
			if (!vcodec.contains("copy") && outputFormat.contains("mp4")) {
				movFlags = " -movflags +faststart ";
			}

			// SOURCE and TARGET stay as placeholders in the command; the source and output paths
			// are passed alongside it.
			String command = stripStart + "-i SOURCE -acodec "+acodec+" -vcodec "+vcodec+
					" -threads 0 -preset superfast -pix_fmt yuv420p "+
					scaleArgs+extra+buildVideoBitrateArgs()+buildFrameRateArgs()+movFlags+stripEnd+
					" TARGET";

			String progressFilePath = getProgressFilePath();

			onPreConvert();
			try {
				ffmpeg = new FFmpeg();
	        	if (!progressFilePath.isEmpty()) {
	        		FFmpeg.setOutputPath(progressFilePath);
	        	}
				ffmpeg.runFfmpegWithReplacements(command, sourcePath, outputFile);
			} catch (UnsatisfiedLinkError e) {
				runOnUiThread(() -> Toast.makeText(VideoCutActivity.this, R.string.str_oh_noo, Toast.LENGTH_LONG).show());
			}
		}

		/**
		 * Builds an audio-only command. In this mode resolutionLabel holds a sample-rate label and
		 * audioBitrate a bitrate label. Labels not matched below add no option, so the source
		 * value is kept.
		 */
		protected void convertAudioOnly() {
			sourcePath = videoInfo.fileName; 
			outputFormat = VideoCutActivity.outputFormat; 
			resolution =  VideoCutActivity.resolutionLabel;
			
			if (sourcePath ==  null || outputFormat == null || resolution == null) {
				runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Something went terribly wrong. Please try again.", Toast.LENGTH_LONG).show());
				return;
			}
			
			String targetDir = targetPath.isEmpty() ? FileUtil.getTargetPath(VideoCutActivity.this) : targetPath;
			outputFile = FileUtil.getUniqueOutputPath(sourcePath, outputFormat, null, targetDir);
			String inputExt = FileUtil.getExtensionLower(sourcePath);
			Log.i("VideoCutAudio", " fn="+outputFile+" ext="+inputExt);

			String bitrateArgs = "", sampleFreq = "", acodec = " aac ";
			
			switch(resolutionLabel) {
			//sample frequency
			case "32k" : sampleFreq = " -ar 32000 ";
				break;
			case "48k" : sampleFreq = " -ar 48000 ";
				break;
			case "44.1k" : sampleFreq = " -ar 44100 ";
				break;
			case "8000" : sampleFreq = " -ar 8000 ";
				break;
			case "11025" : sampleFreq = " -ar 11025 ";
				break;
			case "22050" : sampleFreq = " -ar 22050 ";
				break;
			}

			switch (outputFormat)  {
				case "aac" : acodec = " aac ";
					break;
				case "mp3": acodec = " libmp3lame ";
					break;
				// mp2 output raises the three lowest sample rates to 44100.
				case "mp2": acodec = " mp2 "; 
					if (sampleFreq.equals(" -ar 22050 ") || sampleFreq.equals(" -ar 11025 ") ||
					sampleFreq.equals(" -ar 8000 ")) {
						sampleFreq = " -ar 44100 ";
					}
					break;
				case "wav" : acodec = " pcm_s16le ";
					break;
				case "flac" : acodec = " flac ";
					break;
				case "ac3" : acodec = " ac3 ";
					break;
				case "wma": acodec = " wmav2 ";
					break;
				// oga output raises 11025 and 8000 to 48000 and a 32k bitrate to 96k; the raised
				// bitrate stays in the shared field.
				case "oga":
					if (sampleFreq.equals(" -ar 11025 ") || sampleFreq.equals(" -ar 8000 ")) {
						sampleFreq = " -ar 48000 ";
					}
					if (audioBitrate.equals("32k")) {
						audioBitrate = "96k";
					}
					acodec = " libvorbis ";
					break;
			}
			
			switch (audioBitrate)  {
				case "32k" : bitrateArgs = " -ab 32000 ";
					break;
				case "96k" : bitrateArgs = " -ab 96000 ";
					break;
				case "128k" : bitrateArgs = " -ab 128000 ";
					break;
				case "160k" : bitrateArgs = " -ab 160000 "; 
					break;
				case "192k" : bitrateArgs = " -ab 192000 ";
					break;
				case "256k" : bitrateArgs = " -ab 256000 ";
					break;
				case "320k" : bitrateArgs = " -ab 320000 ";
					break;
			}
			
			// Only when both the sample rate and the bitrate keep the source can the audio codec
			// be "copy"; otherwise the encoder picked above is used.
			acodec = resolutionLabel.contains("Keep Current") && audioBitrate.contains("Keep") &&
					VideoCutActivity.this.resolveAudioCodec(sourcePath, outputFormat).equals("copy") ? "copy" : acodec;

			RangeSlider rSlider = findViewById(R.id.range_slider);
	        String stripStart = "";

	        //start trimmer
			if (rSlider.getLeftIndex() > 0) {
				long startTime = (long) ((rSlider.getLeftIndex() / 10000.0) * duration);
				stripStart = " -ss "+videoInfo.formatDuration(startTime)+" ";
			}
			
			String stripEnd = "";
			if (rSlider.getRightIndex() < 10000) {
				long startTime = (long) ((rSlider.getLeftIndex() / 10000.0) * duration);
				long endTime = (long) ((rSlider.getRightIndex() / 10000.0) * duration);
				long durationTime = endTime - startTime;
				if (durationTime > 0) {
					stripEnd = " -to "+videoInfo.formatDuration(durationTime)+" ";
				}
			}
			
	        // -vn drops the video stream so only audio is written.
	        String command = stripStart + "-i SOURCE -vn -acodec "+acodec+sampleFreq+bitrateArgs+stripEnd+" TARGET";

	        //mp3 using libmp3lame (VBR)
	        if (outputFormat.equals("mp3")) {
		        // mp3 output replaces the whole command with a variable bitrate at quality 2, so
		        // the codec, sample-rate and bitrate choices above are not used.
		        command = stripStart + "-i SOURCE "+stripEnd+" -codec:a libmp3lame -qscale:a 2 TARGET";
	        }

			String progressFilePath = getProgressFilePath();

			try {
				ffmpeg = new FFmpeg();
	        	if (!progressFilePath.isEmpty()) {
	        		FFmpeg.setOutputPath(progressFilePath);
	        	}
        		ffmpeg.runFfmpegWithReplacements(command, sourcePath, outputFile);
			} catch (UnsatisfiedLinkError e) {
				runOnUiThread(() -> Toast.makeText(VideoCutActivity.this, R.string.str_oh_noo, Toast.LENGTH_LONG).show());
			}
		}

		public void cancel() {
			// Before the background work creates the FFmpeg instance there is nothing to stop, and
			// the call does nothing.
			if (ffmpeg!=null) {
				ffmpeg.cancelProcess();
			}
		}

		public void setPaused(boolean pause) {
			if (ffmpeg == null) {
				return;
			}
			if (pause) {
				ffmpeg.pauseProcess();
			} else {
				ffmpeg.resumeProcess();
			}
		}

		public ConvertTask() {
			// Runs on the thread that creates the task, the UI thread of the click handler, so the
			// dialog can be shown there.
			showProgressDialog(); //before async task starts
		}

		@Override
		@SuppressLint("ShowToast")
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after FFmpeg returns. The dialog is closed first, so every
			// branch below starts with the screen usable again.
			FFmpeg.deleteProgressFile();
			hideProgressDialog();
			if (cancelled) {
				start_activity.deleteVideoFile(VideoCutActivity.this, outputFile);
				Toast.makeText(VideoCutActivity.this, "Converting Video Canceled", Toast.LENGTH_LONG).show();
				cancelled = false;
				return;
			}

			boolean success = true;
			File f = new File(outputFile);

			Log.i("MEDIA_LIB", "Add to library ="+outputFile+" "+f.length());
			// Output counts as a success only if the file exists and exceeds 1000 bytes; a smaller
			// file is deleted.
			if (f.exists() && f.length() > 1000) {
				Uri contentUri = Uri.fromFile(f);

				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
				sendBroadcast(intent);

				new MediaScanHelper(VideoCutActivity.this, f);

				final Intent notifyIntent = new Intent(VideoCutActivity.this, VideoListActivity.class);
				// The request code is the current time cut to an int, so each success creates a
				// separate pending intent.
				PendingIntent pendingIntent = PendingIntent.getActivity(VideoCutActivity.this, (int) System.currentTimeMillis(), notifyIntent, 0);

				Notification n = new Notification.Builder(VideoCutActivity.this)
				.setContentTitle("Notification!")
				.setContentText("Video is converted")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true).build();

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        // Notification id 0 means a newer success notification replaces an older one.
		        notificationManager.notify(0, n);

			} else {
				success = false;
				if (f.exists()) {
					f.delete();
				}
			}

			// Clearing "started_compress" marks the run as finished. The create button counts a
			// failure when it finds this still set from a run that never got here.
			SharedPreferences prefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("started_compress", 0);
			String key = success ? "convert_success" : "failed_count";
			int val = prefs.getInt(key, 0) + 1;
			editor.putInt(key, val);
			editor.apply();

			if (!success) {
				String msg = getResources().getString(R.string.bad_file);
				Toast.makeText(VideoCutActivity.this, msg, Toast.LENGTH_LONG).show();
				// After a failure the toast stays up for 2500 ms before the app goes to the main
				// screen.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAfterAd(true);
					}
				}, 2500);
			} else {
				finishAfterAd(false);
			}
		}

		/**
		 * With an interstitial present, navigation waits for handlePendingAd on dismissal or load
		 * failure, using 10 for the main screen and 20 for the result screen. Without one it
		 * navigates at once.
		 */
		private void finishAfterAd(boolean toMainScreen) {
			if (interstitialAd != null) {
				pendingAdAction = toMainScreen ? 10 : 20;
				interstitialAd.showAd();
			} else {
				launchResult(toMainScreen);
			}
		}

		public void launchResult(boolean toMainScreen) {
			VideoCutActivity.outputFormat = "copy";
			VideoCutActivity.this.openResultScreen(toMainScreen);
		}
	}

	public String getTargetPath() {
		return targetPath;
	}

	/**
	 * Goes to the main screen, or to the audio player or share screen depending on the audio-only
	 * checkbox, passing the output path. The flags clear activities above the target and start it
	 * as a new task.
	 */
	public void openResultScreen(boolean toMainScreen) {
		Intent intentVideo;
		final CheckBox audioOnly = findViewById(R.id.cb_audio_only);
		if (toMainScreen) {
			intentVideo = new Intent(VideoCutActivity.this, start_activity.class);
		} else {
			if (audioOnly.isChecked()) {
				intentVideo = new Intent(VideoCutActivity.this, AudioPlayerActivity.class);
			} else {
				intentVideo = new Intent(VideoCutActivity.this, ShareVideoActivity.class);
			}
		}
		intentVideo.putExtra("videofilename", VideoCutActivity.outputFile);
		intentVideo.putExtra("isfrommain", false);
		intentVideo.putExtra("fromfilemanager", this.fromFileManager);
		intentVideo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Back on this screen the format spinner keeps its pick and reports no new selection, so
		// the shared format is set back to what it shows.
		VideoCutActivity.outputFormat = ((Spinner) findViewById(R.id.spinner_format)).getSelectedItem().toString();
		startActivity(intentVideo);
	}

	/**
	 * Flips the state even when no conversion is running and returns the new value.
	 */
	public boolean togglePause() {
		paused = !paused;
		if (convertTask!=null) {
			convertTask.setPaused(paused);
		}
		return paused;
	}

	public void setTargetPath(String path) {
		targetPath = path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. 1221 comes from openVideoPlayer; the other codes
		// return a folder or file chosen for the output location.
		if (resultCode == RESULT_OK) {
			final int GET_TARGET_PATH = 1222;
			final int VIDEO_PLAYER = 1221;
			final int FOLDER_CHANGE = 1223;
			final int VIDEOFILE_CHANGE = 1224;

			String fromIntent = "";
			if (requestCode == VIDEO_PLAYER) {
				Toast.makeText(this, "returned playing video", Toast.LENGTH_LONG).show();
				if (wasPlayingBeforePlayer) {
					videoView.resumePlayback();
				}
			} else if (requestCode == GET_TARGET_PATH) {
				Bundle b = data.getExtras();
				if (b != null) {
					fromIntent = b.getString("dir");
				}
			} else if (requestCode == VIDEOFILE_CHANGE || requestCode == FOLDER_CHANGE) {
				// Only the first selected path is used, and an empty selection stops here with a
				// toast.
				List<String> files = start_activity.getSelectedFilePaths(this, data);
				fromIntent = files.isEmpty() ? "" : files.get(0);
				if (fromIntent == null || fromIntent.isEmpty()) {
					Toast.makeText(this, R.string.str_file_selection_issue, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// The path reaches the settings dialog only if it was opened before. Example:
			// "/sdcard/Movies" becomes "/sdcard/Movies/".
			if (settingsDialog!=null && !fromIntent.isEmpty()) {
				fromIntent += (fromIntent.charAt(fromIntent.length()-1) != '/') ? "/" : "";
				settingsDialog.setTargetPath(fromIntent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// The default back handling runs first, then the app returns to the file manager or
			// the video picker depending on where it was opened from. An IllegalStateException
			// from either step is only logged.
			super.onBackPressed();

			Intent i;
			if (fromFileManager) {
				i = new Intent(VideoCutActivity.this, start_activity.class);
				i.putExtra("gotofilemanager", true);
			} else {
				i = new Intent(VideoCutActivity.this, SelectVideoActivity.class);
			}
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_cut);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// On screens under 800 pixels high the preview is limited to 250 dp.
		if (dm.heightPixels < 800) {
			//resize ll_preview height to 250dp
			LinearLayout ll_preview = findViewById(R.id.ll_preview);
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) ll_preview.getLayoutParams();
			ll.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
			ll_preview.setLayoutParams(ll);
		}

		// Ads are created only when MediaUtil.isSoundSupported is false; otherwise the ad
		// container is hidden.
		if (MediaUtil.isSoundSupported()) {
			ViewGroup vg = findViewById(R.id.adView);
			vg.setEnabled(false);
			vg.setVisibility(View.GONE);
		} else {
			adBanner = AdManager.createBanner(R.id.adView, this);
			interstitialAd = AdManager.createInterstitial(this);
			if (interstitialAd != null) {
				interstitialAd.setAdType(1);

				interstitialAd.setListener(new AdManager.AdListener() {
					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdFailed(int errorCode, String errorMessage) {
						logError("mIntersitialAd :: onAdLoadFailure[" + errorCode + "] = " + errorMessage);
						handlePendingAd();
					}

					@Override
					public void onAdDismissed() {
						handlePendingAd();
					}
				});
			}
		}
		

		prefs = new SettingsStore(this);
		prefs.getConfig();
		targetPath = prefs.getString("target_path", "");
		wakeLock = MediaUtil.createWakeLock(VideoCutActivity.this);

		// Defaults shown until the intent extras overwrite them.
		videoInfo.resolution = "0x0";
		videoInfo.mimeType = "00:00";
		videoInfo.sizeLabel = "0B";

		videoView = findViewById(R.id.cv_fastvideo);

		final Label currentLabel = (Label) getLastNonConfigurationInstance();
		if (currentLabel != null) {
			videoInfo.fileName = currentLabel.getText();
		} else {
			// Without extras the NullPointerException is swallowed, and because videoInfo is
			// static the previous file name stays in place.
			Bundle b = getIntent().getExtras();
			try {
				videoInfo.fileName = b.getString("videofilename");
				videoInfo.resolution = b.getString("videoresolution");
				videoInfo.sizeLabel = b.getString("videosize");
				videoInfo.mimeType = b.getString("videoduration");
				fromFileManager = b.getBoolean("fromfilemanager", false);
			} catch (NullPointerException nex) {
			}
		}

		videoView.setVideoPath(videoInfo.fileName);
		// Seeking 100 ms in shows a frame before playback starts.
		videoView.seekTo(100);
		videoView.setDefaultMediaController(this);

		File f = new File(videoInfo.fileName);
		videoInfo.title = f.getName();
		// HTML markup for the player's error text, shown when the format cannot be played.
		String errorMessage = String.format("<u>Can't playback %s.</u><br></br>", videoInfo.title);
		errorMessage += "The input format is incompatible with your android video player.<p></p>";
		errorMessage += "However <b><font color='#FF0000'>you can convert the video</font></b> using MP4 Video Converter.";
		videoView.setCustomeErrorMessage(errorMessage);

		showMediaInfo();
		setupSpinners();
		final ImageView overlay = findViewById(R.id.avc_hidden_overlay);
		overlay.setClickable(true);
		overlay.setOnClickListener(new OnClickListener() { //first tap hides the overlay and starts playback
			@Override
			public void onClick(View v) {
				findViewById(R.id.avc_play_button).setVisibility(View.GONE);
				findViewById(R.id.avc_hidden_overlay).setVisibility(View.GONE);
				// The listener removes itself so later taps on the overlay do nothing.
				v.setOnClickListener(null);
				videoView.start();
			}
		});

		//set full screen button
		TextView t = findViewById(R.id.avc_fullscreen);
		t.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openVideoPlayer();
			}
		});

		setupRangeSlider();

		Button btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		t = findViewById(R.id.tvVideolistname2);
		t.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageView iv = findViewById(R.id.iv_settings);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is created once and kept so onActivityResult can hand it a chosen
				// path.
				if (settingsDialog == null) {
					settingsDialog = new TargetPathDialog();
				}
				settingsDialog.init(VideoCutActivity.this);
			}
		});

		iv = findViewById(R.id.iv_info);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoDialog == null) {
					infoDialog = new MediaInfoDialog();
				}
				infoDialog.open(VideoCutActivity.this, true, VideoCutActivity.videoInfo);
			}
		});

		Button btnCreate = findViewById(R.id.btn_create);
		btnCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
				}

				SharedPreferences raterPrefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = raterPrefs.edit();
				int val = 0;
				// A previous run that set "started_compress" but never reached onPostExecute is
				// counted as a failure here.
				if (raterPrefs.getInt("started_compress", 0) > 0) {
					val = raterPrefs.getInt("failed_count", 0) + 1;
					editor.putInt("failed_count", val);
				}
				editor.putInt("started_compress", 1); //assumed now it's started
				editor.apply();
				FileUtil.createFolderIfMissing(VideoCutActivity.this);
				// The constructor shows the progress dialog before execute starts the background
				// work.
				convertTask = new ConvertTask();
				convertTask.execute("");
			}
		});

		final CheckBox cb = findViewById(R.id.cb_audio_only);
		cb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateAudioOnlyMode(cb.isChecked());
			}
		});
		
		final ImageView orient = findViewById(R.id.iv_orientation);
		orient.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				portrait = !portrait;
				String text = "LANDSCAPE";
				if (portrait) {
					text = "PORTRAIT";
					orient.setImageResource(R.drawable.video_vert);
				} else {
					orient.setImageResource(R.drawable.video_horiz);
				}
				Toast.makeText(v.getContext(), "Video in "+text+" MODE", Toast.LENGTH_LONG).show();
			}
		});


		// The prepared callback supplies the duration that slider conversions and progress need,
		// sizes the preview, and builds the thumbnail strip.
		videoView.setOnPreparedListener(new FastVideoView.PreparedListener() {
			@Override
			public void onPrepared() {
				duration = videoView.getDuration();

				TextView durView = findViewById(R.id.avc_cut_end_time);
				String strTime = videoInfo.formatDuration(duration);
				durView.setText(strTime);

				durView = findViewById(R.id.avc_cut_duration);
				durView.setText(strTime);

				MediaPlayer mp = videoView.getMediaPlayer();
				double videoWidth = mp.getVideoWidth();
				double videoHeight = mp.getVideoHeight();
				// A height below 1 is raised to 1 so the ratio never divides by zero.
				videoHeight =  Math.max(1, videoHeight);
				double ratio =  videoWidth / videoHeight;

				//number of thumbnails
				double baseline = 16666;
				RangeSlider sliderView = findViewById(R.id.range_slider);

				int width = sliderView.getWidth();
				int height = sliderView.getHeight();
				thumbHeightPx = height;
			
				double thumbWidth = ratio * height;
				thumbWidthPx= (int) thumbWidth;
				// Example: a 1000x60 px slider with a 1920x1080 video gives a ratio of about 1.78,
				// a thumbWidth of about 106.7 px, 9 whole thumbnails plus 1, so 10. A slider with zero
				// height makes thumbWidth 0 and the count out of range, which falls back to 8.
				int frames = (int) (width / thumbWidth) + 1;
				if (frames < 1 || frames > 100) {
					frames = 8;
				}

				RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
				// A landscape video fills the preview width, while a portrait or square one fills
				// the height.
				if (videoWidth > videoHeight) {
					videoParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				} else {
					videoParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				}

				Bitmap dummy = BitmapFactory.decodeResource(getResources(), R.drawable.video_dummy_150);
				LinearLayout rangeLayout = findViewById(R.id.cv_ll_range);

				for (int i =0 ; i < frames; i++) {
					final ImageView thumbView = new ImageView(VideoCutActivity.this);
					thumbView.setLayoutParams(new ViewGroup.LayoutParams(thumbWidthPx, thumbHeightPx));
	        		thumbView.setAdjustViewBounds(true);
					thumbView.setImageBitmap(dummy);//set a dummy bitmap at first
					// Ids 16666 plus the index are what ThumbnailTask looks up to replace each
					// placeholder.
					thumbView.setId((int) (i+baseline));
					rangeLayout.addView(thumbView);
				}

				new ThumbnailTask().execute(frames);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Ads exist only when onCreate created them; both are released before the activity is
		// destroyed.
		if (interstitialAd != null) {
			interstitialAd.destroyAds();
			adBanner.destroyAds();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is applied again each time the window regains focus.
		if (hasFocus) {
			hideSystemUi();
		}
	}
}
