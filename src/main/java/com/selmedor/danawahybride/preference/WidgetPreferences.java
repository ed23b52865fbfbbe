/*
 * Reads and writes the private "widget" SharedPreferences file. Widget 2's page count and JSON are
 * kept as plain values, and the URL action list as JSON that Gson parses into UrlActionData.
 * Setters use apply(), which writes to disk asynchronously, but the next get sees the new value at
 * once.
 */
package com.selmedor.danawahybride.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selmedor.danawahybride.data.UrlActionData;

/**
 * What the widgets keep between broadcasts.
 */
public class WidgetPreferences {

    private static final String NAME = "widget";
    private static final String KEY_WIDGET2_PAGE_COUNT = "widget2PageCount";
    private static final String KEY_WIDGET2_JSON = "widget2Json";
    private static final String KEY_URL_ACTION_LIST = "urlActionList";

    /**
     * The file is looked up by name on every call; within a process, Android hands back the same
     * cached instance for the same name.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setWidget2PageCount(Context context, int pageCount) {
        get(context).edit().putInt(KEY_WIDGET2_PAGE_COUNT, pageCount).apply();
    }

    public static int getWidget2PageCount(Context context) {
        // 0 when nothing was stored yet.
        return get(context).getInt(KEY_WIDGET2_PAGE_COUNT, 0);
    }

    public static void setWidget2Json(Context context, String json) {
        get(context).edit().putString(KEY_WIDGET2_JSON, json).apply();
    }

    public static String getWidget2Json(Context context) {
        // null when nothing was stored yet.
        return get(context).getString(KEY_WIDGET2_JSON, null);
    }

    /** The stored UrlActionData JSON, read by Gson; null when none is stored. */
    public static UrlActionData getUrlActionList(Context context) {
        String json = get(context).getString(KEY_URL_ACTION_LIST, null);
        // The JSON is parsed anew on every call; malformed JSON makes Gson throw
        // JsonSyntaxException rather than return null.
        return json == null ? null : new Gson().fromJson(json, UrlActionData.class);
    }
}
