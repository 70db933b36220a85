/*
 * Passes the caller's tag and message to Log.i unchanged.
 */
package com.galvolix.bluetooth_app_sender_apk.utils;

import android.util.Log;

public class Logger {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
