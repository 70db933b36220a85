package com.galvolix.bluetooth_app_sender_apk.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An app, installed or kept as an APK file, as a grid cell shows it: icon, name and whether it is
 * checked. appLastModifiedValue is the APK file's modification time.
 */
public class AppInfo {
    public String packageName;
    public long appLastModifiedValue;
    private final String name;
    private final String apkPath;
    private final Drawable icon;
    private boolean checked;

    /** applicationInfo.sourceDir must name the APK file. */
    public AppInfo(PackageManager packageManager, ApplicationInfo applicationInfo) {
        packageName = applicationInfo.packageName;
        name = applicationInfo.loadLabel(packageManager).toString();
        icon = applicationInfo.loadIcon(packageManager);
        apkPath = applicationInfo.sourceDir;
        appLastModifiedValue = new File(apkPath).lastModified();
    }

    public String getName() {
        return name;
    }

    public String getApkPath() {
        return apkPath;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
