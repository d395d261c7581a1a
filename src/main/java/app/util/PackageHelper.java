/*
 * Reads this app's version info, launches the system installer for an APK, and drives updates.
 * checkAndUpdate either downloads a full APK or downloads a patch and applies it to a backup of
 * the installed APK. It relies on FileUtil for downloading and backup, PatchUtils for patching and
 * UpdateManager for dialogs.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.cundong.utils.PatchUtils;
import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;

import java.io.File;

import app.common.AppPaths;

public class PackageHelper {

  /**
   * These fields are set when the class loads, so the class must not be used before
   * CurrentApplication has an instance.
   */
  private final static Context context = CurrentApplication.getInstance();
  private final static PackageManager packageManager = context.getPackageManager();
  private final static String packageName = context.getPackageName();

  public static String getPackageName() {
    return PackageHelper.packageName;
  }

  public static int getVersionCode() {
    return getVersionCodeOf(packageName);
  }

  /**
   * Returns 0 when the package is not found or the lookup fails.
   */
  public static int getVersionCodeOf(String name) {
    int versionCode = 0;
    try {
      PackageInfo pi = packageManager.getPackageInfo(name, 0);
      if (pi != null) {
        return pi.versionCode;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return versionCode;
  }

  public static String getVersionName() {
    return getVersionNameOf(packageName);
  }

  /**
   * Returns "" when the lookup fails.
   */
  public static String getVersionNameOf(String name) {
    String versionName = "";
    try {
      PackageInfo pi;
      pi = packageManager.getPackageInfo(name, 0);
      if (pi != null) {
        versionName = pi.versionName;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return versionName;
  }

  public static void installApk(String apkFilePath) {
    File apkfile = new File(apkFilePath);
    Intent i = new Intent();
    i.setAction(Intent.ACTION_VIEW);
    // NEW_TASK is needed because the activity is started from the application context rather than
    // from an Activity.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri apkUri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本大于等于7.0
      // 生成文件的uri，并且授权给对应的app，有利于文件的读取
      apkUri = FileProvider.getUriForFile(context, "com.ixrilor.jinluoxianpinpeisong.fileprovider", apkfile);
      // The grant flags let the installer open the content URI built above, whose authority must
      // match a FileProvider declared for the app.
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } else {
      // Below Android 7.0 a plain file URI is passed instead.
      apkUri = Uri.fromFile(apkfile);
    }
    i.setDataAndType(apkUri, "application/vnd.android.package-archive");
    context.startActivity(i);
  }

  /**
   * The URL's extension picks the path: ".apk" downloads and installs the full package, and
   * ".patch" downloads a diff and rebuilds the APK locally. Any other extension just closes the
   * dialog and returns false. The ".apk" branch returns true whatever the download outcome, while
   * errors in the patch branch end in an alert and false.
   */
  public static boolean checkAndUpdate(Activity activity, String url) {
    UpdateManager.showProgressDialog(activity, "系统更新", "正在下载更新。");
    String ext = url.substring(url.lastIndexOf('.')).toLowerCase();
    if (ext.equals(".apk")) {
      FileUtil.downloadApk(activity, url, AppPaths.getApkPath());
      UpdateManager.dismissProgress();
      return true;
    } else if (ext.equals(".patch")) {
      try {
        String patchName = url.substring(url.lastIndexOf("/") + 1);
        String patchPath = AppPaths.getCacheDir() + patchName;
        if (!FileUtil.download(activity, url, patchPath)) {
          throw new Exception("未能正确下载升级文件。");
        }
        // This must equal the path backupApk writes to, because the patch is applied against that
        // copy.
        String old_apk_path = AppPaths.getCacheDir() + AppPaths.appName + ".apk";
        // The backup runs only after the patch has downloaded, so a failed download skips it.
        FileUtil.backupApk(getPackageName(), activity);
        // The new APK name is the patch name without "_" plus the dotless version name: with
        // version "1.2.3", "app_123.patch" becomes "app.apk" in the cache dir.
        String new_apk_path = AppPaths.getCacheDir() + url.substring(url.lastIndexOf("/") + 1).replace("_" + getVersionName().replace(".", "") + ".patch", ".apk");
        PatchUtils.patch(old_apk_path, new_apk_path, patchPath);
        installApk(new_apk_path);
        UpdateManager.dismissProgress();
        return true;
      } catch (Exception e) {
        UpdateManager.dismissProgress();
        UpdateManager.showAlert(activity, e.getMessage());
      }
    } else {
      UpdateManager.dismissProgress();
    }
    return false;
  }

}
