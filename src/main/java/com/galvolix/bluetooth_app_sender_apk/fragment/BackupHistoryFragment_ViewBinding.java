/*
 * Fills the fragment's Butter Knife fields from the inflated layout and later clears them. The
 * constructor looks up each of the eight views by id, checks its type and assigns it to the
 * matching field; unbind sets the same fields back to null and forgets the target.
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

public class BackupHistoryFragment_ViewBinding implements Unbinder {
  private BackupHistoryFragment target;

  public BackupHistoryFragment_ViewBinding(BackupHistoryFragment target, View source) {
    this.target = target;

    // Each lookup passes a field description that the library puts into its error when the view is
    // absent or has another type.
    target.mGridApps = Utils.findRequiredViewAsType(source, R.id.grid_apps, "field 'mGridApps'", GridView.class);
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mNoBackupApps = Utils.findRequiredViewAsType(source, R.id.tv_no_backup_apps, "field 'mNoBackupApps'", TextView.class);
    target.mBottomActionsBar = Utils.findRequiredViewAsType(source, R.id.actions_bar, "field 'mBottomActionsBar'", LinearLayout.class);
    target.mInstallBtn = Utils.findRequiredViewAsType(source, R.id.install_btn, "field 'mInstallBtn'", LinearLayout.class);
    target.mSelectedCountText = Utils.findRequiredViewAsType(source, R.id.selected_file_count, "field 'mSelectedCountText'", TextView.class);
    target.mDeleteBtn = Utils.findRequiredViewAsType(source, R.id.delete_btn, "field 'mDeleteBtn'", LinearLayout.class);
    target.mSelectedCountText2 = Utils.findRequiredViewAsType(source, R.id.selected_file_count2, "field 'mSelectedCountText2'", TextView.class);
  }

  @Override
  public void unbind() {
    BackupHistoryFragment target = this.target;
    // A second unbind call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGridApps = null;
    target.mLoadingContainer = null;
    target.mNoBackupApps = null;
    target.mBottomActionsBar = null;
    target.mInstallBtn = null;
    target.mSelectedCountText = null;
    target.mDeleteBtn = null;
    target.mSelectedCountText2 = null;
  }
}
