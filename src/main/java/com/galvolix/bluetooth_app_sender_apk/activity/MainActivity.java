/*
 * Acts as the home screen. Each tab tap records which button was pressed in mClickedTabId and
 * routes to the app sender, the backup screen or the media screen. The backup and media routes
 * first go through checkAndGrantStoragePermission, which either reports that read and write
 * storage are already held or starts a request, sometimes after a rationale dialog. When the
 * request result arrives, onRequestPermissionsResult reads the same mClickedTabId to resume the
 * interrupted navigation or to offer a retry. A banner ad is loaded on creation and replaces a
 * placeholder once it arrives.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.utils.AdHelper;
import com.galvolix.bluetooth_app_sender_apk.utils.PermissionUtils;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends ToolBarActivity {
    /**
     * Request code that links onRequestPermissionsResult back to storage requests made here; any
     * other code goes to the superclass.
     */
    private static final int STORAGE_REQUEST = 1;
    /**
     * Id of the last tapped tab view, set in onTabClick. It must be set before any permission
     * request, because both the rationale text and the result callback depend on it.
     */
    private int mClickedTabId;
    private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS_STORAGE = {READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION};

    @BindView(R.id.adView)
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Ads are initialized before the banner load is started.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        AdHelper.loadBannerAd(mAdView, new AdListener() {
            @Override
            public void onAdLoaded() {
                // On success the placeholder becomes invisible rather than gone, so it keeps its
                // space while the ad view is shown. On failure nothing changes and the placeholder
                // stays.
                findViewById(R.id.placeholder).setVisibility(View.INVISIBLE);
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Returns true when every storage permission is already held. Otherwise it starts the request
     * path and returns false, so the caller must wait for onRequestPermissionsResult. With
     * displayAlert true and a rationale due, the request waits until the user taps the grant
     * button; cancel leaves no request pending.
     */
    boolean checkAndGrantStoragePermission(boolean displayAlert, final int grantRequestCode) {
        if (!PermissionUtils.hasSelfPermissions(this, PERMISSIONS_STORAGE)) {
            if (displayAlert && PermissionUtils.shouldShowRequestPermissionRationale(this, PERMISSIONS_STORAGE)) {
                // The rationale text depends on whether the backup tab triggered this request.
                showAlertDialog((mClickedTabId == R.id.backup_btn ? R.string.backup_permission_storage_rationale : R.string.share_permission_storage_rationale), R.string.grant,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission(grantRequestCode);
                            }
                        }, R.string.cancel, null);

            } else {
                requestStoragePermission(grantRequestCode);
            }
            return false;
        }
        return true;
    }

    private void navigateToMediaScreen(boolean displayAlert) {
        // Tab index passed to MediaActivity; images tab is 0
        int tabIndex = MediaFragment.TYPE_PHOTO;
        // Only a false return skips navigation. The switch then replaces the photo default for
        // files, music and videos, so imgs_btn and any other id open the photo tab.
        if (checkAndGrantStoragePermission(displayAlert, STORAGE_REQUEST)) {
            switch (mClickedTabId) {
                case R.id.files_btn:
                    tabIndex = MediaFragment.TYPE_FILE;
                    break;
                case R.id.music_btn:
                    tabIndex = MediaFragment.TYPE_AUDIO;
                    break;
                case R.id.vids_btn:
                    tabIndex = MediaFragment.TYPE_VIDEO;
                    break;
                default:
                    break;
            }
            startActivity(MediaActivity.getStartIntent(this, tabIndex));
        }
    }


    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.policy) {
            Utility.openURI(this, "http://www.appmaker.example/privacy-policy");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the backup screen only if storage permissions are already granted; otherwise
     * navigation resumes from the permission callback.
     */
    private void navigateToBackupScreen(boolean displayAlert) {
        if (checkAndGrantStoragePermission(displayAlert, STORAGE_REQUEST)) {
            startActivity(new Intent(this, BackupActivity.class));
        }
    }

    private void requestStoragePermission(int requestCode) {
        PermissionUtils.requestPermissions(this, PERMISSIONS_STORAGE, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_REQUEST) {
            // On grant, navigation is retried with displayAlert true. Since the permissions are
            // now held, the check passes at once and the target screen opens.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (mClickedTabId == R.id.backup_btn) {
                    navigateToBackupScreen(true);
                } else {
                    navigateToMediaScreen(true);
                }
            } else {
                // On denial a retry dialog is shown. Retrying passes displayAlert false, so the
                // rationale dialog is skipped and the system request is made directly.
                showAlertDialog(R.string.storage_permission_not_granted, R.string.try_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mClickedTabId == R.id.backup_btn) {
                                    navigateToBackupScreen(false);
                                } else {
                                    navigateToMediaScreen(false);
                                }
                            }
                        }, R.string.cancel, null);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showAlertDialog(int message,
                                 int positiveButtonText,
                                 DialogInterface.OnClickListener onOkClick,
                                 int negativeButtonText,
                                 DialogInterface.OnClickListener onCancelClick) {
        // A zero message resource or a finishing activity shows nothing. A zero button text leaves
        // that button out, and a null listener lets the button just dismiss the dialog.
        if (isFinishing() || message == 0)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme)
                .setMessage(message);
        if (positiveButtonText != 0)
            builder.setPositiveButton(positiveButtonText, onOkClick);
        if (negativeButtonText != 0)
            builder.setNegativeButton(negativeButtonText, onCancelClick);
        builder.create().show();
    }

    /**
     * Entry point for the tab buttons; the id is stored before routing so the permission flow can
     * resume. The apps tab opens without any storage check, and unknown ids are only recorded.
     */
    public void onTabClick(View v) {
        mClickedTabId = v.getId();
        switch (mClickedTabId) {
            case R.id.apps_btn:
                startActivity(new Intent(this, AppSender.class));
                break;
            case R.id.backup_btn:
                navigateToBackupScreen(true);
                break;
            case R.id.files_btn:
            case R.id.music_btn:
            case R.id.vids_btn:
            case R.id.imgs_btn:
                navigateToMediaScreen(true);
                break;
            default:
                break;
        }
    }
}
