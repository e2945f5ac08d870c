/*
 * Connects to the media scanner on construction, scans the one given file once connected, and
 * disconnects when that scan completes, so each instance serves a single file.
 */
package com.mivoro;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

// Refresh Media Store content for a file so that new content
// becomes visible to user
public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    private File file;
    private MediaScannerConnection scannerConnection;

    public MediaScanHelper(Context context, File file) {
        this.file = file;
        scannerConnection = new MediaScannerConnection(context, this);
        scannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        final String filePath = file.getAbsolutePath();
        // With a null MIME type, the type is left for the scanner to determine.
        final String mime = null;
        scannerConnection.scanFile(filePath, mime);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scannerConnection.disconnect();
    }
}
