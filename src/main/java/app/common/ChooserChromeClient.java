/*
 * Replaces the web page's alert, confirm and prompt with native dialogs, and answers file-chooser
 * requests with a picker that offers camera or gallery. onShowFileChooser stores the page's
 * callback on the activity, then showImageChooser opens a two-button dialog whose buttons start
 * the gallery or camera activity with request codes 3 and 4. The activity's fileUploadCallbacks
 * and fileUploadCallback fields are shared state: this class sets the first and, on cancel,
 * answers both with null and clears them.
 */
package app.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixrilor.jinluoxianpinpeisong.R;
import com.ixrilor.jinluoxianpinpeisong.activity.HomeWebActivity;

import java.io.File;

import app.util.PermissionHelper;

public class ChooserChromeClient extends WebChromeClient {

    /**
     * Owning activity, used as dialog context, to start activities and to hold the pending upload
     * callbacks.
     */
    private HomeWebActivity activity;

    /**
     * Most recent chooser dialog, kept so the button handlers can dismiss it; each
     * showImageChooser call replaces it.
     */
    private AlertDialog dialog = null;

    public ChooserChromeClient(HomeWebActivity activity) {
        this.activity = activity;
    }

    /**
     * 检查存储写入权限
     */
    private boolean checkStoragePermission() {
        // Returns true only when storage write is already granted; otherwise it asks for it with
        // request code 1003 and returns false, so the caller stops and the user has to pick again
        // after granting.
        PermissionHelper permissionHelper = new PermissionHelper(activity);
        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1003);
            return false;
        }
        return true;
    }

    private void showImageChooser(final int gallery, final int camera) {

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.image_chose_layout, null);

        Button chose_image = dialogView.findViewById(R.id.btn_chose_image);
        Button camera_image = dialogView.findViewById(R.id.btn_camera_image);

        // Each click handler starts its activity before dismissing; dismiss does not run the
        // cancel listener below, so the stored callbacks stay in place for the picked result.
        camera_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera(camera);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        chose_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(gallery);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog = new AlertDialog.Builder(activity)
            .setView(dialogView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (activity.fileUploadCallbacks != null) {
                        activity.fileUploadCallbacks.onReceiveValue(null);
                        activity.fileUploadCallbacks = null;
                    }
                    if (activity.fileUploadCallback != null) {
                        activity.fileUploadCallback.onReceiveValue(null);
                        activity.fileUploadCallback = null;
                    }
                }
            })
            .create();

        dialog.show();
    }

    /**
     * 调用相机
     */
    private void openCamera(int resultCode) {
        // Camera permission is checked first (request code 1002), then storage; if either is
        // missing the call ends without starting the camera.
        PermissionHelper permissionHelper = new PermissionHelper(activity);
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, 1002);
            return;
        }
        if (!checkStoragePermission()) {
            return;
        }

        // Makes sure the cache directory exists so the camera app can write the photo to
        // uploadTempPath inside it.
        File dirDownload = new File(AppPaths.getCacheDir());
        if (!dirDownload.exists()) {
            dirDownload.mkdirs();
        }

        File file = new File(AppPaths.uploadTempPath);
        Uri uri;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity,
                "com.ixrilor.jinluoxianpinpeisong.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full image to that URI instead of returning a
        // thumbnail; the result reaches the activity under resultCode.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, resultCode);
    }

    /**
     * 调用相册
     */
    private void openGallery(int resultCode) {
        if (!checkStoragePermission()) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, "选择图片"), resultCode);
    }

    /**
     * Returning true tells the WebView the alert is handled here; OK and cancelling both call
     * confirm, since an alert has only one outcome and the result must be answered for the page to
     * continue.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.confirm();
                dialog.dismiss();
            }
        });
        builder.show();
        return true;
    }

    /**
     * OK maps to confirm, so JavaScript confirm returns true, and the neutral cancel button to
     * cancel (false); setCancelable(false) keeps the back key from closing it, so a button
     * decides.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
        return true;
    }

    /**
     * The typed text goes back through confirm(value), so an emptied field yields an empty string;
     * the cancel button or back key makes the page's prompt return null.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View promptView = inflater.inflate(R.layout.prompt_dialog, null);

        TextView dialogText = promptView.findViewById(R.id.dialogText);
        dialogText.setText(message);
        final EditText editText = promptView.findViewById(R.id.editText);
        editText.setText(defaultValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setView(promptView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = editText.getText().toString();

                result.confirm(value);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                result.cancel();
                dialog.dismiss();
            }
        });
        builder.show();
        return true;
    }

    /**
     * Returning true keeps filePathCallback pending until it is answered; fileChooserParams are
     * not read, so the picker offers images only.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        activity.fileUploadCallbacks = filePathCallback;

        showImageChooser(3, 4);
        return true;
    }
}
