/*
 * Connects AudioFragment's view fields to views inside an inflated layout, and later disconnects
 * them. The constructor looks up each of the eight ids in source and assigns the view to the
 * matching field. ButterKnife's findRequiredViewAsType throws if an id is absent or its view has
 * another type, and the message names the field. unbind nulls the same eight fields and forgets
 * the fragment, after which the fragment holds no references to those views.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.widget.AnimatedExpandableListView;

public class AudioFragment_ViewBinding implements Unbinder {
    private AudioFragment target;

    /**
     * Fields are written straight into target, so source must be the view inflated for that
     * fragment.
     */
    public AudioFragment_ViewBinding(AudioFragment target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, R.id.audio_list_view, "field 'mListView'", ListView.class);
        target.mExpandableListView = Utils.findRequiredViewAsType(source, R.id.expandable_list, "field 'mExpandableListView'", AnimatedExpandableListView.class);
        target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoading'", RelativeLayout.class);
        target.mAllTab = Utils.findRequiredViewAsType(source, R.id.all_tab, "field 'mAllTab'", FrameLayout.class);
        target.mCategoryTab = Utils.findRequiredViewAsType(source, R.id.category_tab, "field 'mCategoryTab'", FrameLayout.class);
        target.mAllTextView = Utils.findRequiredViewAsType(source, R.id.all_text_view, "field 'mAllTextView'", TextView.class);
        target.mCategoryTextView = Utils.findRequiredViewAsType(source, R.id.category_text_view, "field 'mCategoryTextView'", TextView.class);
        target.mTabsContainer = Utils.findRequiredViewAsType(source, R.id.simple_tabs_container, "field 'mTabsContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AudioFragment target = this.target;
        // A second unbind finds target already null and throws, so each binding can be cleared
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
        target.mExpandableListView = null;
        target.mLoading = null;
        target.mAllTab = null;
        target.mCategoryTab = null;
        target.mAllTextView = null;
        target.mCategoryTextView = null;
        target.mTabsContainer = null;
    }
}
