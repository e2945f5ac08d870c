/*
 * Checks how an output path in the VideoConverter folder under a storage root is chosen. While the
 * folder is missing, the source's base name is used as is; once it exists, the name is a prefix, a
 * three-digit number past any taken one, and the base name with the new extension.
 */
package com.video.converter.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void outputNamesTakeTheFirstFreeNumber() throws IOException {
        String storage = tmp.getRoot().getPath() + "/";
        File folder = new File(storage + "VideoConverter");
        assertEquals(new File(folder, "clip.mp4").getPath(), FileUtil.getUniqueOutputPath("/in/clip.mp4", "mp4", null, storage));
        folder.mkdirs();
        // Once the folder exists, even a free name gets numbered: without a prefix argument, the
        // prefix is the target format and counting starts at 000.
        assertEquals(new File(folder, "avi-000-clip.avi").getPath(), FileUtil.getUniqueOutputPath("/in/clip.mp4", "avi", null, storage));
        new File(folder, "mp4-000-clip.mp4").createNewFile();
        new File(folder, "mp4-001-clip.mp4").createNewFile();
        assertEquals(new File(folder, "mp4-002-clip.mp4").getPath(), FileUtil.getUniqueOutputPath("/in/clip.mov", "mp4", null, storage));
        // A source already named mp4-001-clip.mp4 loses its prefix and number, so it maps to the
        // same next name as a plain clip source.
        assertEquals(new File(folder, "mp4-002-clip.mp4").getPath(), FileUtil.getUniqueOutputPath(folder + "/mp4-001-clip.mp4", "mp4", null, storage));
        new File(folder, "cut-000-clip.mp4").createNewFile();
        // A given prefix replaces the format; cut-000 is taken, so 001 follows.
        assertEquals(new File(folder, "cut-001-clip.mp4").getPath(), FileUtil.getUniqueOutputPath("/in/clip.mp4", "mp4", "cut", storage));
        // A source without an extension comes back under its own name, not numbered, even though
        // the folder exists.
        assertEquals(new File(folder, "noext").getPath(), FileUtil.getUniqueOutputPath("/in/noext", "mp4", null, storage));
    }
}
