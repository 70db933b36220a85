/*
 * Deletes the file paths passed in the "paths" extra after the user confirms, and reports the
 * outcome to the caller as the activity result. Confirming runs startDeletion, which takes one of
 * two routes. One sends files that can't be removed directly to a system MediaStore delete
 * request. The other checks whether files on removable storage need a persisted document-tree
 * grant, and if so asks the user to pick the volume root. Each route ends in DeleteTask, which
 * deletes the paths off the main thread behind a spinner, sets the result with the paths attached
 * and finishes. The result is set to cancelled in onCreate, so any exit that doesn't change it
 * reports cancellation.
 */
package com.ipaulpro.afilechooser.utils;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import resources.Strings;
import storage.FileHelper;
import storage.Flags;

@SuppressWarnings("deprecation")
public class DeleteFileActivity extends AppCompatActivity {

    /**
     * Read once in onCreate. DeleteTask walks it on a background thread and returns it as
     * EXTRA_PATHS.
     */
    private String[] filePaths;
    private int resultCode;
    /**
     * A new task is built for each run, because an AsyncTask instance can be executed only once.
     */
    private DeleteTask deleteTask;
    /**
     * Holds whichever dialog was built last, confirmation or storage access, so onActivityResult
     * and onDestroy dismiss the one on screen.
     */
    private AlertDialog confirmDialog;
    private ProgressDialog progressDialog;

    /**
     * Opens the system folder picker with request code 1, which onActivityResult handles. If no
     * app can take the intent, the screen ends as cancelled.
     */
    private void requestTreeAccess() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            setResultCode(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    /**
     * Keeps the field and the activity result in step. Exits that skip this keep the cancelled
     * result set in onCreate.
     */
    private void setResultCode(int resultCode, Intent intent) {
        this.resultCode = resultCode;
        setResult(resultCode, intent);
    }

    // Probes the tree by creating and deleting a temporary file in it.
    private static boolean canWriteToTreeUri(Context context, String treeUri) {
        // An empty or unparsable URI counts as not writable.
        if (TextUtils.isEmpty(treeUri)) return false;
        Uri uri;
        try {
            uri = Uri.parse(treeUri);
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        if (uri == null) return false;
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);
        // Uses the first free name, so existing files are never touched. For example, with
        // TMPFILE0 and TMPFILE1 present it writes TMPFILE2. The loop ends only through a return.
        int i = 0;
        while (true) {
            String name = "TMPFILE" + (i++);
            if (root.findFile(name) == null) {
                try {
                    DocumentFile file = root.createFile("text/plain", name);
                    if (file == null) return false;
                    // A null stream is not treated as failure. Only a null createFile or an
                    // IOException makes the probe fail; the stream is closed and the probe file
                    // deleted either way.
                    try (OutputStream out = context.getContentResolver().openOutputStream(file.getUri())) {
                        if (out != null) {
                            out.write("...".getBytes());
                        }
                    } finally {
                        file.delete();
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

    /**
     * Returns true when there is nothing to delete (empty path or missing file), so a file already
     * removed counts as done. Otherwise it returns what FileHelper.deleteFile reports.
     */
    private static boolean deletePath(Context context, String path) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            if (FileHelper.deleteFile(context, new File(path))) return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Written by onActivityResult after a successful pick; null until a tree has been chosen.
     */
    private static String getSavedTreeUri(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("delete_file_tree_uri", null);
    }

    /**
     * Only RUNNING counts, so onDestroy cancels a task only during its background phase, not one
     * still pending or already finished.
     */
    private boolean isTaskRunning() {
        return deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Checks in order. If the flag is off, or the resolved path lies under primary external
     * storage, the answer is yes. Otherwise the saved tree URI must exactly match a persisted
     * grant that has write access, and a live probe write into the tree must succeed.
     */
    private boolean hasWritePermission(Uri fileUri) {
        if (!Flags.checkTreePermission) {
            return true;
        }
        String realFilePath = FileHelper.getPath(this, fileUri);
        if (!TextUtils.isEmpty(realFilePath) && realFilePath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return true;
        }
        String treeUri = getSavedTreeUri(this);
        if (TextUtils.isEmpty(treeUri)) {
            return false;
        }
        final List<UriPermission> uriPermissions;
        uriPermissions = getContentResolver().getPersistedUriPermissions();
        // With no persisted grants, a saved URI alone is not enough.
        if (uriPermissions.isEmpty()) return false;
        for (final UriPermission uriPermission : uriPermissions) {
            if (uriPermission != null && uriPermission.getUri() != null && uriPermission.getUri().toString().equals(treeUri)) {
                if (uriPermission.isWritePermission() && canWriteToTreeUri(this, treeUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showConfirmDialog() {
        // No dialog is built once the screen is already closing.
        if (isFinishing()) return;
        confirmDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(Strings.deleteConfirmation))
                .setPositiveButton(Strings.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion starts only from this button. Cancel and back both end the
                        // screen as cancelled.
                        startDeletion();
                    }
                })
                .setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultCode(RESULT_CANCELED, getIntent());
                        finish();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResultCode(RESULT_CANCELED, getIntent());
                        finish();
                    }
                })
                .create();
        confirmDialog.show();
    }

    /**
     * Shown when a removable-storage file lacks a usable tree grant. The negative button calls
     * cancel, so both it and back go through the cancel listener. The positive button leaves the
     * dialog open for onActivityResult to dismiss.
     */
    private void showAccessDialog() {
        confirmDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(Strings.storageAccessRequired))
                .setPositiveButton(Strings.selectStorage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestTreeAccess();
                    }
                })
                .setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResultCode(RESULT_CANCELED, getIntent());
                        finish();
                    }
                })
                .create();
        // The dialog is always built, but shown only while the activity isn't finishing.
        if (!isFinishing()) {
            confirmDialog.show();
        }
    }

    /**
     * An empty or missing path list needs no work and reports success.
     */
    public void startDeletion() {
        if (this.filePaths == null || this.filePaths.length == 0) {
            setResultCode(RESULT_OK, getIntent());
            finish();
            return;
        }
        // Paths that are neither directly deletable nor resolvable to a media URI are left out of
        // both lists. DeleteTask still walks every path later, so such a path is counted there.
        if (Flags.useDeleteRequest) {
            List<Uri> deleteRequestUris = new ArrayList<>();
            List<String> directlyDeletablePaths = new ArrayList<>();
            for (String filePath : filePaths) {
                if (FileHelper.isDirectlyDeletable(new File(filePath))) {
                    directlyDeletablePaths.add(filePath);
                } else {
                    Uri itemUri = FileHelper.getMediaUri(this, new File(filePath));
                    if (itemUri != null) {
                        deleteRequestUris.add(itemUri);
                    }
                }
            }
            // Nothing can be deleted by either route, so the result stays cancelled.
            if (deleteRequestUris.isEmpty() && directlyDeletablePaths.isEmpty()) {
                finish();
                return;
            }
            // Only directly deletable files remain, so no system prompt is needed.
            if (deleteRequestUris.isEmpty()) {
                // Delete manually
                deleteTask = new DeleteTask();
                deleteTask.execute();
                return;
            }
            try {
                // Request code 2. If the request can't be built or sent, the screen finishes with
                // the cancelled result.
                PendingIntent deleteRequest = MediaStore.createDeleteRequest(getContentResolver(), deleteRequestUris);
                try {
                    startIntentSenderForResult(deleteRequest.getIntentSender(), 2,
                            null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // could not start deletion
                    finish();
                }
                return;
            } catch (IllegalArgumentException e) {
                finish();
                return;
            }
        }
        // Only existing files on removable storage that aren't directly deletable are checked. The
        // first one without write permission stops the scan. For example, an internal file plus an
        // SD-card file with no grant leads to the access dialog; with a valid grant, DeleteTask
        // runs at once.
        boolean needStorageAccess = false;
        for (String path : filePaths) {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists() && FileHelper.isOnRemovableStorage(this, file)) {
                    if (!FileHelper.isDirectlyDeletable(file)) {
                        if (!hasWritePermission(Uri.fromFile(new File(path)))) {
                            needStorageAccess = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!needStorageAccess) {
            deleteTask = new DeleteTask();
            deleteTask.execute();
            return;
        }
        showAccessDialog();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On approval the system removes the media items itself. DeleteTask then deletes the
        // remaining paths and counts those already gone as successes. Any other answer ends the
        // screen as cancelled.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                deleteTask = new DeleteTask();
                deleteTask.execute();
            } else {
                finish();
            }
            return;
        }
        // The access dialog is closed by now, so a cancelled picker ends the screen as cancelled.
        if (requestCode != 1 || resultCode != RESULT_OK || data.getData() == null) {
            finish();
            return;
        }
        Uri treeUri = data.getData();
        // Only a volume root (path ending in ":") on a non-primary volume is accepted. Any other
        // selection ends the screen as cancelled, without saving or deleting.
        if (!treeUri.getPath().endsWith(":")) {
            finish();
            return;
        }
        if (treeUri.getPath().contains("primary")) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The grant is persisted first, then the URI is saved with a synchronous commit so
                // later runs can find it through hasWritePermission. If the grant is refused,
                // nothing is saved and the screen ends as cancelled.
                getContentResolver().takePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                preferences.edit().putString("delete_file_tree_uri", treeUri.toString()).commit();
            } catch (SecurityException e) {
                finish();
                return;
            }
            // The probe confirms real write access before deleting. The access dialog is dismissed
            // first so it doesn't sit under the spinner.
            if (canWriteToTreeUri(this, treeUri.toString())) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                deleteTask = new DeleteTask();
                deleteTask.execute();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The window is made transparent so only the dialogs show. The default cancelled result is
        // set before any exit can happen.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.filePaths = getIntent().getStringArrayExtra("paths");
        setResultCode(RESULT_CANCELED, getIntent());

        if (this.filePaths == null || this.filePaths.length == 0) {
            setResultCode(RESULT_OK, getIntent());
            finish();
            return;
        }
        showConfirmDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed so they don't outlive the activity. A running task is cancelled
        // with interruption; AsyncTask then skips onPostExecute, so no result is set or finish
        // called from it.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (isTaskRunning()) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Deletes filePaths off the main thread and returns two counts: successes at index 0 and
     * failures at index 1.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Integer[]> {

        private final int successIndex;
        private final int failureIndex;

        private DeleteTask() {
            this.successIndex = 0;
            this.failureIndex = 1;
        }

        @Override
        protected Integer[] doInBackground(Void... params) {
            // An existing path counts as a success if deletePath removes it and a failure if not.
            // A missing path counts as a success, and an empty or null path counts as neither. For
            // example, ["a" (exists, deleted), "b" (missing), ""] gives {2, 0}.
            Integer[] result = new Integer[]{0, 0};
            if (isCancelled()) return result;
            for (String filePath : DeleteFileActivity.this.filePaths) {
                // Cancellation is checked before each path, so it takes effect after the current
                // file, and the counts so far are returned.
                if (isCancelled()) break;
                if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                    if (deletePath(DeleteFileActivity.this, filePath)) {
                        result[successIndex] = result[successIndex] + 1;
                    } else {
                        result[failureIndex] = result[failureIndex] + 1;
                    }
                } else {
                    if (!TextUtils.isEmpty(filePath)) {
                        result[successIndex] = result[successIndex] + 1;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer[] result) {
            super.onPostExecute(result);
            // Guard so a cancelled task neither sets a result nor finishes the screen.
            if (isCancelled()) return;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // With one path, the result is OK only if exactly one success was counted; otherwise
            // it is cancelled, with no toast. With several paths, the result is always OK with a
            // toast, whatever the failure count. Both cases attach the paths as EXTRA_PATHS to the
            // launching intent, which becomes the result data.
            if (DeleteFileActivity.this.filePaths.length == 1) {
                if (result[successIndex] != 1) { // failed
                    setResultCode(RESULT_CANCELED, getIntent().putExtra("EXTRA_PATHS", DeleteFileActivity.this.filePaths));
                } else { // success
                    Toast.makeText(getApplicationContext(), Strings.deleted, Toast.LENGTH_SHORT).show();
                    setResultCode(RESULT_OK, getIntent().putExtra("EXTRA_PATHS", DeleteFileActivity.this.filePaths));
                }
            } else {
                Toast.makeText(getApplicationContext(), Strings.deleted, Toast.LENGTH_SHORT).show();
                setResultCode(RESULT_OK, getIntent().putExtra("EXTRA_PATHS", DeleteFileActivity.this.filePaths));
            }
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(DeleteFileActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(Strings.deleting));
            // The spinner can't be dismissed by back while files are being deleted.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(null);
            // It is shown only while the activity is alive, so it isn't attached to a closing
            // window.
            if (!isFinishing() && !isDestroyed()) {
                progressDialog.show();
            }
        }
    }
}
