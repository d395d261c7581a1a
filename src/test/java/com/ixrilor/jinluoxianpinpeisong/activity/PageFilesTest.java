/*
 * Exercises the home activity's WebView hooks under Robolectric: the download listener, the file
 * chooser of the WebChromeClient, and its JS alert, confirm and prompt handlers. Each test opens
 * HomeWebActivity_ with external storage mounted, feeds the hook through the WebView's shadow as
 * the page or system would, idles the main looper, and then checks the dialogs, toasts, started
 * intents or values handed back. Downloads land under AppPaths.downloadDir, and the camera writes
 * to AppPaths.uploadTempPath. Server URLs and cleared preferences come from StandInTest, whose
 * @Before runs before openHome here.
 */
package com.ixrilor.jinluoxianpinpeisong.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import com.ixrilor.jinluoxianpinpeisong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AppPaths;

/**
 * The page's downloads, its file input and its JS dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PageFilesTest extends StandInTest {

    /**
     * A new activity is built for each test by openHome, so dialogs and started intents of one
     * test do not carry over through this field.
     */
    private HomeWebActivity_ home;
    /**
     * Set only by the ValueCallback that chooseFile passes. The answered flag tells a null answer
     * apart from no answer at all.
     */
    private Uri[] picked;
    private boolean answered;

    @Before
    public void openHome() {
        // The download path checks the storage state, so it must be mounted before setup.
        // aNameThatLeavesTheDownloadFolderOrNoStorageIsRefused unmounts it halfway to reach the
        // other refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        home = Robolectric.buildActivity(HomeWebActivity_.class).setup().get();
    }

    private void download(String name) {
        // The name goes in still percent-encoded, so the app must decode it. For example,
        // "price%20list.pdf" is expected to become "price list.pdf" in the destination. Content
        // disposition, MIME type and length are left empty or zero. idle() then runs whatever the
        // listener posted to the main looper.
        shadowOf(home.webView).getDownloadListener().onDownloadStart(server.url() + "/files/" + name, "", "", "", 0);
        idle();
    }

    /**
     * Casts to the platform AlertDialog, so it only suits hooks that show that kind.
     */
    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The app shows both platform and AndroidX AlertDialogs, so each kind is asked for its button.
     * idle() afterwards lets the click's posted work, such as a started intent, happen before the
     * test checks it.
     */
    private static void click(android.app.Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    @Test
    public void aNewFileIsAskedForThenEnqueuedInTheDownloadFolder() {
        // The new-file confirmation blocks the caller, so the "OK" click must be queued on another
        // thread before download() is called, not after it.
        answerLater("OK");
        download("price%20list.pdf");
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 is the first request the DownloadManager shadow saw. Its destination shows the
        // decoded name placed directly in the download folder.
        assertEquals(Uri.fromFile(new File(AppPaths.downloadDir, "price list.pdf")),
                shadowOf(shadowOf(manager).getRequest(0)).getDestination());
    }

    @Test
    public void anExistingFileOffersToOpenIt() throws Exception {
        // A file of that name already in the folder makes the app offer to open it instead of
        // downloading again. The positive button opens it through the FileProvider authority, with
        // a MIME type that matches the .pdf name.
        new File(AppPaths.downloadDir, "report.pdf").createNewFile();
        download("report.pdf");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertEquals("com.ixrilor.jinluoxianpinpeisong.fileprovider", open.getData().getAuthority());
    }

    @Test
    public void aNameThatLeavesTheDownloadFolderOrNoStorageIsRefused() {
        // "..%2F..%2Fevil.apk" decodes to a name with "../" parts that would resolve outside the
        // download folder, so it must be refused with a toast. The name check shown comes before
        // the storage state changes.
        download("..%2F..%2Fevil.apk");
        assertEquals("文件名无效", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download("report.pdf");
        assertEquals("下载文件需要手机安装内存卡", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog chooseFile() {
        // Reset on each call, because the gallery test opens the chooser twice.
        picked = null;
        answered = false;
        ValueCallback<Uri[]> callback = value -> {
            picked = value;
            answered = true;
        };
        // The FileChooserParams are null, so the app's chooser dialog must not depend on them.
        shadowOf(home.webView).getWebChromeClient().onShowFileChooser(home.webView, callback, null);
        return shownDialog();
    }

    @Test
    public void theGalleryNeedsTheStoragePermissionAndItsPickGoesToThePage() {
        // Without the storage permission, the first click only requests it with code 1003 and
        // starts nothing. After the grant, a second chooser's click goes on to the gallery.
        chooseFile().findViewById(R.id.btn_chose_image).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile().findViewById(R.id.btn_chose_image).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        // The gallery is opened with request code 3 through a chooser intent that wraps an
        // ACTION_GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(3, gallery.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // A picked image comes back as the result's data Uri, and the page gets it as a
        // one-element array.
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked);
    }

    @Test
    public void aRefusedPermissionOpensTheAppsSettings() {
        // With a rationale to show, the camera button leads to an explanation dialog instead of a
        // permission request. Its positive button opens this package's settings page.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chooseFile().findViewById(R.id.btn_camera_image).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
    }

    @Test
    public void theCameraPhotoIsTurnedUprightAndGoesToThePage() throws Exception {
        // Both permissions are granted up front, so the camera is started at once, with code 4 and
        // an EXTRA_OUTPUT file named uploadTemp.jpg.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile().findViewById(R.id.btn_camera_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(4, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith("/uploadTemp.jpg"));

        // Plays the camera's part: a 40x20 JPEG is written to the output path and tagged
        // ROTATE_90. The app is then expected to rotate the file itself, so that it decodes 20
        // wide and 40 high. The result's data is null because the photo comes back through the
        // EXTRA_OUTPUT file.
        try (FileOutputStream out = new FileOutputStream(AppPaths.uploadTempPath)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(AppPaths.uploadTempPath);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(new File(AppPaths.uploadTempPath))}, picked);
        Bitmap upright = BitmapFactory.decodeFile(AppPaths.uploadTempPath);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }

    @Test
    public void aCancelledPickHandsBackNull() {
        // Cancelling the chooser dialog must still call the callback. answered shows it ran, and
        // picked shows that it ran with null.
        chooseFile().cancel();
        idle();
        assertTrue(answered);
        assertNull(picked);
    }

    @Test
    public void thePagesAlertConfirmAndPromptAreDialogs() {
        // The table below drives one loop: each row picks the dialog, how it is closed, and
        // whether the JsResult ends confirmed or cancelled.
        WebChromeClient chrome = shadowOf(home.webView).getWebChromeClient();
        final String[] confirmed = new String[1];
        // Records "" for a plain JsResult and the prompt's text for a JsPromptResult. Each row
        // expects it to stay null when the result is cancelled, so only confirms are seen here,
        // and wasCancelled covers the cancels.
        JsResult.ResultReceiver receiver = result ->
                confirmed[0] = result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "";
        // {dialog: 0 alert, 1 confirm, 2 prompt; button pressed, or 0 to cancel the dialog; confirms}
        int[][] cases = {{0, DialogInterface.BUTTON_POSITIVE, 1}, {0, 0, 1}, {1, DialogInterface.BUTTON_POSITIVE, 1},
                {1, DialogInterface.BUTTON_NEUTRAL, 0}, {2, DialogInterface.BUTTON_POSITIVE, 1}, {2, DialogInterface.BUTTON_NEUTRAL, 0}};
        // For example, {1, BUTTON_NEUTRAL, 0} expects the confirm's neutral button to cancel the
        // result, while {0, 0, 1} expects even a cancelled alert to confirm.
        for (int[] c : cases) {
            confirmed[0] = null;
            JsResult result = c[0] == 2 ? new JsPromptResult(receiver) : new JsResult(receiver);
            if (c[0] == 0) {
                chrome.onJsAlert(home.webView, "", "已下单", result);
            } else if (c[0] == 1) {
                chrome.onJsConfirm(home.webView, "", "确认下单？", result);
            } else {
                // The prompt's default "无" is cleared in the dialog's edit text, so a confirmed
                // prompt reports "" like the other confirms.
                chrome.onJsPrompt(home.webView, "", "备注", "无", (JsPromptResult) result);
                ((EditText) shownDialog().findViewById(R.id.editText)).setText("");
            }
            // A 0 in the table stands for closing the dialog without a button, as the back key
            // would.
            if (c[1] == 0) {
                shownDialog().cancel();
                idle();
            } else {
                click(shownDialog(), c[1]);
            }
            assertEquals(c[2] == 1 ? "" : null, confirmed[0]);
            assertEquals(c[2] == 0, ((ShadowJsResult) Shadow.extract(result)).wasCancelled());
        }
    }
}
