/*
 * Manages the WeChat SDK handle used for login. It creates the IWXAPI and registers the app with
 * WeChat, again on each refresh broadcast. It also sends the OAuth login request and exchanges the
 * returned code for a token through the app's own API. All state is static and shared.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixrilor.jinluoxianpinpeisong.activity.HomeWebActivity;
import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.google.gson.JsonObject;

public class WeChatLogin {

  public static String loginAction = "com.example.freshdelivery.WeiXin_Login_ACTION";

  /**
   * Stays null until init runs; isWeChatInstalled and register use it directly, so init or getApi
   * must be called first.
   */
  private static IWXAPI api = null;
  private static Context context = null;
  private static boolean registered = false;

  private static boolean checkInstalled() {
    if (isWeChatInstalled()) {
      return true;
    }
    UpdateManager.showToast("您还没有安装微信，请到应用市场先下载并安装微信。");
    return false;
  }

  /**
   * Initialises lazily with the application context and registers without a broadcast receiver.
   */
  public static IWXAPI getApi() {
    if (api == null) {
      init(CurrentApplication.getInstance());
      register(null);
    }
    return api;
  }

  public static void init(Context context) {
    WeChatLogin.context = context;
    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
  }

  public static boolean isWeChatInstalled() {
    return api.isWXAppInstalled();
  }

  /**
   * Returns the receiver registered on the activity, for it to unregister when it is destroyed.
   */
  public static BroadcastReceiver register(final HomeWebActivity activity) {
    // Registration is skipped when WeChat is not installed, and registered then keeps its earlier
    // value.
    if (isWeChatInstalled()) {
      // 将应用的appId注册到微信
      registered = api.registerApp("YOUR_WECHAT_APP_ID");
    }
    BroadcastReceiver receiver = null;
    // 使用广播注册
    if (activity != null) {
      // Registers the app id again each time WeChat sends its refresh broadcast.
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          registered = api.registerApp("YOUR_WECHAT_APP_ID");
        }
      };
      activity.registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }
    return receiver;
  }

  /**
   * Sends the login code and app id as encrypted JSON to the fixed token endpoint. Returns the
   * reply's value when state is "ok" in any case; any other state or any exception yields "".
   */
  public static String requestAccessToken(String code) {
    JsonObject jb = new JsonObject();
    jb.addProperty("code", code);
    jb.addProperty("appid", "YOUR_WECHAT_APP_ID");
    try {
      ApiResult result = ApiRequest.requestApi("api_WeiXin_queryUserWeiXinToken", DesCipher.encryptUrl(jb.toString(), DesCipher.defaultKey));
      if (result.getState().equalsIgnoreCase("ok")) {
        return result.getValue();
      }
    } catch (Exception ex) {
    }
    return "";
  }

  public static void sendLoginRequest() {
    // Without WeChat installed, a toast is shown and no request is sent.
    if (!WeChatLogin.checkInstalled()) {
      return;
    }
    // send oauth request
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "fd_user_wx_login";
    // The login answer is not returned here; the SDK delivers it asynchronously.
    api.sendReq(req);
  }

}
