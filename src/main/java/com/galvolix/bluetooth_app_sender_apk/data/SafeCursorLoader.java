/*
 * Wraps CursorLoader so that a query throwing a RuntimeException on the background thread finishes
 * with a null cursor rather than an exception, and callers must read null as no rows.
 */
package com.galvolix.bluetooth_app_sender_apk.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/** A CursorLoader whose failed query yields no cursor instead of a crash. */
public class SafeCursorLoader extends CursorLoader {

    public SafeCursorLoader(Context context, Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        try {
            // Only RuntimeException is caught. VideosFragment.parseCursor turns the resulting null
            // into an empty list.
            return super.loadInBackground();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
