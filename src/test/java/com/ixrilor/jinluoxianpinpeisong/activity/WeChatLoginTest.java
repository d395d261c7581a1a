/*
 * Tests WeChat login through the bridge: the page sends weixinLogin through fromPage, and a
 * WXEntryActivity is handed WeChat's response. The app then exchanges the code with StandInServer,
 * which answers "token-" plus the code and an error for an empty code. The page's callback
 * cb_weixinLogin gets the token, or "" for a cancel, a refusal or a failed request.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.ixrilor.jinluoxianpinpeisong.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.common.AppPaths;

/**
 * WeChat login: the page's weixinLogin call, WeChat's answer and the token exchange at the ps
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends StandInTest {

    private HomeWebActivity_ home;

    @Before
    public void openHome() {
        home = Robolectric.buildActivity(HomeWebActivity_.class).setup().get();
    }

    /** The page asks for a login, WeChat answers resp; returns what the page's callback gets. */
    private String loginAnswering(BaseResp resp) {
        // The request goes first so that the app holds the page's callback before the response is
        // delivered straight to a new WXEntryActivity.
        fromPage(home, "weixinLogin", "");
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        // The exchange runs off the main thread, so this polls until a script that answers
        // cb_weixinLogin has been evaluated.
        String answer = await(() -> {
            String script = shadowOf(home.webView).getLastEvaluatedJavascript();
            return script != null && script.contains("cb_weixinLogin") ? script : null;
        });
        return toPage(answer).get("responseData").getAsString();
    }

    private static SendAuth.Resp resp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void withoutWeChatTheUserIsToldToInstallIt() {
        // Robolectric's package manager has no WeChat installed, so the handler only shows a toast
        // and starts no activity.
        fromPage(home, "weixinLogin", "");
        assertEquals("您还没有安装微信，请到应用市场先下载并安装微信。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theCodeIsExchangedForTheTokenThatThePageGets() {
        assertEquals("token-CODE42", loginAnswering(resp(BaseResp.ErrCode.ERR_OK, "CODE42")));
    }

    @Test
    public void aCancelledLoginAnswersEmpty() {
        assertEquals("", loginAnswering(resp(BaseResp.ErrCode.ERR_USER_CANCEL, null)));
    }

    @Test
    public void anExchangeTheServerRefusesAnswersEmpty() {
        // An empty code makes the server answer state "error", which the page receives as "".
        assertEquals("", loginAnswering(resp(BaseResp.ErrCode.ERR_OK, "")));
    }

    @Test
    public void anExchangeThatFailsAnswersEmpty() {
        // The exchange path becomes /missing/AsynServer/..., which the server answers with 404, so
        // the request fails.
        AppPaths.psBaseUrl = server.url() + "/missing";
        assertEquals("", loginAnswering(resp(BaseResp.ErrCode.ERR_OK, "CODE42")));
    }
}
