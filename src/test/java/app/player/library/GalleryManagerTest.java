/*
 * Exercises GalleryManager under Robolectric with real files in a temporary folder. The first test
 * builds galleries, saves them, reloads them in a new manager and checks case-insensitive names,
 * duplicate and missing paths, and out-of-range reads. The second registers three of four media
 * files with MediaHost and checks which paths refreshPaths keeps and the order each sort mode
 * yields.
 */
package app.player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class GalleryManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void storeRefusesDuplicatesAndDropsMissingFiles() throws Exception {
        GalleryManager store = new GalleryManager(activity);
        // Expects false when nothing has been saved yet in this test's fresh environment.
        assertFalse(store.loadGalleries());
        GalleryManager.Gallery trips = store.addGallery("Trips");
        // Names are expected to clash regardless of case, so "trips" is refused.
        assertNull(store.addGallery("trips"));
        File kept = tmp.newFile("kept.mp4");
        assertTrue(trips.addPath(kept.getPath()));
        // The same path a second time is refused.
        assertFalse(trips.addPath(kept.getPath()));
        // This file is never created; it is added anyway so removeMissingPaths has something to
        // drop.
        trips.addPath(new File(tmp.getRoot(), "gone.mp4").getPath());
        store.addGallery("Empty");
        assertFalse(store.renameGallery("None", "Other"));
        assertFalse(store.removeGallery("None"));
        // Only two galleries exist, so index 2 is out of range and expected to give null.
        assertNull(store.getGallery(2));
        assertTrue(store.saveGalleries());

        GalleryManager loaded = new GalleryManager(activity);
        assertTrue(loaded.loadGalleries());
        assertEquals(2, loaded.getGalleryCount());
        GalleryManager.Gallery g = loaded.findGallery("TRIPS");
        assertEquals(2, g.getPathCount());
        // The first call drops gone.mp4 and reports a change; the second finds nothing left to
        // drop.
        assertTrue(g.removeMissingPaths());
        assertFalse(g.removeMissingPaths());
        // Index 1 is now past the end and is expected to read as an empty string, not throw.
        assertEquals(Arrays.asList(kept.getPath(), ""), Arrays.asList(g.getPath(0), g.getPath(1)));
        // A bare file name is not expected to match the stored full path.
        assertFalse(g.removePath("gone.mp4"));
    }

    @Test
    public void refreshPathsKeepsListedFilesInSortOrder() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        File a = TestMedia.video(tmp.getRoot(), "a.mp4", 1, 160, 120);
        File b = TestMedia.video(tmp.getRoot(), "b.mp4", 1, 320, 240);
        File c = TestMedia.audio(tmp.getRoot(), "c.mp3", 1);
        File unlisted = TestMedia.audio(tmp.getRoot(), "d.mp3", 1);
        for (File f : new File[]{a, b, c}) {
            // d.mp3 is left unregistered, so it exists on disk but is unknown to MediaHost.
            MediaHost.register(f);
        }
        GalleryManager.Gallery g = new GalleryManager(activity).addGallery("All");
        for (File f : new File[]{unlisted, b, c, a}) {
            g.addPath(f.getPath());
        }
        // With mode 4 the unregistered file is expected to be dropped, leaving c, b, a, and index
        // 3 reads as empty like any index past the end.
        g.refreshPaths(activity, 4);
        assertEquals(Arrays.asList(c.getPath(), b.getPath(), a.getPath(), ""),
                Arrays.asList(g.getPath(0), g.getPath(1), g.getPath(2), g.getPath(3)));
        g.refreshPaths(activity, GalleryManager.SORT_BY_SIZE);
        assertEquals(Arrays.asList(c.getPath(), a.getPath(), b.getPath()), Arrays.asList(g.getPath(0), g.getPath(1), g.getPath(2)));
        g.refreshPaths(activity, GalleryManager.SORT_BY_NAME);
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), Arrays.asList(g.getPath(0), g.getPath(1), g.getPath(2)));
    }
}
