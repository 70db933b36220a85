/*
 * Extends the sticky-header list view so that state saving fails softly: any error thrown while
 * saving instance state yields null, and no state is saved.
 */
package com.galvolix.bluetooth_app_sender_apk.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyStickyListHeadersListView extends StickyListHeadersListView {

    public MyStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            return super.onSaveInstanceState();
        } catch (Throwable e) {
            return null;
        }
    }
}
