/*
 * A bare WebView screen that other screens start with the url and title extras, as the launch and
 * home tests do; it loads that URL once, when it is created.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixrilor.jinluoxianpinpeisong.R;

import base.BaseActivity;

/**
 * Shows the page of the extra "url" under the extra "title".
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
