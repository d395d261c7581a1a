package bankabc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the bank's payment SDK. It finds the bank app in the PackageManager and starts it
 * with the order; the bank app answers by starting callbackClass with the extra
 * "from_bankabc_param" = "STT=..&Msg=..&TokenID=..".
 */
public class BankAbcHelper {

    public static final String BANK_PACKAGE = "com.android.bankabc";

    public static boolean isBankAbcInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(BANK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchBankAbc(Activity activity, String callbackPackage, String callbackClass,
                                     String method, String data) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(BANK_PACKAGE);
        intent.putExtra("callbackPackage", callbackPackage);
        intent.putExtra("callbackClass", callbackClass);
        intent.putExtra("method", method);
        intent.putExtra("data", data);
        activity.startActivity(intent);
    }
}
