package com.selmedor.danawahybride.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * True when RECORD_AUDIO is granted; otherwise asks for it with requestCode, whose answer comes
     * to the activity's onRequestPermissionsResult, and answers false.
     */
    public static boolean checkGrantedRecordPermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        return false;
    }
}
