/*
 * Serves verified update packages to the system installer on the authority <package>.updates: the
 * URI's last segment names a file directly in the cache directory, opened read-only.
 */
package cc.dorlenex.shiguang;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateFiles extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File cache = getContext().getCacheDir();
        File file = new File(cache, String.valueOf(uri.getLastPathSegment()));
        boolean inside;
        try {
            inside = cache.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException exception) {
            inside = false;
        }
        if (!inside) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
