/*
 * Fills the screen with a single WebView. Setting a plain WebViewClient keeps link navigation
 * inside this view instead of passing it to another app, and the page address comes from the "URL"
 * extra of the starting intent.
 */
package com.garleno.sharedlibrary;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;

/**
 * Shows the page named by the "URL" extra.
 */
public class WebViewActivity extends BackwardsCompatibilityActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
