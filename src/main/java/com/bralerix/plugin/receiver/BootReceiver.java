package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Disabled in the manifest until register enables it. Receiving BOOT_COMPLETED brings the process
 * up, and App.onCreate then registers PackageInstallReceiver again.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
