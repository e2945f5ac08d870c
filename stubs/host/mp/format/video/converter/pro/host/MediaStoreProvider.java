// Stand-in for the device's media provider (authority "media"), which Robolectric lacks: one SQLite
// "files" table as on a device, with the columns the app reads; MediaHost.register fills it the way
// the device's media scanner would.
package mp.format.video.converter.pro.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Answers content://media/external/{video,audio,images}/media[/id] and content://media/external/file[/id]
 * with the caller's projection, selection, arguments and sort order passed through to SQLite.
 * Ids are shared by all media types, as in the device's files table.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, duration INTEGER, width INTEGER,"
                        + " height INTEGER, resolution TEXT, album TEXT, artist TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** media_type of the Uri's table (1 image, 2 audio, 3 video), 0 for the files table. */
    private static int mediaType(Uri uri) {
        String table = uri.getPathSegments().get(1);
        return "images".equals(table) ? 1 : "audio".equals(table) ? 2 : "video".equals(table) ? 3 : 0;
    }

    /** The selection narrowed to the Uri's media type and, for a single row, its id. */
    private static String where(Uri uri, String selection) {
        int type = mediaType(uri);
        String where = type == 0 ? selection : DatabaseUtils.concatenateWhere("media_type=" + type, selection);
        List<String> segments = uri.getPathSegments();
        String last = segments.get(segments.size() - 1);
        if (last.matches("\\d+")) {
            where = DatabaseUtils.concatenateWhere(where, "_id=" + last);
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(uri));
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    /** A row's thumbnail (what MediaStore.Video.Thumbnails.getThumbnail asks for): a frame made by ffmpeg. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        Cursor c = query(uri, new String[]{"_id", "_data"}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File thumb = new File(getContext().getCacheDir(), "thumb_" + c.getLong(0) + ".png");
            if (!thumb.exists()) {
                MediaHost.run("ffmpeg", "-v", "error", "-y", "-i", c.getString(1), "-frames:v", "1",
                        "-vf", "scale=320:-2", thumb.getPath());
            }
            if (!thumb.exists()) {
                throw new FileNotFoundException(uri.toString());
            }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } finally {
            c.close();
        }
    }

    /** The row's content: the file itself. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }
}
