/*
 * Browses the device file system starting at the root path, listing each non-hidden entry of the
 * current directory. Tapping a folder makes it the current directory and reloads; tapping a file
 * toggles its selection through the adapter, and a long press passes it to
 * MediaFragment.playMediaFile. The back arrow and onBackPressed walk up one level until the root,
 * where the back press goes to the host MediaActivity instead. The directory field is the state
 * every listing reads, and a resume drops entries whose path no longer exists.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.activity.MediaActivity;
import com.galvolix.bluetooth_app_sender_apk.adapter.MediaAdapter;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilesFragment extends MediaFragment {
    /**
     * The start directory and the root test both compare against this exact string.
     */
    private static final String DEFAULT_INITIAL_DIRECTORY = "/";
    /**
     * Current directory; folder taps and the back arrow change it, then refreshFilesList reads it.
     */
    protected File directory = new File(DEFAULT_INITIAL_DIRECTORY);
    @BindView(R.id.lv_files_explorer)
    ListView mListView;
    @BindView(R.id.back_btn)
    ImageView mBack;
    @BindView(R.id.detail_label)
    TextView mDetailsLabel;
    FileAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files, container, false);
        ButterKnife.bind(this, view);

        // The adapter starts with no items; the refreshFilesList call at the end of this method
        // fills it.
        mAdapter = new FileAdapter(getActivity(), null, getShareListener());
        mAdapter.setEmptyView(view.findViewById(R.id.no_data));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaFile mediaFile = mAdapter.getItem(position);
                if (mediaFile == null) {
                    return;
                }
                File file = new File(mediaFile.getPath());
                // Anything that is not a regular file, including a path that no longer exists, is
                // treated as a folder and opened.
                if (file.isFile()) {
                    itemClicked(view, position);
                } else {
                    directory = file;
                    refreshFilesList(true);
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The return value tells the list whether the long press was consumed.
                return MediaFragment.playMediaFile(getActivity(), mAdapter.getItem(position));
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent check also stops at the top of the path, where getParentFile returns
                // null.
                if (!isRootReached() && directory.getParentFile() != null) {
                    directory = directory.getParentFile();
                    // Passing false means the list position is not reset to the first row after
                    // going up.
                    refreshFilesList(false);
                }
            }
        });

        refreshFilesList(true);
        return view;
    }

    private boolean isRootReached() {
        // Paths are compared as strings, so only the exact path "/" counts as root.
        return directory.getPath().equals(DEFAULT_INITIAL_DIRECTORY);
    }

    protected void refreshFilesList(boolean suggestTopPosition) {
        ArrayList<MediaFile> files = new ArrayList<>();

        if (directory.getPath().equals(DEFAULT_INITIAL_DIRECTORY)) {
            mBack.setVisibility(View.INVISIBLE);
        } else {
            mBack.setVisibility(View.VISIBLE);
        }
        mDetailsLabel.setText(directory.getPath());

        // listFiles returns null when the directory cannot be read, which ends as an empty list
        // just like an empty folder.
        final File[] fileList = directory.listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                if (file.isHidden()) {
                    continue;
                } // Hides hidden files.

                // Entries keep the order listFiles returns; no sorting is applied.
                MediaFile mediaFile = new MediaFile(file.getPath(), "", file.lastModified(), file.getName(), file.length(), 0);
                files.add(mediaFile);
            }
        }
        mAdapter.changeList(files);

        if (suggestTopPosition) {
            mListView.setSelection(0);
        }
    }

    private void itemClicked(View v, int position) {
        MediaFile file = mAdapter.getItem(position);
        if (file != null) {
            String path = file.getPath();
            if (!TextUtils.isEmpty(path)) {
                File mediaFile = new File(path);
                // A file deleted since the listing is removed from the adapter on tap instead of
                // being toggled.
                if (!mediaFile.exists()) {
                    mAdapter.remove(file);
                    return;
                }
            }
        }
        // toggleChecking returns the new state, and the overlay on the tapped row is set directly
        // without rebinding the list.
        boolean isActive = mAdapter.toggleChecking(file);
        v.findViewById(R.id.ll_active).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true after moving up a level, and false after handing the press to the host
        // activity at the root.
        if (!isRootReached()) {
            mBack.callOnClick();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((MediaActivity) activity).performBackPressed();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onReselectTab() {
        // Skipped before the fragment is attached, with no adapter, or while the adapter is
        // loading.
        if (!isAdded() || mAdapter == null || mAdapter.inLoading()) {
            return;
        }
        mListView.smoothScrollBy(0, 0);
        mListView.setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Files removed while the fragment was paused disappear from the list here.
            mAdapter.checkPaths();
        }
    }

    @Override
    public void clearSelections() {
        if (isAdded() && mAdapter != null && !mAdapter.inLoading()) {
            // Only redraws the rows; bindView reads each row's check state again from the share
            // callback.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class FileAdapter extends MediaAdapter<MediaFile> {

        FileAdapter(Context context, List<MediaFile> items, ShareCallback shareCallback) {
            super(context, items, shareCallback);
        }

        @Override
        public View newView(Context context, int position, ViewGroup root) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.file_item, root, false);
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, MediaFile file) {
            if (file == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            File mediaFile = new File(file.getPath());
            // Non-files, including paths that no longer exist, get the folder layout and icon.
            if (mediaFile.isFile()) {
                holder.file_container.setVisibility(View.VISIBLE);
                holder.folder_container.setVisibility(View.GONE);
                holder.file_icon.setImageResource(R.drawable.file_icon);
                holder.tv_file_name.setText(mediaFile.getName());
                holder.tv_file_size.setText(Utility.getReadableFileSize(mediaFile.length()));
            } else {
                holder.file_container.setVisibility(View.GONE);
                holder.folder_container.setVisibility(View.VISIBLE);
                holder.file_icon.setImageResource(R.drawable.folder_icon);
                holder.tv_folder_name.setText(mediaFile.getName());
            }

            ShareCallback shareCallback = getShareCallback();
            // The check overlay follows the share callback, not a flag on MediaFile, so with a
            // null callback every row shows unchecked.
            if (shareCallback != null && shareCallback.isChecked(file)) {
                holder.ll_active.setVisibility(View.VISIBLE);
            } else {
                holder.ll_active.setVisibility(View.GONE);
            }
            // Alpha 40 out of 255 makes the overlay background about 16 percent opaque.
            holder.ll_active.getBackground().setAlpha(40);
        }

        void checkPaths() {
            if (getCount() == 0) {
                return;
            }

            boolean changed = false;
            Iterator<MediaFile> iterator = getListItems().iterator();
            while (iterator.hasNext()) {
                MediaFile mediaFile = iterator.next();
                // Entries that are null, have a null path or point at a missing file are removed,
                // and notifyDataSetChanged runs once, only if something was removed.
                if (mediaFile == null || mediaFile.getPath() == null || !new File(mediaFile.getPath()).exists()) {
                    iterator.remove();
                    changed = true;
                }
            }
            if (changed) {
                notifyDataSetChanged();
            }
        }

        /**
         * Stored in each row's tag by newView, so bindView reuses the looked-up views instead of
         * searching again.
         */
        private class ViewHolder {
            RelativeLayout file_container, folder_container;
            LinearLayout ll_active;
            ImageView file_icon;
            TextView tv_file_name, tv_file_size, tv_folder_name;

            ViewHolder(View view) {
                file_container = view.findViewById(R.id.file_container);
                folder_container = view.findViewById(R.id.folder_container);
                ll_active = view.findViewById(R.id.ll_active);
                file_icon = view.findViewById(R.id.file_icon);
                tv_file_name = view.findViewById(R.id.tv_file_name);
                tv_file_size = view.findViewById(R.id.tv_file_size);
                tv_folder_name = view.findViewById(R.id.tv_folder_name);
            }
        }
    }
}
