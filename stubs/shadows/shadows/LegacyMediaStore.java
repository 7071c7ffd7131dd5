package shadows;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the MediaStore of Android 9 and earlier, which takes a photo's path (_data) with an
 * insert; Robolectric's own media provider refuses that, as Android 10 and later do. It answers
 * each insert with a new row's Uri and keeps nothing: Robolectric's content resolver records the
 * inserts.
 */
public class LegacyMediaStore extends ContentProvider {

    private long rows;

    @Override public boolean onCreate () { return true; }
    @Override public Uri insert (Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
    /**
     * Unlike the MediaStore, this never finds rows: every query gives null.
     */
    @Override public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType (Uri uri) { return null; }
    @Override public int delete (Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
