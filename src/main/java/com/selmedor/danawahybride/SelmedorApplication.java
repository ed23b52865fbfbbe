package com.selmedor.danawahybride;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * The app's Application: it initialises the Facebook SDK, whose application context the voice
 * screen's VoiceLayout reads.
 */
public class SelmedorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
