/*
 * Follows the launcher path with local shop and speech servers running: the package's launch
 * intent must name IntroActivity, IntroActivity must start NewHomeActivity, and that screen's
 * WebView must load HOME_URL.
 */
package com.selmedor.danawahybride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import com.selmedor.stubs.ShopServer;
import com.selmedor.stubs.SpeechServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheShopHomePage() throws Exception {
        // The start runs with the stand-in servers on this machine and the app's settings on them.
        ShopServer shop = new ShopServer(File.createTempFile("specialPrice", ".json"));
        // The server addresses go into system properties before launch builds any activity.
        SpeechServer speech = new SpeechServer();
        System.setProperty("shop.server.url", shop.url());
        System.setProperty("speech.server.url", speech.url());
        try {
            launch();
        } finally {
            shop.stop();
            speech.stop();
        }
    }

    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());

        // setup takes IntroActivity through create, start and resume; the next started activity is
        // the one it opened during that.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(NewHomeActivity.class.getName(), home.getComponent().getClassName());

        NewHomeActivity activity = Robolectric.buildActivity(NewHomeActivity.class, home).setup().get();
        // The WebView is expected as the first child of the content view; the cast fails if the
        // layout puts something else there.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Started " + activity.getLocalClassName() + ", showing " + shadowOf(webView).getLastLoadedUrl());
        assertEquals(NewHomeActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
    }
}
