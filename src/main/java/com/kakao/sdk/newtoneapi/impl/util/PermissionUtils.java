/*
 * Checks Android runtime permissions for speech recognition. The record-audio check returns true
 * when the permission is granted. Otherwise it either shows a long toast, when the system says a
 * rationale should be shown, or asks the system for the permission. The other two methods test any
 * permission, logging an error when a mandatory one is missing.
 */
package com.kakao.sdk.newtoneapi.impl.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionUtils {

    /**
     * Request code passed to requestPermissions, for matching the activity's permission result.
     */
    public static final int REQUEST_RECORD_AUDIO = 1;

    public static boolean checkAudioRecordPermission(Activity activity) {
        int r = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (r == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(activity, "마이크 사용 권한이 없습니다. 설정에서 마이크 사용 권한을 허용으로 바꿔야 음성인식이 가능합니다.", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }
        }

        // Still false after a request is made, because the user's answer arrives asynchronously.
        return false;
    }

    public static boolean checkMandatoryPermission(Context context, String permission) {
        if (!hasPermission(context, permission)) {
            Log.e("SpeechRecognizer", "[speechRecognizer] Library requires permission " + permission + "\n" +
                    "Please add a \"uses-permission\" element in the " + "\"AndroidManifest.xml\" />");
            return false;
        } else {
            return true;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
