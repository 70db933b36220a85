package storage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

@SuppressWarnings("deprecation")
public class FileHelper {

    /**
     * Deletes the file directly or, on removable storage, through the document tree that
     * DeleteFileActivity saved; then drops its MediaStore row.
     */
    public static boolean deleteFile(Context context, File file) {
        boolean deleted = file.delete() || deleteInTree(context, file);
        if (deleted) {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
        }
        return deleted;
    }

    private static boolean deleteInTree(Context context, File file) {
        String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("delete_file_tree_uri", null);
        String root = getVolumeRoot(context, file);
        if (treeUri == null || root == null) {
            return false;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        for (String name : file.getPath().substring(root.length()).split("/")) {
            if (document != null && !name.isEmpty()) {
                document = document.findFile(name);
            }
        }
        return document != null && document.delete();
    }

    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    /** True when the app can delete the file itself: its folder is writable. */
    public static boolean isDirectlyDeletable(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && parent.canWrite();
    }

    /** The file's row in the MediaStore files table, or null when it has none. */
    public static Uri getMediaUri(Context context, File file) {
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null)) {
            return cursor != null && cursor.moveToFirst() ? ContentUris.withAppendedId(files, cursor.getLong(0)) : null;
        }
    }

    public static boolean isOnRemovableStorage(Context context, File file) {
        return getVolumeRoot(context, file) != null;
    }

    /** The root of the removable volume that holds the file, or null for primary storage. */
    private static String getVolumeRoot(Context context, File file) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && !Environment.isExternalStorageEmulated(dirs[i])) {
                String root = dirs[i].getPath().split("/Android/data/")[0];
                if (file.getPath().startsWith(root + "/")) {
                    return root;
                }
            }
        }
        return null;
    }
}
