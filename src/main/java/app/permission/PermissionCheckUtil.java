/*
 * Checks whether a permission is held by combining the runtime permission check with the app-op
 * tied to that permission. checkOwnPermission fills in this process's pid, uid and package name
 * and delegates to checkUidPermission, which only consults the app-op after the runtime check
 * passes.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.PermissionChecker;

public final class PermissionCheckUtil {
    public PermissionCheckUtil() {
    }

    // 返回 0 表示已授权，-1 表示权限被拒绝，-2 表示被 AppOps 拒绝
    public static int checkUidPermission(
            Context context,
            String permission,
            int pid,
            int uid,
            String packageName
    ) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        } else {
            String appOp = AppOpsManagerCompat.permissionToOp(permission);
            // With no app-op name from permissionToOp, the runtime check alone decides, so 0 is returned.
            if (appOp == null) {
                return PackageManager.PERMISSION_GRANTED;
            }

            // With no package name given, the first package registered for the uid is used for the
            // app-op note; a uid with no packages counts as denied.
            if (packageName == null) {
                String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
                if (packageNames == null || packageNames.length <= 0) {
                    return PackageManager.PERMISSION_DENIED;
                }

                packageName = packageNames[0];
            }

            // Any nonzero result from noteProxyOpNoThrow is reported as -2.
            return AppOpsManagerCompat.noteProxyOpNoThrow(context, appOp, packageName) == AppOpsManagerCompat.MODE_ALLOWED
                    ? PackageManager.PERMISSION_GRANTED : PermissionChecker.PERMISSION_DENIED_APP_OP;
        }
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkUidPermission(
                context,
                permission,
                android.os.Process.myPid(),
                android.os.Process.myUid(),
                context.getPackageName()
        );
    }
}
