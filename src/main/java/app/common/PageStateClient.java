/*
 * Hooks page loading in the bridge WebView: each page start checks connectivity and keeps asking
 * the user until the network is back or they choose to exit, and load errors are logged and shown
 * as a toast.
 */
package app.common;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixrilor.jinluoxianpinpeisong.R;
import com.ixrilor.jinluoxianpinpeisong.activity.HomeWebActivity;
import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;
import com.ixrilor.lkjsbridg.BridgeWebView;
import com.ixrilor.lkjsbridg.BridgeWebViewClient;

import app.util.UpdateManager;

public class PageStateClient extends BridgeWebViewClient {

    private HomeWebActivity activity;

    public PageStateClient(HomeWebActivity activity, BridgeWebView webView) {
        super(webView);
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // 网络不可用时提示用户，选择重试则再次检查，否则退出应用
        boolean retry = true;
        // Each pass rechecks the network; a true answer from the dialog loops again, false calls
        // CurrentApplication.exit(), and if that returns the loop ends because retry stays false.
        while (retry) {
            retry = false;
            if (!UpdateManager.isNetworkAvailable()) {
                boolean confirm = UpdateManager.showCustomDialog(activity, "提示", activity.getString(R.string.open_wifi_reminder), "重试", "退出");
                if (confirm) {
                    retry = true;
                } else
                {
                    CurrentApplication.exit();
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        // The toast joins code and description with a slash, e.g. errorCode -2 and "host lookup"
        // show "-2/host lookup".
        Log.d(activity.getString(R.string.tag), "Error" + description);
        Toast.makeText(activity, errorCode + "/" + description, Toast.LENGTH_LONG).show();
    }
}
