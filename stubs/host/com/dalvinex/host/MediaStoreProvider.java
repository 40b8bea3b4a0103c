/*
 * Stand-in for Android's MediaStore provider (authority media), which Robolectric does not have:
 * the images tables of the external and internal volumes, SQLite backed. The app looks photos up
 * by their path (_data) and reads an image's path and content by its URI; the table is empty
 * unless a photo is added to it, by an insert or by the media scan of an existing image file.
 * DeviceHost registers it.
 */
package com.dalvinex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1, IMAGE = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "host_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The table keeps only these five columns, while Android's MediaStore images table
                // has many more, such as _display_name, width and height.
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT NOT NULL, _data TEXT UNIQUE,"
                        + " mime_type TEXT, datetaken INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The volume's rows, or only the URI's row. */
    private static String where(Uri uri, String selection) {
        String where = "volume = " + android.database.DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(0));
        if (MATCHER.match(uri) == IMAGE) {
            where += " AND _id = " + ContentUris.parseId(uri);
        } else if (MATCHER.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        Uri inserted = ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insertOrThrow("images", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw in this stub, while Android's MediaStore provider lets rows of the
        // images table be updated.
        throw new UnsupportedOperationException("Not used by the app: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("images", where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (MATCHER.match(uri) != IMAGE || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No image " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The media scan the framework asks for (MediaStore.scanFile): an existing image is added. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null && new File(arg).isFile()) {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            try (Cursor cursor = query(images, new String[]{"_id"}, "_data = ?", new String[]{arg}, null)) {
                ContentValues values = new ContentValues();
                values.put("_data", arg);
                out.putParcelable(Intent.EXTRA_STREAM, cursor.moveToFirst() ? ContentUris.withAppendedId(images, cursor.getLong(0)) : insert(images, values));
            }
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Every single image is reported as image/jpeg whatever its mime_type column holds, and
        // the images collection gets null, while Android's MediaStore returns the row's stored
        // type and a directory type for the collection.
        return MATCHER.match(uri) == IMAGE ? "image/jpeg" : null;
    }
}
