/*
 * Shows the device's audio list in a RecyclerView, plays the chosen track through
 * MediaPlayerService, and offers back, share and delete actions on the current track. onCreate
 * reads the launch extras, loads the list and, 200 ms later, either plays the matching row through
 * playItem or starts the service with the file path. playItem starts and binds the service the
 * first time, saving the list and index in PlaylistStorage; later calls save only the index and
 * send a broadcast. The service reference and serviceBound flag are filled in asynchronously by
 * serviceConnection, so every use of the service checks for null. progressUpdater polls the player
 * every 50 ms to move the tapped row's seek bar.
 */
package video.format.converter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import app.player.library.PlaylistStorage;
import app.player.library.RecyclerItemClickListener;
import app.player.library.TrackInfo;
import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;
import mp.format.video.converter.pro.R;

import video.format.converter.adapter.AudioListAdapter;
import video.format.converter.adapter.MediaPlayerService;

public class AudioPlayerActivity extends AppCompatActivity {
    /**
     * Action of the broadcast that playItem sends once the service is bound. The ".pro" segment is
     * inserted only when MediaUtil.isSoundSupported() returns true.
     */
    public static final String ACTION_AUDIO_PLAYER = "mp.format.video.converter" + (MediaUtil.isSoundSupported() ? ".pro" : "") + ".AudioPlayerActivity";

    /**
     * Set only by the serviceConnection callbacks. playItem reads it to choose between starting
     * and binding the service or only broadcasting, and onDestroy reads it to decide whether to
     * unbind.
     */
    boolean serviceBound = false;

    /**
     * Replaced whole by loadAudioItems. Positions in this list are the adapter positions that
     * playItem, highlightItem and indexOfFileName work with.
     */
    ArrayList<TrackInfo> audioItems = new ArrayList<>();

    /**
     * Null until onServiceConnected runs, which happens some time after bindService returns.
     */
    private MediaPlayerService playerService;

    ImageView collapsingImage;

    /**
     * Position in the R.array.images typed array. changeRandomImage draws it with nextInt(10), so
     * the array needs at least ten entries.
     */
    int imageIndex = 0;

    /**
     * Read from the "isfrommain" extra. When true, back and delete open start_activity; when
     * false, back uses the default behaviour and delete returns a result to the caller.
     */
    boolean fromMainScreen = true;
    /**
     * Read from the "videofilename" extra. It is matched against track titles, and it is the file
     * shared when the service has no current track.
     */
    String videoFileName = "";

    /**
     * Adapter position last passed to playItem. It stays -1 until then, so the first tap never
     * takes the pause/resume branch of onItemSelected.
     */
    private int playingPosition = -1;
    /**
     * Both colours are replaced in onCreate from the selected and unselected colour resources
     * before any row is drawn.
     */
    private int selectedColor = 2105599;
    private int unselectedColor = 0xffffff;

    /**
     * Created while the activity is built on the main thread, so progressUpdater runs on the main
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Seek bar of the row last tapped, assigned only in onItemSelected. A track started from
     * onCreate shows no progress until a row is tapped.
     */
    private SeekBar progressBar = null;

    /**
     * Reposts itself every 50 ms while the seek bar, service and player are all present. It stops
     * for good when any of them is null or when the player throws, until playItem or
     * onItemSelected posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != progressBar && null != playerService && null != playerService.getMediaPlayer()) {
                try {
                    int duration = playerService.getMediaPlayer().getDuration();
                    int currentPosition = playerService.getMediaPlayer().getCurrentPosition();
                    // Float division turns milliseconds into a percentage on the same 0–100 scale
                    // that onSeekChanged maps back. For example, position 30000 of a 120000 ms
                    // duration gives 0.25 × 100 = 25.
                    int progress = (int) (currentPosition / (float) duration * 100);
                    progressBar.setProgress(progress);
                    handler.postDelayed(this, 50);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is the service's in-process LocalBinder, which hands
            // back the service object itself.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            playerService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; playerService keeps its last reference.
            serviceBound = false;
        }
    };


    /**
     * Linear search by exact title. It returns the position of the first match, so duplicate
     * titles resolve to the earliest one. It returns -1 for an empty list or when no title
     * matches.
     */
    private int indexOfFileName(String fileName) {
        int count = -1;
        for (TrackInfo item : audioItems) {
            count++;
            if (item.getTitle().equals(fileName)) {
                return count;
            }
        }
        return -1;
    }


    @Override
    public void onBackPressed() {
        // Launched from the main screen, back goes to start_activity through returnToStart, which
        // also pauses playback. Otherwise the default back behaviour applies.
        if (fromMainScreen) {
            returnToStart();
        } else {
            super.onBackPressed();
        }
    }

    private void returnToStart() {
        if (null != playerService) {
            playerService.stopSelf();
            // stopSelf() leaves a bound service running, so its playback is paused here.
            playerService.pausePlayback();
        }
        // The current screen is finished before start_activity is opened, so this player does not
        // remain under it in the back stack.
        Intent intent = new Intent(this, start_activity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Marks the row at pos as playing: pause icon, selected background and visible seek bar. The
     * work runs 700 ms later on the main looper. If no row is attached at that position, for
     * example because it is scrolled off screen, it returns without changing anything.
     */
    private void highlightItem(final int pos) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    View view;
                    RecyclerView rv = findViewById(R.id.recyclerview);
                    RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
                    if (holder != null && holder.itemView != null) {
                        view = holder.itemView;
                    } else {
                        return;
                    }
                    final ImageButton ibPlayPause = view.findViewById(R.id.play_pause);
                    ibPlayPause.setImageResource(R.drawable.ic_media_pause_dark);
                    LinearLayout itemView = view.findViewById(R.id.ll_item);
                    itemView.setBackgroundColor(selectedColor);
                    SeekBar sbPos = view.findViewById(R.id.sb_pos);
                    sbPos.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 700);
    }

    private void setUpRecyclerView() {
        // With an empty list no adapter or click listener is attached, so the screen shows no rows
        // and taps do nothing.
        if (audioItems.size() > 0) {
            RecyclerView rv = findViewById(R.id.recyclerview);
            AudioListAdapter audioListAdapter = new AudioListAdapter(audioItems, getApplication());
            audioListAdapter.setOnSeekChangeListener(new AudioListAdapter.OnSeekChangeListener() {
                @Override
                public void onSeekChanged(int progress) {
                    Log.i("VALUE CHANGED", "VALUE=" + progress);
                    if (null != playerService && null != playerService.getMediaPlayer()) {
                        // Maps the 0–100 seek value back to milliseconds. For example, progress 40
                        // on a 200000 ms track gives 0.4 × 200000 = 80000 ms.
                        float pos = (float) progress / 100;
                        int posToSeek = (int) (pos * playerService.getMediaPlayer().getDuration());
                        playerService.getMediaPlayer().seekTo(posToSeek);
                    }
                }
            });
            rv.setAdapter(audioListAdapter);
            rv.setLayoutManager(new LinearLayoutManager(this));
            // Row taps arrive here with their adapter position, which matches the index into
            // audioItems.
            rv.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    onItemSelected(view, position);
                }
            }));
        }
    }

    private void loadAudioItems() {
        // MediaUtil builds the list; indexOfFileName and playItem rely on its order.
        audioItems = MediaUtil.getAudioList(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_audio_player);
        // Expects the launching intent to carry the "videofilename" string and "isfrommain"
        // boolean extras.
        Bundle extras = getIntent().getExtras();
        videoFileName = extras.getString("videofilename");
        fromMainScreen = extras.getBoolean("isfrommain");
        selectedColor = getResources().getColor(R.color.selected);
        unselectedColor = getResources().getColor(R.color.unselected);
        collapsingImage = findViewById(R.id.collapsingImageView);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeRandomImage();
                Random rand = new Random();
                imageIndex = rand.nextInt(10);
                showRandomImage(imageIndex);
            }
        });

        // the button is hidden
        fab.setVisibility(View.GONE);

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToStart();
            }
        });
        Button btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAudio();
            }
        });
        Button btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        // The first header image is always index 0; later images are random.
        showRandomImage(imageIndex);
        loadAudioItems();
        // The list is built 200 ms after onCreate. A name not found among the item titles falls
        // back to playing it directly through MediaPlayerService.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler uiHandler = new Handler();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpRecyclerView();

                        int indexOfCurrentVideoItem = indexOfFileName(videoFileName);
                        if (!audioItems.isEmpty() && indexOfCurrentVideoItem >= 0) {
                            playItem(indexOfCurrentVideoItem);
                        } else {
                            startPlaybackFor(videoFileName);
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Reads the drawable at position num from the images array. The TypedArray is recycled right
     * after reading, as the Android API requires, so it must not be kept for later use.
     */
    private void showRandomImage(int num) {
        TypedArray images = getResources().obtainTypedArray(R.array.images);
        collapsingImage.setImageDrawable(images.getDrawable(num));
        images.recycle();
    }

    /**
     * Needs a service with a current track; otherwise it returns without showing a dialog.
     * Playback is paused before the question is asked, and choosing No leaves it paused.
     */
    private void confirmDelete() {
        if(null == playerService){
            return;
        }

        TrackInfo currentTrack = playerService.getCurrentTrack();

        if (null == currentTrack) {
            return;
        }

        final String title = currentTrack.getTitle();
        if (null != playerService) {
            playerService.stopSelf();
            playerService.pausePlayback();
        }
        AlertDialog.Builder builder = null;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The track title is passed as the name of the file to delete.
                        FileUtil.deleteMediaFile(AudioPlayerActivity.this, title);
                        if (fromMainScreen) {
                            AudioPlayerActivity.this.finish();

                            Intent startIntent = new Intent(AudioPlayerActivity.this, start_activity.class);
                            // CLEAR_TOP removes any activities above an existing start_activity in
                            // the task, so the player screen is not left on the stack.
                            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AudioPlayerActivity.this.startActivity(startIntent);
                        } else {
                            Intent intent = new Intent();
                            // Hands back the "position" extra this screen was launched with, or 0
                            // when it was absent.
                            intent.putExtra("position", getIntent().getIntExtra("position", 0));
                            AudioPlayerActivity.this.setResult(Activity.RESULT_OK, intent);
                            AudioPlayerActivity.this.finish();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        String dialogMessage = this.getResources().getString(R.string.str_delete_this_video, title);
        builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage).setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Pauses playback, then offers the current track's file to other apps through the system
     * chooser.
     */
    private void shareAudio() {
        if(null != playerService) {
            playerService.stopSelf();
            playerService.pausePlayback();
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MP4 Video Converter");
        shareIntent.setType("audio/*");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "audio");
        // The playing track is shared; a track's title is its file path. With no track yet, the
        // opened file is shared.
        final File audioFile = new File(null != playerService && null != playerService.getCurrentTrack() ? playerService.getCurrentTrack().getTitle() : videoFileName);
        try {
            Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", audioFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Uri fUri = Uri.fromFile(audioFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fUri);
        }

        try {
            // Gives the receiving app read access to the content Uri for the duration of the
            // shared intent.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Where to Share?"));
        } catch (FileUriExposedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the position and updates the service, then clears every row's state, highlights the
     * new row after 700 ms, picks a new header image and starts progress polling.
     */
    private void playItem(int index) {
        playingPosition = index;

        if (!serviceBound) {
            // Before binding, the whole list and the chosen index are stored so the service can
            // read them from PlaylistStorage.
            PlaylistStorage storage = new PlaylistStorage(getApplicationContext());
            storage.saveAudioList(audioItems);
            storage.saveAudioIndex(index);

            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            try {
                // The service is both started and bound, so it can keep running after unbinding
                // until it is stopped. startService can throw IllegalStateException when the app
                // is not allowed to start services from the background.
                startService(playerIntent);
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            PlaylistStorage storage = new PlaylistStorage(getApplicationContext());
            // Once bound, only the new index is stored, and the ACTION_AUDIO_PLAYER broadcast is
            // sent.
            storage.saveAudioIndex(index);
            Intent broadcastIntent = new Intent(ACTION_AUDIO_PLAYER);
            this.sendBroadcast(broadcastIntent);
        }
        resetItemViews();
        highlightItem(index);

        changeRandomImage();

        handler.postDelayed(progressUpdater, 50);
    }

    private void onItemSelected(final View view, int position) {
        // progressBar is pointed at the tapped row's seek bar before playback changes, so
        // progressUpdater updates that row.
        ImageButton ibPlayButton = view.findViewById(R.id.play_pause);
        LinearLayout itemView = view.findViewById(R.id.ll_item);
        progressBar = view.findViewById(R.id.sb_pos);

        itemView.setBackgroundColor(selectedColor);

        // Tapping the row that is already playing toggles pause and resume instead of restarting
        // it. resetItemViews then clears all rows and removes progressUpdater, so the row is
        // re-highlighted after 700 ms and a resumed track's updater is posted again.
        if (playingPosition == position && null != playerService) {
            if (playerService.isPlaying()) {
                ibPlayButton.setImageResource(R.drawable.ic_media_pause_dark);
                playerService.pausePlayback();
                handler.postDelayed(progressUpdater, 50);
            } else {
                playerService.resumePlayback();
            }
            highlightItem(playingPosition);
            resetItemViews();
            if (playerService.isPlaying()) {
                handler.postDelayed(progressUpdater, 50);
            }
        } else {
            // A different row shows the pause icon at once. playItem then resets all rows and
            // restores this highlight after 700 ms.
            ibPlayButton.setImageResource(R.drawable.ic_media_pause_dark);
            playItem(position);
        }

        changeRandomImage();
    }

    /**
     * Used when the opened file is not in the list. The path travels in the "media" extra instead
     * of PlaylistStorage. If the service is already bound, only the header image changes. No row
     * is highlighted and no progress polling starts.
     */
    private void startPlaybackFor(String videoFileName) {
        if (!serviceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            playerIntent.putExtra("media", videoFileName);
            try {
                startService(playerIntent);
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        changeRandomImage();
    }

    private void changeRandomImage() {
        Random rand = new Random();
        // nextInt(10) returns 0 to 9 inclusive.
        imageIndex = rand.nextInt(10);
        showRandomImage(imageIndex);
    }

    private void resetItemViews() {
        // Polling is stopped first so the previous row's seek bar no longer moves.
        handler.removeCallbacks(progressUpdater);
        RecyclerView rv = findViewById(R.id.recyclerview);
        // Visits the attached rows, whatever their adapter positions.
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
            if (null == holder || null == holder.itemView) {
                continue;
            }
            View view = holder.itemView;

            ImageButton ibPlay = view.findViewById(R.id.play_pause);
            ibPlay.setImageResource(R.drawable.ic_media_play_dark);
            LinearLayout itemView = holder.itemView.findViewById(R.id.ll_item);
            // Every attached row goes back to the play icon, unselected background and hidden seek
            // bar.
            itemView.setBackgroundColor(unselectedColor);
            SeekBar sbPos = holder.itemView.findViewById(R.id.sb_pos);
            sbPos.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and unbinds only when the flag says the service is bound. A service told to stop
        // while still bound is destroyed once the last client unbinds. unbindService throws
        // IllegalArgumentException for a connection that is not registered, which is caught here.
        if (serviceBound) {
            try {
                if (null != playerService) {
                    playerService.stopSelf();
                }
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The previous instance unbound at its destroy, so a restored true binds this one again.
        // onServiceConnected then sets serviceBound, and playItem broadcasts to that service.
        if (savedInstanceState.getBoolean("ServiceState")) {
            bindService(new Intent(this, MediaPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the bound flag under "ServiceState"; onRestoreInstanceState reads it back.
        savedInstanceState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(savedInstanceState);
    }
}
