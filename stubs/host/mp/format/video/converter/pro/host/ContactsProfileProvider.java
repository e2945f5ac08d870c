// Stand-in for the device's contacts provider (authority "com.android.contacts"), which Robolectric
// lacks: it answers only for the device owner's profile, which holds the rows inserted into it
// (none at first, like a device whose owner set up no profile).
package mp.format.video.converter.pro.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** content://com.android.contacts/profile: query lists the profile's display names, insert adds one. */
public class ContactsProfileProvider extends ContentProvider {

    private final List<String> names = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
        for (int i = 0; i < names.size(); i++) {
            cursor.addRow(new Object[]{i + 1, names.get(i)});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.add(values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
        return Uri.withAppendedPath(uri, String.valueOf(names.size()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
