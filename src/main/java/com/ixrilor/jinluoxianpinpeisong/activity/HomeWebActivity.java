/*
 * Hosts a bridge-enabled WebView that loads AppPaths.pswapBaseUrl and answers the page's native
 * calls for bank payment, WeChat login, cache clearing, exit and opening a second WebView. initApp
 * runs once after the views are bound. It checks for an update, prepares the download directory,
 * clears the web cache when the installed version code changes, configures the WebView,
 * initialises the WeChat SDK and registers with EventBus. Answers that come back later are matched
 * to bridge callbacks kept in fields. A payment result arrives through onResume, and a login
 * result arrives through the EventBus subscriber. File chooser results are routed from
 * onActivityResult to the upload callbacks.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.ixrilor.jinluoxianpinpeisong.R;
import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;
import com.ixrilor.lkjsbridg.BridgeWebView;

import app.common.AppPaths;
import app.common.BaseWebClient;
import app.common.ChooserChromeClient;
import app.common.PageStateClient;

import app.util.BitmapUtils;
import app.util.FileUtil;
import app.util.PackageHelper;
import app.util.PrefsHelper;
import app.util.UpdateManager;
import app.util.WeChatLogin;

import bankabc.BankAbcHelper;

import base.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import bridge.BridgeCallback;
import bridge.BridgeHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_home_web)
public class HomeWebActivity extends BaseActivity {

    private final String TAG = HomeWebActivity.class.getSimpleName();

    @ViewById
    BridgeWebView webView;
    /**
     * Obtained in initApp before initWebView installs the download listener, so enqueueDownload
     * can rely on it being set.
     */
    private DownloadManager downloadManager;
    /**
     * Single-file and multi-file upload callbacks. They are public, so code outside this class
     * fills them. The result handlers below call each one at most once and then null it, so one
     * chooser result is never delivered twice.
     */
    public ValueCallback<Uri> fileUploadCallback;
    public ValueCallback<Uri[]> fileUploadCallbacks;
    /**
     * Static, so it is shared by every instance of this activity. Keys are the ids returned by
     * DownloadManager.enqueue, and values are the destination files.
     */
    private static Map<Long, File> downloadIdToFile = new HashMap<>();
    /**
     * Set by the orderPay handler and answered, then nulled, in onResume once the bank app returns
     * its result.
     */
    private BridgeCallback orderPayCallback = null;
    private String orderPayParams = "";
    /**
     * Set by the weixinLogin handler and used by onWeixinLoginEvent. It is only released in
     * onDestroy.
     */
    private BridgeCallback weixinLoginCallback = null;
    /**
     * Receiver returned by WeChatLogin.register. It is kept so onDestroy can unregister it.
     */
    private BroadcastReceiver weixinReceiver = null;

    /**
     * Clears the cache including disk files (the true argument), the back/forward history and
     * saved form data. It is used on a version change and by both cache-clear paths.
     */
    private void clearWebCache() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    /**
     * A toast appears only for non-empty text. The context menu passes "" and shows nothing, while
     * the bridge clearCache handler passes the page's data as the message.
     */
    private void clearCacheAndReload(String msg) {
        clearWebCache();
        if (msg != null && msg.length() > 0)
            Toast.makeText(HomeWebActivity.this, msg, Toast.LENGTH_SHORT).show();
        webView.loadUrl(AppPaths.pswapBaseUrl);
    }

    /**
     * Decodes the file, rotates it by the degree BitmapUtils.readRotation reports, then overwrites
     * the same path as a JPEG at quality 100. I/O errors are only printed, and the caller still
     * uses the path afterwards.
     */
    private void rewriteAsJpeg(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        int degree = BitmapUtils.readRotation(fileName);
        bitmap = BitmapUtils.rotateBitmap(degree, bitmap);

        File file = new File(fileName);
        try {
            file.delete();
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the isBankABC and orderPay handlers when BankAbcHelper reports the plugin missing.
     * "Download" opens the plugin package address with ACTION_VIEW, and "Cancel" only dismisses.
     */
    private void showPluginMissingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("没有安装农行的支付插件，不能完成支付。您要去下载农行的支付插件吗？安装完成之后可重新进行支付。");
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Uri uri = Uri.parse("http://download.example/ABC/APK/ABC_Android.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("uri", uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The destination is AppPaths.downloadDir plus the URL's last path segment. A name that
     * resolves outside that directory is refused with a toast and nothing is enqueued. Otherwise
     * the returned download id is recorded with its file in downloadIdToFile.
     */
    private void enqueueDownload(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        //设置下载后文件存放的位置
        File file = new File(AppPaths.downloadDir, uri.getLastPathSegment());
        if (!isInsideDownloadDir(file)) {
            UpdateManager.showToast("文件名无效");
            return;
        }
        request.setDestinationUri(Uri.fromFile(file));
        downloadIdToFile.put(downloadManager.enqueue(request), file);
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator is appended so a
     * sibling directory does not pass the test. For example, with base /x/dl, the file /x/dl2/a
     * fails because it does not start with "/x/dl/". The directory itself also fails, and any
     * IOException counts as outside.
     */
    private static boolean isInsideDownloadDir(File file) {
        try {
            String base = new File(String.valueOf(AppPaths.downloadDir)).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static Intent buildOpenFileIntent(File file) {
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(CurrentApplication.getInstance(),
                    "com.ixrilor.jinluoxianpinpeisong.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "*/*");
        return intent;
    }

    /**
     * Builds the same intent as buildOpenFileIntent, but uses the type from getMimeType so a
     * matching viewer can be chosen.
     */
    public static Intent buildOpenFileIntentWithMime(File file) {
        String type = getMimeType(file);
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(CurrentApplication.getInstance(),
                    "com.ixrilor.jinluoxianpinpeisong.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        return intent;
    }

    public static String getMimeType(File file) {
        String type = "*/*";
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        String end = fileName.substring(dotIndex + 1, fileName.length()).toLowerCase();

        switch (end) {
            case "m4a":
            case "mp3":
            case "mid":
            case "xmf":
            case "ogg":
            case "wav":
                type = "audio/*";
                break;
            case "3gp":
            case "mp4":
                type = "video/*";
                break;
            case "jpg":
            case "gif":
            case "png":
            case "jpeg":
            case "bmp":
                type = "image/*";
                break;
            case "apk":
                type = "application/vnd.android.package-archive";
                break;
            case "txt":
                type = "text/*";
                break;
            case "doc":
            case "docx":
                type = "application/msword";
                break;
            case "ppt":
            case "pptx":
                type = "application/vnd.ms-powerpoint";
                break;
            case "xls":
            case "xlsx":
                type = "application/vnd.ms-excel";
                break;
            case "pdf":
                type = "application/pdf";
                break;
        }
        return type;
    }

    /**
     * Returns false on any exception instead of throwing. initApp ignores the result.
     */
    private boolean ensureDownloadDir() {
        try {
            FileUtil.ensureDir(AppPaths.downloadDir);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initWebView() {

        webView.setWebChromeClient(new ChooserChromeClient(this));

        // Lets http subresources load inside an https page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        Map<String, String> extraHeaders = new HashMap<>();
        // Extra headers apply only to this first request; later navigations and reloads do not
        // carry them.
        extraHeaders.put("Content-Encoding", "gzip");
        webView.loadUrl(AppPaths.pswapBaseUrl, extraHeaders);
        PageStateClient pageStateClient = new PageStateClient(this, webView);
        webView.setWebViewClient(pageStateClient);
        webView.setDefaultHandler(new BaseWebClient());
        // Enables the long-press menu built in onCreateContextMenu (refresh and clear cache).
        registerForContextMenu(webView);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);    //设置缓冲大小，8M
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        String appCachePath = getApplication().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setDatabaseEnabled(true);

        // On press and release the WebView takes focus if it lacks it. Returning false leaves the
        // event to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Requires mounted external storage. The target path is checked against the download
        // directory before anything else. An existing file offers re-download or open; otherwise a
        // confirm dialog decides.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    UpdateManager.showToast("下载文件需要手机安装内存卡");
                    return;
                }

                final Uri uri = Uri.parse(url);
                final String fileName = uri.getLastPathSegment();
                final String filePath = AppPaths.downloadDir + fileName;
                final File file = new File(filePath);
                if (!isInsideDownloadDir(file)) {
                    UpdateManager.showToast("文件名无效");
                    return;
                }
                // Re-download goes through enqueueDownload with the same URI, so the same
                // destination file is used.
                if (file.exists()) {
                    new AlertDialog.Builder(HomeWebActivity.this)
                            .setTitle("下载提示")
                            .setMessage(fileName + "\n文件已经存在，请选择需要的操作。")
                            .setCancelable(true)
                            .setNegativeButton(R.string.redownload, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    enqueueDownload(uri);
                                }
                            })
                            .setPositiveButton(R.string.open_file, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFile(file);
                                }
                            })
                            .show();
                } else {
                    String msg = "是否要下载文件？\n " + fileName;
                    // Enqueues only when UpdateManager.showConfirmDialog returns true. An
                    // exception from enqueueDownload becomes a toast carrying its message.
                    if (UpdateManager.showConfirmDialog(HomeWebActivity.this, "下载提示", msg)) {
                        try {
                            enqueueDownload(uri);
                        } catch (Exception ex) {
                            UpdateManager.showToastOnUiThread(HomeWebActivity.this, "文件下载失败：" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        // Replies with the strings "true" or "false", not JSON booleans. On "false" it also offers
        // the plugin download.
        webView.registerHandler("isBankABC", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                if (BankAbcHelper.isBankAbcInstalled(HomeWebActivity.this)) {
                    callBack.send("true");
                } else {
                    callBack.send("false");
                    showPluginMissingDialog();
                }
            }
        });

        // The callback and raw data are stored before the bank app is launched so onResume can
        // answer the page when control returns. The data is passed on unchanged, together with
        // this package and the HomeWebActivity_ class name.
        webView.registerHandler("orderPay", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                orderPayCallback = callBack;
                orderPayParams = data;
                if (BankAbcHelper.isBankAbcInstalled(HomeWebActivity.this)) {
                    BankAbcHelper.launchBankAbc(HomeWebActivity.this, getPackageName(),
                            HomeWebActivity_.class.getName(), "pay", data);
                } else {
                    showPluginMissingDialog();
                }
            }
        });

        // Finishes the activity without answering the callback. onBackPressed relies on the page
        // choosing when to call this.
        webView.registerHandler("onWebExit", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                finish();
            }
        });

        webView.registerHandler("clearCache", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                clearCacheAndReload(data);
            }
        });

        // Replies with the string "true" or "false" from WeChatLogin.isWeChatInstalled.
        webView.registerHandler("isWXAppInstalled", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                callBack.send(WeChatLogin.isWeChatInstalled() ? "true" : "false");
            }
        });

        // No reply is sent here. The result comes later through EventBus to onWeixinLoginEvent,
        // which answers the stored callback.
        webView.registerHandler("weixinLogin", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                weixinLoginCallback = callBack;
                WeChatLogin.sendLoginRequest();
            }
        });

        // Expects data to be a JSON object with string members "url" and "title". setPackage keeps
        // the intent inside this app.
        webView.registerHandler("openWebView", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callBack) {
                JsonObject params = new Gson().fromJson(data, JsonObject.class);
                String url = params.get("url").getAsString();
                String title = params.get("title").getAsString();
                Intent intent = new Intent(HomeWebActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.setPackage(getPackageName());
                startActivity(intent);
            }
        });
    }

    /**
     * init must run before register. The returned receiver is kept for onDestroy.
     */
    private void initWeixinSdk() {
        WeChatLogin.init(this);
        weixinReceiver = WeChatLogin.register(this);
    }

    private void openFile(File file) {
        try {
            Intent intent = buildOpenFileIntentWithMime(file);
            startActivity(intent);
        } catch (Exception ex) {
            Intent intent = buildOpenFileIntent(file);
            startActivity(intent);
        }
    }

    @AfterViews
    void initApp() {
        if (UpdateManager.isNetworkAvailable()) {
            UpdateManager.checkUpdate(this);
        }

        ensureDownloadDir();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The web cache is cleared once for each change of installed version code, and the new
        // code is stored so the next start skips the clear.
        int storedCode = PrefsHelper.getInt("versionCode");
        int versionCode = PackageHelper.getVersionCode();
        if (storedCode != versionCode) {
            clearWebCache();    // 清除缓存
            PrefsHelper.putInt("versionCode", versionCode);
        }

        initWebView();
        initWeixinSdk();

        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Handles request code 4. A Bitmap in the "data" extra is saved to AppPaths.uploadTempPath and
     * rewritten as JPEG. Otherwise the returned data URI is used. When neither exists, the temp
     * file already at that path is used if present. The array callback is preferred over the
     * single one. With no URI, neither callback is called or cleared.
     */
    void handleImageResult(int resultCode, Intent intent) {
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                if (intent.getExtras() != null && intent.getExtras().get("data") != null && intent.getExtras().get("data") instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                    String filename = AppPaths.uploadTempPath;
                    BitmapUtils.saveBitmap(bmp, filename);
                    rewriteAsJpeg(filename);
                    uri = Uri.fromFile(new File(filename));
                } else if (intent.getData() != null) {
                    uri = intent.getData();
                }
            }
            if (uri == null) {  // 未返回数据时改用临时文件
                String filename = AppPaths.uploadTempPath;
                if (FileUtil.fileExists(filename)) {
                    rewriteAsJpeg(filename);
                    uri = Uri.fromFile(new File(filename));
                }
            }
        }
        if (uri != null) {
            if (fileUploadCallbacks != null) {
                fileUploadCallbacks.onReceiveValue(new Uri[]{uri});
                fileUploadCallbacks = null;
            } else if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(uri);
                fileUploadCallback = null;
            }
        }
    }

    /**
     * A cancelled or empty result still calls the callback with null, then clears it.
     */
    void handleFileResult(int resultCode, Intent intent) {
        if (fileUploadCallback == null) return;
        Uri uri = null;
        if (intent != null && resultCode == RESULT_OK) {
            uri = intent.getData();
        }
        fileUploadCallback.onReceiveValue(uri);
        fileUploadCallback = null;
    }

    /**
     * Handles request code 3. Multiple picks arrive as ClipData; for example, three items give a
     * three-element array. A non-null data string replaces that array with a single URI. A
     * cancelled result delivers null.
     */
    void handleMultiFileResult(int resultCode, Intent intent) {
        Uri[] results = null;
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }

        fileUploadCallbacks.onReceiveValue(results);
        fileUploadCallbacks = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1001) {
            if (UpdateManager.canInstallPackages(this)) { //如果允许安装
                //如果有缓存的更新信息则进行安装。
                if (TextUtils.isEmpty(AppPaths.pendingUpdate)) return;
                // Parsing and installation run off the UI thread. pendingUpdate is emptied before
                // installing, so the cached update is used at most once. It must hold string
                // "fileName", a numeric "newVersion" and string "versionInfo".
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject value = new Gson().fromJson(AppPaths.pendingUpdate, JsonObject.class);
                        AppPaths.pendingUpdate = "";
                        String fileName = value.get("fileName").getAsString();
                        long newVersionCode = value.get("newVersion").getAsLong();
                        String versionInformation = value.get("versionInfo").getAsString();
                        UpdateManager.installUpdate(HomeWebActivity.this, newVersionCode, versionInformation, fileName);
                    }
                }).start();
            }
        } else if (requestCode == 4) {
            handleImageResult(resultCode, intent);
        } else if (requestCode == 3) {
            handleMultiFileResult(resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never finishes the activity here. It asks the page's "callBack" handler,
        // with no response callback, and the page can call onWebExit to close.
        webView.callHandler("callBack", "", null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids match those added in onCreateContextMenu. Clearing passes "" so no toast is
        // shown. Every item is reported as handled.
        if (item.getItemId() == 2) {    // 清除缓存
            clearCacheAndReload("");
        } else if (item.getItemId() == 1) {
            webView.reload();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, "刷新");
        menu.add(0, 2, 0, "清除缓存");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The login callback is released and the WeChat receiver unregistered only when one was
        // registered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        this.weixinLoginCallback = null;
        if (weixinReceiver != null)
            unregisterReceiver(weixinReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onResume reads the extras of the intent that just arrived,
        // such as the bank app's result.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        if (intent != null) {
            // The extra is removed once read, so a later resume does not send the same result
            // again. It is parsed as a query string by prefixing "?". For example,
            // "STT=1&Msg=ok&TokenID=t9" becomes {"stt":"1","msg":"ok","tokenid":"t9"}. A missing
            // parameter yields null, and org.json drops that key.
            final String bankAbcResult = intent.getStringExtra("from_bankabc_param");
            if (bankAbcResult != null) {
                intent.removeExtra("from_bankabc_param");
                Uri result = Uri.parse("?" + bankAbcResult);
                String stt = result.getQueryParameter("STT");
                String msg = result.getQueryParameter("Msg");
                String tokenid = result.getQueryParameter("TokenID");

                JSONObject retData = new JSONObject();
                try {
                    retData.put("stt", stt);
                    retData.put("msg", msg);
                    retData.put("tokenid", tokenid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                // The page is answered once and the callback is cleared. Without a stored callback
                // the result is discarded.
                if (orderPayCallback != null) {
                    String retParam = retData.toString();
                    orderPayCallback.send(retParam);
                    orderPayCallback = null;
                }
            }
        }
    }

    @Subscribe
    public void onWeixinLoginEvent(Intent intent) {
        if (!intent.getAction().equalsIgnoreCase(WeChatLogin.loginAction)) return;
        if (weixinLoginCallback != null) {
            weixinLoginCallback.send(intent.getStringExtra("weixinResult"));
        }
    }
}
