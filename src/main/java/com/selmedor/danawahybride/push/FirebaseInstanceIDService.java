/*
 * Reacts to a refreshed Firebase instance ID token by queuing work on
 * FcmRegistrationJobIntentService, so the handling runs there rather than in this callback.
 */
package com.selmedor.danawahybride.push;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    public FirebaseInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        Intent i = new Intent(this, FcmRegistrationJobIntentService.class);
        FcmRegistrationJobIntentService.enqueueWork(this, i);
    }
}
