package storage;

import android.os.Build;

public class Flags {
    /** Removable storage is written through a granted document tree, which exists from LOLLIPOP. */
    public static final boolean checkTreePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /** Media the app may not delete itself goes through MediaStore.createDeleteRequest, from R. */
    public static final boolean useDeleteRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
}
