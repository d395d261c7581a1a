/*
 * Robolectric tests that play the home page's side of the bridge. Each starts a fresh
 * HomeWebActivity_, sends a message as the page would with fromPage, and checks the intents,
 * dialogs, toasts, web view calls or JavaScript sent back. The bank app is made present by
 * registering its package with the shadow package manager.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.common.AppPaths;
import bankabc.BankAbcHelper;

/**
 * The home page's jobs, as the page's script calls them through the bridge's URL scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWebTest extends StandInTest {

    /**
     * Kept so tests can pause, resume and deliver new intents to the same activity.
     */
    private ActivityController<HomeWebActivity_> controller;
    private HomeWebActivity_ home;

    @Before
    public void openHome() {
        controller = Robolectric.buildActivity(HomeWebActivity_.class).setup();
        home = controller.get();
    }

    private void installBankApp() {
        // A package record with only its name is enough for the bank package to look installed.
        PackageInfo bank = new PackageInfo();
        bank.packageName = BankAbcHelper.BANK_PACKAGE;
        shadowOf(home.getPackageManager()).installPackage(bank);
    }

    /**
     * Asserts that an AlertDialog is showing and that its positive button starts an ACTION_VIEW
     * whose URL ends in .apk.
     */
    private void assertPluginDialogOffersTheDownload() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith(".apk"));
    }

    @Test
    public void theHomePageLoadsClearsTheCacheOfAnotherVersionAndInjectsTheBridge() {
        assertEquals(AppPaths.pswapBaseUrl, shadowOf(home.webView).getLastLoadedUrl());
        assertTrue(shadowOf(home.webView).wasClearCacheCalled());
        // A second start in the same run does not clear the cache, so clearing depends on state
        // the first start left behind.
        HomeWebActivity_ again = Robolectric.buildActivity(HomeWebActivity_.class).setup().get();
        assertFalse(shadowOf(again.webView).wasClearCacheCalled());
        // After the load callbacks the bridge script is evaluated, and its opening text identifies
        // it.
        shadowOf(home.webView).performSuccessfulPageLoadClientCallbacks();
        home.webView.loadUrl(AppPaths.pswapBaseUrl);
        idle();
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge = {"));
    }

    @Test
    public void isBankABC() {
        // Without the bank app the page gets false and the download dialog appears; once the app
        // is installed, the page gets true.
        assertAnswers("isBankABC", "false", fromPage(home, "isBankABC", ""));
        assertPluginDialogOffersTheDownload();
        installBankApp();
        assertAnswers("isBankABC", "true", fromPage(home, "isBankABC", ""));
    }

    @Test
    public void orderPayGoesToTheBankAppAndItsAnswerBackToThePage() {
        // Paying without the bank app offers the download instead.
        fromPage(home, "orderPay", "{\"order\":\"42\"}");
        assertPluginDialogOffersTheDownload();

        installBankApp();
        fromPage(home, "orderPay", "{\"order\":\"42\"}");
        // The bank intent names this activity as callbackClass and passes the page's data
        // unchanged.
        Intent bank = shadowOf(home).getNextStartedActivity();
        assertEquals(BankAbcHelper.BANK_PACKAGE, bank.getPackage());
        assertEquals(HomeWebActivity_.class.getName(), bank.getStringExtra("callbackClass"));
        assertEquals("{\"order\":\"42\"}", bank.getStringExtra("data"));

        // The bank's return is played as a new intent: STT=0000&Msg=ok&TokenID=T42 reaches the
        // page as {"stt":"0000","msg":"ok","tokenid":"T42"}, with the keys lowercased.
        controller.pause().newIntent(new Intent(home, HomeWebActivity_.class)
                .putExtra("from_bankabc_param", "STT=0000&Msg=ok&TokenID=T42")).resume();
        idle();
        JsonObject result = JsonParser.parseString(
                toPage(shadowOf(home.webView).getLastEvaluatedJavascript()).get("responseData").getAsString()).getAsJsonObject();
        assertEquals("0000", result.get("stt").getAsString());
        assertEquals("ok", result.get("msg").getAsString());
        assertEquals("T42", result.get("tokenid").getAsString());
        // Setting the last script to empty shows that a later resume with no new intent sends
        // nothing, so a bank result is delivered once.
        home.webView.evaluateJavascript("", null);
        controller.pause().resume();
        idle();
        assertEquals("", shadowOf(home.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void onWebExitClosesTheHomePage() {
        fromPage(home, "onWebExit", "");
        assertTrue(home.isFinishing());
    }

    @Test
    public void clearCacheClearsToastsAndReloads() {
        // Loading about:blank first lets the last check prove the home URL was loaded again; the
        // message data becomes the toast text.
        home.webView.loadUrl("about:blank");
        fromPage(home, "clearCache", "缓存已清除");
        assertTrue(shadowOf(home.webView).wasClearCacheCalled());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(AppPaths.pswapBaseUrl, shadowOf(home.webView).getLastLoadedUrl());
    }

    @Test
    public void isWXAppInstalledAnswersFalseWithoutWeChat() {
        // The test device has no WeChat installed.
        assertAnswers("isWXAppInstalled", "false", fromPage(home, "isWXAppInstalled", ""));
    }

    @Test
    public void openWebViewOpensThePageWithItsTitle() {
        // The url and title in the page's JSON become WebViewActivity's extras.
        fromPage(home, "openWebView", "{\"url\":\"" + AppPaths.psBaseUrl + "/news.html\",\"title\":\"公告\"}");
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppPaths.psBaseUrl + "/news.html", page.getStringExtra("url"));
        assertEquals("公告", page.getStringExtra("title"));
    }

    @Test
    public void aMessageWithNoHandlerGoesToTheDefaultHandler() {
        // A message with no handler name reaches the default handler, which echoes its data.
        assertAnswers("null", "hello", fromPage(home, null, "hello"));
    }

    @Test
    public void theBackKeyCallsThePagesCallBack() {
        // The back key is passed to the page as a call of its callBack handler.
        home.onBackPressed();
        idle();
        assertEquals("callBack", toPage(shadowOf(home.webView).getLastEvaluatedJavascript()).get("handlerName").getAsString());
    }

    @Test
    public void theContextMenuReloadsOrClearsTheCache() {
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        home.webView.createContextMenu(menu);
        // Two items: id 1 reloads, and id 2 clears the cache and loads the home URL again.
        assertEquals(2, menu.size());
        home.onContextItemSelected(menu.findItem(1));
        assertEquals(1, shadowOf(home.webView).getReloadInvocations());
        home.webView.loadUrl("about:blank");
        home.onContextItemSelected(menu.findItem(2));
        assertTrue(shadowOf(home.webView).wasClearCacheCalled());
        assertEquals(AppPaths.pswapBaseUrl, shadowOf(home.webView).getLastLoadedUrl());
    }

    @Test
    public void aPageThatStartsWithoutNetworkAsksToRetryOrExit() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The retry answer also restores the network, and the process stays alive.
        answerLater("重试", () -> shadowOf(connectivity).setActiveNetworkInfo(network));
        shadowOf(home.webView).getWebViewClient().onPageStarted(home.webView, AppPaths.pswapBaseUrl, null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Answering exit ends the process, which ShadowProcess records as killed.
        answerLater("退出");
        shadowOf(home.webView).getWebViewClient().onPageStarted(home.webView, AppPaths.pswapBaseUrl, null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aLoadErrorIsToasted() {
        // The toast joins the error code and description with a slash: -2 and
        // net::ERR_NAME_NOT_RESOLVED give -2/net::ERR_NAME_NOT_RESOLVED.
        shadowOf(home.webView).getWebViewClient().onReceivedError(home.webView, -2, "net::ERR_NAME_NOT_RESOLVED", AppPaths.pswapBaseUrl);
        assertEquals("-2/net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }
}
