/*
 * Each queued intent runs on JobIntentService's worker: it fetches the current Firebase token and
 * POSTs it form-encoded as token=... to the server address plus REGISTER_PATH. The intent's
 * contents are not read. The response code is logged; any exception is logged and dropped, with no
 * retry.
 */
package com.selmedor.danawahybride.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selmedor.danawahybride.util.AppLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers the current push token with the shop's server. FirebaseInstanceIDService queues it
 * on each token refresh.
 */
public class FcmRegistrationJobIntentService extends JobIntentService {

    /**
     * The job scheduler groups work by this ID, so it must differ from the ID of any other
     * JobIntentService in the app.
     */
    static final int JOB_ID = 1001;
    static final String REGISTER_PATH = "/api/push/register";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FcmRegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        String url = System.getProperty("shop.server.url", "http://m.shop.example") + REGISTER_PATH;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            // getToken may return null before a token exists; URLEncoder.encode then throws
            // NullPointerException, which the catch logs.
            out.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the exchange and waits for the server's answer.
            AppLog.d("token registration: HTTP " + conn.getResponseCode());
        } catch (Exception e) {
            AppLog.e("token registration failed: " + e);
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, freeing the connection.
                conn.disconnect();
            }
        }
    }
}
