/*
 * Maps a content URI to the file named by its last path segment inside the cache's share folder.
 * openFile hands out a read-only descriptor, query answers with one row of display name and size
 * or with no row, and getType picks a MIME type from the extension; insert, delete and update
 * change nothing.
 */
package app.prinobex.mosque;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// tiny read-only content provider serving files from our cache dir under share/. Only a flat
// (slash-free, no "..") file name is served, so it can't be used to read arbitrary app data.
public final class MwqFiles extends ContentProvider {
    static final String AUTH = "app.prinobex.mosque.files";
    @Override public boolean onCreate() { return true; }
    /**
     * Returns null for a missing segment or one holding a slash or "..", so every served file sits
     * directly in share.
     */
    private File file(Uri u) {
        String n = u.getLastPathSegment();
        if (n == null || n.contains("/") || n.contains("..")) return null;
        return new File(new File(getContext().getCacheDir(), "share"), n);
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
        File f = file(u);
        // A rejected name and a missing file raise the same exception.
        if (f == null || !f.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri u) {
        String n = u.getLastPathSegment();
        if (n != null && n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n != null && n.endsWith(".pdf")) return "application/pdf";
        // Any other name, including a null segment, is reported as a PNG image.
        return "image/png";
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        File f = file(u);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // For a rejected or absent file the cursor still has both columns but zero rows.
        if (f != null && f.exists()) c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
