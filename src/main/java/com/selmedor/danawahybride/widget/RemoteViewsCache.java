package com.selmedor.danawahybride.widget;

import android.widget.RemoteViews;

import java.util.HashMap;

/**
 * The views last built for each widget id, so that a listener answering later can change and push
 * them again.
 */
public class RemoteViewsCache {

    private static RemoteViewsCache instance;

    private final HashMap<Integer, RemoteViews> remoteViews = new HashMap<Integer, RemoteViews>();

    public static synchronized RemoteViewsCache getInstance() {
        if (instance == null) {
            instance = new RemoteViewsCache();
        }
        return instance;
    }

    public void setRemoteViews(int widgetId, RemoteViews views) {
        remoteViews.put(widgetId, views);
    }

    public RemoteViews getRemoteViews(int widgetId) {
        return remoteViews.get(widgetId);
    }
}
