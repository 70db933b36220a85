/*
 * Binds the group header holder's title field to the sticky_title view, throwing if that view is
 * missing or is not a TextView. Unbind nulls the target first, so a second call throws.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;

public class VideosAdapter$GroupViewHolder_ViewBinding implements Unbinder {
  private VideosAdapter.GroupViewHolder target;

  public VideosAdapter$GroupViewHolder_ViewBinding(VideosAdapter.GroupViewHolder target,
      View source) {
    this.target = target;

    target.mTextView = Utils.findRequiredViewAsType(source, R.id.sticky_title, "field 'mTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    VideosAdapter.GroupViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextView = null;
  }
}
