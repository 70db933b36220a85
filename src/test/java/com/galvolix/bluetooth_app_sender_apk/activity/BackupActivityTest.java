/*
 * Exercises the backup screen's two tabs: the installed-app grid at fragment index 0 and the
 * backup history grid at index 1. Both read one backup folder, which setUp empties. Each test
 * stages apps and APK files with FakeApps, starts the activity, waits for both background loads,
 * and then drives taps and buttons. Together the tests cover copying checked APKs, the history's
 * newest-first order and skipped files, install and delete from history, back handling, and scan
 * scheduling around broadcasts and destruction.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.providers.media.MediaProvider;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.BackupAppFragment;
import com.galvolix.bluetooth_app_sender_apk.fragment.BackupHistoryFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    /**
     * One day is 86,400,000 ms. The 1000L operand makes the multiplication long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final File backupDir = new File(BackupAppFragment.BACKUP_PATH);
    private final long now = System.currentTimeMillis();
    private BackupActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // BACKUP_PATH is read once per class loader, so the tests share the folder.
        File[] files = backupDir.listFiles();
        // A folder that does not exist lists as null and is treated as empty. The assert makes a
        // leftover file that cannot be deleted fail this test, instead of leaking into the next
        // one.
        for (File file : files == null ? new File[0] : files) {
            assertTrue(file.delete());
        }
    }

    private GridView grid(int tab) {
        // Pages are found by their position in the fragment manager, so these tests depend on the
        // app fragment being added before the history fragment.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(tab);
        return fragment.getView().findViewById(R.id.grid_apps);
    }

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // Both grids load in the background. A test that starts with either list empty never meets
        // this condition and fails inside await.
        FakeApps.await(() -> !grid(1).getAdapter().isEmpty() && !grid(0).getAdapter().isEmpty());
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backupCopiesCheckedApksAndHistoryListsThemNewestFirst() throws Exception {
        File alpha = FakeApps.install("Alpha", false);
        File pro = FakeApps.install("My App/Pro", false);
        FakeApps.install("Settings", true);
        // The Old backup is dated one day back, so it sorts below the copies made during the test.
        FakeApps.archive(new File(backupDir, "Old.apk"), "Old", now - DAY);
        // What the package manager reads from the copies, once they exist.
        FakeApps.archive(new File(backupDir, "Alpha.apk"), "Alpha", now).delete();
        // Archive info is registered for the paths the backup will write, and the stub files are
        // deleted, so at start the folder holds only Old. The label "My App/Pro" is expected as
        // MyAppPro.apk, with the space and the slash dropped.
        FakeApps.archive(new File(backupDir, "MyAppPro.apk"), "My App/Pro", now).delete();
        start();
        assertFalse(FakeApps.cells(grid(0)).contains("Settings"));
        // Only Old appears in the history at start, which shows the deleted stubs left nothing
        // behind.
        assertEquals(Arrays.asList("Old"), FakeApps.cells(grid(1)));

        FakeApps.tap(grid(0), "Alpha");
        FakeApps.tap(grid(0), "My App/Pro");
        activity.findViewById(R.id.backup_btn).performClick();
        FakeApps.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The completion dialog shows the backup folder's path as its message.
        assertEquals(backupDir.getPath(), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Each copy must be byte-identical to its installed APK, whose content FakeApps sets to
        // the app's label.
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(new File(backupDir, "Alpha.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(pro.toPath()), Files.readAllBytes(new File(backupDir, "MyAppPro.apk").toPath()));

        // The history is rescanned after the backup. A count of 3 means Old plus the two new
        // copies.
        FakeApps.await(() -> grid(1).getAdapter().getCount() == 3);
        List<String> history = FakeApps.cells(grid(1));
        // The two new copies are compared as a set, because the test does not fix their order
        // relative to each other. Old is a day older, so it must come last.
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "My App/Pro")), new HashSet<>(history.subList(0, 2)));
        assertEquals("Old", history.get(2));
    }

    @Test
    public void historyInstallsOrDeletesCheckedBackupsAndBackClearsTheSelectionFirst() throws Exception {
        File older = FakeApps.archive(new File(backupDir, "Older.apk"), "Older", now - DAY);
        File newer = FakeApps.archive(new File(backupDir, "Newer.apk"), "Newer", now);
        start();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling the main looper lets the tab switch finish before the history grid is used.
        shadowOf(Looper.getMainLooper()).idle();
        GridView history = grid(1);

        FakeApps.tap(history, "Older");
        activity.findViewById(R.id.install_btn).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Install hands the checked backup to the system as a VIEW intent with the APK MIME type
        // and the file's FileProvider URI.
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", older), install.getData());

        // The "+" shows that Older is still checked after the install, so this tap unchecks it.
        // After the next tap, only Newer is checked for deletion.
        FakeApps.tap(history, "+Older");
        FakeApps.tap(history, "Newer");
        activity.findViewById(R.id.delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This confirms the delete dialog. The grid reloads in the background, so the test waits
        // until only Older is left.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeApps.await(() -> FakeApps.cells(history).equals(Arrays.asList("Older")));
        assertFalse(newer.exists());
        assertTrue(older.exists());

        FakeApps.tap(history, "Older");
        // The first back press only clears the selection and leaves the activity open. The second
        // back press finishes it.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Older"), FakeApps.cells(history));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyScansOneAtATimeAndLeavingTheScreenCancelsTheScan() throws Exception {
        FakeApps.archive(new File(backupDir, "Old.apk"), "Old", now);
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask jobs are queued in tasks instead of running, so the test decides when scans
        // run and can count how many were started.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
        activity = controller.get();
        // Scans started during setup stay queued and unrun. The two broadcasts after this point
        // must not add a second scan while these are pending.
        int started = tasks.size();
        // Backups that end in quick succession start no second scan beside the running one.
        activity.sendBroadcast(new Intent(BackupHistoryFragment.BACKUP_ACTION));
        activity.sendBroadcast(new Intent(BackupHistoryFragment.BACKUP_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started, tasks.size());

        GridView history = grid(1);
        // The activity is destroyed before any queued scan runs. Running the scans afterwards must
        // leave the history empty, so results that arrive after destruction are not shown.
        controller.pause().stop().destroy();
        for (Runnable task : tasks) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, history.getAdapter().getCount());
    }

    @Test
    public void historySortsApksNewestFirstAndSkipsUnreadableAndOtherFiles() throws Exception {
        FakeApps.archive(new File(backupDir, "B.apk"), "Middle", now - DAY);
        FakeApps.archive(new File(backupDir, "C.apk"), "Newest", now);
        FakeApps.archive(new File(backupDir, "A.apk"), "Oldest", now - 2 * DAY);
        // Broken.apk has no archive info registered, so the package manager cannot read it.
        // notes.txt is readable but lacks the .apk extension. Neither may appear in the history.
        Files.write(new File(backupDir, "Broken.apk").toPath(), "not an apk".getBytes());
        FakeApps.archive(new File(backupDir, "notes.txt"), "Notes", now);
        // This installed app keeps the app grid non-empty, so start() can finish waiting.
        FakeApps.install("Alpha", false);
        start();
        // The order follows modification time, newest first: C, then B, then A. File names would
        // give the reverse order.
        assertEquals(Arrays.asList("Newest", "Middle", "Oldest"), FakeApps.cells(grid(1)));
    }
}
