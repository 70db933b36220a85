/*
 * Lists the APK files found directly in the backup folder as a checkable grid, newest first, and
 * lets the user install or delete the checked ones. BackUpListTask scans the folder off the main
 * thread and hands the result to the adapter, keeping earlier check marks by APK path. DeleteTask
 * deletes the checked files and then drops only the deleted entries from the list. mIsLoading lets
 * only one scan run at a time and keeps the grid and empty text hidden during a scan. Selection
 * changes end in setSelectedCount, which slides the bottom action bar in or out, and a
 * BACKUP_ACTION broadcast requests a rescan.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.adapter.GridAppsAdapter;
import com.galvolix.bluetooth_app_sender_apk.model.AppInfo;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BackupHistoryFragment extends Fragment implements View.OnClickListener {
    /**
     * Created once on the first resume and registered by its own constructor; onDestroy
     * unregisters it and clears the field.
     */
    BackupIntentReceiver mBackupObserver;
    public static final String BACKUP_ACTION = "com.galvolix.apksender.backup";
    /**
     * True from BackUpListTask.onPreExecute until its onPostExecute; onRefresh, toggleViews and
     * onDestroy all read it.
     */
    boolean mIsLoading;
    @BindView(R.id.grid_apps)
    GridView mGridApps;
    @BindView(R.id.loading)
    RelativeLayout mLoadingContainer;
    @BindView(R.id.tv_no_backup_apps)
    TextView mNoBackupApps;
    @BindView(R.id.actions_bar)
    LinearLayout mBottomActionsBar;
    @BindView(R.id.install_btn)
    LinearLayout mInstallBtn;
    @BindView(R.id.selected_file_count)
    TextView mSelectedCountText;
    @BindView(R.id.delete_btn)
    LinearLayout mDeleteBtn;
    @BindView(R.id.selected_file_count2)
    TextView mSelectedCountText2;
    private GridAppsAdapter mAdapter;
    private BackUpListTask mBackupTask;
    private DeleteTask mDeleteTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_history, container, false);
        ButterKnife.bind(this, view);
        mInstallBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        // The grid and adapter must exist before onRefresh, because the task's onPreExecute hides
        // the grid and reads the adapter's checked items.
        initGrid();
        onRefresh();
        return view;
    }

    private void initGrid() {
        mGridApps.setVisibility(View.VISIBLE);
        mAdapter = new GridAppsAdapter(new ArrayList<AppInfo>(), getActivity());
        mAdapter.setShowOverflowIcon(false);
        mGridApps.setAdapter(mAdapter);

        mGridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the list size are ignored, so getItem is only called for
                // real entries.
                if (position < mAdapter.getList().size()) {
                    AppInfo appInfo = mAdapter.getItem(position);
                    // Flips the entry's check mark, redraws the grid and recounts, so the action
                    // bar follows the selection.
                    appInfo.setChecked(!appInfo.isChecked());
                    mAdapter.notifyDataSetChanged();
                    setSelectedCount();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // filterList runs before the toggle and recount, so both see the adapter's list as it
        // stands after filtering.
        mAdapter.filterList(getActivity());
        toggleViews(mAdapter.getList().size() > 0);
        setSelectedCount();
        // The null check keeps repeated resumes from registering a second receiver.
        if (mBackupObserver == null) {
            mBackupObserver = new BackupIntentReceiver(this.getActivity());
        }
    }

    public class BackupIntentReceiver extends BroadcastReceiver {
        Context mContext;

        public BackupIntentReceiver(Context context) {
            mContext = context;
            IntentFilter backupFilter = new IntentFilter(BACKUP_ACTION);
            // Targeting SDK 34, Android 14 refuses a receiver that does not say it is for this app only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) mContext.registerReceiver(this, backupFilter, Context.RECEIVER_NOT_EXPORTED);
            else mContext.registerReceiver(this, backupFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null or empty actions return here, before the equals call that would throw on a null
            // action.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(BACKUP_ACTION)) {
                onRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mIsLoading stays set while a listing task runs, so only a running task is cancelled.
        if (mIsLoading) {
            mBackupTask.cancel(true);
            mBackupTask = null;
        }
        // cancel makes AsyncTask call onCancelled instead of onPostExecute, so a delete result
        // never reaches the destroyed views.
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }
        if (mBackupObserver != null) {
            // Unregisters from the activity, the same context the receiver was registered with in
            // onResume.
            getActivity().unregisterReceiver(mBackupObserver);
            mBackupObserver = null;
        }
    }

    public void onRefresh() {
        // onPreExecute runs on the calling thread before executeOnExecutor returns and sets
        // mIsLoading, so a second call during a scan returns here; a detached fragment has no
        // activity to scan with.
        if (mIsLoading || !isAdded()) {
            return;
        }
        mBackupTask = new BackUpListTask(this.getActivity());
        // The shared thread pool is used rather than the default serial executor, so this scan
        // does not queue behind other AsyncTasks.
        mBackupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void toggleViews(boolean hasApps) {
        // During a scan the loading overlay owns the screen; BackUpListTask.onPostExecute clears
        // mIsLoading and then calls this again.
        if (mIsLoading) {
            return;
        }

        if (hasApps) {
            mGridApps.setVisibility(View.VISIBLE);
            mNoBackupApps.setVisibility(View.INVISIBLE);
        } else {
            mGridApps.setVisibility(View.INVISIBLE);
            mNoBackupApps.setVisibility(View.VISIBLE);
        }
    }

    public void setSelectedCount() {
        // The bar's enabled flag records whether it is shown, so the slides run only on a change:
        // going from 3 checked to 0 slides it down once, and from 0 to 3 slides it up and shows
        // "(3)" in both labels.
        int count = getCheckedItems().size();

        if (count <= 0) {
            if (mBottomActionsBar.isEnabled())
                slideToBottom(mBottomActionsBar);
            mSelectedCountText.setText("");
            mSelectedCountText2.setText("");
            mBottomActionsBar.setEnabled(false);
        } else {
            if (!mBottomActionsBar.isEnabled()) {
                slideToTop(mBottomActionsBar);
                // Made visible at once as well as at animation end, since slideToBottom left it
                // GONE.
                mBottomActionsBar.setVisibility(View.VISIBLE);
            }
            mSelectedCountText.setText("(" + count + ")");
            mSelectedCountText2.setText("(" + count + ")");
            mBottomActionsBar.setEnabled(true);
        }
    }

    /**
     * A new list is built on each call by scanning every adapter entry.
     */
    private List<AppInfo> getCheckedItems() {
        List<AppInfo> checked = new ArrayList<>();
        List<AppInfo> all = mAdapter.getList();
        for (AppInfo appInfo : all) {
            if (appInfo.isChecked()) {
                checked.add(appInfo);
            }
        }
        return checked;
    }

    private void slideToBottom(View view) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.bottom_down);
        view.startAnimation(animation);
        // Visibility drops to GONE as the animation starts, not when it ends.
        view.setVisibility(View.GONE);
    }

    /**
     * Returns true when detached or when nothing is checked; with a selection it resets the
     * adapter items, refreshes the bar and returns false.
     */
    public boolean isFinish() {
        if (!isAdded()) {
            return true;
        } else if (getCheckedItems().size() > 0) {
            mAdapter.resetItems();
            setSelectedCount();
            return false;
        } else {
            return true;
        }
    }

    private void slideToTop(final View view) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.bottom_up);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.install_btn) {
            installSelectedApk();
        } else if (id == R.id.delete_btn) {
            deleteBackup();
        }
    }

    private void installSelectedApk() {
        // One install is started per checked entry, in list order, with no wait between them.
        for (AppInfo appInfo : getCheckedItems()) {
            Utility.installAPK(getActivity(), appInfo.getApkPath());
        }
    }

    private void deleteBackup() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null)
                .setMessage(R.string.delete_backup_files_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // execute runs onPreExecute at once on this thread, which snapshots the
                        // checked items to delete.
                        mDeleteTask = new DeleteTask(getActivity());
                        mDeleteTask.execute();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Removes only the first entry whose APK path equals the given one and reports whether one was
     * found; it does not notify the adapter, which DeleteTask.onPostExecute does after all
     * removals.
     */
    public boolean deleteAppFromList(AppInfo appInfo) {
        List<AppInfo> appList = mAdapter.getList();
        Iterator<AppInfo> iterator = appList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getApkPath().equals(appInfo.getApkPath())) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        /**
         * Parallel to appInfos by index: status[i] holds the deleteFile result for
         * appInfos.get(i).
         */
        Boolean[] status;
        private ProgressDialog progressDialog;
        List<AppInfo> appInfos;

        DeleteTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // getCheckedItems returns a fresh list, so the worker loop reads a snapshot that later
            // grid taps do not change.
            appInfos = getCheckedItems();
            status = new Boolean[appInfos.size()];
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.deleting));
            // Not cancelable, so the user waits until every file has been tried.
            progressDialog.setCancelable(false);
            if (activity != null && !activity.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each file is tried even after an earlier failure; nothing stops the loop early.
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.get(i);
                status[i] = Utility.deleteFile(getActivity(), appInfo.getApkPath());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only entries whose delete succeeded leave the list: with three checked and the
            // second failing, two are removed and the failed one stays checked, so the bar then
            // shows "(1)".
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.get(i);
                if (status[i]) {
                    deleteAppFromList(appInfo);
                }
            }

            mAdapter.notifyDataSetChanged();
            toggleViews(mAdapter.getList().size() > 0);
            setSelectedCount();
        }
    }

    public void onReselect() {
        mGridApps.smoothScrollBy(0, 0);
        // Near the top, with the first visible row below 8, the scroll is animated; further down,
        // for example from row 40, setSelection jumps straight to row 0.
        if (mGridApps.getFirstVisiblePosition() < 8) {
            mGridApps.smoothScrollToPosition(0);
        } else {
            mGridApps.setSelection(0);
        }
    }

    private class BackUpListTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

        private Activity activity;
        private ArrayList<String> checkedItemPaths;

        BackUpListTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... voids) {
            ArrayList<AppInfo> backupFiles = new ArrayList<>();

            // Only the folder's direct children are examined; subfolders are not entered, and a
            // missing folder or a null listFiles yields an empty list.
            File backUpFolder = new File(BackupAppFragment.BACKUP_PATH);
            if (backUpFolder.exists() && backUpFolder.isDirectory()) {
                File[] files = backUpFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            String aFilePath = file.getAbsolutePath();
                            int type = Utility.getFileType(aFilePath);
                            // 4 is the APK file type
                            if (type == 4) {
                                AppInfo appInfo = Utility.getApkFileInfo(this.activity, aFilePath);
                                // Files for which getApkFileInfo returns null are left out.
                                if (appInfo != null) {
                                    backupFiles.add(appInfo);
                                }
                            }
                        }
                    }
                }
            }

            // Newest backups first
            Collections.sort(backupFiles, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    if (lhs == null || rhs == null) {
                        return 0;
                    }
                    // Sorts by descending last-modified value: with lhs 100 and rhs 200 it returns
                    // 1, placing the 200 entry first.
                    return lhs.appLastModifiedValue == rhs.appLastModifiedValue ? 0 : lhs.appLastModifiedValue < rhs.appLastModifiedValue ? 1 : -1;
                }
            });
            return backupFiles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsLoading = true;
            // Paths rather than AppInfo objects are kept, because the scan builds fresh AppInfo
            // instances that are matched back by path.
            List<AppInfo> checkedAppInfos = getCheckedItems();
            checkedItemPaths = new ArrayList<>();
            for (AppInfo appInfo : checkedAppInfos) {
                checkedItemPaths.add(appInfo.getApkPath());
            }
            // Grid and empty text are both hidden behind the loading overlay for the length of the
            // scan.
            mGridApps.setVisibility(View.INVISIBLE);
            mNoBackupApps.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> aList) {
            super.onPostExecute(aList);
            mIsLoading = false;
            mLoadingContainer.setVisibility(View.INVISIBLE);

            // Every entry's check is set explicitly, so a file checked before the refresh stays
            // checked and all others start unchecked.
            Iterator<AppInfo> iterator = aList.iterator();
            while (iterator.hasNext()) {
                AppInfo appInfo = iterator.next();
                if (checkedItemPaths.contains(appInfo.getApkPath())) {
                    appInfo.setChecked(true);
                } else {
                    appInfo.setChecked(false);
                }
            }
            mAdapter.setList(aList);

            toggleViews(mAdapter.getList().size() > 0);
            setSelectedCount();
        }
    }
}
