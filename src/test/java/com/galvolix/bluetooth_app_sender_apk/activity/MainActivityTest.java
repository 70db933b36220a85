/*
 * Checks the home screen: its six buttons, the ad placeholder, the policy menu item, and how
 * buttons that need storage ask for it. The helpers tap a button and return the next activity
 * started, answer the latest dialog after checking its message, and reply to the pending
 * permission request as the system would, with both storage permissions granted or both denied.
 * The apps button needs no permission. The other buttons open BackupActivity, or MediaActivity at
 * their tab, once storage is granted.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.android.providers.media.MediaProvider;
import com.galvolix.bluetooth_app_sender_apk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * These are the extra keys of the system's permission request. The request intent carries the
     * names, and the reply carries the names with one result per name.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private MainActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Intent launch = Robolectric.setupActivity(Activity.class).getPackageManager()
                .getLaunchIntentForPackage("com.galvolix.bluetooth_app_sender_apk");
        // The launch intent must resolve to MainActivity, so the manifest's launcher entry is
        // checked as well.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** What the tap starts, after dropping what was started before. */
    private Intent tap(int id) {
        // Clearing first means a null result proves the tap started nothing, rather than returning
        // an intent left over from an earlier step.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Answers the pending storage request as the system does, and returns what that starts. */
    private Intent result(int grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(STORAGE, request.getStringArrayExtra(NAMES));
        // The grant is applied to the application before the reply is delivered, so any later
        // permission check sees it as granted.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // The results array holds one entry per requested permission, matching the two entries of
        // STORAGE.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, STORAGE).putExtra(RESULTS, new int[]{grant, grant}));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String media(int tab) {
        // Intents are compared through their URI strings, because Intent.equals only compares
        // identity.
        return MediaActivity.getStartIntent(activity, tab).toUri(0);
    }

    @Test
    public void showsSixButtonsAndTheBannerPlaceholderAndOpensThePolicy() {
        int[] ids = {R.id.apps_btn, R.id.backup_btn, R.id.files_btn, R.id.music_btn, R.id.vids_btn, R.id.imgs_btn};
        String[] names = {"Apps", "Backup", "Files", "Music", "Videos", "Images"};
        for (int i = 0; i < ids.length; i++) {
            Button button = activity.findViewById(ids[i]);
            assertTrue(button.isShown());
            assertEquals(names[i], button.getText().toString());
        }
        assertTrue(activity.findViewById(R.id.placeholder).isShown());
        // The ad view stays hidden while the placeholder shows.
        assertFalse(activity.findViewById(R.id.adView).isShown());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.policy, 0));
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Uri.parse("http://www.appmaker.example/privacy-policy"), policy.getData());
    }

    @Test
    public void askingForStorageOpensTheScreenOnGrantAndOffersTryAgainOnRefusal() {
        // This makes the activity show its rationale first. The tap therefore starts nothing, and
        // a dialog must be answered before the request is sent.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        assertNull(tap(R.id.backup_btn));
        answer(activity.getString(R.string.backup_permission_storage_rationale), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BackupActivity.class.getName(), result(PackageManager.PERMISSION_GRANTED).getComponent().getClassName());

        // The earlier grant stays on the application. Denying resets it, so the files button has
        // to ask again.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        assertNull(tap(R.id.files_btn));
        answer(activity.getString(R.string.share_permission_storage_rationale), DialogInterface.BUTTON_POSITIVE);
        // A refusal starts no screen. It shows a try-again dialog instead.
        assertNull(result(PackageManager.PERMISSION_DENIED));
        AlertDialog tryAgain = answer("Storage permission was not granted.", DialogInterface.BUTTON_POSITIVE);
        // Asked again at once, with no second rationale.
        assertSame(tryAgain, ShadowAlertDialog.getLatestAlertDialog());
        // The files button leads to MediaActivity at tab 3.
        assertEquals(media(3), result(PackageManager.PERMISSION_GRANTED).toUri(0));
    }

    @Test
    public void appsNeedsNoPermissionAndEachMediaButtonOpensItsTab() {
        assertEquals(AppSender.class.getName(), tap(R.id.apps_btn).getComponent().getClassName());
        // Opening the apps screen must not trigger any permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        int[] ids = {R.id.imgs_btn, R.id.vids_btn, R.id.music_btn, R.id.files_btn};
        // The button order images, videos, music, files matches tabs 0 to 3.
        for (int tab = 0; tab < ids.length; tab++) {
            assertEquals(media(tab), tap(ids[tab]).toUri(0));
        }
        assertEquals(BackupActivity.class.getName(), tap(R.id.backup_btn).getComponent().getClassName());
    }
}
