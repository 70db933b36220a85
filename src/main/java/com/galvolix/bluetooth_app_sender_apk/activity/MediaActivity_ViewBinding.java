/*
 * Looks up fifteen views of MediaActivity by id under the given root view and writes them into the
 * activity's fields. unbind sets those same fields back to null. The constructor must run before
 * the fields are used, and unbind may run only once, because the first call sets target to null.
 * Each field assigned in the constructor has a matching null assignment in unbind, so a view added
 * to one list must be added to the other.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.google.android.material.tabs.TabLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Binds the views of MediaActivity to its fields and clears them again on unbind.
 */
public class MediaActivity_ViewBinding implements Unbinder {
  private MediaActivity target;

  /**
   * Each lookup throws if the id is missing from the layout or is not of the expected view type.
   */
  public MediaActivity_ViewBinding(MediaActivity target, View source) {
    // Kept so unbind can reach the same activity and can detect a repeated call.
    this.target = target;

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    // The ids do not always follow the field names: mPager comes from media_pager, mSearchView
    // from search_view_container and mMyRevealView from search_view.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.media_pager, "field 'mPager'", ViewPager.class);
    target.mSendBtn = Utils.findRequiredViewAsType(source, R.id.send_btn, "field 'mSendBtn'", LinearLayout.class);
    target.mSendBar = Utils.findRequiredViewAsType(source, R.id.send_bar, "field 'mSendBar'", LinearLayout.class);
    target.mSelectedFileCount = Utils.findRequiredViewAsType(source, R.id.selected_file_count, "field 'mSelectedFileCount'", TextView.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mCancelBtn'", FrameLayout.class);
    target.mPagerTabsContainer = Utils.findRequiredViewAsType(source, R.id.pager_tabs_container, "field 'mPagerTabsContainer'", LinearLayout.class);
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.search_view_container, "field 'mSearchView'", LinearLayout.class);
    // The id name here must match the resource name exactly as it is declared, whatever the field
    // is called.
    target.mSearchEditor = Utils.findRequiredViewAsType(source, R.id.seach_edit_query, "field 'mSearchEditor'", EditText.class);
    target.mNoSearchResult = Utils.findRequiredViewAsType(source, R.id.no_search_result, "field 'mNoSearchResult'", TextView.class);
    target.mSearchList = Utils.findRequiredViewAsType(source, R.id.sticky_search_list_view, "field 'mSearchList'", StickyListHeadersListView.class);
    target.mSearchClear = Utils.findRequiredViewAsType(source, R.id.search_clear, "field 'mSearchClear'", FrameLayout.class);
    target.mMyRevealView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'mMyRevealView'", LinearLayout.class);
    target.mSearchBack = Utils.findRequiredViewAsType(source, R.id.search_btn_back, "field 'mSearchBack'", FrameLayout.class);
    target.mSearchProgress = Utils.findRequiredViewAsType(source, R.id.search_progress, "field 'mSearchProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    MediaActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Set to null before the fields are cleared, so the guard above sees null on any later call.
    this.target = null;

    // Dropping the view references lets the views be garbage-collected while the activity object
    // is still reachable.
    target.mTabLayout = null;
    target.mPager = null;
    target.mSendBtn = null;
    target.mSendBar = null;
    target.mSelectedFileCount = null;
    target.mCancelBtn = null;
    target.mPagerTabsContainer = null;
    target.mSearchView = null;
    target.mSearchEditor = null;
    target.mNoSearchResult = null;
    target.mSearchList = null;
    target.mSearchClear = null;
    target.mMyRevealView = null;
    target.mSearchBack = null;
    target.mSearchProgress = null;
  }
}
