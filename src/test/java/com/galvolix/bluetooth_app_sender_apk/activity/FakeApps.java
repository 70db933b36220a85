package com.galvolix.bluetooth_app_sender_apk.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.galvolix.bluetooth_app_sender_apk.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test apps and APK files for the apps and backup screens, and what their grids show. */
final class FakeApps {
    static PackageInfo info(String label, String path, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example." + label.replaceAll("\\W", "").toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = path;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return info;
    }

    /** Installs an app whose APK is a small file holding its label. */
    static File install(String label, boolean system) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getFilesDir(), label.replace("/", "") + ".apk");
        Files.write(apk.toPath(), label.getBytes());
        shadowOf(context.getPackageManager()).installPackage(info(label, apk.getPath(), system));
        return apk;
    }

    /** Makes an APK file that the package manager reads as the app with that label. */
    static File archive(File file, String label, long modified) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), label.getBytes());
        assertTrue(file.setLastModified(modified));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackageArchiveInfo(file.getPath(), info(label, file.getPath(), false));
        return file;
    }

    /** Runs the main looper until background tasks have posted what makes the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The names the grid's cells show, with "+" for a checked cell. */
    static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            String name = ((TextView) cell.findViewById(R.id.app_name)).getText().toString();
            cells.add(cell.findViewById(R.id.check_overlay).getVisibility() == android.view.View.VISIBLE ? "+" + name : name);
        }
        return cells;
    }

    /** Taps the cell with that name. */
    static void tap(GridView grid, String name) {
        int position = cells(grid).indexOf(name);
        assertTrue(name, position >= 0);
        grid.performItemClick(null, position, position);
    }
}
