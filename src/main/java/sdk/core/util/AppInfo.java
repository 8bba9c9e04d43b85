/*
 * Answers version questions through the PackageManager and names the target keyboard package from
 * a string resource. getVersionCode is getPackageVersionCode applied to this app's own package, so
 * it shares the same 0-for-missing rule.
 */
package sdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ikeyboard.theme.phone11.R;

public class AppInfo {

    /**
     * The keyboard app that this theme is for.
     */
    public static String getKeyboardPackage(Context context) {
        return context.getString(R.string.keyboard_package);
    }

    public static int getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /**
     * Returns 0 when the package is not installed.
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            // A missing package raises NameNotFoundException, mapped to 0 below, which callers
            // read as not installed.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
