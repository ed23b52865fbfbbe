package com.selmedor.danawahybride.util;

import android.util.Log;

/**
 * The app's log: debug and error lines under the app's tag.
 */
public class AppLog {

    private static final String TAG = "Selmedor";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
