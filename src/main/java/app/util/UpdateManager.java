/*
 * UI helpers and the in-app update check. Toasts, alerts and the progress dialog are moved onto
 * the main thread, while showConfirmDialog blocks its caller. checkUpdate runs on its own thread:
 * it asks the server with the installed version, waits on a confirm dialog, then either calls
 * installUpdate or sends the user to grant the install permission. The progress dialog is one
 * static instance shared by the show, update and dismiss calls.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixrilor.jinluoxianpinpeisong.R;
import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;

import app.common.AppPaths;
import app.common.ConfirmDialogHelper;

public class UpdateManager {

  /**
   * Built lazily by showProgressDialog and nulled by dismissProgress; while it exists, later shows
   * reuse it and keep the activity it was first built with.
   */
  private static ProgressDialog progressDialog = null;

  private static void runOnMainThread(Runnable runnable) {
    // On the main thread the work runs at once; from any other thread it is posted to the main
    // looper and runs later, though posts from one thread keep their order, so a show followed by
    // a dismiss still ends dismissed.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }

  public static boolean isNetworkAvailable() {
    ConnectivityManager manager = (ConnectivityManager) CurrentApplication.getInstance()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service or no active network both count as offline.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static void showToast(final String text) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        // The application context lets this toast show without an activity.
        Toast.makeText(CurrentApplication.getInstance(), text, Toast.LENGTH_LONG).show();
      }
    });
  }

  public static void showToastOnUiThread(final Activity activity, final String text) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
      }
    });
  }

  public static void showAlert(final Activity activity, final String text) {
    showAlert(activity, text, null);
  }

  public static void showAlert(final Activity activity, final String text, final DialogInterface.OnDismissListener onDismiss) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(text)
            .setPositiveButton(R.string.ok, null).setOnDismissListener(onDismiss).show();
      }
    });
  }

  /**
   * Blocks until the user answers, so it must not run on the main thread.
   */
  public static boolean showConfirmDialog(Activity activity, String title, String text) {
    return new ConfirmDialogHelper(activity).setTitle(title).setMessage(text).show();
  }

  public static boolean showCustomDialog(Activity activity, String title, String text, String negative, String positive) {
    return new ConfirmDialogHelper(activity).setTitle(title).setMessage(text).showWithButtons(negative, positive);
  }

  public static void showProgressDialog(final Activity activity, final String title, final String text) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(activity);
          progressDialog.setCancelable(false);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(text);
        progressDialog.show();
      }
    });
  }

  public static void updateProgressMessage(final String text) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null) {
          progressDialog.setMessage(text);
        }
      }
    });
  }

  public static void dismissProgress() {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null) {
          // Nulling after dismiss makes the next show build a fresh dialog for the activity passed
          // then.
          progressDialog.dismiss();
          progressDialog = null;
        }
      }
    });
  }

  public static boolean canInstallPackages(Activity activity) {
    // Before API 26 there is no per-app install grant, so installing is always allowed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * Asks the server for a newer version off the main thread; offers it, and installs it or first
   * asks for the install permission (request code 1001).
   */
  public static void checkUpdate(final Activity activity) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        JsonObject data = new JsonObject();
        data.addProperty("versionCode", PackageHelper.getVersionCode());
        data.addProperty("versionName", PackageHelper.getVersionName());
        try {
          ApiResult result = ApiRequest.requestApi("api_App_getVersion", data.toString());
          // A state other than ok, in any letter case, or an empty value means no update, and the
          // check ends quietly.
          if (!result.getState().equalsIgnoreCase("ok") || result.getValue().isEmpty()) {
            return;
          }
          JsonObject value = new Gson().fromJson(result.getValue(), JsonObject.class);
          // A missing field makes get return null and this call throw, which the catch below
          // prints.
          long newVersion = value.get("newVersion").getAsLong();
          String versionInfo = value.get("versionInfo").getAsString();
          // With installed version 12, a newVersion of 12 stops here and 13 goes on to the dialog;
          // declining also stops.
          if (newVersion <= PackageHelper.getVersionCode() || !showConfirmDialog(activity, "发现新版本", versionInfo)) {
            return;
          }
          if (canInstallPackages(activity)) {
            installUpdate(activity, newVersion, versionInfo, value.get("fileName").getAsString());
          } else {
            // The raw answer is kept where it outlives this thread before the user leaves for the
            // settings screen with request code 1001.
            AppPaths.pendingUpdate = result.getValue();
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1001);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  public static void installUpdate(Activity activity, long newVersion, String versionInfo, String fileName) {
    PrefsHelper.putString("versionInformation", versionInfo);
    // The text is stored under versionInformation; a fileName of app.apk gives psBaseUrl +
    // /app/android/app.apk as the download URL.
    PackageHelper.checkAndUpdate(activity, AppPaths.psBaseUrl + "/app/android/" + fileName);
  }
}
