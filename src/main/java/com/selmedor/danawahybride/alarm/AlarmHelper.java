package com.selmedor.danawahybride.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmHelper {

    private static AlarmHelper instance;

    public static synchronized AlarmHelper getInstance() {
        if (instance == null) {
            instance = new AlarmHelper();
        }
        return instance;
    }

    /**
     * Whether a broadcast PendingIntent for this request code and intent already exists, that is,
     * whether its alarm is armed and not yet cancelled.
     */
    public boolean isAlarmSetting(Context context, int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }
}
