/*
 * Only delete by a _data match works here; query, insert and update throw, where Android's media
 * provider serves all of them.
 */
package www.promobile.stabilizer.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Android's media provider (authority "media") in test runs, which have no system
 * media provider: every image or video file that exists on disk has a row in the images or video
 * table, keyed by its path (_data), and a delete by "_data = ?" removes that row.
 */
public class MediaProviderStandIn extends ContentProvider {

    /**
     * Paths whose rows were deleted; their files have no row from then on.
     */
    private final Set<String> removed = new HashSet<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers 1 when the path had a row in the table the uri names, and 0 otherwise.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Android's media provider takes any selection on delete; this one throws on anything but
        // "_data = ?".
        if (selection == null || !selection.replace(" ", "").equals(MediaStore.MediaColumns.DATA + "=?")) {
            throw new UnsupportedOperationException("media stand-in: only deletes by _data = ?, not " + selection);
        }
        String path = selectionArgs[0];
        if (!hasRow(uri, path)) {
            return 0;
        }
        removed.add(path);
        return 1;
    }

    private boolean hasRow(Uri uri, String path) {
        File file = new File(path);
        if (removed.contains(path) || !file.isFile()) {
            return false;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (type == null) {
            return false;
        }
        if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return type.startsWith("image/");
        }
        if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            return type.startsWith("video/");
        }
        throw new UnsupportedOperationException("media stand-in: no table " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("media stand-in: query");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("media stand-in: insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("media stand-in: update");
    }
}
