package com.selmedor.danawahybride;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmedor.danawahybride.util.IntentHelper;

/**
 * The home screen: a web view of the shop's mobile site. It opens the URL that an intent hands it,
 * or the search page for "request" = "search".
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
        if ("search".equals(getIntent().getStringExtra("request"))) {
            url = SEARCH_URL;
        }
        webView.loadUrl(url != null ? url : HOME_URL);
    }
}
