/*
 * Plain media record with public fields. The full constructor stores the values, defaults a null
 * resolution to "0x0", and calls formatSize to turn the raw size string into sizeBytes and a
 * readable label.
 */
package app.player.library;

import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class MediaItem
{
	public String title;
	public Uri uri;
	public String fileName;
	public String mimeType;
	public String sizeLabel;
	public long sizeBytes;
	public String resolution;
	public long duration;

	public MediaItem() {

	}

	public MediaItem(
		String title,
		Uri uri,
		String fileName,
		String mimeType,
		String size,
		String resolution,
		long duration)
	{
		this.title = title;
		this.uri = uri;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.sizeLabel = size;
		this.duration = duration;
		this.resolution = resolution;
		this.sizeBytes = 0;
		if(resolution == null) {
			this.resolution = "0x0";
		}
		formatSize();
	}

	/**
	 * Expects sizeLabel to hold a plain byte count: "1572864" gives sizeBytes 1572864 and the
	 * label "1.50MB". Text that does not parse leaves sizeBytes unchanged and becomes "0.00B".
	 */
	public void formatSize() {
		String result = "0B";
		if(this.sizeLabel != null) {
			String units = "B";
			Double size = Double.valueOf(0);
			try {
				size = Double.parseDouble(this.sizeLabel);
				sizeBytes = Math.round(size);
			}
			catch(NumberFormatException ex) { ; }

			// Limits are strict, so exactly 1024 stays "1024.00B".
			if (size > (1024 * 1024 * 1024)) {
				size /= (1024 * 1024 * 1024);
				units = "GB";
			} else if (size > (1024 * 1024)) {
				size /= (1024 * 1024);
				units = "MB";
			} else if (size > 1024) {
				size /= 1024;
				units = "kB";
			} else {
				units = "B";
			}
			result = String.format("%.2f%s", size, units);
		}
		this.sizeLabel = result;
	}

	/**
	 * 3723004 ms prints "01:02:03.004". Under an hour the hours part is dropped, and values below
	 * 1 print "00:00.000".
	 */
	public String formatDuration(long duration) {
		if(duration < 1)
			return "00:00.000";

		long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
		long minutes = TimeUnit.SECONDS.toMinutes(seconds);
		long hours = TimeUnit.MINUTES.toHours(minutes);

		long millis = duration - TimeUnit.SECONDS.toMillis(seconds);
		seconds = seconds % 60;
		minutes = minutes % 60;

		if(hours > 0) {
			return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
		}
		else {
			return String.format("%02d:%02d.%03d", minutes, seconds, millis);
		}
	}
}
