// Stand-in for the FFmpeg-based media player library, which can't be had here: a plain player
// that renders nothing and reaches no network. It keeps what it is given (data source, surface,
// listeners) and prepares any source without reading it. Only the members the app's code calls,
// under the names it calls them by.
package wseemann.media;

import android.view.Surface;

import java.io.IOException;

public class FFmpegMediaPlayer {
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

    /** Prepares the source that was set; nothing is read or rendered. */
    public void prepareAsync() {
        prepared = dataSource != null;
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
}
