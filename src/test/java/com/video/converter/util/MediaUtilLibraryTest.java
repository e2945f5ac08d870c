/*
 * Runs MediaUtil's media store queries under Robolectric against real ffmpeg-made files registered
 * through the host set-up. It checks which rows each kind number returns, their order and fields,
 * and how repeated sort entry presses map to column numbers.
 */
package com.video.converter.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.player.library.MediaItem;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reduces items to bare file names so lists compare without folders.
     */
    private static List<String> paths(ArrayList<MediaItem> items) {
        List<String> paths = new ArrayList<>();
        for (MediaItem item : items) {
            paths.add(new File(item.fileName).getName());
        }
        return paths;
    }

    /** The library's query: by table and extension, newest row first, files that are gone left out. */
    @Test
    public void appendMediaItemsReadsTheTablesByKind() {
        Context context = RuntimeEnvironment.getApplication();
        MediaHost.install(context);
        File a = TestMedia.video(tmp.getRoot(), "a.mp4", 1, 160, 120);
        File gone = TestMedia.video(tmp.getRoot(), "gone.mp4", 1, 160, 120);
        File m4a = TestMedia.video(tmp.getRoot(), "clip.m4a", 1, 160, 120);
        File c = TestMedia.audio(tmp.getRoot(), "c.mp3", 1);
        // register returns the row's content URI; its last segment is the row id checked against
        // the item's URI below.
        long id = Long.parseLong(MediaHost.register(a).getLastPathSegment());
        for (File f : new File[]{gone, m4a}) {
            MediaHost.register(f);
        }
        Uri tone = MediaHost.register(c);
        // Deleted after registering, so its row stays in the store while the file is gone.
        gone.delete();
        ArrayList<MediaItem> start = new ArrayList<>();
        ArrayList<MediaItem> videos = MediaUtil.appendMediaItems(context, 1, start);
        // start is left untouched; the result is a separate list holding the found items.
        assertEquals(0, start.size());
        assertEquals(Arrays.asList("a.mp4"), paths(videos));
        ArrayList<MediaItem> all = MediaUtil.appendMediaItems(context, 2, videos);
        assertEquals(Arrays.asList("a.mp4", "c.mp3"), paths(all));
        assertEquals(tone, all.get(1).uri);
        // Kind 4 returns clip.m4a and a.mp4, with the later registration first.
        assertEquals(Arrays.asList("clip.m4a", "a.mp4"), paths(MediaUtil.appendMediaItems(context, 4, start)));

        MediaItem item = videos.get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id, item.uri.toString());
        // The item's mimeType field is expected to carry the one-second clip's formatted length,
        // and its duration field a time in seconds within a minute of now.
        assertEquals("00:01.000", item.mimeType);
        assertEquals(System.currentTimeMillis() / 1000, item.duration, 60);
        assertEquals(a.length(), item.sizeBytes);
    }

    /** Pressing a sort entry again reverses it; another entry starts ascending. */
    @Test
    public void sortColumnTogglesPerEntry() {
        int order = 0;
        List<Integer> orders = new ArrayList<>();
        for (String press : new String[]{"Name", "Name", "Name", "Date", "Date", "Size", "Name", "Size", "Size"}) {
            // Name, Date and Size give base columns 1, 2 and 3; pressing the entry whose base
            // column is current gives base plus 3, and pressing again gives the base back, as in
            // Name, Name, Name giving 1, 4, 1.
            order = MediaUtil.getSortColumn(press, order);
            orders.add(order);
        }
        assertEquals(Arrays.asList(1, 4, 1, 2, 5, 3, 1, 3, 6), orders);
    }
}
