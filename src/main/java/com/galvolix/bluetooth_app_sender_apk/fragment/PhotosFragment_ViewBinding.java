/*
 * Wires the views of a PhotosFragment's inflated layout into its fields and later clears them. The
 * constructor looks up nine ids with ButterKnife's Utils, which fails with an exception naming the
 * field when a view is absent or of another type, so the layout must contain every id. unbind
 * nulls the same fields and may run only once per binding.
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
import com.galvolix.bluetooth_app_sender_apk.widget.stickygridheaders.StickyGridHeadersGridView;

public class PhotosFragment_ViewBinding implements Unbinder {
  private PhotosFragment target;

  public PhotosFragment_ViewBinding(PhotosFragment target, View source) {
    this.target = target;

    // Both grids must be StickyGridHeadersGridView instances; a plain GridView under these ids
    // fails the lookup.
    target.mPhotosGrid = Utils.findRequiredViewAsType(source, R.id.photos_grid, "field 'mPhotosGrid'", StickyGridHeadersGridView.class);
    target.mExpandedPhotosGrid = Utils.findRequiredViewAsType(source, R.id.expanded_sticky_grid, "field 'mExpandedPhotosGrid'", StickyGridHeadersGridView.class);
    target.mCategoriesList = Utils.findRequiredViewAsType(source, R.id.category_list, "field 'mCategoriesList'", ListView.class);
    target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoading'", RelativeLayout.class);
    target.mAllTab = Utils.findRequiredViewAsType(source, R.id.all_tab, "field 'mAllTab'", FrameLayout.class);
    target.mCategoryTab = Utils.findRequiredViewAsType(source, R.id.category_tab, "field 'mCategoryTab'", FrameLayout.class);
    target.mAllTextView = Utils.findRequiredViewAsType(source, R.id.all_text_view, "field 'mAllTextView'", TextView.class);
    target.mCategoryTextView = Utils.findRequiredViewAsType(source, R.id.category_text_view, "field 'mCategoryTextView'", TextView.class);
    target.mTabsContainer = Utils.findRequiredViewAsType(source, R.id.simple_tabs_container, "field 'mTabsContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PhotosFragment target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these fields are null, the fragment's listeners and loader callbacks must not touch the
    // views.
    target.mPhotosGrid = null;
    target.mExpandedPhotosGrid = null;
    target.mCategoriesList = null;
    target.mLoading = null;
    target.mAllTab = null;
    target.mCategoryTab = null;
    target.mAllTextView = null;
    target.mCategoryTextView = null;
    target.mTabsContainer = null;
  }
}
