/*
 * Stand-in for the Facebook SDK's FacebookSdk class, which this build can't take in: only what the
 * app calls. sdkInitialize keeps the application context that getApplicationContext hands back.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
