package com.bralerix.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sdk.core.util.AppInfo;

/**
 * What the tests share: the keyboard app made installed, waits on the main looper, a view's pixels
 * and the analytics log.
 */
final class TestSupport {
    static final int KEYBOARD_VERSION = 42;

    /**
     * Makes the keyboard app installed, with a launcher activity as it has on a device.
     */
    static void installKeyboard(Context context) {
        String keyboard = AppInfo.getKeyboardPackage(context);
        PackageInfo info = new PackageInfo();
        info.packageName = keyboard;
        info.versionCode = KEYBOARD_VERSION;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = keyboard;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(keyboard, keyboard + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /**
     * Glide and the blur work on their own threads and hand their results to the main looper.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            advance(16);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Moves the clock on a frame at a time, as a display does, so that animations see each frame.
     */
    static void advance(long millis) {
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static String events() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }
}
