package mp.format.video.converter.pro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes small real media files with Debian's ffmpeg for the tests. */
public final class TestMedia {

    private TestMedia() {
    }

    /** A clip with a test picture of the given size and a sine tone, e.g. video(dir, "a.mp4", 3, 320, 240). */
    public static File video(File dir, String name, int seconds, int width, int height) {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p");
    }

    /** A sine tone, e.g. audio(dir, "a.mp3", 2). */
    public static File audio(File dir, String name, int seconds) {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds));
    }

    private static File ffmpeg(File out, String... args) {
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        try {
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed for " + out);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
