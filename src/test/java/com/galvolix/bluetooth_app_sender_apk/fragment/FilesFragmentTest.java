package com.galvolix.bluetooth_app_sender_apk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.providers.media.MediaProvider;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.activity.MediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

    private static List<String> names(FilesFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.mAdapter.getCount(); i++) {
            names.add(fragment.mAdapter.getItem(i).getTitle());
        }
        Collections.sort(names);
        return names;
    }

    private static int position(FilesFragment fragment, String name) {
        for (int i = 0; i < fragment.mAdapter.getCount(); i++) {
            if (fragment.mAdapter.getItem(i).getTitle().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void click(FilesFragment fragment, String name) {
        int i = position(fragment, name);
        ListView list = fragment.mListView;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesFoldersGoesBackUpToRootAndSelectsFiles() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = new File(app.getExternalFilesDir(null), "browse");
        File folder = new File(root, "music");
        assertTrue(folder.mkdirs());
        assertTrue(new File(root, ".hidden").createNewFile());
        try (FileOutputStream out = new FileOutputStream(new File(root, "notes.txt"))) {
            out.write(new byte[2048]);
        }
        assertTrue(new File(folder, "song.mp3").createNewFile());

        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, MediaActivity.getStartIntent(app, 3)).setup().get();
        FilesFragment fragment = (FilesFragment) activity.getSupportFragmentManager().getFragments().get(3);
        assertEquals(View.INVISIBLE, fragment.mBack.getVisibility());
        fragment.directory = root;
        fragment.refreshFilesList(true);
        assertEquals(Arrays.asList("music", "notes.txt"), names(fragment));
        View row = fragment.mAdapter.getView(position(fragment, "notes.txt"), null, fragment.mListView);
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.tv_file_size)).getText().toString());

        click(fragment, "music");
        assertEquals(folder.getPath(), fragment.mDetailsLabel.getText().toString());
        assertEquals(Arrays.asList("song.mp3"), names(fragment));
        fragment.mBack.performClick();
        assertEquals(root.getPath(), fragment.mDetailsLabel.getText().toString());

        click(fragment, "notes.txt");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_bar).getVisibility());

        // The back key goes up one folder at a time until "/", then leaves the screen.
        fragment.directory = new File("/tmp");
        activity.onBackPressed();
        assertEquals("/", fragment.mDetailsLabel.getText().toString());
        assertEquals(View.INVISIBLE, fragment.mBack.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
