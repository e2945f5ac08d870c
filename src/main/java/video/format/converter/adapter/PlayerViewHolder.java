/*
 * Holds the title text, play/pause image and position seek bar of one list row, each looked up
 * once from the row view when the holder is built.
 */
package video.format.converter.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mopub.mobileads.base.R;

class PlayerViewHolder extends RecyclerView.ViewHolder
{
	TextView title;
	ImageView playPause;
	SeekBar seekBar;

	PlayerViewHolder(View v)
	{
		super(v);
		title = v.findViewById(R.id.title);
		playPause = v.findViewById(mp.format.video.converter.pro.R.id.play_pause);
		seekBar = v.findViewById(mp.format.video.converter.pro.R.id.sb_pos);
	}
}
