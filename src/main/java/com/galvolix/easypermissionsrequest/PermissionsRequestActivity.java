/*
 * A transparent activity that asks for the permissions passed in its intent and reports RESULT_OK
 * only once all of them are granted. Each refusal is recorded as a "denied_" flag in preferences
 * named after the package. On later launches these flags decide whether to show the system prompt,
 * a rationale dialog using messages[0], or a settings dialog using messages[1]. Results come back
 * through onRequestPermissionsResult, through onActivityResult after the settings screen, or
 * through onResume when the permissions are already granted. Callers start it with the static
 * start methods and read the result with their own request code.
 */
package com.galvolix.easypermissionsrequest;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import util.SdkVersion;

public class PermissionsRequestActivity extends AppCompatActivity {
    /**
     * Request codes for the system prompt and the settings screen; the callbacks handle only these
     * two.
     */
    private static final int RC_REQUEST_PERMISSIONS = 1;
    private static final int RC_APPLICATION_SETTINGS = 2;
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_MESSAGES = "messages";

    /**
     * Storage or media read permissions for the running device, built once when the class loads.
     */
    public static final String[] PERMISSIONS;

    static {
        List<String> permissions = new ArrayList<>();
        // The newer-SDK branch uses the three media read permissions. Otherwise it uses read
        // storage, plus write storage before Q or while the app keeps legacy external storage;
        // isExternalStorageLegacy is called only on Q or later.
        if (SdkVersion.TIRAMISU_OR_LATER) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!SdkVersion.Q_OR_LATER || Environment.isExternalStorageLegacy()) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        PERMISSIONS = permissions.toArray(new String[0]);
    }

    /**
     * True as soon as any one permission qualifies for a rationale; an empty list gives false.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog is not cancelable, so the user must choose: OK requests the intent's permissions
     * again, and Cancel finishes with the result set earlier.
     */
    private void showRationaleDialog(String rationaleMessage) {
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(rationaleMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
                            if (permissions == null) {
                                finish();
                                return;
                            }

                            requestPermissions(permissions);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Reads the flags stored by markDenied, not the system's state.
     */
    private boolean wasAnyPermissionDenied(String[] permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries this app's details screen first, then the general settings screen. Either one returns
     * to onActivityResult with RC_APPLICATION_SETTINGS.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        try {
            startActivityForResult(intent, RC_APPLICATION_SETTINGS);
        } catch (ActivityNotFoundException ignored) {
            intent = new Intent(Settings.ACTION_SETTINGS);
            try {
                startActivityForResult(intent, RC_APPLICATION_SETTINGS);
            } catch (ActivityNotFoundException ignored2) {
            }
        }
    }

    /**
     * Returns false for any permission that is not granted, or when the check throws a
     * RuntimeException; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            int permissionResult;
            try {
                permissionResult = ContextCompat.checkSelfPermission(context, permission);
            } catch (RuntimeException e) {
                return false;
            }

            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasRequiredPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS);
    }

    /**
     * One key per permission, prefixed with denied_, in preferences named after the package.
     */
    private boolean isPermissionDenied(String permission) {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("denied_" + permission, false);
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, RC_REQUEST_PERMISSIONS);
    }

    private void showSettingsDialog(String settingsMessage) {
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(settingsMessage)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Does nothing for a null activity. When a request is needed, messages must hold a rationale
     * text at index 0 and a settings text at index 1, or the activity finishes at once with
     * RESULT_CANCELED.
     */
    public static void startForResult(Activity activity, String[] permissions, String[] messages, int rc) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PermissionsRequestActivity.class)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .putExtra(EXTRA_MESSAGES, messages), rc);
        }
    }

    public static void startFragmentForResult(Fragment fragment, String[] permissions, String[] messages, int rc) {
        if (fragment != null) {
            fragment.startActivityForResult(new Intent(fragment.getContext(), PermissionsRequestActivity.class)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .putExtra(EXTRA_MESSAGES, messages), rc);
        }
    }

    public static void startRequiredForResult(Activity activity, String[] messages, int rc) {
        startForResult(activity, PERMISSIONS, messages, rc);
    }

    public static void startRequiredFragmentForResult(Fragment fragment, String[] messages, int rc) {
        startFragmentForResult(fragment, PERMISSIONS, messages, rc);
    }

    private void clearDenied(String permission) {
        // commit() writes synchronously, so the change is stored before the activity finishes.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().remove("denied_" + permission).commit();
    }

    private void clearAllDenied(String[] permissions) {
        for (String permission : permissions) {
            clearDenied(permission);
        }
    }

    private void markDenied(String permission) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("denied_" + permission, true).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_APPLICATION_SETTINGS) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            // Permissions granted in settings clear their flags; any other outcome reports a
            // cancel.
            int rc = RESULT_CANCELED;
            if (hasPermissions(this, permissions)) {
                clearAllDenied(permissions);
                rc = RESULT_OK;
            }

            setResult(rc);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window lets only the dialogs or the system prompt show over the caller.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The default result, so that every early finish below reports a cancel.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null) {
            finish();
            return;
        }

        if (hasPermissions(this, permissions)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        String[] messages = intent.getStringArrayExtra(EXTRA_MESSAGES);
        // Both message texts are required before any prompt is shown.
        if (messages == null || messages.length < 2) {
            finish();
            return;
        }

        boolean shouldShowRationale = shouldShowRationale(this, permissions);
        // If an earlier refusal was flagged, the rationale dialog is shown when the system allows
        // one, otherwise the settings dialog. With no flags, the system prompt is shown directly.
        if (wasAnyPermissionDenied(permissions)) {
            if (shouldShowRationale) {
                showRationaleDialog(messages[0]);
            } else {
                showSettingsDialog(messages[1]);
            }
        } else {
            requestPermissions(permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RC_REQUEST_PERMISSIONS) {
            // Uses the intent's permission list rather than the callback arguments.
            String[] requestedPermissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);

            if (hasPermissions(this, requestedPermissions)) {
                clearAllDenied(requestedPermissions);
                setResult(RESULT_OK);
            } else {
                // Read before the flags are updated, so it reflects only earlier refusals. For
                // example, a first refusal with a rationale allowed sets the flags and shows the
                // rationale dialog, which keeps the activity open; a second refusal finds the
                // flags and ends with RESULT_CANCELED.
                boolean wasNotDenied = !wasAnyPermissionDenied(requestedPermissions);
                // Granted permissions lose their flag and refused ones gain one.
                for (String permission : requestedPermissions) {
                    if (hasPermissions(this, permission)) {
                        clearDenied(permission);
                    } else {
                        markDenied(permission);
                    }
                }

                if (wasNotDenied && shouldShowRationale(this, requestedPermissions)) {
                    showRationaleDialog(getIntent().getStringArrayExtra(EXTRA_MESSAGES)[0]);
                    return;
                }

                setResult(RESULT_CANCELED);
            }

            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips activities that onCreate or a callback has already finished.
        if (isFinishing()) {
            return;
        }

        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null) {
            finish();
            return;
        }
        // Also covers permissions granted while the activity was paused, such as on the settings
        // screen; those end with RESULT_OK.
        if (!hasPermissions(this, permissions)) {
            return;
        }

        clearAllDenied(permissions);
        setResult(RESULT_OK);
        finish();
    }
}
