package com.bralerix.plugin.manager;

import sdk.core.util.AppInfo;

import android.content.Context;
import android.content.Intent;

import com.bralerix.plugin.receiver.ThemeInstaller;

/**
 * Tells the keyboard app that this theme is present.
 */
public class PluginManager {
    public static final String ACTION_THEME_ADDED = "com.bralerix.plugin.action.THEME_ADDED";

    private static PluginManager instance;

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * Sends one broadcast to the keyboard app, when it is installed, naming this app's package; no
     * answer is awaited.
     */
    public void init() {
        Context context = App.getAppContext();
        String keyboardPackage = AppInfo.getKeyboardPackage(context);
        if (AppInfo.getPackageVersionCode(context, keyboardPackage) == 0) {
            return;
        }
        Intent intent = new Intent(ACTION_THEME_ADDED);
        intent.setPackage(keyboardPackage);
        intent.putExtra(ThemeInstaller.EXTRA_THEME_PACKAGE, context.getPackageName());
        context.sendBroadcast(intent);
    }
}
