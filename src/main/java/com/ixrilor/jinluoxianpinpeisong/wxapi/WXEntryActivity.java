/*
 * Receives the WeChat SDK's callbacks: the intent from a fresh start or a reused instance goes to
 * the shared API object, which calls onReq or onResp, and whichever runs finishes the activity.
 */
package com.ixrilor.jinluoxianpinpeisong.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

import app.util.WeChatLogin;

/**
 * WeChat's SDK answers the login request here: the code is exchanged at the ps server and the
 * token (empty when cancelled or failed) is posted as the loginAction intent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatLogin.getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent);
        WeChatLogin.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful auth response carries a code; any other response type or error code
        // leaves it null, and an empty token is then posted.
        final String code = resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK
                ? ((SendAuth.Resp) resp).code : null;
        // The exchange runs on its own thread and finish does not wait for it; its result arrives
        // later through EventBus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = code == null ? "" : WeChatLogin.requestAccessToken(code);
                EventBus.getDefault().post(new Intent(WeChatLogin.loginAction).putExtra("weixinResult", token));
            }
        }).start();
        finish();
    }
}
