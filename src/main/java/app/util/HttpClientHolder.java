package app.util;

import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import app.http.HttpCache;
import app.http.HttpClient;

public class HttpClientHolder {

  private static HttpClient client = null;

  public static HttpClient getClient() throws KeyStoreException, NoSuchAlgorithmException {
    if (client == null) {
      synchronized (HttpClientHolder.class) {
        if (client == null) {
          client = createClient();
        }
      }
    }
    return client;
  }

  private static HttpClient createClient() throws KeyStoreException, NoSuchAlgorithmException {
    HttpClient.HttpClientBuilder builder = new HttpClient.HttpClientBuilder();
    builder.connectTimeout(16, TimeUnit.SECONDS);
    builder.readTimeout(200, TimeUnit.SECONDS);
    builder.writeTimeout(200, TimeUnit.SECONDS);
    builder.retryOnConnectionFailure(true);
    builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    builder.cache(new HttpCache(CurrentApplication.getInstance().getCacheDir(), 10 * 1024 * 1024));
    return builder.build();
  }

}
