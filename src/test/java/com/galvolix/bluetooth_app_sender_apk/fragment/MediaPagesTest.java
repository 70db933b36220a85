/*
 * Drives the media screen's photo, video, audio and file pages under Robolectric, each opened
 * through MediaActivity's start intent with the tab index the tests use: 0 photos, 1 videos, 2
 * audio, 3 files. Setup registers a MediaProvider for the MediaStore authority, so each test can
 * seed rows with insert, which writes a real file and a matching MediaStore row. The photo, video
 * and audio pages are read only after awaitLoaded, and click and idle drain the main looper so
 * posted work settles before assertions. Selection is read back through the activity's isChecked.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.android.providers.media.MediaProvider;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.activity.MediaActivity;
import com.galvolix.bluetooth_app_sender_apk.adapter.MediaAdapter;
import com.galvolix.bluetooth_app_sender_apk.adapter.VideosAdapter;
import com.galvolix.bluetooth_app_sender_apk.model.AudioFile;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The four pages of the media screen, each started inside MediaActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPagesTest {
    private Application app;
    /**
     * External files directory of the test app; every file the tests create lives under it, and
     * the MediaStore rows point at these paths.
     */
    private File dir;

    @Before
    public void setUp() {
        // Registers the platform MediaProvider under MediaStore's authority, so insert's writes
        // and the pages' queries reach the same provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so every page starts with storage reading already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dir = app.getExternalFilesDir(null);
    }

    private MediaActivity start(int tab) {
        // setup() takes the activity through create, start, resume and visible, so the requested
        // page's fragment is attached by the time this returns.
        return Robolectric.buildActivity(MediaActivity.class, MediaActivity.getStartIntent(app, tab)).setup().get();
    }

    /**
     * Returns the first attached support fragment of the given type, and fails the test with an
     * AssertionError if no such page exists.
     */
    private static <T extends MediaFragment> T page(MediaActivity activity, Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work the pages posted there is done before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a page's loader, whose query runs on a background thread. */
    private static void awaitLoaded(MediaAdapter<?> adapter) throws InterruptedException {
        // Polls at most 300 times with 10 ms sleeps, about three seconds, while the adapter is
        // still loading or still has no rows. It returns silently on timeout, so a load that never
        // ends surfaces as a failed assertion afterwards. Because an empty adapter keeps it
        // waiting, it suits only pages seeded with at least one row.
        for (int i = 0; i < 300 && (adapter.inLoading() || adapter.isEmpty()); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Adds a file and its MediaStore row, as the device's media scanner would. */
    private File insert(Uri table, String name, long dateModified, String column, String value) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1536 zero bytes, so every inserted file has a size of 1.5 KB, which the videos test
            // checks on a row.
            out.write(new byte[1536]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The title is the name up to the first dot, e.g. "zeta0.jpg" gives "zeta0"; a name
        // without a dot makes indexOf return -1 and substring throw.
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.indexOf('.')));
        // Only .jpg and .mp4 are told apart; every other name, the .mp3 files included, is stored
        // as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Tests pass small ranks such as 1 to 6; only their relative order matters to the
        // newest-first sorting they check.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        // The caller's extra column sets the grouping key: a bucket name for images and videos,
        // the artist for audio.
        values.put(column, value);
        app.getContentResolver().insert(table, values);
        return file;
    }

    /**
     * Keeps adapter order, so assertions on the result check the sort order as well as the
     * contents.
     */
    private static List<String> titles(MediaAdapter<?> adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    private static void click(AbsListView list, int position) {
        // Builds a fresh row with getView and passes the position as both position and id; the
        // idle that follows lets the click's posted effects land before the caller asserts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static boolean checked(MediaActivity activity, MediaFile file) {
        return activity.isChecked(file);
    }

    @Test
    public void filesPageBrowsesFoldersGoesBackUpToRootAndSelectsFiles() throws Exception {
        // Tree under test: browse/music/song.mp3, an empty browse/.hidden and a 2048-byte
        // browse/notes.txt.
        File root = new File(dir, "browse");
        File folder = new File(root, "music");
        assertTrue(folder.mkdirs());
        assertTrue(new File(root, ".hidden").createNewFile());
        try (FileOutputStream out = new FileOutputStream(new File(root, "notes.txt"))) {
            out.write(new byte[2048]);
        }
        assertTrue(new File(folder, "song.mp3").createNewFile());

        MediaActivity activity = start(3);
        FilesFragment fragment = page(activity, FilesFragment.class);
        MediaAdapter<?> adapter = (MediaAdapter<?>) fragment.mListView.getAdapter();
        // Tab index 3 opens the files page, whose back button starts invisible before any folder
        // is entered.
        assertEquals(View.INVISIBLE, fragment.mBack.getVisibility());
        // Setting directory and refreshing lists the test tree directly, without browsing to it
        // from the starting folder.
        fragment.directory = root;
        fragment.refreshFilesList(true);
        List<String> names = titles(adapter);
        // Listing order isn't asserted, so names are sorted first; .hidden is missing from the
        // expected list, so dot files are left out.
        Collections.sort(names);
        assertEquals(Arrays.asList("music", "notes.txt"), names);
        // With two rows, notes is 0 or 1, so 1 - notes is the folder's row in either case.
        int notes = titles(adapter).indexOf("notes.txt");
        View row = adapter.getView(notes, null, fragment.mListView);
        // 2048 bytes shows as "2 KB", i.e. sizes are shown in units of 1024 bytes.
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.tv_file_size)).getText().toString());

        click(fragment.mListView, 1 - notes);
        // Opening the folder puts its full path in the details label and replaces the rows with
        // its contents.
        assertEquals(folder.getPath(), fragment.mDetailsLabel.getText().toString());
        assertEquals(Arrays.asList("song.mp3"), titles(adapter));
        // The on-screen back button goes up one level, to the test tree's root.
        fragment.mBack.performClick();
        assertEquals(root.getPath(), fragment.mDetailsLabel.getText().toString());

        click(fragment.mListView, notes);
        // Tapping a file, unlike a folder, selects it, and a selection makes the activity's send
        // bar visible.
        assertTrue(checked(activity, adapter.getItem(notes)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_bar).getVisibility());

        // The back key goes up one folder at a time until "/", then leaves the screen.
        fragment.directory = new File("/tmp");
        activity.onBackPressed();
        // The parent of /tmp is "/", so one press reaches the root, where the back button is
        // hidden again.
        assertEquals("/", fragment.mDetailsLabel.getText().toString());
        assertEquals(View.INVISIBLE, fragment.mBack.getVisibility());
        activity.onBackPressed();
        // At "/" there is no parent left, so the next press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photosPageSortsCameraFirstOpensBucketsAndSelects() throws Exception {
        String bucket = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Nine Zeta photos carry the newest date, 6, yet the expected order still puts Camera and
        // Alpha before them.
        for (int i = 0; i < 9; i++) {
            insert(images, "zeta" + i + ".jpg", 6, bucket, "Zeta");
        }
        insert(images, "alpha1.jpg", 5, bucket, "Alpha");
        insert(images, "cam1.jpg", 4, bucket, "Camera");
        insert(images, "alpha2.jpg", 3, bucket, "Alpha");
        insert(images, "alpha3.jpg", 2, bucket, "Alpha");
        File gone = insert(images, "alpha4.jpg", 1, bucket, "Alpha");

        MediaActivity activity = start(0);
        PhotosFragment fragment = page(activity, PhotosFragment.class);
        awaitLoaded(fragment.mAdapter);
        // Camera leads though cam1 (4) is older than alpha1 and every Zeta photo; Alpha precedes
        // Zeta though Zeta is newer; within Alpha the order is newest first, 5 down to 1.
        assertEquals(Arrays.asList("cam1", "alpha1", "alpha2", "alpha3", "alpha4", "zeta0"), titles(fragment.mAdapter).subList(0, 6));

        // The loading guard ignores tab taps until the photos are in.
        fragment.mAdapter.isLoading(true);
        fragment.mCategoryTab.performClick();
        assertEquals(View.INVISIBLE, fragment.mCategoriesList.getVisibility());
        // Reset by hand; while the flag stays set, every later tab tap in this test would be
        // ignored as well.
        fragment.mAdapter.isLoading(false);

        fragment.mCategoryTab.performClick();
        assertEquals(View.VISIBLE, fragment.mCategoriesList.getVisibility());
        // Group 1 is Alpha, holding alpha1 to alpha4, after Camera at group 0.
        assertEquals(4, fragment.mCategoryAdapter.getChildCount(1));
        View alpha = fragment.mCategoryAdapter.getView(1, null, fragment.mCategoriesList);
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.title)).getText().toString());
        // The size label shows the bucket's photo count, not bytes.
        assertEquals("4", ((TextView) alpha.findViewById(R.id.size)).getText().toString());

        // Zeta's header row follows Camera's header and photo rows and Alpha's header and two rows.
        click(fragment.mCategoriesList, 2);
        assertEquals(View.VISIBLE, fragment.mExpandedPhotosGrid.getVisibility());
        // Five rows of three cells come before Zeta (Camera's header, the cam1 row, Alpha's
        // header, two Alpha rows), so the expanded grid opens at position 15.
        assertEquals(5 * 3, fragment.mExpandedPhotosGrid.getFirstVisiblePosition());
        // While the expanded grid is open the fragment consumes back, returning true and showing
        // the category list again.
        assertTrue(fragment.onBackPressed());
        assertEquals(View.VISIBLE, fragment.mCategoriesList.getVisibility());

        // Grid positions count header rows and the fillers that end each bucket's last row:
        // cam1 is at 3, alpha1 at 9, alpha4 at 12.
        fragment.mAllTab.performClick();
        // Cell 3 is cam1, the first photo after Camera's header cells 0 to 2, so it maps to
        // adapter item 0.
        fragment.mPhotosGrid.performItemClick(fragment.mPhotosGrid.getChildAt(3), 3, 3);
        assertTrue(checked(activity, fragment.mAdapter.getItem(0)));
        // Deleting alpha4's file after loading leaves a row whose file no longer exists.
        assertTrue(gone.delete());
        fragment.mPhotosGrid.performItemClick(fragment.mPhotosGrid.getChildAt(12), 12, 12);
        // Tapping that row removes it from the adapter instead of selecting it.
        assertFalse(titles(fragment.mAdapter).contains("alpha4"));

        ComponentName viewer = new ComponentName("com.example.gallery", "com.example.gallery.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Long-pressing position 9, alpha1, starts a chooser titled with the open_with string.
        fragment.mPhotosGrid.getOnItemLongClickListener().onItemLongClick(fragment.mPhotosGrid, null, 9, 9);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.open_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void videosPageGroupsByBucketSelectsAndPlays() throws Exception {
        String bucket = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Dates 4, 3, 2 make b1 the newest, yet Camera's a1 is expected ahead of both Movies
        // videos.
        insert(videos, "b1.mp4", 4, bucket, "Movies");
        insert(videos, "a1.mp4", 3, bucket, "Camera");
        insert(videos, "b2.mp4", 2, bucket, "Movies");
        ContentValues duration = new ContentValues();
        duration.put(MediaStore.Video.Media.DURATION, 65000);
        // Only b2 gets a duration, 65000 ms, matched by its title.
        app.getContentResolver().update(videos, duration, MediaStore.MediaColumns.TITLE + "=?", new String[]{"b2"});

        MediaActivity activity = start(1);
        VideosFragment fragment = page(activity, VideosFragment.class);
        VideosAdapter adapter = fragment.mAdapter;
        awaitLoaded(adapter);
        // Camera's group comes first, then the Movies videos newest first.
        assertEquals(Arrays.asList("a1", "b1", "b2"), titles(adapter));
        // Rows of one bucket share a header id, and different buckets get different ones.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertFalse(adapter.getHeaderId(0) == adapter.getHeaderId(1));

        View row = adapter.getView(2, null, null);
        assertEquals("b2", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
        // 65000 ms is 65 s, shown as minutes and two-digit seconds, "1:05"; the 1536-byte file
        // shows as "1.5 KB".
        assertEquals("1:05", ((TextView) row.findViewById(R.id.video_duration)).getText().toString());
        assertEquals("1.5 KB", ((TextView) row.findViewById(R.id.video_size)).getText().toString());

        // Clicks and long clicks go to the ListView inside the page's wrapper, which carries the
        // item listeners.
        ListView list = fragment.mListView.getWrappedList();
        click(list, 0);
        assertTrue(checked(activity, adapter.getItem(0)));
        // Long-pressing b1 starts the VideoPlayer activity.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), played.getComponent().getClassName());
    }

    @Test
    public void audioPageListsNewestFirstGroupsByArtistSelectsAndPlays() throws Exception {
        String artist = MediaStore.Audio.Media.ARTIST;
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Ann has the oldest and the newest tracks and Bob the middle one, so a newest-first list
        // interleaves the artists.
        File old = insert(audio, "old.mp3", 1, artist, "Ann");
        insert(audio, "new.mp3", 3, artist, "Ann");
        insert(audio, "mid.mp3", 2, artist, "Bob");
        ContentValues duration = new ContentValues();
        duration.put(MediaStore.Audio.Media.DURATION, 65000);
        app.getContentResolver().update(audio, duration, MediaStore.MediaColumns.TITLE + "=?", new String[]{"mid"});

        MediaActivity activity = start(2);
        AudioFragment fragment = page(activity, AudioFragment.class);
        MediaAdapter<?> adapter = (MediaAdapter<?>) fragment.mListView.getAdapter();
        awaitLoaded(adapter);
        // The all-tracks list ignores artist and sorts by date, newest first.
        assertEquals(Arrays.asList("new", "mid", "old"), titles(adapter));
        // The duration written to MediaStore reaches the AudioFile item unchanged, in
        // milliseconds.
        assertEquals(65000, ((AudioFile) adapter.getItem(1)).getDuration());

        click(fragment.mListView, 1);
        assertTrue(checked(activity, adapter.getItem(1)));

        fragment.mCategoryTab.performClick();
        assertEquals(View.VISIBLE, fragment.mExpandableListView.getVisibility());
        android.widget.ExpandableListAdapter groups = fragment.mExpandableListView.getExpandableListAdapter();
        // Two artist groups; Ann is group 0 with both of her tracks.
        assertEquals(2, groups.getGroupCount());
        assertEquals("Ann", groups.getGroup(0));
        assertEquals(2, groups.getChildrenCount(0));
        View child = groups.getChildView(0, 1, true, null, fragment.mExpandableListView);
        // Clicking the child view itself selects the track, so the row carries its own click
        // listener.
        child.performClick();
        assertTrue(checked(activity, (MediaFile) groups.getChild(0, 1)));
        // Gives Robolectric's shadow media player a 1000 ms duration and no preparation delay for
        // old.mp3's file URI, the data source the long-press below plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(old)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        child.performLongClick();
        idle();
        // The player dialog is added under the tag "MusicPlayer" to the platform fragment manager,
        // not the support one.
        assertTrue(activity.getFragmentManager().findFragmentByTag("MusicPlayer") instanceof MusicPlayer);
    }

    @Test
    public void sendBarMovesThePhotosAndAudioTabsAboveItAndBack() throws Exception {
        // Tab 2 opens the audio page, yet the photos page is attached as well, so both tab bars
        // can be measured together.
        MediaActivity activity = start(2);
        // The expected shift is the send bar's height as a pixel offset.
        int bar = app.getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
        View photoTabs = page(activity, PhotosFragment.class).mTabsContainer;
        View audioTabs = page(activity, AudioFragment.class).mTabsContainer;
        int photoMargin = ((FrameLayout.LayoutParams) photoTabs.getLayoutParams()).bottomMargin;
        int audioMargin = ((FrameLayout.LayoutParams) audioTabs.getLayoutParams()).bottomMargin;

        File file = new File(dir, "a.mp3");
        assertTrue(file.createNewFile());
        // Selecting one file shows the send bar, and both tab containers' bottom margins grow by
        // exactly its height.
        activity.toggle(new MediaFile(file.getPath(), "audio/mpeg", 0, "a", 0, 2));
        assertEquals(photoMargin + bar, ((FrameLayout.LayoutParams) photoTabs.getLayoutParams()).bottomMargin);
        assertEquals(audioMargin + bar, ((FrameLayout.LayoutParams) audioTabs.getLayoutParams()).bottomMargin);

        // Cancel on the send bar brings both margins back to the values read before the selection.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(photoMargin, ((FrameLayout.LayoutParams) photoTabs.getLayoutParams()).bottomMargin);
        assertEquals(audioMargin, ((FrameLayout.LayoutParams) audioTabs.getLayoutParams()).bottomMargin);
    }
}
