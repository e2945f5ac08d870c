package video.format.converter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.player.library.TrackInfo;
import mp.format.video.converter.pro.R;

/**
 * Rows of the audio player's list (layout audio_list_row). Each row shows the track's file name
 * (getTitle holds the path), a play button and a 0-100 seek bar that is shown only on the playing
 * row. AudioPlayerActivity highlights the playing row itself; a bound row starts unhighlighted.
 */
public class AudioListAdapter extends RecyclerView.Adapter<PlayerViewHolder>
{
    /** Receives seek bar values (0-100) that the user set. */
    public interface OnSeekChangeListener {
        void onSeekChanged(int progress);
    }

    private ArrayList<TrackInfo> items;
    private Context context;
    private OnSeekChangeListener seekListener = null;

    public AudioListAdapter(ArrayList<TrackInfo> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        seekListener = listener;
    }

    @Override
    public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false);
        PlayerViewHolder holder = new PlayerViewHolder(v);
        holder.seekBar.setMax(100);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && seekListener != null) {
                    seekListener.onSeekChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PlayerViewHolder holder, int position) {
        holder.title.setText(new File(items.get(position).getTitle()).getName());
        holder.playPause.setImageResource(R.drawable.ic_media_play_dark);
        holder.seekBar.setVisibility(View.GONE);
        holder.itemView.findViewById(R.id.ll_item).setBackgroundColor(context.getResources().getColor(R.color.unselected));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
