/*
 * Listens at run time for package-added broadcasts and compares the added package's name with the
 * keyboard package. When the two match, it runs ThemeInstaller.install so the theme is applied in
 * the newly installed keyboard app.
 */
package com.bralerix.plugin.receiver;

import sdk.core.util.AppInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Applies the theme when the keyboard app is installed after this theme.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and a filter without a data scheme matches
        // only intents that have no data, so without this line nothing would arrive.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For package:com.example.other the scheme-specific part is com.example.other, which is
        // ignored; only the keyboard's own name starts the install, as HandOverTest checks.
        if (data != null && AppInfo.getKeyboardPackage(context).equals(data.getSchemeSpecificPart())) {
            new ThemeInstaller(context).install();
        }
    }
}
