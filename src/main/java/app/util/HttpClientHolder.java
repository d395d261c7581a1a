/*
 * Lazily builds one OkHttpClient shared by the app, with fixed timeouts, connection retries and a
 * response cache in the application's cache directory.
 */
package app.util;

import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class HttpClientHolder {

  /**
   * Declared volatile so that the double-checked lock in getClient publishes a fully built client
   * to other threads.
   */
  private static volatile OkHttpClient client = null;

  public static OkHttpClient getClient() throws KeyStoreException, NoSuchAlgorithmException {
    if (client == null) {
      // The second null check inside the lock stops two threads that both saw null from each
      // building a client.
      synchronized (HttpClientHolder.class) {
        if (client == null) {
          client = createClient();
        }
      }
    }
    return client;
  }

  private static OkHttpClient createClient() throws KeyStoreException, NoSuchAlgorithmException {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(16, TimeUnit.SECONDS);
    builder.readTimeout(200, TimeUnit.SECONDS);
    builder.writeTimeout(200, TimeUnit.SECONDS);
    builder.retryOnConnectionFailure(true);
    builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    // 10 * 1024 * 1024 = 10485760 bytes of HTTP cache; CurrentApplication's instance must exist
    // when the client is first built.
    builder.cache(new Cache(CurrentApplication.getInstance().getCacheDir(), 10 * 1024 * 1024));
    return builder.build();
  }

}
