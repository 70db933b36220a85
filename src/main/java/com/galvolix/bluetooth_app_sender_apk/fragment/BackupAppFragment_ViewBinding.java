/*
 * Fills the five view fields of BackupAppFragment from an inflated layout and clears them again.
 * The constructor looks up each id in source and casts the view to the field's type, failing if a
 * view is missing or has another type. unbind nulls the same fields and drops the fragment
 * reference.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;

public class BackupAppFragment_ViewBinding implements Unbinder {
  private BackupAppFragment target;

  public BackupAppFragment_ViewBinding(BackupAppFragment target, View source) {
    this.target = target;

    // The description string names the field in the error raised when the id is absent or the view
    // has the wrong type.
    target.mGridApps = Utils.findRequiredViewAsType(source, R.id.grid_apps, "field 'mGridApps'", GridView.class);
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mNoInstalledApps = Utils.findRequiredViewAsType(source, R.id.tv_no_installed_apps, "field 'mNoInstalledApps'", TextView.class);
    target.mBackupBtn = Utils.findRequiredViewAsType(source, R.id.backup_btn, "field 'mBackupBtn'", LinearLayout.class);
    target.mSelectedCountText = Utils.findRequiredViewAsType(source, R.id.selected_file_count, "field 'mSelectedCountText'", TextView.class);
  }

  @Override
  public void unbind() {
    BackupAppFragment target = this.target;
    // target is nulled after the first unbind, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGridApps = null;
    target.mLoadingContainer = null;
    target.mNoInstalledApps = null;
    target.mBackupBtn = null;
    target.mSelectedCountText = null;
  }
}
