/*
 * Popup dialog built from the dialog_browser_popup layout. It underlines the browser_no_thanks
 * text and appends a sentence whose first characters are colored blue to the contents text.
 * ButterKnife.bind fills the annotated fields and wires clicks on three views to onClick through
 * ShopBrowserIntroDialog_ViewBinding. The login button opens NewSettingActivity, and every handled
 * click ends by dismissing the dialog. A listener can be stored and read back, but its interface
 * declares no methods.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selmedor.danawahybride.NewSettingActivity;
import com.sktelecom.Selmedor.Main.R;

public class ShopBrowserIntroDialog extends AppCompatDialog {

    @BindView(R.id.id_txtview_no_browser)
    TextView mIdTxtviewNoBrowser;
    @BindView(R.id.id_txtview_popup_contents_txt)
    TextView mIdTxtviewPopupContentsTxt;
    @BindView(R.id.dialog_iv_close)
    ImageView mDialog_iv_close;

    @BindView(R.id.id_layout_dialog)
    RelativeLayout mId_layout_dialog;

    @BindView(R.id.id_txtview_popup_title)
    TextView mIdTxtviewPopupTitle;

    public Context mContext;
    private DialogClickListener dialogClickListener;


    public ShopBrowserIntroDialog(@NonNull Context context) {
        super(context, R.style.DialogNoTitle);

        mContext = context;
        setContentView(R.layout.dialog_browser_popup);

        // Must follow setContentView: the binding looks the views up in the window's decor view,
        // and findRequiredView throws if a required id is not there yet.
        ButterKnife.bind(this);

        SpannableString spannableString = new SpannableString(mContext.getResources().getString(R.string.browser_no_thanks));
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        // Spans the whole resource string, so the entire no-thanks label is underlined.
        spannableString.setSpan(underlineSpan, 0, spannableString.length() ,0);
        mIdTxtviewNoBrowser.setText(spannableString);

        SpannableStringBuilder highlightedText = new SpannableStringBuilder("로그인 없이 편리하게 쇼핑하세요!");
        // Colors characters 0 to 14 of the literal. If the literal is shortened, this end index
        // must be updated or setSpan throws.
        highlightedText.setSpan(new ForegroundColorSpan(Color.parseColor("#2964e0")), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append adds the text after whatever the layout already put in the view instead of
        // replacing it.
        mIdTxtviewPopupContentsTxt.append(highlightedText);
    }

    public DialogClickListener getOnDialogClick(){return this.dialogClickListener;}

    @OnClick({R.id.id_txtview_no_browser, R.id.dialog_iv_close, R.id.id_btn_gologin })
    public void onClick(View v) {

        // For the two close-style views the switch already dismisses; for the login button the
        // dismiss after the switch closes the dialog once the activity has been started.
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
     * Returns this so the call can be chained with construction and show.
     */
    public ShopBrowserIntroDialog setOnDialogClick(DialogClickListener dialogClick){
        this.dialogClickListener = dialogClick;
        return this;
    }

    @Override
    public void show() {
        // Exceptions from super.show, such as WindowManager.BadTokenException when the owning
        // activity's window is gone, are printed, and the dialog just does not appear.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
