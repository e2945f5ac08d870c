// Stand-in for the FFmpeg-based media player library, which can't be had here: a plain player
// that renders nothing. It keeps what it is given (data source, surface, listeners); preparing
// opens the source (a file path or file: URI, or an address through java.net.URL) on a thread of
// its own and then, on the main looper, calls the prepared listener when the source could be
// read, or the error listener when it could not. Only the members the app's code calls, under
// the names it calls them by.
package wseemann.media;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FFmpegMediaPlayer {
    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private f preparedListener;
    private d_2 errorListener;

    /** Prepared listener. */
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

    /** Sets the prepared listener. */
    public void p(f listener) {
        preparedListener = listener;
    }

    /** Sets the error listener. */
    public void o(d_2 listener) {
        errorListener = listener;
    }

    /**
     * Opens the source that was set and reads its first byte, then reports on the main looper:
     * the prepared listener, or the error listener with what 1 (unknown) and extra -1004 (I/O).
     */
    public void prepareAsync() {
        final String source = dataSource;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = readable(source);
            main.post(() -> {
                prepared = ok;
                if (ok) {
                    if (preparedListener != null) preparedListener.a(this);
                } else if (errorListener != null) {
                    errorListener.a(this, 1, -1004);
                }
            });
        }).start();
    }

    private static boolean readable(String source) {
        try (InputStream in = source.startsWith("/") ? new FileInputStream(source) : new URL(source).openStream()) {
            return in.read() != -1;
        } catch (IOException | RuntimeException e) {
            return false;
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
        preparedListener = null;
        errorListener = null;
    }
}
