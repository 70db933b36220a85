/*
 * Exercises the VideoPlayer activity under Robolectric. The tests cover the launch through
 * VideoPlayer.play and the title, taken from an extra or a default. They also cover prepare and
 * play, controls that hide on their own and toggle on a tap, pause and resume, exiting on a second
 * back press, and the error dialogs for missing data or a missing or non-video file. start() calls
 * play on a plain host activity, takes the intent it started and builds VideoPlayer from it, so
 * each test runs on the real launch intent. Decoder readiness is simulated by invoking the
 * VideoView shadow's prepared listener. Time moves only through idle(), which drives the controls'
 * hide delay and the back-press window.
 */
package com.galvolix.videoplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private Activity caller;
    private File dir;

    @Before
    public void setUp() {
        // A plain host activity, standing in for the screen that launches the player.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        dir = caller.getExternalFilesDir(null);
    }

    /** Starts the player as MediaFragment does and returns it created, started and resumed. */
    private VideoPlayer start(String path, String title) {
        VideoPlayer.play(caller, path, title);
        Intent started = shadowOf(caller).getNextStartedActivity();
        // Robolectric records the started intent without launching it, so the activity is built
        // here from that intent; setup() takes it through create, start and resume.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
        idle(Duration.ZERO);
        return player;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void pressBack(Activity activity) {
        // A back press is sent as a full down-then-up pair, as a hardware key delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void tap(Activity activity, View on) {
        long now = SystemClock.uptimeMillis();
        // The touch point is the view's centre, computed from its own width and height.
        float x = on.getWidth() / 2f, y = on.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, a short tap rather than a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs anything the tap posted within one second, such as showing or hiding the controls.
        idle(Duration.ofSeconds(1));
    }

    private File create(String name) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void playsVideoTogglesControlsAndLeavesOnSecondBack() throws Exception {
        File video = create("clip.mp4");
        VideoPlayer player = start(video.getPath(), "My clip");
        assertEquals("My clip", player.getSupportActionBar().getTitle());
        EnhancedVideoView videoView = player.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        // The player is given the file's path and turns it into a file URI.
        assertEquals(Uri.fromFile(video).toString(), shadowVideo.getVideoURIString());

        // The decoder reports ready: playback starts and the loading spinner goes.
        shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(videoView.isPlaying());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.progress_bar).getVisibility());

        View controls = player.findViewById(R.id.controller_view);
        // After four seconds without input the controls slide down, which shows as a positive Y
        // translation.
        idle(Duration.ofSeconds(4));
        assertTrue(controls.getTranslationY() > 0);
        // The first tap brings the controls back to translation 0; the second hides them again.
        tap(player, videoView);
        assertEquals(0f, controls.getTranslationY(), 0f);
        tap(player, videoView);
        assertTrue(controls.getTranslationY() > 0);

        // The first back press only shows the press-again toast; a second one soon after finishes
        // the screen.
        pressBack(player);
        assertEquals(player.getString(R.string.vp_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        pressBack(player);
        assertTrue(player.isFinishing());
    }

    @Test
    public void controllerPausesResumesAndShowsElapsedTime() throws Exception {
        VideoPlayer player = start(create("clip.mp4").getPath(), null);
        // A null title falls back to the default player title.
        assertEquals(player.getString(R.string.vp_default_player_title), player.getSupportActionBar().getTitle());
        EnhancedVideoView videoView = player.findViewById(R.id.videoView);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        // 3725000 ms is 1 h 2 min 5 s, which the current-time label shows as 1:02:05.
        videoView.seekTo(3725000);
        idle(Duration.ofSeconds(1));
        assertEquals("1:02:05", ((TextView) player.findViewById(R.id.time_current)).getText().toString());

        View controls = player.findViewById(R.id.controller_view);
        // Four idle seconds hide the controls before the pause tap.
        idle(Duration.ofSeconds(4));
        player.findViewById(R.id.pause).performClick();
        // Four more seconds after pausing: the controls came back and are not hidden again.
        idle(Duration.ofSeconds(4));
        // Paused: the controls come back and stay up.
        assertFalse(videoView.isPlaying());
        assertEquals(0f, controls.getTranslationY(), 0f);
        player.findViewById(R.id.pause).performClick();
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void backPressesFarApartEachOnlyShowTheToast() throws Exception {
        VideoPlayer player = start(create("clip.mp4").getPath(), "t");
        idle(Duration.ofSeconds(3));
        pressBack(player);
        // 2.1 s between presses is too long for the second to count, so it only shows the toast
        // again; the third, close behind it, finishes the screen.
        idle(Duration.ofMillis(2100));
        pressBack(player);
        assertFalse(player.isFinishing());
        pressBack(player);
        assertTrue(player.isFinishing());
    }

    @Test
    public void startedWithoutDataShowsUnableDialogWhoseOkEndsTheScreen() {
        // An intent without data, which the player treats as nothing to play.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(caller, VideoPlayer.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(player.getString(R.string.vp_unable_playing_video),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Tapping OK on the unable dialog ends the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(player.isFinishing());
    }

    @Test
    public void missingOrNonVideoFileShowsErrorThatOffersOpenWithAndCloses() throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Play");
        shadowOf(caller.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(caller.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // Two failing cases: a path with no file, and an existing file that is not a video.
        for (String path : new String[]{new File(dir, "gone.mp4").getPath(), create("notes.txt").getPath()}) {
            VideoPlayer player = start(path, "t");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Nothing is started until the user taps OK.
            assertNull(shadowOf(player).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(Duration.ZERO);
            // OK offers the file to other apps through a chooser titled with the open-with text,
            // then finishes.
            Intent chooser = shadowOf(player).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(player.getString(R.string.vp_open_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
            assertTrue(player.isFinishing());
        }

        // A content URI that names no file is offered to the other player as it came.
        Uri content = Uri.parse("content://com.example.clips/video/7");
        // The activity is built directly with the content URI, skipping play().
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(caller, VideoPlayer.class).setData(content)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The chooser's inner intent keeps the original content URI.
        assertEquals(content, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        assertTrue(player.isFinishing());
    }
}
