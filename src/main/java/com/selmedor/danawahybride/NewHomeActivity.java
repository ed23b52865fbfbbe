package com.selmedor.danawahybride;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmedor.danawahybride.uri.UrlParamUtils;
import com.selmedor.danawahybride.util.IntentHelper;

import java.util.Collections;

/**
 * The home screen: a web view of the shop's mobile site. It opens the URL that an intent hands it,
 * the search page for "request" = "search", or the voice search screen for "request" = "voice",
 * searching the keyword that comes back.
 */
public class NewHomeActivity extends Activity {

    public static final String HOME_URL = "http://m.shop.example/";
    public static final String SEARCH_URL = "http://search.shop.example/mobile/dsearch.php";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(IntentHelper.EXTRA_URL);
        String request = getIntent().getStringExtra("request");
        if ("search".equals(request)) {
            url = SEARCH_URL;
        }
        webView.loadUrl(url != null ? url : HOME_URL);
        if ("voice".equals(request)) {
            startActivityForResult(new Intent(this, VoiceGoogleActivity.class), VoiceGoogleActivity.REQUEST_CODE_VOICE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VoiceGoogleActivity.REQUEST_CODE_VOICE && resultCode == RESULT_OK) {
            webView.loadUrl(UrlParamUtils.appendUriParameter(SEARCH_URL,
                    Collections.singletonMap("keyword", data.getStringExtra("keyword")), null));
        }
    }
}
