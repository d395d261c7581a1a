/*
 * Turns a logical API name into an endpoint URL and posts a payload to it through the shared
 * OkHttp client. The reply is parsed into an ApiResult. requestApi is the entry point: buildUrl
 * picks the address, then postJson sends the request and rejects any status other than 200.
 */
package app.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

import app.common.AppPaths;
import app.exception.ApiException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class ApiRequest {

  public static URL buildUrl(String apiName) throws MalformedURLException {
    String url;
    switch (apiName) {
      // This one name skips the underscore mapping and goes to a fixed handler under psBaseUrl
      // instead of pswapBaseUrl.
      case "api_WeiXin_queryUserWeiXinToken":
        url = AppPaths.psBaseUrl + "/AsynServer/WeiXinService.ashx?op=queryUserWeiXinToken";
        return new URL(url);
      default:
        // 接口名按 模块_操作_方法 拆分后拼成路径
        String[] strs = apiName.split("_", -1);
        String module = strs[0];
        String op = strs[1];
        String method = strs[2];
        // For example "api_Order_list" yields pswapBaseUrl + "/api/Order/list". Parts after the
        // third are ignored, and the -1 split limit keeps empty trailing parts, so "a_b_" gives an
        // empty method segment.
        url = AppPaths.pswapBaseUrl + "/" + module + "/" + op + "/" + method;
        return new URL(url);
    }
  }

  public static ApiResult requestApi(String apiName, String data) throws IOException, KeyStoreException, NoSuchAlgorithmException, JSONException {
    URL url = buildUrl(apiName);
    return postJson(url, data);
  }

  private static ApiResult postJson(URL url, String data) throws IOException, KeyStoreException, NoSuchAlgorithmException, JSONException {
    FormBody.Builder builder = new FormBody.Builder();
    // The payload travels as a single form field named "data", so the server reads it from the
    // form fields rather than from a raw body.
    builder.add("data", data);
    FormBody form = builder.build();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url).addHeader("Content-Type", "application/json").post(form);
    Response execResult = HttpClientHolder.getClient().newCall(requestBuilder.build()).execute();
    // Only exactly 200 counts as success; any other status, other 2xx codes included, becomes an
    // ApiException carrying the status message, code and URL.
    if (execResult.code() != HttpURLConnection.HTTP_OK) {
      throw new ApiException(execResult.message(), execResult.code(), url.toString());
    }
    // The whole body is read as a string first; malformed JSON surfaces as a JSONException from
    // the ApiResult constructor.
    String result = execResult.body().string();
    return new ApiResult(result);
  }

}
