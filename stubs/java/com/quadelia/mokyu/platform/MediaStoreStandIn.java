/*
 * Stand-in for the device's media store, a host that is not rebuilt here: a ContentProvider for
 * the media authority with only what MuyuScreenshotBridge.save calls. Rows are kept in memory; a
 * row's file lies at its DATA path, else at <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>.
 */
package com.quadelia.mokyu.platform;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreStandIn extends ContentProvider {

    public final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    public static File file(ContentValues row) {
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null) {
            return new File(data);
        }
        File folder = new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        return new File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = lastId.incrementAndGet();
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // Selection and its arguments are ignored here, unlike the platform media store, which
        // uses them to filter the rows it updates.
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        file(row).delete();
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Queries give null in this stub, whereas the platform media store returns a cursor of
        // matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
