/*
 * Wraps runtime permission checks and requests for one context. When the system says a rationale
 * is due, it shows a dialog that leads to the app's settings page. requestPermission casts the
 * context, so it must be an Activity there.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import androidx.core.app.ActivityCompat;

import app.permission.PermissionCheckUtil;

public class PermissionHelper {

  private Context context;

  public PermissionHelper(Context context) {
    this.context = context;
  }

  /**
   * 检查是否拥有指定的权限
   */
  public boolean hasPermission(String permission) {
    return (PermissionCheckUtil.checkOwnPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * 请求权限
   *
   * @param requestCode 请求码
   */
  public void requestPermission(String permission, int requestCode) {
    // When a rationale is due, no request is made and the user is sent toward settings instead;
    // otherwise the result arrives in the activity's onRequestPermissionsResult with requestCode.
    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
      showPermissionDialog();
    } else {
      ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
    }
  }

  /**
   * 显示提示对话框
   */
  private void showPermissionDialog() {
    // The dialog only appears at builder.show() at the end, after the message and both buttons are
    // set.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    final AlertDialog dialog = builder.create();
    builder.setMessage("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限。\n\n最后点击两次后退按钮，即可返回。");
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
      }
    });
    builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        openAppSettings();
      }
    });
    builder.show();
  }

  /**
   * 打开 APP 的详情设置
   */
  public void openAppSettings() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The "package:" URI selects this app's own details screen.
    intent.setData(Uri.parse("package:" + context.getPackageName()));
    context.startActivity(intent);
  }

}
