/*
 * Exercises two MediaUtil lookups under Robolectric. The first lists the app's output folder by
 * kind, merging media store rows with files the store has never seen and pruning rows whose file
 * is gone. The second turns a documents-provider URI on another volume into a file path.
 */
package com.video.converter.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.player.library.MediaItem;
import mp.format.video.converter.pro.TestMedia;
import mp.format.video.converter.pro.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {

    /** The output folder's listing: store rows and unscanned files once each, gone files dropped. */
    @Test
    public void outputFolderListsEachFileOnceAndForgetsGoneOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaHost.install(context);
        // Files made here count as in the output folder; the temporary directory used for
        // elsewhere does not.
        File out = new File(Environment.getExternalStorageDirectory(), "VideoConverter");
        File scanned = TestMedia.video(out, "scanned.mp4", 1, 64, 48);
        File gone = TestMedia.video(out, "gone.mp4", 1, 64, 48);
        File elsewhere = TestMedia.video(Files.createTempDirectory("other").toFile(), "other.mp4", 1, 64, 48);
        File unscanned = TestMedia.video(out, "unscanned.mp4", 1, 64, 48);
        File tone = TestMedia.audio(out, "tone.mp3", 1);
        // Only tone's URI is kept, to prove that audio items carry their store URI.
        Uri toneUri = MediaHost.register(tone);
        MediaHost.register(scanned);
        MediaHost.register(gone);
        MediaHost.register(elsewhere);
        gone.delete();

        List<String> videos = new ArrayList<>();
        // Kind 1 asks for videos in VideoConverter: scanned comes from the store, unscanned from
        // the folder itself, elsewhere lies outside the folder and gone has no file.
        for (Object item : MediaUtil.queryMediaItems(context, 1, new ArrayList(), "VideoConverter", true)) {
            videos.add(((MediaItem) item).fileName);
        }
        // Sorted because the test does not fix the listing order.
        videos.sort(null);
        assertEquals(List.of(scanned.getPath(), unscanned.getPath()), videos);
        ArrayList audios = MediaUtil.queryMediaItems(context, 2, new ArrayList(), "VideoConverter", true);
        assertEquals(1, audios.size());
        assertEquals(tone.getPath(), ((MediaItem) audios.get(0)).fileName);
        assertEquals(toneUri, ((MediaItem) audios.get(0)).uri);
        // The query also removed gone's row from the store, so a lookup by its _data path finds
        // nothing.
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{gone.getPath()}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** A picked document on another volume keeps that volume in its path. */
    @Test
    public void documentPathOnAnotherVolume() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = "com.android.externalstorage.documents";
        // Registers a documents provider for this authority so the URI is recognised as a picked
        // document.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        // The document id is the volume, a colon, then the path inside it; the expected path is
        // /storage/, then that volume, then the inner path.
        assertEquals("/storage/1A2B-3C4D/Movies/clip.mp4", MediaUtil.getFilePathFromUri(context,
                DocumentsContract.buildDocumentUri(info.providerInfo.authority, "1A2B-3C4D:Movies/clip.mp4")));
    }
}
