/*
 * Checks the media screen. It covers the four tabs, the multi-file selection kept by toggle and
 * isChecked, sharing the selection through the screen's own app chooser, search over MediaStore,
 * and opening files on a long press. setUp registers a MediaStore provider, grants read access and
 * uses the app's external files folder for real files. insert adds MediaStore rows for those
 * files, and installShareTarget registers one app that accepts SEND and SEND_MULTIPLE of any type.
 * Search queries run on a background thread, so awaitSearch polls until the progress view is
 * hidden.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.providers.media.MediaProvider;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.adapter.SearchListAdapter;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    /**
     * This is the package of the registered share target. The sent intent must be addressed to it.
     */
    private static final String BLUETOOTH = "com.android.bluetooth";

    private Application app;
    private File dir;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Test files are created in this folder, so they really exist on disk, for checks such as
        // dropping b.mp3 after it is deleted.
        dir = app.getExternalFilesDir(null);
    }

    private ActivityController<MediaActivity> start(int tab) {
        return Robolectric.buildActivity(MediaActivity.class, MediaActivity.getStartIntent(app, tab)).setup();
    }

    private File file(String name) throws Exception {
        File file = new File(dir, name);
        // createNewFile returns false when the file already exists, so the assert catches a name
        // used twice in one test.
        assertTrue(file.createNewFile());
        return file;
    }

    private static MediaFile media(File file, String mimeType) {
        // The model is built from the file itself, so its path, date, name and size match what is
        // on disk.
        return new MediaFile(file.getPath(), mimeType, file.lastModified(), file.getName(), file.length(), 1);
    }

    /** Adds a MediaStore row for a real file, as the device's media scanner would. */
    private Uri insert(Uri table, File file, String title, long dateModified) {
        ContentValues values = new ContentValues();
        // The MIME type comes from the extension: the regex removes everything up to the last dot,
        // so cats.mp4 gives mp4 and then video/mp4.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().replaceAll(".*\\.", "")));
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The size is fixed at 10. Only the title and date matter to the search checks.
        values.put(MediaStore.MediaColumns.SIZE, 10);
        // DATE_MODIFIED decides the newest-first order within one type in the search results.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        return app.getContentResolver().insert(table, values);
    }

    /** Registers a share target such as the Bluetooth sender, as the device has. */
    private void installShareTarget() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = BLUETOOTH;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(BLUETOOTH, BLUETOOTH + ".opp.LauncherActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the search loader, whose query runs on a background thread. */
    private static void awaitSearch(MediaActivity activity) throws InterruptedException {
        // This polls up to 300 times at 10 ms, about three seconds. It returns without failing on
        // a timeout, so a slow search shows up in the assertions that follow.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            idle();
            if (activity.mSearchProgress.getVisibility() != View.VISIBLE) {
                return;
            }
        }
    }

    private static void clickRow(ListView list, int position) {
        // The row view is built from the adapter, so the click carries a view just as a real tap
        // would. The looper is then idled to run any work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void opensOnTheGivenTabWithFourTitledTabs() {
        MediaActivity activity = start(2).get();
        // The tab passed to getStartIntent becomes the pager's current page.
        assertEquals(2, activity.mPager.getCurrentItem());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.mTabLayout.getTabCount(); i++) {
            titles.add(activity.mTabLayout.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Photos", "Videos", "Audio", "Files"), titles);

        // Reselecting the shown tab scrolls its page to the top; the files page lists "/".
        activity = start(3).get();
        ListView files = activity.findViewById(R.id.lv_files_explorer);
        // Scrolling to the last row makes the first visible position greater than 0. The later
        // reset to 0 then shows that reselecting the tab scrolled the page up.
        files.setSelection(files.getCount() - 1);
        idle();
        assertTrue(files.getFirstVisiblePosition() > 0);
        ((ViewGroup) activity.mTabLayout.getChildAt(0)).getChildAt(3).performClick();
        idle();
        assertEquals(0, files.getFirstVisiblePosition());
    }

    @Test
    public void selectionShowsCountAndCancelClearsIt() throws Exception {
        ActivityController<MediaActivity> controller = start(3);
        MediaActivity activity = controller.get();
        File a = file("a.jpg");
        File b = file("b.mp3");
        // toggle returns true when the file becomes selected.
        assertTrue(activity.toggle(media(a, "image/jpeg")));
        assertTrue(activity.toggle(media(b, "audio/mpeg")));
        assertEquals(View.VISIBLE, activity.mSendBar.getVisibility());
        assertEquals("(2)", activity.mSelectedFileCount.getText().toString());

        // A selected file deleted meanwhile is dropped when a page comes back.
        assertTrue(b.delete());
        // Pausing and resuming stands in for coming back to the screen. The deleted file is
        // dropped, so the count falls from 2 to 1.
        controller.pause().resume();
        assertEquals("(1)", activity.mSelectedFileCount.getText().toString());

        activity.mCancelBtn.performClick();
        // After cancel the count text is empty, not "(0)".
        assertEquals("", activity.mSelectedFileCount.getText().toString());
        assertFalse(activity.isChecked(media(a, "image/jpeg")));
    }

    @Test
    public void toggleAndIsCheckedMatchSameFileByMimeTypeAndNormalizedPath() throws Exception {
        MediaActivity activity = start(3).get();
        File a = file("a.jpg");
        activity.toggle(media(a, "image/jpeg"));
        // The doubled slash names the same file once the path is normalized, so this entry counts
        // as already checked.
        MediaFile samePathOtherForm = new MediaFile(dir.getPath() + "//a.jpg", "image/jpeg", 0, "a", 0, 1);
        assertTrue(activity.isChecked(samePathOtherForm));
        // The same path with another MIME type is a different entry and stays unchecked.
        assertFalse(activity.isChecked(media(a, "image/png")));
        // Toggling an entry that is already selected unselects it, and toggle returns false.
        assertFalse(activity.toggle(samePathOtherForm));
        assertFalse(activity.isChecked(media(a, "image/jpeg")));
        // An entry with a null path cannot be selected. toggle returns false and does not throw.
        assertFalse(activity.toggle(new MediaFile(null, "", 0, "", 0, 0)));
    }

    @Test
    public void fileTypesFollowTheExtension() {
        // JPG in upper case maps to 1, mp3 to 2, mp4 to 3 and apk to 4, so the extension's case is
        // ignored. txt gives 0. /a.b/c also gives 0, because its only dot is in a folder name, not
        // in the file name.
        assertEquals(Arrays.asList(1, 2, 3, 4, 0, 0), Arrays.asList(Utility.getFileType("/a/b.JPG"), Utility.getFileType("b.mp3"),
                Utility.getFileType("b.mp4"), Utility.getFileType("b.apk"), Utility.getFileType("b.txt"), Utility.getFileType("/a.b/c")));
    }

    @Test
    public void sendSharesTheSelectedFilesWithTheChosenAppAndReturnClearsSelection() throws Exception {
        installShareTarget();
        ActivityController<MediaActivity> controller = start(0);
        MediaActivity activity = controller.get();
        File a = file("a.jpg");
        File b = file("b.mp3");
        activity.toggle(media(a, "image/jpeg"));
        activity.toggle(media(b, "audio/mpeg"));

        activity.mSendBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView chooser = dialog.findViewById(R.id.lv_intent_chooser);
        // Only the registered share target is offered, so the chooser shows a single row.
        assertEquals(1, chooser.getAdapter().getCount());
        clickRow(chooser, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(BLUETOOTH, sent.getPackage());
        String authority = app.getPackageName() + ".fileprovider";
        // The streams follow the selection order, a then b, as FileProvider URIs.
        assertEquals(Arrays.asList(FileProvider.getUriForFile(app, authority, a), FileProvider.getUriForFile(app, authority, b)),
                sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Returning from the share target through restart clears the selection and hides the send
        // bar.
        controller.pause().stop().restart().resume();
        assertEquals(View.GONE, activity.mSendBar.getVisibility());
        assertFalse(activity.isChecked(media(a, "image/jpeg")));
    }

    @Test
    public void anAppGoneSinceTheChooserOpenedShowsFileNotExistAndLeavesTheList() throws Exception {
        installShareTarget();
        MediaActivity activity = start(0).get();
        activity.toggle(media(file("a.jpg"), "image/jpeg"));
        activity.mSendBtn.performClick();
        ListView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.lv_intent_chooser);
        // Removing the package after the chooser opened reproduces an app uninstalled while the
        // list is on screen.
        shadowOf(app.getPackageManager()).deletePackage(BLUETOOTH);
        clickRow(chooser, 0);
        assertEquals(app.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast());
        // The stale row is removed from the list, and no activity is started.
        assertEquals(0, chooser.getAdapter().getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchListsMatchingMediaGroupedByTypeAndTapSelects() throws Exception {
        File video = file("cats.mp4");
        File newerImage = file("cat2.jpg");
        File audio = file("catwalk.mp3");
        File olderImage = file("cat1.jpg");
        // The modification dates 400, 300, 200 and 100 order the matching rows. dog.jpg, at 500,
        // is the newest row but does not match the query.
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "cats", 400);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newerImage, "cat two", 300);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio, "catwalk", 200);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, olderImage, "cat one", 100);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file("dog.jpg"), "dog", 500);

        MediaActivity activity = start(0).get();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.mSearchView.getVisibility());
        // Setting the text alone starts the search. "Cat" finds titles written in lower case.
        activity.mSearchEditor.setText("Cat");
        awaitSearch(activity);

        SearchListAdapter results = (SearchListAdapter) activity.mSearchList.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            titles.add(results.getItem(i).getTitle());
        }
        // Images, then audio, then video; newest first within a type.
        assertEquals(Arrays.asList("cat two", "cat one", "catwalk", "cats"), titles);

        // A video row recycled for a photo before its thumbnail is made keeps the photo's image.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView list = activity.mSearchList.getWrappedList();
        View row = results.getView(3, null, list);
        // The row made for the video at position 3 is reused for the photo at position 0. The
        // video's pending thumbnail must not replace the photo's image.
        results.getView(0, row, list);
        idle();
        ImageView photo = row.findViewById(R.id.photo);
        assertNotEquals(R.drawable.video_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // Position 2 is catwalk, the audio row. Tapping it selects it.
        clickRow(activity.mSearchList.getWrappedList(), 2);
        assertTrue(activity.isChecked(results.getItem(2)));
        assertEquals("(1)", activity.mSelectedFileCount.getText().toString());

        // "%" would act as a wildcard in LIKE, so no query runs and the list stays empty.
        activity.mSearchEditor.setText("%");
        awaitSearch(activity);
        // The result list is cleared, not left showing the earlier matches.
        assertEquals(0, results.getCount());

        activity.onBackPressed();
        // Back closes the search view by making it INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.mSearchView.getVisibility());
    }

    @Test
    public void longPressPlaysVideoAndAudioAndOpensOthersWithAChooser() throws Exception {
        MediaActivity activity = start(0).get();
        File video = file("clip.mp4");
        File audio = file("song.mp3");
        File text = file("notes.txt");
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "clip show", 2);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio, "song", 1);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // "s" matches both "clip show" and "song". Audio sorts before video, so song is row 0 and
        // the clip is row 1.
        activity.mSearchEditor.setText("s");
        awaitSearch(activity);
        ListView list = activity.mSearchList.getWrappedList();

        // A long press on the video row starts the built-in video player.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(VideoPlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // This registers 1000 ms of media for the audio file's data source, so the shadow
        // MediaPlayer has info to prepare it from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(audio)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        // Audio opens in a dialog fragment tagged MusicPlayer rather than in a new activity.
        assertTrue(activity.getFragmentManager().findFragmentByTag("MusicPlayer") instanceof MusicPlayer);

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // A text file goes to an outside viewer. With one registered for text/plain, playMediaFile
        // returns true and starts a chooser.
        assertTrue(com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment.playMediaFile(activity, media(text, "text/plain")));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
