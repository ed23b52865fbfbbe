package com.selmedor.danawahybride.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedor.danawahybride.IntroActivity;
import com.selmedor.danawahybride.NewHomeActivity;
import com.selmedor.stubs.ShopServer;
import com.sktelecom.Selmedor.Main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Drives both home-screen widget providers under Robolectric against a local ShopServer that
 * serves a generated product list and PNG thumbnails from a temp folder. Each test binds widget ID
 * to a provider, delivers an update broadcast to its onReceive, waits while idling the main looper
 * for the rendered views, and then inspects or clicks them through the widget manager's shadow.
 * Page alarms are fired by hand to walk the pages, and deletion broadcasts check when the shared
 * alarms are cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The widget id bound in every test; a second instance uses ID + 1.
     */
    private static final int ID = 5;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Alarm shadow used to count, fire and read the intervals of the widgets' alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private File dir;
    private ShopServer server;

    /**
     * Stops the server of whichever test started one; tests that never call serve leave it null.
     */
    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Serves n items: "Item p", "1p,300원", code 10p, thumbnail p.png of (10 + p) px square. */
    private void serve(int n) throws Exception {
        // Example for p = 1: code 101, name Item 1, price 11,300원 and an 11 px square thumbnail
        // 1.png, so thumbWidth tells pages apart; the image path is the server URL minus its first
        // five characters plus /1.png.
        dir = Files.createTempDirectory("shop").toFile();
        server = new ShopServer(new File(dir, "list.json"));
        String json = "";
        for (int p = 0; p < n; p++) {
            ImageIO.write(new BufferedImage(10 + p, 10 + p, BufferedImage.TYPE_INT_RGB), "png", new File(dir, p + ".png"));
            json += (p == 0 ? "" : ",") + "{\"productCode\":\"10" + p + "\",\"productName\":\"Item " + p + "\",\"minPrice\":\"1" + p
                    + ",300원\",\"image\":{\"small\":\"" + server.url().substring(5) + "/" + p + ".png\"}}";
        }
        // With n = 0 this writes an empty list.
        Files.write(new File(dir, "list.json").toPath(), ("{\"list\":[" + json + "]}").getBytes("UTF-8"));
        System.setProperty("shop.server.url", server.url());
    }

    private void update(android.appwidget.AppWidgetProvider provider) {
        // Binding is allowed first so bindAppWidgetIdIfAllowed succeeds; the update is then
        // delivered straight to the provider's onReceive.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(ID, new ComponentName(app, provider.getClass()));
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ID}));
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of idling plus a 25 ms sleep, about ten seconds, then an assert so a
        // timeout fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        // Finds the view in what the manager last rendered for ID, so every lookup reflects the
        // newest update.
        return shadowOf(manager).getViewFor(ID).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int thumbWidth() {
        return ((BitmapDrawable) ((ImageView) view(R.id.widget_thumb_iv)).getDrawable()).getBitmap().getWidth();
    }

    /** Clicks the view and answers the activity it starts. */
    private Intent click(int id) {
        // Clicking fires the view's pending intent; idling runs it, and the started activity is
        // taken off the application's queue.
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Page shown, and which dot is on. */
    private void assertPage(int page) {
        assertEquals("Item " + page, text(R.id.widget_product_name_tv));
        // Thumbnail p is 10 + p px wide, so the width proves the right image was drawn.
        assertEquals(10 + page, thumbWidth());
        ViewGroup dots = (ViewGroup) view(R.id.widget_page_layout_ll);
        // Four items are served but three dots are expected, so the widget shows three pages, with
        // only the dot of the given page on.
        assertEquals(3, dots.getChildCount());
        for (int p = 0; p < 3; p++) {
            ImageView dot = dots.getChildAt(p).findViewById(R.id.widget_page_item_iv);
            assertEquals(p == page ? R.drawable.widget_paging_on : R.drawable.widget_paging_off, shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    /** The update drew page 0 with its thumbnail and saved the three thumbnails. */
    private void updateType2() throws Exception {
        // Done when thumbnails 0 to 2 sit in the external cache dir under names 0, 1 and 2 with
        // the same byte lengths as the served files, and the page 0 image is drawn.
        serve(4);
        update(new WidgetType2());
        final File cache = app.getExternalCacheDir();
        await(() -> {
            for (int p = 0; p < 3; p++) {
                if (new File(cache, "" + p).length() != new File(dir, p + ".png").length()) return false;
            }
            return shadowOf(manager).getViewFor(ID) != null && ((ImageView) view(R.id.widget_thumb_iv)).getDrawable() != null;
        });
    }

    @Test
    public void type1ButtonsOpenIntroSearchAndVoice() {
        // Logo opens IntroActivity, search opens NewHomeActivity with request search, and voice
        // starts an intent with request voice.
        update(new WidgetType1());
        assertEquals(IntroActivity.class.getName(), click(R.id.widget_logo_iv).getComponent().getClassName());
        Intent search = click(R.id.widget_search_iv);
        assertEquals(NewHomeActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("search", search.getStringExtra("request"));
        assertEquals("voice", click(R.id.widget_voice_iv).getStringExtra("request"));
    }

    @Test
    public void type2UpdateDrawsFirstPageArmsAlarmsAndDeleteCancelsThem() throws Exception {
        updateType2();
        assertPage(0);
        // Price 10,300원 of item 0 is split: the number goes in the price text and the won sign in
        // its own visible view.
        assertEquals("10,300", text(R.id.widget_current_price_tv));
        assertEquals(View.VISIBLE, view(R.id.widget_won_tv).getVisibility());
        // More opens a search for the product name, encoded Item+0; the body opens NewHomeActivity
        // on the product page with code 100.
        assertEquals("http://search.shop.example/mobile/dsearch.php?keyword=Item+0", click(R.id.widget_more_tv).getStringExtra("url"));
        Intent product = click(R.id.widget_body_layout);
        assertEquals(NewHomeActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("http://m.shop.example/product/product.html?code=100", product.getStringExtra("url"));

        // Two alarms after the first update: one repeating every 5 seconds and one daily.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(5000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(24 * 3600 * 1000, alarms.getScheduledAlarms().get(1).getIntervalMs());

        // A second instance shares both alarms, which stay until the last instance goes.
        manager.bindAppWidgetIdIfAllowed(ID + 1, new ComponentName(app, WidgetType2.class));
        // Updating a second instance adds no alarms.
        new WidgetType2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ID + 1}));
        await(() -> shadowOf(manager).getViewFor(ID + 1) != null);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (int id : new int[]{ID + 1, ID}) {
            shadowOf(manager).bindAppWidgetId(id, new ComponentName("host", "Removed")); // the host lets it go
            new WidgetType2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            // Deleting ID + 1 keeps both alarms; deleting ID, the last WidgetType2 instance,
            // cancels both.
            assertEquals(id == ID ? 0 : 2, alarms.getScheduledAlarms().size());
        }
    }

    @Test
    public void pageAlarmRedrawsFromStoredListOfflineAndWraps() throws Exception {
        updateType2();
        // With the server stopped, each redraw must come from the stored list and cached
        // thumbnails.
        server.stop();
        for (int page : new int[]{1, 2, 0}) {
            // Each firing of the alarm due next advances a page: 1, 2, then back to 0 after the
            // third page.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            assertPage(page);
        }
    }

    @Test
    public void emptyListDrawsOnlyTheButtons() throws Exception {
        serve(0);
        update(new WidgetType2());
        await(() -> shadowOf(manager).getViewFor(ID) != null);
        // No items: no dots, and the more link, won sign and lowest price are hidden, while the
        // search button still sends request search.
        assertEquals(0, ((ViewGroup) view(R.id.widget_page_layout_ll)).getChildCount());
        for (int id : new int[]{R.id.widget_more_tv, R.id.widget_won_tv, R.id.widget_lowest_price_tv}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertEquals("search", click(R.id.widget_search_iv).getStringExtra("request"));
    }
}
