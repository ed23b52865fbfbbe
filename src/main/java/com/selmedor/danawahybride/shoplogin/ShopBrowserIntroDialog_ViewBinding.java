/*
 * Connects ShopBrowserIntroDialog to its views for ButterKnife. The constructor finds five
 * required views by id, assigns them to the dialog's annotated fields, and attaches debouncing
 * click listeners to the no-thanks text, the close image and the login button, each forwarding to
 * the dialog's onClick. unbind clears those fields and listeners. It works only once: target is
 * nulled first, so a second call throws IllegalStateException.
 */
package com.selmedor.danawahybride.shoplogin;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sktelecom.Selmedor.Main.R;

public class ShopBrowserIntroDialog_ViewBinding implements Unbinder {
    private ShopBrowserIntroDialog target;

    private View noBrowserView;
    private View closeView;
    private View loginView;

    @UiThread
    public ShopBrowserIntroDialog_ViewBinding(ShopBrowserIntroDialog target) {
        // Binds against the dialog window's decor view, which only holds the layout after
        // setContentView.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ShopBrowserIntroDialog_ViewBinding(final ShopBrowserIntroDialog target, View source) {
        this.target = target;

        View view;
        // The description string appears in the exception findRequiredView throws when the id is
        // missing, naming both the field and the click method that need it.
        view = Utils.findRequiredView(source, R.id.id_txtview_no_browser, "field 'mIdTxtviewNoBrowser' and method 'onClick'");
        target.mIdTxtviewNoBrowser = Utils.castView(view, R.id.id_txtview_no_browser, "field 'mIdTxtviewNoBrowser'", TextView.class);
        this.noBrowserView = view;
        // The debouncing listener ignores clicks until the main looper re-enables them, so a rapid
        // double tap calls onClick once and opens the settings screen once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mIdTxtviewPopupContentsTxt = Utils.findRequiredViewAsType(source, R.id.id_txtview_popup_contents_txt, "field 'mIdTxtviewPopupContentsTxt'", TextView.class);
        // The layout and title views are only stored in fields; they get no click handling.
        target.mId_layout_dialog = Utils.findRequiredViewAsType(source, R.id.id_layout_dialog, "field 'mId_layout_dialog'", RelativeLayout.class);
        target.mIdTxtviewPopupTitle = Utils.findRequiredViewAsType(source, R.id.id_txtview_popup_title, "field 'mIdTxtviewPopupTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.dialog_iv_close, "field 'mDialog_iv_close' and method 'onClick'");
        target.mDialog_iv_close = Utils.castView(view, R.id.dialog_iv_close, "field 'mDialog_iv_close'", ImageView.class);
        this.closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // The login button is bound only for its click, so it is kept in loginView just to let
        // unbind remove the listener.
        view = Utils.findRequiredView(source, R.id.id_btn_gologin, "method 'onClick'");
        this.loginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ShopBrowserIntroDialog target = this.target;
        // A binding that has already been cleared refuses to clear again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIdTxtviewNoBrowser = null;
        target.mIdTxtviewPopupContentsTxt = null;
        target.mId_layout_dialog = null;
        target.mIdTxtviewPopupTitle = null;
        target.mDialog_iv_close = null;

        // The click listeners hold the dialog, so removing them leaves the views without a
        // reference to it once unbound.
        this.noBrowserView.setOnClickListener(null);
        this.noBrowserView = null;
        this.closeView.setOnClickListener(null);
        this.closeView = null;
        this.loginView.setOnClickListener(null);
        this.loginView = null;
    }
}
