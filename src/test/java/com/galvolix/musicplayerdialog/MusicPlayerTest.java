/*
 * Drives the MusicPlayer dialog fragment under Robolectric. The tests check that playback starts,
 * pauses and resumes, that the title comes from the media store or else the file name, that the
 * elapsed time is shown, and that an undecodable file leads to an error. setUp registers a media
 * provider, builds a themed FragmentActivity, creates an empty song file and captures every
 * MediaPlayer Robolectric creates into created. Each test optionally makes the file decodable,
 * grants storage or inserts a row, then calls play(), which shows the dialog and runs the main
 * looper once. Time moves only through idle(), so timer-driven text changes happen exactly when a
 * test advances the clock.
 */
package com.galvolix.musicplayerdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private FragmentActivity caller;
    private File song;
    /**
     * The latest MediaPlayer created while the test runs, set by the create listener in setUp; one
     * test keeps an earlier copy and compares it with this to show no second player was made.
     */
    private MediaPlayer created;

    @Before
    public void setUp() throws Exception {
        // Registers MediaProvider under the MediaStore authority, so the resolver's insert in
        // addRow and any MediaStore query reach its SQLite table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The dialog is built in this activity's context, so the app theme must be applied before
        // play() inflates it.
        caller.setTheme(com.galvolix.bluetooth_app_sender_apk.R.style.AppTheme);
        // The file is empty, so whether it plays depends only on whether decodable() registered
        // it.
        song = new File(caller.getExternalFilesDir(null), "my_song.mp3");
        assertTrue(song.createNewFile());
        // Runs for each MediaPlayer Robolectric constructs, so created always holds the newest
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = player);
    }

    /** Registers the file with Robolectric's media player, which stands in for the decoder. */
    private void decodable(int durationMs) {
        // Robolectric's media player needs MediaInfo for a data source before it can prepare it;
        // the second argument is the preparation delay, here none. The undecodable test leaves
        // this call out.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(caller, Uri.fromFile(song)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Plays as MediaFragment does and lets the fragment transaction run. */
    private MusicPlayer play() {
        MusicPlayer player = MusicPlayer.play(caller, song.getPath());
        // A zero-length idle runs only tasks already posted, which commits the fragment
        // transaction so getView() and getDialog() are available.
        idle(Duration.ZERO);
        return player;
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(MusicPlayer player, int id) {
        return ((TextView) player.getView().findViewById(id)).getText().toString();
    }

    private static int icon(MusicPlayer player) {
        ImageView icon = player.getView().findViewById(R.id.play_icon);
        // Gives the drawable resource id the icon was last set from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void addRow() {
        ContentValues row = new ContentValues();
        // The row's DATA is the same path play() is given, so the row describes the file being
        // played.
        row.put(MediaStore.Audio.Media.DATA, song.getPath());
        row.put(MediaStore.Audio.Media.TITLE, "Night Song");
        row.put(MediaStore.Audio.Media.ARTIST, "The Band");
        row.put(MediaStore.Audio.Media.ALBUM_ID, 4);
        // Inserting through the audio URI makes MediaProvider store the audio media type on the
        // row.
        caller.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Answers the pending storage request as the system does: through the activity's result. */
    private void answer(boolean grant) {
        // The permission request appears as an activity started for a result, whose intent lists
        // the requested permission names.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting before delivering the result means the permission check made when the answer
        // arrives succeeds.
        if (grant) {
            shadowOf(caller.getApplication()).grantPermissions(names);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Delivers the answer to the activity's result callback, the way the system returns a
        // permission dialog's outcome.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, answer);
        idle(Duration.ZERO);
    }

    @Test
    public void playsWithMediaStoreTitlePausesAndResumes() {
        // Granted before play(), so the first load can read the row inserted next.
        shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addRow();
        // A two-minute track (120000 ms).
        decodable(120000);

        MusicPlayer player = play();
        assertTrue(player.getDialog().isShowing());
        assertEquals("Night Song", text(player, R.id.title));
        assertEquals("The Band", text(player, R.id.artist));
        assertTrue(created.isPlaying());
        assertEquals(R.drawable.mp_ic_pause, icon(player));

        // 5100 ms is just over five seconds, so after the timer's updates the position reads 00:05
        // in mm:ss.
        idle(Duration.ofMillis(5100));
        assertEquals("00:05", text(player, R.id.time_progress));
        player.getView().findViewById(R.id.play).performClick();
        assertFalse(created.isPlaying());
        assertEquals(R.drawable.mp_ic_play, icon(player));
        // Five more seconds while paused leave the display at 00:05, because the position does not
        // advance.
        idle(Duration.ofMillis(5100));
        assertEquals("00:05", text(player, R.id.time_progress));
        player.getView().findViewById(R.id.play).performClick();
        assertTrue(created.isPlaying());

        // Another app takes focus for good: playback pauses, and the next tap asks for focus again.
        ShadowAudioManager audio = shadowOf(caller.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest held = audio.getLastAudioFocusRequest();
        // AUDIOFOCUS_LOSS is the permanent loss, as opposed to the transient kinds.
        held.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(created.isPlaying());
        player.getView().findViewById(R.id.play).performClick();
        // A new request object shows the tap asked for focus again instead of reusing the lost
        // one.
        assertNotSame(held, audio.getLastAudioFocusRequest());
        assertTrue(created.isPlaying());
    }

    @Test
    public void withoutStorageOrRowTitleIsFileNameAndTimeShowsHours() {
        // 4000000 ms is about 66.7 minutes, long enough to seek past the one-hour mark.
        decodable(4000000);
        // Storage was not granted and no row exists, so the title is the file name without its
        // extension.
        MusicPlayer player = play();
        assertEquals("my_song", text(player, R.id.title));
        assertEquals("", text(player, R.id.artist));

        // A user drag seeks the player; the timer then shows the time with hours past one hour.
        SeekBar seekBar = player.getView().findViewById(R.id.seek_bar);
        // fromUser true marks this as a user drag; 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3725000, true);
        idle(Duration.ofMillis(100));
        assertEquals("1:02:05", text(player, R.id.time_progress));
        // At 65000 ms the display drops back to mm:ss (01:05), so the format follows the position,
        // not the over-an-hour duration.
        shadowOf(created).setCurrentPosition(65000);
        idle(Duration.ofMillis(100));
        assertEquals("01:05", text(player, R.id.time_progress));
    }

    @Test
    public void storageRequestAnsweredLoadsMediaStoreInfoOrCloses() {
        addRow();
        decodable(120000);
        // The row exists but storage is not yet granted, so the title is still the file name.
        MusicPlayer player = play();
        MediaPlayer first = created;
        assertEquals("my_song", text(player, R.id.title));
        answer(true);
        assertEquals("Night Song", text(player, R.id.title));
        assertEquals("The Band", text(player, R.id.artist));
        // The player made before the grant plays on; no second one replaces it.
        assertSame(first, created);
        assertTrue(first.isPlaying());

        // Revoked, so the next play() has to ask again.
        shadowOf(caller.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        player = play();
        assertTrue(player.getDialog().isShowing());
        answer(false);
        // A denied request removes the fragment.
        assertFalse(player.isAdded());
    }

    @Test
    public void undecodableFileShowsErrorDialogAndCloses() {
        // No decodable() call, so Robolectric's player has no MediaInfo for this file and cannot
        // prepare it.
        MusicPlayer player = play();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(caller.getString(R.string.mp_error_playing_music_message),
                shadowOf(error).getMessage().toString());
        assertFalse(player.isAdded());
        // Checks the activity's framework fragment manager as well: nothing remains under the tag
        // "MusicPlayer".
        assertNull(caller.getFragmentManager().findFragmentByTag("MusicPlayer"));
    }
}
