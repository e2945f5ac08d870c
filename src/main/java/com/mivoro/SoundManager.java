/*
 * Keeps one process-wide SoundPool of short sounds keyed by raw resource id and plays one sound at
 * a time. Callers set the resource ids with setSoundIds and then call loadSounds. loadSounds loads
 * each sound into a fresh pool and notifies a listener once the highest sample id reports
 * completion. play stops every sound before starting the requested one.
 */
package com.mivoro;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundManager
{
    private SoundPool             soundPool = null;
    private HashMap<Integer,SoundStream> streams  = null;

    private boolean enabled = true;
    private boolean loaded  = false;

    private static SoundManager instance;

    private List<Integer> soundIds;

    public static void init()
    {
        if (instance == null)
        {
            instance = new SoundManager();
        }
    }

    public static synchronized SoundManager getInstance()
    {
        if (instance == null)
        {
            init();
        }
        return instance;
    }

    // Return biggest StreamId of all loaded sounds
    private int maxStreamId()
    {
        int out = 0;
        for (Map.Entry<Integer, SoundStream> entry : streams.entrySet())
        {
            SoundStream stream = entry.getValue();
            if (stream.getStreamId() > out)
            {
                out = stream.getStreamId();
            }
        }
        return out;
    }

    private SoundStream findStreamById(int streamId) {
        SoundStream result = null;
        for (Map.Entry<Integer, SoundStream> entry : streams.entrySet())
        {
            SoundStream stream = entry.getValue();
            if (stream.getStreamId() == streamId) {
                result = stream;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false without touching the pool when no ids are set. Otherwise it releases any
     * previous pool, which invalidates its sample and play ids, and rebuilds the map. Duplicate
     * resource ids collapse into one entry.
     */
    public boolean loadSounds(Activity act, final SoundLoadListener listener)
    {
        if (soundIds == null || soundIds.size() == 0)
        {
            return false;
        }
        loaded = false;
        if (soundPool != null)
        {
            soundPool.release();
        }
        // Up to 100 simultaneous streams on the music audio stream, with a source quality of 100.
        soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                SoundStream stream = findStreamById(sampleId);
                if (stream != null) {
                    stream.setReady(status == 0);
                }
                // Completion is judged by the largest sample id, and loaded becomes true only when
                // a listener was given.
                if ((listener != null) && (sampleId == maxStreamId()))
                {
                    loaded = true;
                    listener.onSoundsLoaded();
                }
            }
        });
        int size = soundIds.size();
        streams = new HashMap<>();
        for (int i = 0; i < size; i++)
        {
            int soundId = soundIds.get(i);
            SoundStream stream = new SoundStream(0, false);
            streams.put(soundId, stream);
        }
        int count = 0;
        for (Map.Entry<Integer, SoundStream> entry : streams.entrySet())
        {
            count++;
            SoundStream st = entry.getValue();
            int idx = entry.getKey();
            // load returns the sample id, which is stored as streamId. count gives priorities 1,
            // 2, 3 and so on in map iteration order.
            st.setStreamId(soundPool.load(act, idx, count));
        }
        return true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean isEnabled()
    {
        if (soundPool == null)
        {
            return false;
        }
        return enabled;
    }

    public void play(int id, float volume, boolean looped)
    {
        if (!isEnabled())
        {
            return;
        }
        SoundStream stream = streams.get(id);
        if (stream == null)
        {
            return;
        }
        // Skips sounds whose sample id is still the 0 from construction, or that the load callback
        // has not yet marked ready.
        if (stream.getStreamId() <= 0) {
            return;
        }
        if (!stream.isReady()) {
            return;
        }
        stopAll();
        // Priority 1 and rate 1.0. A loop value of -1 repeats until stopped and 0 plays once. The
        // returned play id is what stopAll later passes to stop.
        stream.playId = soundPool.play(stream.getStreamId(), volume, volume, 1, looped ? -1 : 0, 1.0f);
    }

    public void setSoundIds(List<Integer> ids)
    {
        soundIds = ids;
    }

    /**
     * Stops the latest play id of each sound; sounds that were never played hold play id 0.
     */
    public void stopAll()
    {
        if (soundPool != null)
        {
            for (Map.Entry<Integer, SoundStream> entry : streams.entrySet())
            {
                SoundStream stream = entry.getValue();
                soundPool.stop(stream.playId);
            }
        }
    }

    /**
     * Per-sound state: the SoundPool sample id (named streamId), whether its load succeeded, and
     * the id of its latest playback.
     */
    private class SoundStream
    {
        private boolean ready;
        private int     streamId;
        private int     playId;   // what soundPool.play returned, the id that stop takes

        public SoundStream(int streamId, boolean ready)
        {
            this.ready = ready;
            this.streamId = streamId;
        }

        public int getStreamId()
        {
            return streamId;
        }

        public boolean isReady()
        {
            return ready;
        }

        public void setReady(boolean ready)
        {
            this.ready = ready;
        }

        public void setStreamId(int streamId)
        {
            this.streamId = streamId;
        }
    }

    public interface SoundLoadListener
    {
        void onSoundsLoaded();
    }
}
