// Part of the stand-ins (stubs/): the host's part that Robolectric leaves out and a device does.
// A device's media provider (authority "media"), as far as the app reaches it: "scan_file" (what
// MediaStore.scanFile calls, and what Android does with a file:// EXTRA_OUTPUT such as the
// camera intent's) indexes a path and answers its content uri; a query of such a uri answers the
// path in the _data column, as the picked-photo lookup reads it. AppHost registers it.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class MediaIndex extends ContentProvider {
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            if (!paths.contains(arg)) {
                paths.add(arg);
            }
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (paths.indexOf(arg) + 1)));
        }
        return out;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        try {
            int id = Integer.parseInt(uri.getLastPathSegment());
            if (id >= 1 && id <= paths.size()) {
                c.addRow(new Object[] {id, paths.get(id - 1)});
            }
        } catch (NumberFormatException e) {
            // not one of ours: no rows
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
