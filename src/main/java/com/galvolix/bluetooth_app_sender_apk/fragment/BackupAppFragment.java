/*
 * Lists the user-installed, non-system apps in a grid, lets the user check some, and copies each
 * checked app's APK into a backup folder on external storage. onCreateView binds the views, gives
 * the grid an empty adapter and starts AppListTask, which filters the package list on a background
 * thread and hands the result to the adapter when it finishes. Tapping a cell flips its checked
 * flag, and setSelectedCount slides the backup button in or out to match. Pressing the button runs
 * BackUpTask, which copies the APKs, then shows the destination path and sends a broadcast. The
 * shared mIsLoading flag keeps the visibility and scroll logic idle while a load is running.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import java.util.Iterator;
import java.util.List;

public class BackupAppFragment extends Fragment implements View.OnClickListener
{

    public static File EXTERNAL_DIR = Environment.getExternalStorageDirectory();

    /**
     * Built once, when the class loads; BackUpTask writes every APK under this folder and shows
     * this same string in its completion dialog.
     */
    public static String BACKUP_PATH = EXTERNAL_DIR.getAbsolutePath() + "/ApkShare/backup";

    @BindView(R.id.grid_apps)
    GridView mGridApps;

    @BindView(R.id.loading)
    RelativeLayout mLoadingContainer;

    @BindView(R.id.tv_no_installed_apps)
    TextView mNoInstalledApps;

    @BindView(R.id.backup_btn)
    LinearLayout mBackupBtn;

    @BindView(R.id.selected_file_count)
    TextView mSelectedCountText;

    private AppListTask mAppTask;

    private GridAppsAdapter mAdapter;

    /**
     * True from AppListTask.onPreExecute until the task completes or is cancelled; it stops
     * onRefresh from starting a second load, and makes toggleViews and onReselect return early.
     */
    boolean mIsLoading;

    public BackupAppFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_backup_app, container, false);
        // Must run before setOnClickListener and initGrid, because both use the bound view fields.
        ButterKnife.bind(this, view);
        mBackupBtn.setOnClickListener(this);
        initGrid();
        // Runs after initGrid so that mAdapter already exists when the load task's onPostExecute
        // calls setList on it.
        onRefresh();
        return view;
    }

    private void initGrid()
    {
        mGridApps.setVisibility(View.VISIBLE);

        mAdapter = new GridAppsAdapter(new ArrayList<AppInfo>(), getActivity());
        mAdapter.setShowOverflowIcon(false);
        mGridApps.setAdapter(mAdapter);

        mGridApps.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Ignores positions at or past the end of the adapter's current list, so getItem
                // is only given an index inside it.
                if (position < mAdapter.getList().size() )
                {
                    AppInfo item = mAdapter.getItem(position);
                    item.setChecked(!item.isChecked());
                    mAdapter.notifyDataSetChanged();
                    setSelectedCount();
                }
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume and then recomputes both the grid-versus-empty-text visibility and
        // the button state from the adapter's list; while a load is running, toggleViews leaves
        // the views as they are.
        mAdapter.filterList(getActivity());
        toggleViews(mAdapter.getList().size() > 0);
        setSelectedCount();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // mAppTask is assigned in onRefresh before mIsLoading can become true, so it is non-null
        // whenever this flag is set.
        if (mIsLoading)
        {
            mAppTask.cancel(true);
            mAppTask = null;
        }

        if (mBackUpTask != null)
        {
            mBackUpTask.cancel(true);
            mBackUpTask = null;
        }

    }

    public void onRefresh()
    {
        Utility.hideSoftKey(getActivity());
        // The isAdded check keeps getActivity non-null for the AppListTask constructor, which
        // calls getPackageManager on it.
        if (!mIsLoading && isAdded())
        {
            mAppTask = new AppListTask(getActivity());
            // Runs on the thread pool rather than through plain execute, which BackUpTask uses, so
            // a load does not queue behind a running backup.
            mAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void toggleViews(boolean value)
    {
        if (mIsLoading)
        {
            return;
        }

        if (value)
        {
            mGridApps.setVisibility(View.VISIBLE);
            mNoInstalledApps.setVisibility(View.INVISIBLE);
        } else
        {
            mGridApps.setVisibility(View.INVISIBLE);
            mNoInstalledApps.setVisibility(View.VISIBLE);
        }
    }

    public void setSelectedCount()
    {
        // Counts checked items in the adapter's original list, so an app that is checked but
        // hidden by filtering still counts. For example, 0 checked hides and disables the button
        // and clears the text, while 3 checked shows "(3)".
        int count = getCheckedItems().size();
        if (count <= 0)
        {
            // isEnabled doubles as the "button is shown" state, so the slide animations run only
            // when the count crosses zero; going from 2 to 1 checked just updates the text.
            if (mBackupBtn.isEnabled()) slideToBottom(mBackupBtn);
            mSelectedCountText.setText("");
            mBackupBtn.setEnabled(false);
        }
        else
        {
            if (!mBackupBtn.isEnabled())
            {
                slideToTop(mBackupBtn);
                mBackupBtn.setVisibility(View.VISIBLE);
            }
            mSelectedCountText.setText("(" + count + ")");
            mBackupBtn.setEnabled(true);
        }
    }

    private List<AppInfo> getCheckedItems()
    {
        List<AppInfo> checkedItems = new ArrayList<>();
        List<AppInfo> source = mAdapter.getOriginalList();
        for (AppInfo item : source)
        {
            if (item.isChecked()) checkedItems.add(item);
        }
        return checkedItems;
    }

    /**
     * Returns true when the host may close. If anything is checked, it clears every check and
     * hides the button, then returns false, so the first back press only clears the selection.
     */
    public boolean isFinish()
    {
        //is fragment is removed
        if (!isAdded()) return true;

        //if nothing is checked activity must closed
        if (getCheckedItems().size() > 0)
        {
            mAdapter.resetItems();
            setSelectedCount();
            return false;
        } else
        {
            return true;
        }
    }

    private BackUpTask mBackUpTask;

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.backup_btn)
        {
            mBackUpTask = new BackUpTask(getActivity());
            mBackUpTask.execute();
        }
    }

    public void onReselect()
    {
        if (mIsLoading)
        {
            return;
        }

        mGridApps.smoothScrollBy(0, 0); // forcely stop the motion

        // Near the top, within the first 8 positions, the grid scrolls back with an animation;
        // farther down it jumps straight to position 0 with setSelection.
        if (mGridApps.getFirstVisiblePosition() < 8)
        {
            mGridApps.smoothScrollToPosition(0);
        } else
        {
            mGridApps.setSelection(0);
        }
    }

    private class AppListTask extends AsyncTask<Void, Void, ArrayList<AppInfo>>
    {
        PackageManager mPackageManager;

        AppListTask(Activity activity)
        {
            mPackageManager = activity.getPackageManager();
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params)
        {
            // Removes null entries, system packages, and any package whose ApplicationInfo lookup
            // throws NameNotFoundException. It uses iterator.remove so the list can be changed
            // while it is being walked.
            ArrayList<AppInfo> result = Utility.getInstalledApps(getActivity(), PackageManager.GET_ACTIVITIES);

            Iterator<AppInfo> iterator = result.iterator();
            PackageManager packageManager = getActivity().getPackageManager();
            while (iterator.hasNext())
            {
                AppInfo item = iterator.next();
                if (item == null)
                    iterator.remove();
                else try
                {
                    if (Utility.isSystemPackage(packageManager.getApplicationInfo(item.packageName, 0)))
                    {
                        iterator.remove();
                    }
                } catch (PackageManager.NameNotFoundException e)
                {
                    iterator.remove();
                }
            }

            return result;
        }

        @Override
        protected void onCancelled(ArrayList<AppInfo> appInfos)
        {
            super.onCancelled(appInfos);
            // onPostExecute is not called after a cancel, so the flag is cleared here instead;
            // otherwise onRefresh could never start another load.
            mIsLoading = false;
        }

        @Override
        protected void onPreExecute()
        {
            mIsLoading = true;
            mGridApps.setVisibility(View.INVISIBLE);
            mNoInstalledApps.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> result)
        {
            mIsLoading = false;
            // The fragment may have been detached while the load ran; in that case its views are
            // left untouched and the list is dropped.
            if (isAdded())
            {
                mLoadingContainer.setVisibility(View.INVISIBLE);
                mAdapter.setList(result);
                toggleViews((mAdapter.getList().size() > 0));
            }
        }
    }

    private class BackUpTask extends AsyncTask<Void, Void, Void>
    {
        private final Activity activity;
        ArrayList<AppInfo> backupFilesInfo;
        private ProgressDialog progressDialog;

        BackUpTask(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            backupFilesInfo = new ArrayList<>();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.backup_dialog));
            progressDialog.setCancelable(false);
            // The dialog is shown only while the host activity is alive and not finishing;
            // onPostExecute dismisses it only if it is showing.
            if (getActivity() != null && !getActivity().isFinishing())
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Reads the checks from the adapter's original list on the background thread, at the
            // time the task runs.
            List<AppInfo> list = getCheckedItems();
            for (AppInfo appInfo : list)
            {
                // Spaces and slashes are removed from the app name; for example, "My App/Pro"
                // becomes "MyAppPro.apk". Two apps whose stripped names match map to the same
                // backup file.
                String fileName = appInfo.getName().replaceAll(" ", "").replace("/", "") + ".apk";
                File backupFile = new File(BACKUP_PATH + File.separator + fileName);
                Utility.backup(new File(appInfo.getApkPath()).getAbsolutePath(), backupFile.getAbsolutePath());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.saved_to))
                    .setMessage(BACKUP_PATH)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            // The custom action announces to receivers that a backup run has finished.
            getActivity().sendBroadcast(new Intent("com.galvolix.apksender.backup"));
        }
    }

    private void slideToBottom(View view)
    {
        Animation slideDown = AnimationUtils.loadAnimation(view.getContext(), R.anim.bottom_down);
        view.startAnimation(slideDown);
        // The view becomes GONE at once while the slide-down animation plays. slideToTop makes it
        // visible again, and setSelectedCount also sets VISIBLE right after starting the slide-up.
        view.setVisibility(View.GONE);
    }

    private void slideToTop(final View view)
    {
        Animation slideUp = AnimationUtils.loadAnimation(view.getContext(), R.anim.bottom_up);
        slideUp.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Also sets VISIBLE when the slide-up ends, so the view is shown even if nothing
                // else made it visible.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        view.startAnimation(slideUp);
    }
}
