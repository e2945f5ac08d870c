package mp.format.video.converter.pro;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' stand-in for the servers the app asks on the internet: every http and https URL of
 * the JVM is answered here, from the bodies that serve() set (by the URL without its query), and
 * is logged; any other URL gets a 404. Nothing leaves the machine. The factory can be set once per
 * JVM, so routes and log are kept in the system properties, where every test class's copy of this
 * class finds the same ones.
 */
public final class TestWeb {

    private TestWeb() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, T initial) {
        return (T) System.getProperties().computeIfAbsent("testweb." + key, k -> initial);
    }

    private static Map<String, byte[]> routes() {
        return shared("routes", new ConcurrentHashMap<String, byte[]>());
    }

    /** The URLs asked so far, in order. */
    public static List<String> requests() {
        return shared("log", new CopyOnWriteArrayList<String>());
    }

    /** Clears routes and log, and sets the factory on the first call in the JVM. */
    public static synchronized void install() {
        routes().clear();
        requests().clear();
        if (System.getProperties().putIfAbsent("testweb.installed", Boolean.TRUE) == null) {
            URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new Handler() : null);
        }
    }

    public static void serve(String url, byte[] body) {
        routes().put(url, body);
    }

    public static void serve(String url, String body) {
        serve(url, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            return new HttpURLConnection(url) {
                @Override
                public void connect() {
                    connected = true;
                }

                @Override
                public InputStream getInputStream() throws FileNotFoundException {
                    String u = url.toString();
                    requests().add(u);
                    byte[] body = routes().get(u.contains("?") ? u.substring(0, u.indexOf('?')) : u);
                    if (body == null) {
                        throw new FileNotFoundException(u);
                    }
                    return new ByteArrayInputStream(body);
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
