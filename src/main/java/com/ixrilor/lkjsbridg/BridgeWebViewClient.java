/*
 * Links the page to BridgeWebView: navigations to the bridge scheme become messages rather than
 * loads, and once a page finishes, the bridge script from the app's assets is run.
 */
package com.ixrilor.lkjsbridg;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Injects the bridge's script when a page finishes and hands the page's messages to the view.
 */
public class BridgeWebViewClient extends WebViewClient {

    private static final String SCRIPT = "WebViewJavascriptBridge.js";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(BridgeWebView.SCHEME)) {
            webView.handleMessage(url);
            // Returning true cancels the navigation, so the page stays where it is.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try (InputStream in = view.getContext().getAssets().open(SCRIPT)) {
            // The \A delimiter makes the Scanner return the whole asset as one token.
            view.evaluateJavascript(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
