/*
 * Checks the app-sending screen from end to end. It installs three user apps and one system app
 * through FakeApps and waits for the background load to fill the grid. It then checks two cells
 * and verifies that the send button offers exactly those two APK files, as FileProvider URIs, in a
 * SEND_MULTIPLE intent wrapped in a chooser.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.galvolix.bluetooth_app_sender_apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSenderTest {
    @Test
    public void sendsTheCheckedUserAppsApksThroughTheChooser() throws Exception {
        File alpha = FakeApps.install("Alpha", false);
        File beta = FakeApps.install("Beta", false);
        FakeApps.install("Gamma", false);
        FakeApps.install("Settings", true);
        AppSender activity = Robolectric.buildActivity(AppSender.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_apps);
        // The list fills off the main thread, so the test waits for Gamma, the last user app
        // installed. Only after that wait does the absence of Settings show that system apps are
        // filtered.
        FakeApps.await(() -> FakeApps.cells(grid).contains("Gamma"));
        assertFalse(FakeApps.cells(grid).contains("Settings"));

        FakeApps.tap(grid, "Alpha");
        FakeApps.tap(grid, "Beta");
        assertTrue(FakeApps.cells(grid).containsAll(Arrays.asList("+Alpha", "+Beta", "Gamma")));
        activity.findViewById(R.id.send_btn).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String authority = activity.getPackageName() + ".fileprovider";
        // The URIs are compared as sets, so their order does not matter. Only the two checked APKs
        // may be sent, and Gamma's must not be.
        assertEquals(new HashSet<>(Arrays.asList(FileProvider.getUriForFile(activity, authority, alpha),
                FileProvider.getUriForFile(activity, authority, beta))), new HashSet<>(uris));
    }
}
