/*
 * Checks how App hands the theme to the keyboard app. On a fresh install without the keyboard, the
 * first start opens the store page and leaves apply_kb unset. Once the keyboard is installed and
 * the preferences are cleared, a start launches the keyboard with this package as theme_package.
 * It also checks that a package-added broadcast applies the theme for the keyboard and for no
 * other package, that start enables BootReceiver, and that start broadcasts ACTION_THEME_ADDED to
 * an installed keyboard. A second app.onCreate plays a later start.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.PluginManager;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.ThemeInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.util.AppInfo;
import storage.local.prefs.util.PrefUtils;

/**
 * The hand-over to the keyboard app, through App's start as Robolectric creates it on a fresh
 * install without the keyboard; a second onCreate is a later start of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class HandOverTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Read from the string resource through AppInfo, so these tests follow whatever package the
     * build names.
     */
    private final String keyboard = AppInfo.getKeyboardPackage(app);

    /**
     * The hand-over ThemeInstaller.install performs: a launch intent in the keyboard package, this
     * package as the theme extra, NEW_TASK because the caller is not an activity, and apply_kb
     * recorded.
     */
    private void assertAppliesTheme(Intent launch) {
        assertEquals(keyboard, launch.getComponent().getPackageName());
        assertEquals(app.getPackageName(), launch.getStringExtra(ThemeInstaller.EXTRA_THEME_PACKAGE));
        assertNotEquals(0, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(PrefUtils.getBoolean(app, "apply_kb"));
    }

    @Test
    public void firstLaunchAppliesTheThemeOrOpensTheStoreAndALaterLaunchDoesNeither() {
        // With no keyboard installed, getLaunchIntentForPackage finds nothing, so the first start
        // falls through to the store URI.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + keyboard), store.getData());
        assertFalse(PrefUtils.getBoolean(app, "apply_kb"));

        TestSupport.installKeyboard(app);
        // Idled so any work queued on the worker finishes before the preferences are wiped.
        shadowOf(App.getWorkerHandler().getLooper()).idle();
        // commit writes synchronously, so the clear is done before onCreate runs and this start
        // finds the preferences empty, as on a fresh install.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.onCreate();
        assertAppliesTheme(shadowOf(app).getNextStartedActivity());
        // The launch event now reports the installed keyboard's version instead of 0.
        assertTrue(TestSupport.events().contains("kbd_version=" + TestSupport.KEYBOARD_VERSION));

        // A further start, after that one stored its preferences, starts nothing.
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installingTheKeyboardLaterAppliesTheThemeAndOtherPackagesAreLeftAlone() {
        // Drops the activities started during App's start, so only the broadcasts' effects are
        // seen.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // The broadcast is delivered on the main looper, so that looper is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Installed before the broadcast so getLaunchIntentForPackage finds a launch intent when
        // the receiver runs.
        TestSupport.installKeyboard(app);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + keyboard)));
        shadowOf(Looper.getMainLooper()).idle();
        assertAppliesTheme(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startEnablesTheBootReceiver() {
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    @Test
    public void startTellsAnInstalledKeyboardThatThisThemeIsPresent() {
        // Without the keyboard, start sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        TestSupport.installKeyboard(app);
        app.onCreate();
        // The list was empty before this onCreate, so index 0 is the broadcast this start sent.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PluginManager.ACTION_THEME_ADDED, sent.getAction());
        assertEquals(keyboard, sent.getPackage());
        assertEquals(app.getPackageName(), sent.getStringExtra(ThemeInstaller.EXTRA_THEME_PACKAGE));
    }
}
