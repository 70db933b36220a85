package com.galvolix.bluetooth_app_sender_apk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import com.galvolix.bluetooth_app_sender_apk.model.AppInfo;
import com.galvolix.videoplayer.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import storage.FileHelper;

public class Utility {

    private static String getMimeType(String path) {
        return Utils.getMimeType(new File(path));
    }

    /** 1 image, 2 audio, 3 video, 4 apk, else 0; by the file's extension. */
    public static int getFileType(String path) {
        // The prefixes are tried in order, and the APK type needs an exact match. Example:
        // "video/mp4" gives 3, while "text/plain" falls through to 0.
        String mimeType = getMimeType(path);
        if (mimeType == null) {
            return 0;
        } else if (mimeType.startsWith("image/")) {
            return 1;
        } else if (mimeType.startsWith("audio/")) {
            return 2;
        } else if (mimeType.startsWith("video/")) {
            return 3;
        } else if (mimeType.equals("application/vnd.android.package-archive")) {
            return 4;
        }
        return 0;
    }

    private static Uri getUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots. Every caller here lets that exception propagate.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * An intent that shares the files: ACTION_SEND for one, ACTION_SEND_MULTIPLE for several, null
     * for none.
     */
    public static Intent getShareIntent(Context context, List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        Intent intent;
        if (paths.size() == 1) {
            String mimeType = getMimeType(paths.get(0));
            intent = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, getUri(context, new File(paths.get(0))))
                    .setType(mimeType == null ? "*/*" : mimeType);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                // One path outside the provider's roots makes getUri throw, and no intent is
                // returned at all.
                uris.add(getUri(context, new File(path)));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    .setType("*/*");
        }
        // This grant lets the receiving app open the content URIs. Without it the receiver would
        // have no read access to them.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The activities that take the intent; none for a null intent. */
    public static List<ResolveInfo> getQueryIntentActivities(Context context, Intent intent) {
        if (intent == null) {
            return new ArrayList<>();
        }
        // With flags 0 the query does not limit results to CATEGORY_DEFAULT activities.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // that exception is the false answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A view intent for the file with its MIME type, or null when the file is missing. */
    public static Intent getPlayIntent(Activity activity, String path) {
        File file = new File(path);
        // The existence check runs before getUri, so a missing file yields null instead of a view
        // intent.
        if (!file.exists()) {
            return null;
        }
        String mimeType = getMimeType(path);
        return new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(activity, file), mimeType == null ? "*/*" : mimeType);
    }

    public static void hideSoftKey(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // this call can also close the keyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /** For example 0 B, 1023 B, 1 KB, 1.5 MB. */
    public static String getReadableFileSize(long size) {
        // log10 of 0 is negative infinity and a negative size has no logarithm, so both return
        // early.
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The group is the whole part of log base 1024 of the size, capped at 4 for TB. Example:
        // 1536 gives log 1.06, so group 1 and 1536/1024 = "1.5 KB". 5,000,000 gives group 2, 4.77
        // rounds to "4.8 MB". Larger sizes stay in TB, such as "1,024 TB". Digit grouping follows
        // the default locale.
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    public static String formatSize(long size) {
        return getReadableFileSize(size);
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour. */
    public static String formatTime(long millis) {
        // Integer division drops any partial second. Example: 3,725,000 ms is 3725 s, which is 1
        // hour, giving "1:02:05". 65,000 ms gives "1:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void openURI(Context context, String uri) {
        // startActivity throws ActivityNotFoundException when no app handles the URI, so callers
        // must be ready for that.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Every installed package as an AppInfo; flags go to PackageManager.getInstalledPackages. */
    public static ArrayList<AppInfo> getInstalledApps(Context context, int flags) {
        PackageManager packageManager = context.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<>();
        // Each package costs a label load, an icon load and a file stat in AppInfo, all done
        // before the list is returned.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(flags)) {
            apps.add(new AppInfo(packageManager, packageInfo.applicationInfo));
        }
        return apps;
    }

    public static boolean isSystemPackage(ApplicationInfo applicationInfo) {
        // True for apps in the system image, including system apps that have since been updated.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Copies the file, making the destination's folder; false when the copy fails. */
    public static boolean backup(String sourcePath, String destinationPath) {
        File destination = new File(destinationPath);
        // destinationPath must include a parent folder. If mkdirs fails, opening the output stream
        // throws, and the method returns false.
        destination.getParentFile().mkdirs();
        // A missing source raises FileNotFoundException, which is an IOException, so it gives
        // false. Try-with-resources closes both streams on every path.
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Hands the APK file to the package installer. */
    public static void installAPK(Activity activity, String path) {
        // The read grant lets the package installer open the FileProvider URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(getUri(activity, new File(path)), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public static boolean deleteFile(Activity activity, String path) {
        return FileHelper.deleteFile(activity, new File(path));
    }

    /** The app in the APK file, or null when the file can't be read as one. */
    public static AppInfo getApkFileInfo(Activity activity, String path) {
        PackageManager packageManager = activity.getPackageManager();
        // getPackageArchiveInfo parses the file itself and returns null when the file is not a
        // readable package.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        // The label and icon are read from the file only when the paths name it.
        packageInfo.applicationInfo.sourceDir = path;
        packageInfo.applicationInfo.publicSourceDir = path;
        // sourceDir now names the file, so AppInfo takes the modification time of this APK file.
        return new AppInfo(packageManager, packageInfo.applicationInfo);
    }
}
