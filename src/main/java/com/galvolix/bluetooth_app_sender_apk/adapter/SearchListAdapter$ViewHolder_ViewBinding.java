/*
 * Binds the five view fields of a search-list row holder to views found by id in an inflated row,
 * and clears them again on unbind. The constructor throws if any id is missing or its view has the
 * wrong type. Because unbind nulls the target before the fields, a second unbind call hits the
 * guard and throws instead of clearing silently.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;

public class SearchListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchListAdapter.ViewHolder target;

  public SearchListAdapter$ViewHolder_ViewBinding(SearchListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mPhoto'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mMediaTypeIcon = Utils.findRequiredViewAsType(source, R.id.type_icon, "field 'mMediaTypeIcon'", ImageView.class);
    target.mSize = Utils.findRequiredViewAsType(source, R.id.size, "field 'mSize'", TextView.class);
    // mActiveView must be bound here, because the holder's constructor sets its background alpha
    // right after binding.
    target.mActiveView = Utils.findRequiredViewAsType(source, R.id.ll_active, "field 'mActiveView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SearchListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoto = null;
    target.mTitle = null;
    target.mMediaTypeIcon = null;
    target.mSize = null;
    target.mActiveView = null;
  }
}
