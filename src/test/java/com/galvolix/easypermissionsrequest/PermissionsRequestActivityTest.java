/*
 * Tests PermissionsRequestActivity for one storage permission, started as a caller app would
 * through startForResult with request code 7. Each test sets the grant state and the rationale
 * flag on Robolectric's shadows, delivers onRequestPermissionsResult by hand and then reads the
 * finish state and result code. The messages array holds the rationale text at index 0 and the
 * settings text at index 1. A denial after a rationale persists beyond one activity instance, so
 * the next start shows the settings dialog; a grant after a rationale clears it.
 */
package com.galvolix.easypermissionsrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequestActivityTest {
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS = {PERMISSION};
    /**
     * Fewer than two messages makes the screen cancel at once.
     */
    private static final String[] MESSAGES = {"We need storage", "Open settings"};

    private Activity caller;

    @Before
    public void setUp() {
        // A plain resumed Activity acts as the caller, so its shadow records the intent the screen
        // is started with.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the screen the way a caller app does and returns it created and resumed. */
    private PermissionsRequestActivity start(String[] messages) {
        // Robolectric records rather than launches the started activity, so the screen is built
        // from the recorded intent, which must carry request code 7.
        PermissionsRequestActivity.startForResult(caller, PERMISSIONS, messages, 7);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        return Robolectric.buildActivity(PermissionsRequestActivity.class, started.intent).setup().get();
    }

    private static void setRationale(Activity activity, boolean show) {
        // Sets what shouldShowRequestPermissionRationale reports, which picks the rationale or the
        // settings dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, show);
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails the test if the newest dialog was already dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's posted effects, such as finishing or a new request, happen
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void alreadyGrantedFinishesOkAtOnce() {
        shadowOf(caller.getApplication()).grantPermissions(PERMISSION);
        PermissionsRequestActivity activity = start(MESSAGES);
        // With the permission already held, the screen finishes OK without asking the system.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void grantedAfterSystemRequestFinishesOk() {
        PermissionsRequestActivity activity = start(MESSAGES);
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is applied to the app as well as passed in the results array, so the grant
        // state and the callback agree.
        shadowOf(caller.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void firstDenialShowsRationaleWhoseOkAsksAgainThenSecondShowsSettings() {
        PermissionsRequestActivity activity = start(MESSAGES);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        setRationale(activity, true);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial while a rationale should be shown keeps the screen open and shows the first
        // message.
        assertFalse(activity.isFinishing());
        AlertDialog rationale = latestDialog();
        assertEquals(MESSAGES[0], message(rationale));
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        // A different request object means the positive button asked the system again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // Denied again: the flag is kept, and no second rationale appears.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The next start remembers the denial; without a rationale it points to the settings.
        setRationale(activity, false);
        // The rationale is off for the new start, so the remembered denial leads to the settings
        // message.
        PermissionsRequestActivity next = start(MESSAGES);
        AlertDialog settings = latestDialog();
        assertEquals(MESSAGES[1], message(settings));
        // Negative on the settings dialog cancels the new screen.
        click(settings, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(next).getResultCode());
    }

    @Test
    public void grantAfterRationaleClearsTheDeniedFlag() {
        PermissionsRequestActivity activity = start(MESSAGES);
        setRationale(activity, true);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(caller.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Revoked later: with the flag cleared, the next start asks the system, not the settings.
        shadowOf(caller.getApplication()).denyPermissions(PERMISSION);
        PermissionsRequestActivity next = start(MESSAGES);
        // A new system request, rather than the settings dialog, shows the grant cleared the
        // remembered denial.
        assertEquals(PERMISSION, shadowOf(next).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void fewerThanTwoMessagesCancels() {
        // A single message cancels the screen as soon as it starts.
        PermissionsRequestActivity activity = start(new String[]{"only one"});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
