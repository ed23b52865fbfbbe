/*
 * Popup dialog built from the dialog_browser_popup_notitle layout, with no separate title view
 * bound. The constructor underlines the browser_no_thanks text and appends a partly blue sentence
 * to the contents text. ButterKnife.bind wires the fields and clicks through
 * ShopBrowserIntroDialog_NoTitle_ViewBinding. Clicking the login button starts NewSettingActivity,
 * and every handled click dismisses the dialog.
 */
package com.selmedor.danawahybride.shoplogin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selmedor.danawahybride.NewSettingActivity;
import com.sktelecom.Selmedor.Main.R;

public class ShopBrowserIntroDialog_NoTitle extends AppCompatDialog {

    @BindView(R.id.id_txtview_no_browser)
    TextView mIdTxtviewNoBrowser;
    @BindView(R.id.id_txtview_popup_contents_txt)
    TextView mIdTxtviewPopupContentsTxt;
    @BindView(R.id.dialog_iv_close)
    ImageView mDialog_iv_close;


    public Context mContext;
    private DialogClickListener dialogClickListener;


    public ShopBrowserIntroDialog_NoTitle(@NonNull Context context) {
        super(context, R.style.DialogNoTitle);

        mContext = context;
        setContentView(R.layout.dialog_browser_popup_notitle);

        // Runs after setContentView because binding searches the decor view, and a missing
        // required view makes it throw.
        ButterKnife.bind(this);

        SpannableString spannableString = new SpannableString(mContext.getResources().getString(R.string.browser_no_thanks));
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, 0, spannableString.length() ,0);
        mIdTxtviewNoBrowser.setText(spannableString);

        SpannableStringBuilder highlightedText = new SpannableStringBuilder("로그인 없이 편리하게 쇼핑하세요!");
        // Colors UTF-16 characters 0 up to but not including 14 of the literal.
        // Exclusive-exclusive means text later inserted at either edge of the range does not take
        // the color.
        highlightedText.setSpan(new ForegroundColorSpan(Color.parseColor("#2964e0")), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mIdTxtviewPopupContentsTxt.append(highlightedText);
    }

    public DialogClickListener getOnDialogClick(){return this.dialogClickListener;}

    @OnClick({R.id.id_txtview_no_browser, R.id.dialog_iv_close, R.id.id_btn_gologin })
    public void onClick(View v) {

        // No-thanks and close just dismiss; the login button starts the settings screen first,
        // then the dismiss after the switch closes the dialog as well.
        switch (v.getId()) {

            case R.id.id_txtview_no_browser:
                dismiss();
                break;
            case R.id.dialog_iv_close:
                dismiss();
                break;

            case R.id.id_btn_gologin:
                // 설정 메인 화면으로 이동
                Intent intent = new Intent(mContext,  NewSettingActivity.class);
                mContext.startActivity(intent);
                break;

        }
        dismiss();
    }

    public interface DialogClickListener {
    }

    /**
     * Returns this to allow chaining; the stored listener is only read back through
     * getOnDialogClick.
     */
    public ShopBrowserIntroDialog_NoTitle setOnDialogClick(DialogClickListener dialogClick){
        this.dialogClickListener = dialogClick;
        return this;
    }

    @Override
    public void show() {
        // A failure in super.show, for example a BadTokenException after the host activity has
        // gone away, is printed, and the dialog stays hidden instead of crashing.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
