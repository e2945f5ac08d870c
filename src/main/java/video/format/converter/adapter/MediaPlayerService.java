/*
 * Plays one audio track at a time for the audio player screen, which binds through LocalBinder to
 * reach this instance. A start intent or a broadcast picks the track, and play() resets the single
 * reused MediaPlayer, prepares it on the calling thread and starts it. prepared and state are kept
 * apart from the player itself: prepared guards every player call and getMediaPlayer, while state
 * drives isPlaying and is set to PAUSED on completion or on failure. The receiver is registered in
 * onCreate and unregistered in onDestroy, where the player is also released.
 */
package video.format.converter.adapter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.player.library.PlaybackState;
import app.player.library.PlaylistStorage;
import app.player.library.TrackInfo;
import video.format.converter.view.AudioPlayerActivity;

/**
 * Started and bound service that plays one audio track at a time. The start intent's "media" extra
 * (a file path) plays that file; without it, the track at the index PlaylistStorage holds is
 * played, and again on each AudioPlayerActivity.ACTION_AUDIO_PLAYER broadcast. A track's file
 * path is its title.
 */
public class MediaPlayerService extends Service
{
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Returns this same instance, so it is only usable by clients in this process.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer player = null;
    /**
     * False from the start of play() until prepare() succeeds, and false for good if it throws.
     */
    private boolean prepared = false;
    private PlaybackState state = PlaybackState.PAUSED;
    private TrackInfo currentTrack = null;

    /** Plays the index that the activity saved before broadcasting. */
    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playStoredIndex();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(AudioPlayerActivity.ACTION_AUDIO_PLAYER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playNewAudio, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playNewAudio, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the stored index, like a start without the extra.
        String media = intent != null ? intent.getStringExtra("media") : null;
        if (media != null) {
            play(new TrackInfo(media, new File(media).getName(), "", ""));
        } else {
            playStoredIndex();
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void playStoredIndex() {
        PlaylistStorage storage = new PlaylistStorage(getApplicationContext());
        ArrayList<TrackInfo> list = storage.getAudioList();
        int index = storage.getAudioIndex();
        // A missing list or an out-of-range index plays nothing, and whatever is already playing
        // goes on.
        if (list != null && index >= 0 && index < list.size()) {
            play(list.get(index));
        }
    }

    private void play(TrackInfo track) {
        // State is reset before preparing, so a failed prepare leaves getMediaPlayer returning
        // null and isPlaying false, while getCurrentTrack already names the failed track.
        currentTrack = track;
        prepared = false;
        state = PlaybackState.PAUSED;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state = PlaybackState.PAUSED;
                }
            });
        } else {
            // reset() returns the player to idle so setDataSource can be called again; the
            // completion listener set at creation stays in place.
            player.reset();
        }
        try {
            // A local file: prepared at once, so the activity's progress updater finds the player.
            player.setDataSource(track.getTitle());
            player.prepare();
            prepared = true;
            player.start();
            state = PlaybackState.PLAYING;
        } catch (IOException e) {
            Log.e("MediaPlayerService", "can't play " + track.getTitle(), e);
        }
    }

    /** The prepared player, or null while none is prepared. */
    public MediaPlayer getMediaPlayer() {
        return prepared ? player : null;
    }

    public TrackInfo getCurrentTrack() {
        return currentTrack;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public void pausePlayback() {
        // state becomes PAUSED even when nothing is prepared.
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        state = PlaybackState.PAUSED;
    }

    public void resumePlayback() {
        // After completion, start() plays the track again from its beginning.
        if (prepared && !player.isPlaying()) {
            player.start();
            state = PlaybackState.PLAYING;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(playNewAudio);
        if (player != null) {
            // stop() is only valid on a prepared player; release() works in any state.
            if (prepared) player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
