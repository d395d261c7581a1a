/*
 * Gives static access to a single SharedPreferences file named after the app's package. It is
 * opened lazily from the application context and reused for every read and write.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;

public class PrefsHelper {

  private static SharedPreferences prefs = null;

  static {
    // Loading in the static initializer means the application instance must already exist when the
    // class is first used.
    getPrefs();
  }

  public static boolean getBoolean(String key, boolean def) {
    return getPrefs().getBoolean(key, def);
  }

  /**
   * A missing key reads as 0.
   */
  public static int getInt(String key) {
    return getPrefs().getInt(key, 0);
  }

  public static long getLong(String key, long def) {
    return getPrefs().getLong(key, def);
  }

  /**
   * The lint suppression covers passing MODE_APPEND as the mode; the first call caches the
   * instance and later calls reuse it.
   */
  @SuppressLint("WrongConstant")
  public static SharedPreferences getPrefs() {
    if (prefs == null) {
      Context context = CurrentApplication.getInstance();
      prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_APPEND);
    }
    return prefs;
  }

  /**
   * A missing key reads as "".
   */
  public static String getString(String key) {
    return getPrefs().getString(key, "");
  }

  public static String getString(String key, String def) {
    return getPrefs().getString(key, def);
  }

  public static boolean putBoolean(String key, boolean value) {
    // commit writes to disk synchronously and returns whether it succeeded, so a caller on the
    // main thread waits for the write.
    return getPrefs().edit().putBoolean(key, value).commit();
  }

  public static boolean putInt(String key, int value) {
    return getPrefs().edit().putInt(key, value).commit();
  }

  public static boolean putString(String key, String value) {
    return getPrefs().edit().putString(key, value).commit();
  }

  public static boolean putLong(String key, long value) {
    return getPrefs().edit().putLong(key, value).commit();
  }

}
