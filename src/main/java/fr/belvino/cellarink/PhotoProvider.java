/*
 * Serves the single file label.jpg from the app cache to the camera app through the capture URI:
 * openFile opens it in the requested mode, so the camera can write it and the activity read it
 * back. query answers with its name and size for clients that ask for openable columns. The
 * provider cannot insert, update or delete anything.
 */
package fr.belvino.cellarink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

/** Offers the single-use capture to the camera under a single stable
 *  URI, without exposing the cellar folder: just cache/label.jpg. */
public final class PhotoProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws java.io.FileNotFoundException {
        // Only the path /label.jpg is accepted; parseMode turns modes such as w or rw into flags
        // and throws for unknown ones.
        if (!"/label.jpg".equals(uri.getPath())) throw new java.io.FileNotFoundException();
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "label.jpg"),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override public android.database.Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Every column other than SIZE, requested or not, gets the name label.jpg; SIZE is 0 while
        // the file does not exist.
        for (int i = 0; i < projection.length; i++)
            row[i] = OpenableColumns.SIZE.equals(projection[i])
                    ? new File(getContext().getCacheDir(), "label.jpg").length() : "label.jpg";
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
