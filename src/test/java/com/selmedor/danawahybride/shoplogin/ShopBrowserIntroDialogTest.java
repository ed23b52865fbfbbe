package com.selmedor.danawahybride.shoplogin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.selmedor.danawahybride.NewHomeActivity;
import com.selmedor.danawahybride.NewSettingActivity;
import com.sktelecom.Selmedor.Main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shows both variants of the shop browser intro dialog on a NewHomeActivity and checks their
 * styled texts and three clickable views: declining and closing only dismiss, while login
 * dismisses and starts NewSettingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopBrowserIntroDialogTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity, shared by
     * every dialog it shows.
     */
    private final Activity activity = Robolectric.buildActivity(NewHomeActivity.class).setup().get();

    private void showAndClick(boolean noTitle, int id) {
        Dialog d = noTitle ? new ShopBrowserIntroDialog_NoTitle(activity) : new ShopBrowserIntroDialog(activity);
        d.show();
        assertTrue(d.isShowing());
        Spanned no = (Spanned) d.<TextView>findViewById(R.id.id_txtview_no_browser).getText();
        // The first underline must cover the whole decline text; the array lookup fails if there
        // is none.
        UnderlineSpan u = no.getSpans(0, no.length(), UnderlineSpan.class)[0];
        assertEquals(no.length(), no.getSpanEnd(u) - no.getSpanStart(u));
        Spanned lead = (Spanned) d.<TextView>findViewById(R.id.id_txtview_popup_contents_txt).getText();
        // The lead text is the string resource followed by a fixed phrase; its colour span starts
        // where the resource ends and runs 14 characters, in the opaque colour 0xff2964e0.
        ForegroundColorSpan c = lead.getSpans(0, lead.length(), ForegroundColorSpan.class)[0];
        String own = activity.getString(R.string.browser_popup_contents);
        assertEquals(own + "로그인 없이 편리하게 쇼핑하세요!", lead.toString());
        assertEquals(0xff2964e0, c.getForegroundColor());
        assertEquals(own.length(), lead.getSpanStart(c));
        assertEquals(own.length() + 14, lead.getSpanEnd(c));
        d.findViewById(id).performClick();
        // Idling lets any posted dismissal run before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
    }

    @Test
    public void bothVariantsShowAndCloseOnNoThanksAndClose() {
        for (boolean noTitle : new boolean[] {false, true}) {
            showAndClick(noTitle, R.id.id_txtview_no_browser);
            showAndClick(noTitle, R.id.dialog_iv_close);
            // getNextStartedActivity removes what it returns, so null here means neither click
            // started anything.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void loginOpensSettingsAndCloses() {
        for (boolean noTitle : new boolean[] {false, true}) {
            showAndClick(noTitle, R.id.id_btn_gologin);
            // The login intent is resolved through the package manager, so it may be explicit or
            // implicit as long as it lands on NewSettingActivity.
            assertEquals(NewSettingActivity.class.getName(), activity.getPackageManager()
                    .resolveActivity(shadowOf(activity).getNextStartedActivity(), 0).activityInfo.name);
        }
    }
}
