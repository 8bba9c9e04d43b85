/*
 * Sets up the application process: on creation it stores a static instance for getAppContext,
 * starts a shared background HandlerThread, initialises the tracking, statistics and plugin
 * components, logs a launch or start event, registers two receivers and runs ThemeInstaller when
 * no version has been stored yet. runOnWorker and getWorkerHandler give any code one lazily
 * created worker thread, used here to persist the launch flag off the main thread. Activity
 * creation and destruction are mirrored into ActivityTracker, and memory warnings are passed on to
 * Glide.
 */
package com.bralerix.plugin.manager;

import sdk.common.event.Event;
import sdk.common.ui.util.ActivityTracker;
import sdk.core.track.EventTracker;
import sdk.core.util.AppInfo;
import sdk.core.util.ErrorHandler;
import sdk.stats.manager.StatsManager;
import storage.local.prefs.util.PrefUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.phone11.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bralerix.plugin.receiver.ThemeInstaller;
import com.smartcross.app.SmartCross;

public class App extends MultiDexApplication {

    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * Set at the start of onCreate; getAppContext returns null before that.
     */
    private static App instance;

    /**
     * A null task is ignored; otherwise it is queued on the shared worker thread, so posted tasks
     * run one at a time, with a new plain thread as the fallback when no handler is available.
     */
    public static void runOnWorker(Runnable task) {
        if (task == null) {
            return;
        }
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(task);
        } else {
            new Thread(task).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first callers cannot start two worker threads; the Handler
     * is bound to the worker's Looper, so posted work runs on that thread and not the caller's.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }


    /**
     * Each created activity is added to and set up by ActivityTracker and removed again when
     * destroyed; the other lifecycle events are not used.
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.add(activity);
                ActivityTracker.setup(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.remove(activity);
            }
        });
    }

    /**
     * The "app_launch" preference defaults to true, so the first call after install logs an
     * app_launch event carrying the app name and the version codes of this app and the keyboard
     * package, then clears the flag on the worker thread; later calls log only app_start.
     */
    public void reportAppLaunch() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (prefs.getBoolean("app_launch", true)) {
            String keyboardPackage = AppInfo.getKeyboardPackage(this);
            Event.Params params = new Event.Params();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", "" + AppInfo.getVersionCode(this));
            params.put("kbd_version", "" + AppInfo.getPackageVersionCode(this, keyboardPackage));
            EventTracker.logEvent(this, "app_launch", getPackageName(), params);
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            EventTracker.logEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initialisation below, so getAppContext is already non-null while
        // those calls run.
        instance = this;

        final ErrorHandler.Settings error = new ErrorHandler.Settings();
        error.setEnabled(false);

        // Starts the worker thread before reportAppLaunch posts to it.
        getWorkerHandler();

        EventTracker.init(this, "YOUR_APP_KEY",
                "YOUR_APP_SECRET");
        SmartCross.init(getApplicationContext());
        StatsManager.getInstance().init(getApplicationContext());
        PluginManager.getInstance().init();

        // Runs after EventTracker.init, since it logs through EventTracker.
        reportAppLaunch();

        BootReceiver.register(this);
        PackageInstallReceiver.register(this);

        // A stored version of 0 means this is the first launch
        int lastVersion = PrefUtils.getInt(this, "last_version", 0);
        // Example: a fresh install reads 0, runs ThemeInstaller and stores 11; every later launch
        // reads 11 and skips both branches.
        boolean firstInstall = (lastVersion == 0);
        if (firstInstall) {
            new ThemeInstaller(this).install();
        }
        if (11 != lastVersion) {
            PrefUtils.putInt(this, "last_version", 11);
        }

        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties Glide's in-memory cache on low memory; onTrimMemory passes the trim level on to
        // Glide instead.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
