package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
 * have. One SQLite table holds the rows; the files, images, audio and video URIs of any volume
 * each see the rows of their media type. Tests and the start register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
public class MediaProvider extends ContentProvider {
    private static final int FILES = 0, ITEM = 10;
    private static final String[] PATHS = {"*/file", "*/images/media", "*/audio/media", "*/video/media"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The match code is the media type, plus ITEM for a URI that ends in a row id.
        for (int type = 0; type < PATHS.length; type++) {
            MATCHER.addURI(MediaStore.AUTHORITY, PATHS[type], type);
            MATCHER.addURI(MediaStore.AUTHORITY, PATHS[type] + "/#", type + ITEM);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                        + " _display_name TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0, _size INTEGER DEFAULT 0,"
                        + " date_added INTEGER, date_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " artist TEXT, album TEXT, album_id INTEGER, duration INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The caller's selection narrowed to the URI's media type and, for an item URI, its id. */
    private static String where(Uri uri, String selection) {
        int code = match(uri);
        return "media_type" + (code % ITEM == FILES ? ">=?" : "=?") + (code >= ITEM ? " AND _id=?" : "")
                + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    /** The values of where()'s own parameters, then the caller's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(code % ITEM));
        if (code >= ITEM) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("files", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null && !values.containsKey(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)) {
            // As on the device, a file's bucket is the folder that holds it.
            File folder = new File(data).getParentFile();
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
            row.put(MediaStore.MediaColumns.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
        }
        int type = match(uri) % ITEM;
        if (type != FILES) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        }
        long id = helper.getWritableDatabase().insert("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("files", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("files", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
