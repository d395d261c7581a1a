/*
 * Tests the app update that starts when HomeWebActivity_ opens. StandInServer answers getVersion
 * from the packages it holds, the blocking confirm is clicked "OK" from another thread, the file
 * is fetched from the server folder, and the installer intent is awaited, since the download runs
 * off the main thread. Other cases cover the install permission, patch files, a failed download
 * and no newer version. The last case checks that SplashActivity_ shows the saved version
 * information on the next start.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.common.AppPaths;
import app.util.PackageHelper;
import app.util.PrefsHelper;
import io.sigpipe.jbsdiff.Diff;

/**
 * App update: the check when the home page opens, the install permission, the download of the
 * .apk or the .patch, and the notice on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StandInTest {

    /**
     * The content only needs to be recognisable byte for byte, because assertInstalls compares the
     * cached file with it.
     */
    private static final byte[] NEW_APK = new byte[300 * 1024];

    static {
        Arrays.fill(NEW_APK, (byte) 7);
    }

    /**
     * The package is always registered as FreshDelivery_v3.apk. A .patch file written here reaches
     * the app only because the server swaps in a patch named for the caller's version name when
     * the folder holds one.
     */
    private void holdVersion3(String fileName, byte[] content) throws Exception {
        Files.write(new File(serverFolder, fileName).toPath(), content);
        server.addPackage(3, "第三版：新增了配送提醒", "FreshDelivery_v3.apk");
    }

    /**
     * The app checks this shadow flag before it starts an install. When the flag is false, the app
     * asks for the install setting instead.
     */
    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** Waits for the installer's intent, started from the context PackageHelper took in this JVM's first test. */
    private static Intent awaitInstall() {
        // PackageHelper keeps a static context from the first test in this JVM, so its intents
        // reach that context's Instrumentation and not the current activity's shadow. The shadow
        // is therefore found through mMainThread and mInstrumentation.
        Context context = ReflectionHelpers.getStaticField(PackageHelper.class, "context");
        Object thread = ReflectionHelpers.getField(((ContextWrapper) context).getBaseContext(), "mMainThread");
        Object instrumentation = Shadow.extract(ReflectionHelpers.getField(thread, "mInstrumentation"));
        return await(() -> {
            Intent started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            // Other started activities are skipped: only an intent with the APK MIME type counts
            // as the install.
            return started != null && "application/vnd.android.package-archive".equals(started.getType()) ? started : null;
        });
    }

    /**
     * Checks the whole install: a VIEW intent through the FileProvider, the cached file holding
     * the expected bytes, and versionInformation saved for the next start's notice.
     */
    private static void assertInstalls(Intent install, String fileName, byte[] content) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.ixrilor.jinluoxianpinpeisong.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/" + fileName));
        assertArrayEquals(content, Files.readAllBytes(new File(AppPaths.getCacheDir(), fileName).toPath()));
        assertEquals("第三版：新增了配送提醒", PrefsHelper.getString("versionInformation"));
    }

    @Test
    public void anApkIsDownloadedWithProgressAndInstalled() throws Exception {
        holdVersion3("FreshDelivery_v3.apk", NEW_APK);
        allowInstalls(true);
        answerLater("OK");
        Robolectric.buildActivity(HomeWebActivity_.class).setup();
        assertInstalls(awaitInstall(), "FreshDelivery.apk", NEW_APK);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog must have reached 100% and be dismissed by the time the installer
        // starts.
        assertTrue(shadowOf((ProgressDialog) progress).getMessage().toString().startsWith("正在下载(100%)"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutTheInstallPermissionTheUpdateWaitsForTheSetting() throws Exception {
        // Without the install permission, the app opens the unknown-sources setting with code 1001
        // and remembers the file in AppPaths.pendingUpdate. The later result resumes the update
        // and clears that to "".
        holdVersion3("FreshDelivery_v3.apk", NEW_APK);
        allowInstalls(false);
        answerLater("OK");
        HomeWebActivity_ home = Robolectric.buildActivity(HomeWebActivity_.class).setup().get();
        ShadowActivity.IntentForResult setting = await(() -> shadowOf(home).getNextStartedActivityForResult());
        assertEquals(1001, setting.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.intent.getAction());
        assertTrue(AppPaths.pendingUpdate.contains("FreshDelivery_v3.apk"));

        allowInstalls(true);
        shadowOf(home).receiveResult(setting.intent, Activity.RESULT_OK, null);
        assertInstalls(awaitInstall(), "FreshDelivery.apk", NEW_APK);
        assertEquals("", AppPaths.pendingUpdate);
    }

    @Test
    public void aPatchIsAppliedToACopyOfTheInstalledApk() throws Exception {
        // The patch is diffed from the APK Robolectric installs. The target is a copy with 1000
        // zero bytes added and the low bit of byte 10 flipped, so the patch carries a real change.
        // The installed APK must stay unchanged, and the output is cached as FreshDelivery_v3.apk
        // rather than FreshDelivery.apk.
        byte[] installed = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).toPath());
        byte[] patched = Arrays.copyOf(installed, installed.length + 1000);
        patched[10] ^= 1;
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(installed, patched, patch);
        // The _20 suffix is the caller's version name with its dots removed, which is the name the
        // server looks for.
        holdVersion3("FreshDelivery_v3_20.patch", patch.toByteArray());
        allowInstalls(true);
        answerLater("OK");
        Robolectric.buildActivity(HomeWebActivity_.class).setup();
        assertInstalls(awaitInstall(), "FreshDelivery_v3.apk", patched);
        assertArrayEquals(installed, Files.readAllBytes(new File(AppPaths.getApkPath()).toPath()));
    }

    @Test
    public void aDownloadThatFailsIsReported() throws Exception {
        // The package is registered but no file is written, so the server answers 404 and the app
        // shows a toast starting with "文件下载失败".
        server.addPackage(3, "第三版：新增了配送提醒", "FreshDelivery_v3.apk");
        allowInstalls(true);
        answerLater("OK");
        Robolectric.buildActivity(HomeWebActivity_.class).setup();
        assertTrue(await(ShadowToast::getTextOfLatestToast).startsWith("文件下载失败"));
    }

    @Test
    public void withNoNewerVersionNothingIsAsked() throws Exception {
        // The app's own version code is 2 (the splash test expects lastVersion to become 2). A
        // held version 2 is therefore not newer, and getVersion answers an empty value.
        server.addPackage(2, "本版", "FreshDelivery_v2.apk");
        Robolectric.buildActivity(HomeWebActivity_.class).setup();
        // The check runs off the main thread, so the test allows it 1.5 s and then idles. No
        // AlertDialog may appear.
        Thread.sleep(1500);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void theNextStartAfterAnUpdateShowsItsInformation() {
        // Not a first start, and lastVersion 1 is below the current 2, so the splash shows the
        // saved text. It does not finish, or store 2, until the positive button is pressed.
        PrefsHelper.putBoolean("is_first_start", false);
        PrefsHelper.putLong("lastVersion", 1);
        PrefsHelper.putString("versionInformation", "第二版：修复了若干问题");
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("第二版：修复了若干问题", shadowOf(notice).getMessage().toString());
        assertFalse(splash.isFinishing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertEquals(2, PrefsHelper.getLong("lastVersion", 0));
    }
}
