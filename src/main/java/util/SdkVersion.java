/*
 * Flags, fixed when the class loads, for Android Q or TIRAMISU and later.
 */
package util;

import android.os.Build;

public class SdkVersion {
    public static final boolean Q_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    public static final boolean TIRAMISU_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
}
