/*
 * Loads the installed apps into a grid, lets the user check them, and shares the APK paths of the
 * checked apps. onCreate wires two handlers and then starts a background load. A grid tap flips
 * the app's check and refreshes the count label. The send button builds a share intent from the
 * checked paths and opens a chooser. When the load finishes, its result replaces the adapter's
 * list on the main thread, and both handlers read the check state from that list through
 * getCheckedPaths.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.adapter.GridAppsAdapter;
import com.galvolix.bluetooth_app_sender_apk.model.AppInfo;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The installed user apps in a grid; tapping checks an app, and the send button shares the checked
 * apps' APK files through the system chooser.
 */
public class AppSender extends ToolBarActivity {
    private GridAppsAdapter mAdapter;
    private TextView mSelectedCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sender);
        mSelectedCountText = findViewById(R.id.selected_file_count);
        GridView gridApps = findViewById(R.id.grid_apps);
        // Starts with an empty list so taps and sends work before the background load finishes;
        // until then getCheckedPaths returns an empty list.
        mAdapter = new GridAppsAdapter(new ArrayList<AppInfo>(), this);
        gridApps.setAdapter(mAdapter);
        gridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo item = mAdapter.getItem(position);
                item.setChecked(!item.isChecked());
                mAdapter.notifyDataSetChanged();
                int count = getCheckedPaths().size();
                // Example: with three checked apps the label reads (3); at zero it is cleared
                // instead of showing (0).
                mSelectedCountText.setText(count > 0 ? "(" + count + ")" : "");
            }
        });
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Utility.getShareIntent(AppSender.this, getCheckedPaths());
                // When getShareIntent gives null, no chooser is started and the tap does nothing.
                if (intent != null) {
                    startActivity(Intent.createChooser(intent, getString(R.string.send_with)));
                }
            }
        });
        // Runs on the thread-pool executor instead of AsyncTask's default serial one, so this load
        // does not queue behind other tasks.
        new AsyncTask<Void, Void, ArrayList<AppInfo>>() {
            @Override
            protected ArrayList<AppInfo> doInBackground(Void... params) {
                // System apps are left out, as on the backup screen.
                ArrayList<AppInfo> result = Utility.getInstalledApps(AppSender.this, 0);
                PackageManager packageManager = getPackageManager();
                Iterator<AppInfo> iterator = result.iterator();
                while (iterator.hasNext()) {
                    try {
                        if (Utility.isSystemPackage(packageManager.getApplicationInfo(iterator.next().packageName, 0))) {
                            iterator.remove();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        iterator.remove();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<AppInfo> result) {
                mAdapter.setList(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<String> getCheckedPaths() {
        List<String> paths = new ArrayList<>();
        // Walks the adapter's shown list, so only apps currently in the grid are counted or sent.
        for (AppInfo appInfo : mAdapter.getList()) {
            if (appInfo.isChecked()) paths.add(appInfo.getApkPath());
        }
        return paths;
    }
}
