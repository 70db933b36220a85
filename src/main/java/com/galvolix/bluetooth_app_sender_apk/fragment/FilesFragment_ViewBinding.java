/*
 * Connects a FilesFragment to three views of its layout, a ListView, a TextView and an ImageView
 * found under lv_files_explorer, detail_label and back_btn, and later releases them. Each lookup
 * fails with an exception naming the field if the id is missing or the view has another type.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvolix.bluetooth_app_sender_apk.R;

public class FilesFragment_ViewBinding implements Unbinder {
  private FilesFragment target;

  public FilesFragment_ViewBinding(FilesFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv_files_explorer, "field 'mListView'", ListView.class);
    target.mDetailsLabel = Utils.findRequiredViewAsType(source, R.id.detail_label, "field 'mDetailsLabel'", TextView.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'mBack'", ImageView.class);
  }

  @Override
  public void unbind() {
    FilesFragment target = this.target;
    // unbind may run only once per binding; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mDetailsLabel = null;
    target.mBack = null;
  }
}
