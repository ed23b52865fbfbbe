/*
 * Sets up the three buttons of a static home-screen widget each time the system asks for an
 * update. The logo opens IntroActivity, while the search and voice buttons open NewHomeActivity
 * with a "request" extra of "search" or "voice". One RemoteViews is built and then pushed to every
 * instance id passed in, so all instances look alike.
 */
package com.selmedor.danawahybride.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.selmedor.danawahybride.IntroActivity;
import com.selmedor.danawahybride.NewHomeActivity;
import com.sktelecom.Selmedor.Main.R;

public class WidgetType1 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_type1);

        Intent logoIntent = new Intent(context, IntroActivity.class);
        logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent logoPendingIntent = PendingIntent.getActivity(context, R.id.widget_logo_iv, logoIntent, 0);

        Intent searchIntent = new Intent(context, NewHomeActivity.class);
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        searchIntent.putExtra("request", "search");

        // Each PendingIntent uses its view id as request code. The search and voice Intents differ
        // only in their extra, which PendingIntent matching ignores. With a shared code and flags
        // 0, the second lookup would hand back the first, and both buttons would send the same
        // request.
        PendingIntent searchPendingIntent = PendingIntent.getActivity(context, R.id.widget_search_iv, searchIntent, 0);

        Intent voiceIntent = new Intent(context, NewHomeActivity.class);
        voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        voiceIntent.putExtra("request", "voice");

        PendingIntent voicePendingIntent = PendingIntent.getActivity(context, R.id.widget_voice_iv, voiceIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.widget_search_iv, searchPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_voice_iv, voicePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_logo_iv, logoPendingIntent);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}
