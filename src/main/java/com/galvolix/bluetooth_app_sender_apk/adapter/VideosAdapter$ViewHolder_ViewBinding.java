/*
 * Binds the five view fields of a video row holder to views found by id in an inflated row. The
 * constructor throws if a view is missing or has the wrong type. Unbind releases all five fields,
 * and because it clears the target first, a second unbind call throws instead of running twice.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;

public class VideosAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VideosAdapter.ViewHolder target;

  public VideosAdapter$ViewHolder_ViewBinding(VideosAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mFileSize = Utils.findRequiredViewAsType(source, R.id.video_size, "field 'mFileSize'", TextView.class);
    // mVideoDuration and mActiveView must be bound here, because the holder's constructor changes
    // their background alpha right after binding.
    target.mVideoDuration = Utils.findRequiredViewAsType(source, R.id.video_duration, "field 'mVideoDuration'", TextView.class);
    target.mVideoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'mVideoTitle'", TextView.class);
    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.photo, "field 'mPhoto'", ImageView.class);
    target.mActiveView = Utils.findRequiredViewAsType(source, R.id.ll_active, "field 'mActiveView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    VideosAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFileSize = null;
    target.mVideoDuration = null;
    target.mVideoTitle = null;
    target.mPhoto = null;
    target.mActiveView = null;
  }
}
