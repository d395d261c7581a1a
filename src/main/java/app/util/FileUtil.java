/*
 * File and download helpers for the update flow. They copy the installed APK into the cache dir,
 * fetch a URL to disk with progress reporting, open output files with parent directories created,
 * and find or delete files by wildcard. downloadApk chains downloadFile, the UpdateManager
 * progress dialog and PackageHelper.installApk. findFiles turns a wildcard into a regex and hands
 * it to collectMatches, which walks the directory tree.
 */
package app.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import app.common.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("resource")
public class FileUtil {

  private static final String TAG = "e";

  private static String storageDir = "";
  private static String centerDir = "";

  static {
    storageDir = Environment.getExternalStorageDirectory() + "/";
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      // When external storage is not mounted, centerDir falls back to the root of the download
      // cache directory instead of a named subfolder.
      centerDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "exampleCenter" + File.separator;
    } else {
      centerDir = Environment.getDownloadCacheDirectory().getAbsolutePath() + File.separator;
    }
  }

  /**
   * Copies the APK the given package was installed from into the cache dir as appName + ".apk";
   * PackageHelper.checkAndUpdate uses that exact path as the base APK for patching. An existing
   * copy is overwritten, because FileOutputStream truncates the file.
   */
  public static void backupApk(String packageName, Activity context) throws IOException {
    String dir = AppPaths.getCacheDir(); // 备份文件保存的目录
    String apkPath = null;
    try {
      ApplicationInfo pi = context.getPackageManager().getApplicationInfo(packageName, 0);
      apkPath = pi.sourceDir;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    System.out.println(dir);
    System.out.println(apkPath);
    File fileIn = new File(apkPath);
    File fileOut = new File(dir + AppPaths.appName + ".apk");
    if (!fileOut.exists()) {
      fileOut.createNewFile();
      Log.i(TAG, "文件备份成功！存放于" + dir + "目录下");
    } else {
      Log.i(TAG, "文件备份成功！存放于" + dir + "目录下");
    }
    try (FileInputStream fin = new FileInputStream(fileIn);
         FileOutputStream fout = new FileOutputStream(fileOut)) {
      // Copies in 256 KB chunks until read reports the end of the stream.
      byte[] buff = new byte[256 * 1024];
      int len = 0;
      while ((len = fin.read(buff)) > 0) {
        fout.write(buff, 0, len);
      }
      fout.flush();
    }
  }

  /**
   * Returns true for any existing path, even a plain file, and otherwise returns the result of
   * mkdirs; a null or empty path throws RuntimeException.
   */
  public static boolean ensureDir(String path) {
    if (path == null || path.isEmpty()) {
      throw new RuntimeException("路径为空，无法建立目录！");
    }
    File file = new File(path);
    if (file.exists()) {
      return true;
    }
    return file.mkdirs();
  }

  /**
   * Only regular files are deleted, and a failed delete is not reported.
   */
  public static void deleteFiles(String path, String pattern) {
    File[] files = findFiles(path, pattern);
    for (File file : files) {
      if (file.isFile()) {
        file.delete();
      }
    }
  }

  /**
   * The old file at AppPaths.getApkPath() is removed first, so the existence check after the
   * download reflects only this download. That check and the install use getApkPath() rather than
   * savePath, so the two paths must be the same for installation to happen.
   */
  public static void downloadApk(final Activity activity, String url, final String savePath) {
    String apkPath = AppPaths.getApkPath();
    File out = new File(apkPath);
    if (out.exists()) {
      out.delete();
    }
    UpdateManager.showProgressDialog(activity, "系统更新", "正在下载安装包，请稍候......");
    ProgressListener pl = new LoggingProgressListener();
    if (downloadFile(activity, url, savePath, pl)) {
      if (!out.exists()) {
        UpdateManager.showAlert(activity, "文件下载失败！");
      } else {
        PackageHelper.installApk(apkPath);
      }
    }
    // downloadFile catches its own exceptions, so the dialog is dismissed on every path.
    UpdateManager.dismissProgress();
  }

  public static boolean download(Activity activity, String url, String fileName) {
    return downloadFile(activity, url, fileName, new LoggingProgressListener());
  }

  /**
   * Streams url into fileName and calls listener after each block of up to 4 KB. Returns true only
   * when the stream finished and the file is non-empty; otherwise it deletes the file and returns
   * false. Any exception is shown as a toast through UpdateManager and not rethrown.
   */
  public static boolean downloadFile(Activity activity, String url, String fileName, ProgressListener listener) {
    boolean downloaded = false;
    FileOutputStream outputStream = null;
    InputStream is = null;
    try {
      int readBytes = -1;
      byte[] buffer = new byte[4096];
      int totalReadBytes = 0;
      url = URLEncoder.encode(url, "utf-8").replaceAll("\\+", "%20").replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
      HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
      httpConn.setConnectTimeout(20000);
      httpConn.setReadTimeout(20000);
      outputStream = openForWrite(new File(fileName));
      is = httpConn.getInputStream();
      // getContentLength returns -1 when the server sends no length, and listeners receive that
      // value unchanged.
      int totalBytes = httpConn.getContentLength();
      while ((readBytes = is.read(buffer)) != -1) {
        outputStream.write(buffer, 0, readBytes);
        totalReadBytes += readBytes;
        if (listener != null) {
          listener.onProgress(totalReadBytes, totalBytes);
        }
      }
      outputStream.flush();
      downloaded = true;//下载完成
    } catch (Exception e) {
      UpdateManager.showToastOnUiThread(activity, "文件下载失败。错误信息：" + e.getMessage());
      e.printStackTrace();
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
      if(is!=null){
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    File file = new File(fileName);
    // A zero-length file counts as a failure even if the stream completed.
    if (file.length() > 0 && downloaded) {
      return true;
    } else {
      file.delete();
      return false;
    }
  }

  /**
   * Recursively collects files whose names match the pattern. Returns null for a null or
   * non-matching file, an empty or unlistable directory, or a path that is neither a file nor a
   * directory. Directories themselves are never added.
   */
  private static final ArrayList collectMatches(File file, Pattern pattern) {
    if (file == null) {
      return null;
    }
    if (file.isFile()) {
      Matcher matcher = pattern.matcher(file.getName());
      if (!matcher.matches())
        return null;
      ArrayList files = new ArrayList();
      files.add(file);
      return files;
    }
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files == null || files.length <= 0) {
        return null;
      }
      ArrayList matched = new ArrayList();
      for (int i = 0; i < files.length; i++) {
        ArrayList result = collectMatches(files[i], pattern);
        if (result != null) {
          matched.addAll(result);
        }
      }
      return matched;
    }
    return null;
  }

  /**
   * A wildcard such as "*.apk" becomes the anchored regex "^.*\.apk$". Here * becomes .*, and ?
   * becomes .? so it matches zero or one character. The search recurses below path, and no match
   * yields an empty array.
   */
  public static File[] findFiles(String path, String filePattern) {
    File rootDir = new File(path);
    String pseudoRegEx = filePattern;
    // 以下是把一个 dos 命令模式，转换成正则表达式的处理
    // 可能是为了把 . 字符当成普通字符处理，先把它转成一个无效字符，后面再换回来
    pseudoRegEx = pseudoRegEx.replace('.', '#').replaceAll("#", "\\\\.");
    pseudoRegEx = pseudoRegEx.replace('*', '#').replaceAll("#", ".*");
    pseudoRegEx = pseudoRegEx.replace('?', '#').replaceAll("#", ".?");
    pseudoRegEx = "^" + pseudoRegEx + "$";
    System.out.println(pseudoRegEx);
    Pattern pattern = Pattern.compile(pseudoRegEx);
    ArrayList files = collectMatches(rootDir, pattern);
    if (files == null) {
      return new File[0];
    }
    File[] result = new File[files.size()];
    files.toArray(result);
    return result;
  }

  public static boolean fileExists(String path) {
    File file = new File(path);
    return file.exists();
  }

  /**
   * Opens file for writing, appending when append is true. An existing file must be a writable
   * non-directory, and a new file gets its missing parent directories created first.
   */
  public static FileOutputStream openForAppend(File file, boolean append) throws IOException {
    if (file.exists()) {
      if (file.isDirectory()) {
        throw new IOException("File '" + file + "' exists but is a directory");
      }
      if (file.canWrite() == false) {
        throw new IOException("File '" + file + "' cannot be written to");
      }
    } else {
      File parent = file.getParentFile();
      if (parent != null) {
        // mkdirs also returns false when the directory already exists, so the isDirectory check
        // keeps that case from counting as an error.
        if (parent.mkdirs() == false && parent.isDirectory() == false) {
          throw new IOException("Directory '" + parent + "' could not be created");
        }
      }
    }
    return new FileOutputStream(file, append);
  }

  public static FileOutputStream openForWrite(File file) throws IOException {
    return openForAppend(file, false);
  }

  public interface ProgressListener {

    void onProgress(int readBytes, int totalBytes);
  }

  static class LoggingProgressListener implements ProgressListener {

    @Override
    public void onProgress(int readBytes, int totalBytes) {
      // For 512000 of 1024000 bytes this gives 50 and the text "(500K)/(1000K)"; an unknown (-1)
      // or zero length shows 0%.
      int progress = totalBytes > 0 ? (int) (((readBytes / (totalBytes * 1.0)) * 100)) : 0;
      UpdateManager.updateProgressMessage("正在下载(" + progress + "%)..." + "(" + (readBytes / 1024) + "K)/(" + (totalBytes / 1024) + "K)");
    }

  }

}
