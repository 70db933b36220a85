/*
 * Tests DeleteFileActivity's confirm dialog and the result it returns. Confirming deletes the
 * listed files in the background and returns RESULT_OK with the paths. Cancel, back, a cancelled
 * picker or a rejected folder return RESULT_CANCELED, and an empty list returns OK at once. A
 * missing file counts as deleted, while an empty path does not. start() launches the screen for a
 * result from a host activity and builds it from the captured intent, so the paths extra arrives
 * as a caller sends it. Deletion runs on a background task, so awaitFinish polls the main looper
 * until the activity finishes.
 */
package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteFileActivityTest {
    private Activity caller;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // Registers MediaProvider under the MediaStore authority so MediaStore calls made while
        // deleting reach a table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        dir = caller.getExternalFilesDir(null);
    }

    private File create(String name) throws IOException {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    /** Starts the screen as a caller does, with the paths extra. */
    private DeleteFileActivity start(String... paths) {
        caller.startActivityForResult(new Intent(caller, DeleteFileActivity.class).putExtra("paths", paths), 3);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The activity is built from the captured intent; setup() runs it to resumed, which shows
        // the confirm dialog.
        return Robolectric.buildActivity(DeleteFileActivity.class, started.intent).setup().get();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background DeleteTask has posted its result. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, for the background task before the
        // assertion fails.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            // Each round runs whatever the background task has posted to the main thread,
            // including its finishing result.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesFilesAndReturnsOk() throws Exception {
        File a = create("a.jpg");
        File b = create("b.mp3");
        String[] paths = {a.getPath(), b.getPath()};
        DeleteFileActivity activity = start(paths);
        click(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the same paths under EXTRA_PATHS, in the order given.
        assertArrayEquals(paths, shadowOf(activity).getResultIntent().getStringArrayExtra("EXTRA_PATHS"));
    }

    @Test
    public void cancelOrBackDeletesNothing() throws Exception {
        File a = create("a.jpg");
        DeleteFileActivity activity = start(a.getPath());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        DeleteFileActivity again = start(a.getPath());
        // cancel() acts like the back key on the dialog.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // Neither the negative button nor a cancel deleted the file.
        assertTrue(a.exists());
    }

    @Test
    public void cancelledPickerOrRejectedFolderEndsTheScreenAsCancelled() throws Exception {
        File a = create("a.jpg");
        DeleteFileActivity cancelled = start(a.getPath());
        // A cancelled folder-picker result ends the screen.
        cancelled.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        // Only a removable volume's root is accepted, not the primary one.
        DeleteFileActivity primary = start(a.getPath());
        // A tree URI for the primary volume's root is rejected: the screen ends cancelled and the
        // file stays.
        primary.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        assertTrue(primary.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(primary).getResultCode());
        assertTrue(a.exists());
    }

    @Test
    public void noPathsReturnsOkAtOnce() {
        // With an empty paths array the screen returns OK without showing a dialog.
        DeleteFileActivity activity = start();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void singlePathCountsMissingAsDoneAndEmptyAsNothing() throws Exception {
        // Deleting a file that does not exist still returns OK.
        DeleteFileActivity missing = start(new File(dir, "gone.jpg").getPath());
        click(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(missing);
        assertEquals(Activity.RESULT_OK, shadowOf(missing).getResultCode());

        // An empty path string returns CANCELED.
        DeleteFileActivity empty = start("");
        click(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(empty);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }
}
