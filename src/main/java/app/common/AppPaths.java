package app.common;

import com.ixrilor.jinluoxianpinpeisong.application.CurrentApplication;

import java.io.File;
import java.util.UUID;

public class AppPaths {
    private static String cacheDir;
    private static String apkPath;

    public static String pswapBaseUrl = "https://pswap.delivery.example";
    public static String psBaseUrl = "https://ps.delivery.example";
    public static String appName = "FreshDelivery";

    public static String downloadDir;

    public static final UUID appUuid;

    public static final String uploadTempPath;

    public static String pendingUpdate = "";

    static {
        // This runs on first use of the class, so CurrentApplication.getInstance() must already be usable. A
        // null external cache dir becomes the text "null" plus a separator.
        cacheDir = String.valueOf(CurrentApplication.getInstance().getExternalCacheDir()) + File.separator;
        // Example: cacheDir "/c/" gives apkPath "/c/FreshDelivery.apk".
        apkPath = cacheDir + appName + ".apk";
        downloadDir = cacheDir + "download" + File.separator;

        appUuid = UUID.fromString("d899c4fd-4039-4368-8c32-a8af010a86e2");

        uploadTempPath = cacheDir + "uploadTemp.jpg";
    }

    public static String getApkPath() {
        return apkPath;
    }

    public static String getCacheDir() {
        return cacheDir;
    }
}
