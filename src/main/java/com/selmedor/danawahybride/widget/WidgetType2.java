/*
 * Runs a home-screen widget that cycles through up to three special-price products. A price
 * request, from onUpdate or the daily DAY_REPEAT_ACTION alarm, lands in createPriceListener, which
 * arms a 5-second page alarm and a daily refresh alarm once each, saves the raw JSON in
 * WidgetPreferences and renders with network fetches. PAGE_ACTION broadcasts, from that alarm or
 * from a tapped page dot, rerender from the saved JSON and from thumbnails that the network render
 * wrote to the external cache directory under the page number. RemoteViewsCache carries each
 * instance's views from updateWidgetViews to the asynchronous thumbnail callbacks, and
 * PRODUCT_ACTION opens the tapped product's page.
 */
package com.selmedor.danawahybride.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selmedor.danawahybride.IntroActivity;
import com.selmedor.danawahybride.NewHomeActivity;
import com.selmedor.danawahybride.alarm.AlarmHelper;
import com.selmedor.danawahybride.request.SpecialPriceLoader;
import com.selmedor.danawahybride.data.SpecialPriceList;
import com.selmedor.danawahybride.data.UrlActionData;
import com.selmedor.danawahybride.preference.WidgetPreferences;
import com.selmedor.danawahybride.util.AppLog;
import com.selmedor.danawahybride.util.IntentHelper.UrlIntentBuilder;
import com.selmedor.danawahybride.uri.UrlParamUtils;
import com.google.gson.Gson;
import com.sktelecom.Selmedor.Main.R;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class WidgetType2 extends AppWidgetProvider {

    /**
     * Actions of the custom broadcasts that onReceive handles; every such Intent names this class,
     * so only this provider receives them.
     */
    public static String PAGE_ACTION = "com.sktelecom.Selmedor.Main.widget.PAGE";
    public static String PRODUCT_ACTION = "com.sktelecom.Selmedor.Main.widget.PRODUCT";
    public static String DAY_REPEAT_ACTION = "com.sktelecom.Selmedor.Main.widget.DAYREPEAT";
    /**
     * Fixed request codes for the daily and page alarms, shared by every instance, so the same
     * PendingIntent is found again whichever instance armed it.
     */
    public static final int DAY_REPEAT_REQUEST = 7450;
    public static final int PAGE_REPEAT_REQUEST = 7451;
    public static final int MAX_PAGE_COUNT = 3;
    /**
     * A receiver gets a fresh instance for each broadcast, so this value does not carry over
     * between broadcasts; PAGE_ACTION takes it from the tapped dot or reloads it from
     * WidgetPreferences.
     */
    private int pageIndex = 0;

    /**
     * The written file is only logged here; updateProductView decodes it later on renders made
     * without the network.
     */
    private Response.Listener<File> createFileListener(final Context context, final int widgetId) {
        return new Response.Listener<File>() {
            @Override
            public void onResponse(File file) {
                AppLog.d("file write=" + file.toString());
            }
        };
    }

    /**
     * Completes a network render: the thumbnail is added to the views that updateWidgetViews
     * cached for this instance, and only then is the instance updated, so text and image appear in
     * one push.
     */
    private Response.Listener<Bitmap> createThumbnailListener(final Context context, final int widgetId) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                RemoteViewsCache remoteViewsCache = RemoteViewsCache.getInstance();
                RemoteViews views = remoteViewsCache.getRemoteViews(widgetId);
                views.setImageViewBitmap(R.id.widget_thumb_iv, bitmap);

                pushWidgetUpdate(context, widgetId, views);
            }
        };
    }

    private Response.ErrorListener createErrorListener(final Context context, final int widgetId) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("error=" + error.getMessage());
                // The prepared views still go out, without the thumbnail.
                pushWidgetUpdate(context, widgetId, RemoteViewsCache.getInstance().getRemoteViews(widgetId));
            }
        };
    }

    /**
     * Used for price and thumbnail-file requests; a failure only logs, leaving the widget's
     * current look and any alarms as they are.
     */
    private Response.ErrorListener createRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d("error=" + error.getMessage());
            }
        };
    }

    /**
     * Handles a fresh price list for the given ids. Alarms are armed before rendering, and the raw
     * response is stored before updateWidgetViews so that later PAGE_ACTION renders can parse the
     * same list without a request.
     */
    private Response.Listener<String> createPriceListener(final Context appContext, final AppWidgetManager appWidgetManager, final int[] widgetIds) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // With no ids, nothing is armed, stored or drawn.
                if (widgetIds == null || widgetIds.length == 0) {
                    return;
                }

                AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(appContext, WidgetType2.class);
                intent.setAction(PAGE_ACTION);
                // The page alarm has a fixed request code, like the daily one, so one alarm drives
                // every instance: a page broadcast redraws all ids.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[widgetIds.length - 1]);
                // Checked first so that later responses (onUpdate for a new instance, the daily
                // refresh) don't re-arm and restart a running schedule.
                if(!AlarmHelper.getInstance().isAlarmSetting(appContext, PAGE_REPEAT_REQUEST, intent)) {
                    PendingIntent pagePendingIntent = PendingIntent.getBroadcast(appContext, PAGE_REPEAT_REQUEST, intent, 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 5);

                    // The first page turn comes 5 seconds after this response, then one every 5000
                    // ms, waking the device.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5 * 1000, pagePendingIntent);
                }

                Intent dayRepeatIntent = new Intent(appContext, WidgetType2.class);
                dayRepeatIntent.setAction(DAY_REPEAT_ACTION);
                dayRepeatIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[widgetIds.length - 1]);

                if(!AlarmHelper.getInstance().isAlarmSetting(appContext, DAY_REPEAT_REQUEST, dayRepeatIntent)) {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, DAY_REPEAT_REQUEST, dayRepeatIntent, 0);
                    Calendar dayCalendar = Calendar.getInstance();
                    dayCalendar.setTimeInMillis(System.currentTimeMillis());
                    dayCalendar.add(Calendar.HOUR_OF_DAY, 24);
                    // The first refresh comes 24 hours from now and repeats every 86,400,000 ms;
                    // each firing requests the list again through DAY_REPEAT_ACTION.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, dayCalendar.getTimeInMillis(), 1000 * 60 * 60 * 24, pendingIntent);
                }

                WidgetPreferences.setWidget2Json(appContext, response);

                updateWidgetViews(appContext, appWidgetManager, widgetIds, response, true);
            }
        };
    }

    /**
     * Returns the ids of every placed instance of this provider, or null if the lookup throws;
     * callers pass null on to updateWidgetViews, which then draws nothing.
     */
    private int[] getWidgetIds(Context context, int widgetId) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetType2.class);
            return appWidgetManager.getAppWidgetIds(thisWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fills the name and price into the views cached for widgetId, so setRemoteViews must have run
     * for that id first. Each call ends in one push for the instance: directly when drawing from
     * the cache file, or from the thumbnail success or error listener on a network render.
     */
    private void updateProductView(final Context context, String productName, String price, String imageUrl, int widgetId, boolean isNetwork) {
        RemoteViewsCache remoteViewsCache = RemoteViewsCache.getInstance();
        RemoteViews views = remoteViewsCache.getRemoteViews(widgetId);
        views.setTextViewText(R.id.widget_product_name_tv, productName);
        // Drops the currency character from the price text, e.g. "12,000원" becomes "12,000"; the
        // layout's separate won view is made visible in updateWidgetViews.
        if (price.contains("원")) {
            price = price.replace("원", "");
        }

        views.setTextViewText(R.id.widget_current_price_tv, price);

        if (isNetwork) {
            SpecialPriceLoader.getInstance().requestSpecialPriceThumbnail(context, imageUrl, createThumbnailListener(context, widgetId), createErrorListener(context, widgetId));
        } else {
            // Reads the file written for this page by the last network render, e.g. page 1 reads
            // "<external cache>/1".
            views.setImageViewBitmap(R.id.widget_thumb_iv, BitmapFactory.decodeFile(context.getExternalCacheDir() + "/" + pageIndex));
            pushWidgetUpdate(context, widgetId, views);
        }
    }

    /**
     * Draws every id in widgetIds from a JSON list. With isNetwork true, thumbnails are
     * downloaded: all pages to files, and the current page for display. With false, images come
     * from those files and no request is made.
     */
    private void updateWidgetViews(final Context context, AppWidgetManager appWidgetManager, int[] widgetIds, String response, boolean isNetwork) {
        if (widgetIds == null) {
            return;
        }

        SpecialPriceList specialPriceList = new Gson().fromJson(response, SpecialPriceList.class);

        // A null parse, as when nothing has been stored yet, and an empty list both fall back to a
        // bare layout with only the logo, search and voice buttons wired.
        if (specialPriceList == null || specialPriceList.size() == 0) {
            AppLog.d("SpecialPriceList is 0");
            for (int i = 0; i < widgetIds.length; i++) {

                // Fresh views per instance, so no product text or dots from an earlier render
                // remain.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_type2);
                Intent logoIntent = new Intent(context, IntroActivity.class);
                logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent logoPendingIntent = PendingIntent.getActivity(context, R.id.widget_logo_iv, logoIntent, 0);

                Intent searchIntent = new Intent(context, NewHomeActivity.class);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                searchIntent.putExtra("request", "search");

                PendingIntent searchPendingIntent = PendingIntent.getActivity(context, R.id.widget_search_iv, searchIntent, 0);

                Intent voiceIntent = new Intent(context, NewHomeActivity.class);
                voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                voiceIntent.putExtra("request", "voice");

                PendingIntent voicePendingIntent = PendingIntent.getActivity(context, R.id.widget_voice_iv, voiceIntent, 0);

                views.setOnClickPendingIntent(R.id.widget_search_iv, searchPendingIntent);
                views.setOnClickPendingIntent(R.id.widget_voice_iv, voicePendingIntent);
                views.setOnClickPendingIntent(R.id.widget_logo_iv, logoPendingIntent);
                pushWidgetUpdate(context, widgetIds[i], views);
            }
            return;
        }

        // Caps the carousel: a list of five products yields three pages and three dots, while two
        // products yield two.
        int listSize = Math.min(specialPriceList.size(), MAX_PAGE_COUNT);

        // Wraps after the last page. With listSize 3 the stored value runs 1, 2, 3, and 3 wraps
        // back to page 0.
        if (pageIndex >= listSize) {
            pageIndex = 0;
        }

        // Storing pageIndex + 1 is what advances the carousel; a tap on dot 1 stores 2, so the
        // next alarm tick moves on to page 2.
        WidgetPreferences.setWidget2PageCount(context, pageIndex + 1);

        for (int i = 0; i < widgetIds.length; i++) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_type2);

            Intent logoIntent = new Intent(context, IntroActivity.class);
            logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent logoPendingIntent = PendingIntent.getActivity(context, R.id.widget_logo_iv, logoIntent, 0);

            Intent searchIntent = new Intent(context, NewHomeActivity.class);
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            searchIntent.putExtra("request", "search");

            PendingIntent searchPendingIntent = PendingIntent.getActivity(context, R.id.widget_search_iv, searchIntent, 0);

            Intent voiceIntent = new Intent(context, NewHomeActivity.class);
            voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            voiceIntent.putExtra("request", "voice");

            PendingIntent voicePendingIntent = PendingIntent.getActivity(context, R.id.widget_voice_iv, voiceIntent, 0);

            // The search URL comes from the stored URL action data when it has a non-empty search
            // entry; otherwise the built-in default stays.
            UrlActionData urlActionData = WidgetPreferences.getUrlActionList(context);

            String searchUrl = "http://search.shop.example/mobile/dsearch.php";
            if (urlActionData != null) {
                if (!TextUtils.isEmpty(urlActionData.getSearch())) {
                    searchUrl = urlActionData.getSearch();
                }
            }

            HashMap<String, String> params = new HashMap<String, String>();
            // Only the mobile search index page gets the extra division=product parameter; any
            // other search URL gets just the keyword.
            if ("http://m.shop.example/search/index.html".equals(searchUrl)) {
                params.put("division", "product");
            }

            // The keyword is the current page's product name, so the "more" link searches for the
            // product now on screen.
            params.put("keyword", specialPriceList.get(pageIndex).getProductName());

            UrlIntentBuilder urlIntentBuilder = new UrlIntentBuilder(context, NewHomeActivity.class);
            String url = UrlParamUtils.appendUriParameter(searchUrl, params, null);
            urlIntentBuilder.addExtraUrl(url);
            urlIntentBuilder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the link follows the page now shown.
            PendingIntent moreLinkPendingIntent = PendingIntent.getActivity(context, R.id.widget_more_tv, urlIntentBuilder.create(), PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_search_iv, searchPendingIntent);
            views.setOnClickPendingIntent(R.id.widget_voice_iv, voicePendingIntent);
            views.setOnClickPendingIntent(R.id.widget_logo_iv, logoPendingIntent);
            views.setOnClickPendingIntent(R.id.widget_more_tv, moreLinkPendingIntent);

            // These price views are set visible only on this path; the empty-list branch leaves
            // them as the layout defines them.
            views.setViewVisibility(R.id.widget_more_tv, View.VISIBLE);
            views.setViewVisibility(R.id.widget_won_tv, View.VISIBLE);
            views.setViewVisibility(R.id.widget_lowest_price_tv, View.VISIBLE);

            // Clears the dot container so that exactly listSize dots follow, one per page.
            views.removeAllViews(R.id.widget_page_layout_ll);

            int p;
            for (p = 0; p < listSize; p++) {
                // Each dot sends PAGE_ACTION with its page number in "seq". Request code p keeps
                // the dots' PendingIntents apart, since extras don't count in matching, and
                // FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
                Intent pageIntent = new Intent(context, WidgetType2.class);
                pageIntent.setAction(PAGE_ACTION);
                pageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
                pageIntent.putExtra("seq", p);

                RemoteViews pageView = new RemoteViews(context.getPackageName(), R.layout.widget_page_item);
                pageView.setOnClickPendingIntent(R.id.widget_page_item_iv, PendingIntent.getBroadcast(context, p, pageIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // The dot for the shown page gets the "on" drawable and the rest get "off".
                if (pageIndex == p) {
                    pageView.setImageViewResource(R.id.widget_page_item_iv, R.drawable.widget_paging_on);
                } else {
                    pageView.setImageViewResource(R.id.widget_page_item_iv, R.drawable.widget_paging_off);
                }

                views.addView(R.id.widget_page_layout_ll, pageView);

                // A network render downloads every page's small image, not just the current one,
                // into a file named by the page number, e.g. page 2 to "<external cache>/2", which
                // later page turns decode.
                if (isNetwork) {
                    String path = context.getExternalCacheDir().toString();
                    String thumbnailUrl = "http:" + specialPriceList.get(p).getImage().getSmall();

                    SpecialPriceLoader.getInstance().requestSpecialPriceThumbnailFileWrite(context, thumbnailUrl, path, p + "", createFileListener(context, widgetIds[i]), createRequestErrorListener());
                }
            }

            // Caches this instance's views before updateProductView and the thumbnail listeners
            // read them back by id.
            RemoteViewsCache remoteViewsCache = RemoteViewsCache.getInstance();
            remoteViewsCache.setRemoteViews(widgetIds[i], views);

            // The current page's image URL, passed on for the network thumbnail request.
            String thumbnailUrl = "http:" + specialPriceList.get(pageIndex).getImage().getSmall();

            // The body's request code below is 10 * listSize (30 for three pages), which keeps it
            // apart from the dot codes 0 to listSize - 1.
            Intent productIntent = new Intent(context, WidgetType2.class);
            productIntent.setAction(PRODUCT_ACTION);
            productIntent.putExtra("productCode", specialPriceList.get(pageIndex).getProductCode());

            // p equals listSize here, after the page loop
            views.setOnClickPendingIntent(R.id.widget_body_layout, PendingIntent.getBroadcast(context, 10 * p, productIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Name, lowest price and image all come from the current page's entry; this call
            // performs the instance's push.
            updateProductView(context, specialPriceList.get(pageIndex).getProductName(), specialPriceList.get(pageIndex).getMinPrice(), thumbnailUrl, widgetIds[i], isNetwork);

        }
    }

    /**
     * Pushes the full views for one instance, replacing what it showed.
     */
    private void pushWidgetUpdate(Context context, int widgetId, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Cancels both alarms once no instance remains. Extras are ignored in matching, so action,
     * component and request code alone find them. Both request codes are shared by all instances,
     * so the alarms stay while any instance is left.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The lookup of instances still placed decides whether the shared alarms go; a null result
        // counts as none left.
        int[] remainingIds = getWidgetIds(context, 0);
        boolean lastDeleted = remainingIds == null || remainingIds.length == 0;
        // Every pass rebuilds the same two PendingIntents, since only the extras differ between
        // passes, so the first pass cancels the alarms and later passes repeat it.
        for (int i = 0; lastDeleted && i < appWidgetIds.length; i++) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, WidgetType2.class);
            intent.setAction(PAGE_ACTION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

            Intent dayIntent = new Intent(context, WidgetType2.class);
            dayIntent.setAction(DAY_REPEAT_ACTION);
            dayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

            PendingIntent pagePendingIntent = PendingIntent.getBroadcast(context, PAGE_REPEAT_REQUEST, intent, 0);
            am.cancel(pagePendingIntent);
            // Cancelling the PendingIntent as well as the alarm removes it from the system, not
            // only from AlarmManager.
            pagePendingIntent.cancel();

            PendingIntent dayPendingIntent = PendingIntent.getBroadcast(context, DAY_REPEAT_REQUEST, dayIntent, 0);
            am.cancel(dayPendingIntent);
            dayPendingIntent.cancel();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Custom actions are handled here; super.onReceive below still dispatches the standard
        // widget broadcasts to onUpdate and onDeleted.
        if (PAGE_ACTION.equals(action)) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            // A tapped dot names its page; the alarm restores the page stored by the previous render.
            pageIndex = intent.getIntExtra("seq", WidgetPreferences.getWidget2PageCount(context));

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = getWidgetIds(context, widgetId);

            // Redraws all instances from the stored JSON with no network request; images come from
            // the cache files.
            updateWidgetViews(context, appWidgetManager, widgetIds, WidgetPreferences.getWidget2Json(context), false);
        } else if (PRODUCT_ACTION.equals(action)) {
            // Sent by a tap on the product body; the code comes from the extra set in
            // updateWidgetViews.
            String productCode = intent.getStringExtra("productCode");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("code", productCode);

            String url = UrlParamUtils.appendUriParameter("http://m.shop.example/product/product.html", params, null);

            UrlIntentBuilder urlIntentBuilder = new UrlIntentBuilder(context, NewHomeActivity.class);
            urlIntentBuilder.addExtraUrl(url);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
            urlIntentBuilder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(urlIntentBuilder.create());
        } else if (DAY_REPEAT_ACTION.equals(action)) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            int[] widgetIds = getWidgetIds(context, widgetId);

            // Same request as onUpdate, but for every placed instance; its listener stores the new
            // list and rerenders with fresh thumbnails.
            SpecialPriceLoader.getInstance().requestSpecialPrice(context, createPriceListener(context, appWidgetManager, widgetIds), createRequestErrorListener());
            AppLog.d("DAY_REPEAT_ACTION, id=" + widgetId);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Only the ids the system passes are redrawn by this response, though the alarms it arms
        // cover all instances.
        SpecialPriceLoader.getInstance().requestSpecialPrice(context, createPriceListener(context, appWidgetManager, appWidgetIds), createRequestErrorListener());
    }

}
