package com.bralerix.plugin.receiver;

import sdk.core.util.AppInfo;
import storage.local.prefs.util.PrefUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Applies this theme in the keyboard app, or opens the keyboard app's store page when it is not
 * installed.
 */
public class ThemeInstaller {
    public static final String EXTRA_THEME_PACKAGE = "theme_package";

    private final Context context;

    public ThemeInstaller(Context context) {
        this.context = context;
    }

    /**
     * NEW_TASK on both intents because this runs from the Application and from receivers too.
     */
    public void install() {
        String keyboardPackage = AppInfo.getKeyboardPackage(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(keyboardPackage);
        if (launch != null) {
            launch.putExtra(EXTRA_THEME_PACKAGE, context.getPackageName());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            PrefUtils.putBoolean(context, "apply_kb", true);
            return;
        }
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyboardPackage));
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(store);
        } catch (ActivityNotFoundException e) {
            // No store app on this device.
        }
    }
}
