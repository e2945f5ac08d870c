// Stand-in for the FFmpeg-based media player library, which can't be had here: a plain player
// that renders nothing. It keeps what it is given (data source, surface, listeners) and, on
// prepareAsync, reports an unreadable source to its error listener. Only the members the app's
// code calls, under the names it calls them by.
package wseemann.media;

import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class FFmpegMediaPlayer {
    /** Error "what" for an unknown failure, as android.media.MediaPlayer uses it. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    /** Error "extra" for a source that can't be read, as android.media.MediaPlayer uses it. */
    public static final int MEDIA_ERROR_IO = -1004;

    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private f completionListener;
    private d_2 errorListener;

    /** Completion listener. */
    public interface f {
        void a(FFmpegMediaPlayer mp);
    }

    /** Error listener: returns true when it handled the error. */
    public interface d_2 {
        boolean a(FFmpegMediaPlayer mp, int what, int extra);
    }

    /** Reset: back to the idle state, forgetting the data source. */
    public void l() {
        dataSource = null;
        prepared = false;
        playing = false;
    }

    /** Sets the data source: a file path or an address. */
    public void m(String path) throws IOException {
        dataSource = path;
    }

    /** Sets the surface to render to. */
    public void q(Surface surface) {
        this.surface = surface;
    }

    /** Sets the completion listener. */
    public void p(f listener) {
        completionListener = listener;
    }

    /** Sets the error listener. */
    public void o(d_2 listener) {
        errorListener = listener;
    }

    /**
     * Prepares the source: a readable local file (a path or a file: URI) is prepared; anything
     * else, remote addresses included (this stand-in fetches nothing), is reported to the error
     * listener as MEDIA_ERROR_UNKNOWN / MEDIA_ERROR_IO.
     */
    public void prepareAsync() {
        String path = dataSource;
        if (path != null && path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        prepared = path != null && new File(path).canRead();
        if (!prepared && errorListener != null) {
            errorListener.a(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }
    }

    /** Start: plays (nothing is rendered) once prepared. */
    public void r() {
        playing = prepared;
    }

    /** Stop. */
    public void t() {
        playing = false;
    }

    /** Release: drops the source, surface and listeners. */
    public void k() {
        l();
        surface = null;
        completionListener = null;
        errorListener = null;
    }

    /** The data source last set, so that a test can see what was handed on. */
    public String getDataSource() {
        return dataSource;
    }
}
