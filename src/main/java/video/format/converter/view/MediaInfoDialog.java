/*
 * Shows a dialog of technical details for a MediaItem in two passes. showDialog first probes the
 * file with SpatialData and MediaExtractor into the fields below, fills every text view from them
 * and shows the dialog. fillFromProbe then runs ffprobe and overwrites the views for which the
 * parsed output has a usable value. showDialog sets info.title from the file name before probing,
 * because probeTracks falls back to the title's extension for the format.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivoro.FFmpeg;
import com.mivoro.SpatialData;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.player.library.MediaItem;

import mp.format.video.converter.pro.R;

/**
 *
 * A dialog that simply displays media information.
 */
public class MediaInfoDialog
{
	private Activity activity = null;
	private Dialog dialog = null;
	private MediaItem info = null;
	private boolean fromCut = true;

	/**
	 * Filled by probeTracks. The defaults stay when the SDK is below 16 or probing finds nothing,
	 * and then show as 0, N/A, Unknown or mono.
	 */
	int frameRate = 0;
	int audioBitrate = 0;
	int videoBitrate = 0;
	int sampleRate = 0;
	int channelCount = 0;
	int stereoMode = -1;
	boolean stereoTagged = false;
	String videoColorFormat = "";
	String videoMime = "";
	String audioMime = "";

	private void probeTracks(String file)
	{
		// MediaExtractor needs API 16, so older devices keep every field default, including the
		// spatial ones.
		if(Build.VERSION.SDK_INT < 16)
			return;

		SpatialData spatialData = new SpatialData();
		// md[0] equal to 1 marks the file as tagged, and md[1] holds the mode passed to
		// formatStereoMode.
		int md[] = spatialData.getSpatialMetadata(file);
		stereoTagged = (md[0] == 1);
		stereoMode = md[1];

		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(file);

			int n = extractor.getTrackCount();
			// Each video or audio track overwrites the values of the earlier one for the keys it
			// carries, so the last track of each kind wins.
			for (int i=0; i < n; i++) {
				MediaFormat mformat = extractor.getTrackFormat(i);
				String mime = mformat.getString(MediaFormat.KEY_MIME);
				if ( mime.startsWith("video/") )
				{
					videoMime = mime;
					if ( mformat.containsKey(MediaFormat.KEY_FRAME_RATE) )
						frameRate = mformat.getInteger(MediaFormat.KEY_FRAME_RATE);
					if ( mformat.containsKey(MediaFormat.KEY_BIT_RATE) )
						videoBitrate = mformat.getInteger(MediaFormat.KEY_BIT_RATE);
					if ( mformat.containsKey(MediaFormat.KEY_COLOR_FORMAT) )
						videoColorFormat = "" + mformat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
				}
				if ( mime.startsWith("audio/") )
				{
					audioMime = mime;
					if ( mformat.containsKey(MediaFormat.KEY_SAMPLE_RATE) )
						sampleRate = mformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					if ( mformat.containsKey(MediaFormat.KEY_BIT_RATE) )
						audioBitrate = mformat.getInteger(MediaFormat.KEY_BIT_RATE);
					if ( mformat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) )
						channelCount = mformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				}
				// Runs after every track. With no colour format, the extension of info.title is
				// used, e.g. clip.mp4 gives mp4; a title without a dot gives the whole title.
				if ( videoColorFormat.isEmpty() || videoColorFormat.contains("N/A") ) {
					videoColorFormat = info.title.substring(info.title.lastIndexOf(".")+1);
				}
			}
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Released in finally, so the extractor is freed when probing throws too.
			extractor.release();
		}
	}

	/**
	 * Keys in the parsed map are section:key, so section s and key width give s:width. A missing
	 * key gives an empty string, which the length tests in fillFromProbe rely on.
	 */
	private String getValue(TreeMap<String,String> tm, String section, String key) {
		String fullKey = section + ":" + key;
		return tm.containsKey(fullKey) ? tm.get(fullKey) : "";
	}

	private void fillFromProbe()
	{
		FFmpeg ff = new FFmpeg();
		String outfile = activity.getApplicationContext().getCacheDir() +  File.separator + "ffprobe_output.txt";
		FFmpeg.setOutputPath(outfile);
		String args = "-hide_banner -show_format -show_streams SOURCE ";
		// The args carry a SOURCE token alongside the file name passed here. Output goes to the
		// cache file set above, and parseIniFile then supplies the section:key map.
		ff.runFfprobeWithReplacements(args, info.fileName, "");
		TreeMap<String,String> inf = ff.parseIniFile();
		String vidStreamTag = "";
		String audStreamTag = "";
		String fmtTag = "";
		// Finds the sections for the streams and the container before any value is read, since
		// every lookup below needs these section names.
		for (Map.Entry<String, String> e : inf.entrySet()) {
			String key = e.getKey();
			// Of each codec_type, "video" or "audio", the last one wins; other streams, such as
			// subtitles, are skipped. The section holding nb_streams is taken as the container
			// section.
			if ( key.contains("codec_type") ) {
				String section = key.substring(0, key.indexOf(':') );
				String codecType = e.getValue();
				if ( codecType.equals("video") ) vidStreamTag = section;
				else if ( codecType.equals("audio") ) audStreamTag = section;
			} else if ( key.contains("nb_streams") ) {
				fmtTag = key.substring(0, key.indexOf(':') );
			}
		}

		String tmp;

		String vcodec = getValue (inf, vidStreamTag, "codec_name");
		String vname = getValue (inf, vidStreamTag, "codec_long_name");

		tmp = getValue (inf, vidStreamTag, "width");
		String vheight = getValue (inf, vidStreamTag, "height");
		// Both sides need at least two characters, e.g. 1920 and 1080 give 1920x1080. Otherwise
		// the resolution set in showDialog stays.
		if ( tmp.length() > 1 && vheight.length() > 1 )
		{
			tmp = tmp + "x" + vheight;
			setInfoText(R.id.tv_resolution,tmp);
		}
		tmp = getValue (inf, fmtTag, "duration");
		if ( tmp != null && !tmp.isEmpty() && !tmp.equalsIgnoreCase("N/A") )
		{
			// The duration is also kept in info.mimeType, the field showDialog shows as the
			// length.
			info.mimeType = tmp;
			setInfoText(R.id.tv_length, tmp);
		}
		String sar = getValue (inf, vidStreamTag, "sample_aspect_ratio");
		String dar = getValue (inf, vidStreamTag, "display_aspect_ratio");
		dar = formatAspect(dar, sar);
		setInfoText(R.id.tv_aspect, dar);

		tmp = getValue (inf, vidStreamTag, "r_frame_rate");
		// Falls back to avg_frame_rate when r_frame_rate is shorter than two characters.
		if ( tmp.length() < 2 )
			tmp = getValue (inf, vidStreamTag, "avg_frame_rate");
		setInfoText(R.id.tv_fps, tmp);

		setInfoText(R.id.tv_video_codec, vcodec + " (" + vname + ")" );

		// ffmpeg -hide_banner - show_streams test.mp4
		tmp = getValue (inf, vidStreamTag, "display_aspect_ratio"); // "1310:589";
		tmp = getValue (inf, vidStreamTag, "pix_fmt"); // "yuv420p";
		tmp = getValue (inf, fmtTag, "format_name");//"mov,mp4,m4a,3gp,3g2,mj2";
		// The generic MP4-family name is not shown, which leaves the colour format or extension
		// set earlier.
		if ( tmp.length() > 2 && !tmp.equals("mov,mp4,m4a,3gp,3g2,mj2")  )
			setInfoText(R.id.tv_video_format, tmp);

		tmp = getValue (inf, vidStreamTag, "bit_rate");
		// A stream bit rate shorter than five characters, such as N/A, falls back to the
		// container's. Only five or more characters are shown, e.g. 128000 becomes 128 kb/s.
		if ( tmp.length() < 5 )
			tmp = getValue (inf, fmtTag, "bit_rate");
		if ( tmp.length() > 4 )
			setInfoText(R.id.tv_video_bitrate, formatBitrate(Integer.valueOf(tmp)) );

		tmp = getValue (inf, audStreamTag, "codec_name");
		if ( tmp.length() > 1 )
			setInfoText(R.id.tv_audio_codec, tmp);
		tmp = getValue (inf, audStreamTag, "sample_rate");
		if ( tmp.length() > 1 )
			setInfoText(R.id.tv_sample_rate, formatSampleRate(Integer.valueOf(tmp)) );
		tmp =  getValue (inf, audStreamTag, "bit_rate");
		if ( tmp.length() > 1 && !tmp.contains("N/A") )
			setInfoText(R.id.tv_audio_bitrate, formatBitrate(Integer.valueOf(tmp)) );
		tmp = getValue (inf, audStreamTag, "channels");
		// Only a single-digit channel count is shown, e.g. 2 gives stereo.
		if ( tmp.length() == 1 )
			setInfoText(R.id.tv_audio_type, formatChannels(Integer.valueOf(tmp)));
	}

	private void setInfoText(int txViewId, String txt)
	{
		TextView tv = dialog.findViewById(txViewId);
		if ( tv == null ) return;
		// A view missing from the layout is skipped, and a null or empty value shows N/A.
		tv.setText((txt == null || txt.isEmpty()) ? "N/A" : txt);
	}

	private String formatAspect(String dar, String sar)
	{
		// 7:3 is shown as 21:9. With dar 16:9 and sar 1:1 the result is 16:9 ( sample 1:1 ); with
		// only sar it is ( sample 1:1 ); with neither it is N/A.
		String aspect = dar.equals("7:3") ? "21:9" : dar;
		if ( !aspect.isEmpty() ) {
			if ( !sar.isEmpty() )
				aspect += " ( sample " + sar + " )";
		} else {
			if ( !sar.isEmpty() )
				aspect = "( sample " + sar + " )";
			else
				aspect = "N/A";
		}
		return aspect;
	}

	private String formatBitrate (int kbps)
	{
		// The value is divided by 1000 and truncated, so 128000 gives 128 kb/s. Anything under
		// 1000, including 0, gives Unknown kb/s.
		kbps = (int) (((double)kbps)/1000.0);
		return ((kbps > 0 ? kbps : "Unknown") + " kb/s");
	}

	private String formatChannels(int c)
	{
		// Any count above 1 is stereo; 0, the default, shows mono.
		return (c > 1 ? "stereo" : "mono");
	}

	private String shortMimeName(String mime)
	{
		// Keeps what follows the first slash, e.g. video/avc gives avc. Without a slash, indexOf
		// gives -1, idx becomes 0 and the whole string is kept.
		int idx = 1 + mime.indexOf('/');
		if ( idx < 0 ) idx = 0;
		return mime.substring(idx);
	}

	private String formatStereoMode(int mode)
	{
		// 1 is top-bottom and 2 is left-right; anything else, including the -1 default, shows
		// mono.
		return (mode == 1 ? "top-bottom" : (mode == 2 ? "left-right" : "mono"));
	}

	private String formatSampleRate(int sps)
	{
		// 44100 gives 44.1 kHz; 0 gives Unknown kHz.
		float khz = ((float)sps/1000f);
		return ((khz > 0 ? khz : "Unknown") + " kHz");
	}

	public MediaInfoDialog() { }

    public void open (Activity cont, boolean fromCutActivity, MediaItem info)
    {
    	activity = cont;
    	this.info = info;
    	this.fromCut = fromCutActivity;
    	showDialog(activity);
    }

    public void showDialog (final Activity mContext)
    {
       	Dialog dialog = new Dialog(mContext);
    	this.dialog = dialog;
    	File f = new File (info.fileName);
    	info.title = f.getName();
    	dialog.setTitle(info.title);
    	dialog.setContentView(R.layout.info_dialog);
		try {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.semi_blue)));
		} catch ( NullPointerException e ) { }

		probeTracks( info.fileName );
		String taggedText;
		if ( stereoTagged ) {
			LinearLayout v = dialog.findViewById(R.id.ll_stereo_mode);
			v.setVisibility(View.VISIBLE);
			taggedText = "Is Tagged";
		} else
			taggedText = "Not Tagged";

		setInfoText(R.id.tv_resolution,info.resolution);
		setInfoText(R.id.tv_length, info.mimeType);
		setInfoText(R.id.tv_size, info.sizeLabel);
		setInfoText(R.id.tv_fps, ""+frameRate);

		setInfoText(R.id.tv_360_metadata, taggedText );
		setInfoText(R.id.tv_360_stereomode, formatStereoMode(stereoMode));
		setInfoText(R.id.tv_video_codec, shortMimeName( videoMime ));
		setInfoText(R.id.tv_video_format, videoColorFormat);
		setInfoText(R.id.tv_video_bitrate, formatBitrate(videoBitrate));
		setInfoText(R.id.tv_audio_codec, shortMimeName(audioMime));
		setInfoText(R.id.tv_sample_rate, formatSampleRate(sampleRate));
		setInfoText(R.id.tv_audio_bitrate, formatBitrate(audioBitrate));
		setInfoText(R.id.tv_audio_type, formatChannels(channelCount));
		setInfoText(R.id.tv_path, info.fileName);

		Button okButton = dialog.findViewById(R.id.btn_okay);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				MediaInfoDialog.this.dialog.dismiss();
				// fromCut picks which activity type activity is cast to before its infoDialog is
				// cleared. A mismatch throws ClassCastException.
				if ( fromCut )
					((VideoCutActivity)activity).infoDialog = null;
				else
					((ShareVideoActivity)activity).infoDialog = null;
			}
		});

		// show the dialog
		this.dialog.show();
		// Runs after show and overwrites the extractor values with ffprobe ones where they pass
		// its checks.
		fillFromProbe();
	}
}
