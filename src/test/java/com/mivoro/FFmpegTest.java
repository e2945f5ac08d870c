/*
 * Writes text into the file FFmpeg reads from, then checks readLastLines, getProgress and
 * parseIniFile on it. The progress cases expect the number between the colons of the last line,
 * with LF or CRLF endings, and 0.0 for a different last line, an empty file or a missing file. The
 * ini case expects keys prefixed by a running section number.
 */
package com.mivoro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File output(String text) throws IOException {
        File f = new File(tmp.getRoot(), "out.txt");
        // The output path is static, so getProgress and parseIniFile read whatever file was set
        // last.
        FFmpeg.setOutputPath(f.getPath());
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void progressIsTheMiddleOfTheLastLine() throws IOException {
        File f = output("progress : 0.0 : %\nprogress : 12.5 : %\nprogress : 40.5 : %\n");
        assertEquals("progress : 40.5 : %\n", FFmpeg.readLastLines(f, 1));
        assertEquals("progress : 12.5 : %\nprogress : 40.5 : %\n", FFmpeg.readLastLines(f, 2));
        // Only the last line counts: 40.5, not 12.5 or 0.0.
        assertEquals(40.5, FFmpeg.getProgress(), 0);
        output("progress : 3.0 : %\r\nprogress : 7.0 : %\r\n");
        assertEquals(7.0, FFmpeg.getProgress(), 0);
        output("progress : 9.0 : %\nframe=1 fps=0 time=00:00:01.00");
        // The last line does not match the progress pattern, so 0.0 is expected even though the
        // line before it does.
        assertEquals(0.0, FFmpeg.getProgress(), 0);
        output("");
        assertEquals(0.0, FFmpeg.getProgress(), 0);
        // A file that does not exist is expected to give 0.0, not throw.
        FFmpeg.setOutputPath(new File(tmp.getRoot(), "none.txt").getPath());
        assertEquals(0.0, FFmpeg.getProgress(), 0);
    }

    @Test
    public void iniSectionsAreNumberedInOrder() throws IOException {
        // Lines before any section get prefix 0; each opening tag raises the counter, giving
        // STREAM1, STREAM2, FORMAT3; closing tags, a line with no '=' and one with an empty key
        // add nothing; the value keeps everything after the first '='.
        output("version=5\n[STREAM]\nindex=0\ncodec_type=video\n[/STREAM]\n[STREAM]\ncodec_type=audio\nTAG:title=a=b\n"
                + "no value\n=lead\n[/STREAM]\n[FORMAT]\nnb_streams=2\n[/FORMAT]\n");
        TreeMap<String, String> ini = new FFmpeg().parseIniFile();
        // TreeMap sorts keys as strings, which is why FORMAT3 comes before STREAM1.
        assertEquals("{0:version=5, FORMAT3:nb_streams=2, STREAM1:codec_type=video, STREAM1:index=0, "
                + "STREAM2:TAG:title=a=b, STREAM2:codec_type=audio}", ini.toString());
    }
}
