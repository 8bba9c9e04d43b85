/*
 * Checks App's start-up jobs under Robolectric. It covers the first-launch and later-launch
 * events, the one-time theme install keyed on last_version, the worker thread, emptying Glide's
 * bitmap pool under memory pressure, and the translucent status bar. A second app.onCreate call
 * plays a later process start. Idling the worker looper runs queued background work before the
 * assertions that depend on it.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.manager.App;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import storage.local.prefs.util.PrefUtils;

/**
 * App's jobs, on the App that Robolectric creates from the manifest on a fresh install; a second
 * onCreate is a later start of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The Application Robolectric built from the manifest; Robolectric creates a fresh one for
     * each test, so each test begins as a fresh install.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Runs what has been posted to App's worker looper, so queued work finishes before the next
     * step.
     */
    private void idleWorker() {
        shadowOf(App.getWorkerHandler().getLooper()).idle();
    }

    @Test
    public void firstLaunchReportsAppLaunchAndLaterLaunchesAppStart() {
        assertSame(app, App.getAppContext());
        // On the first start the keyboard is not installed, so kbd_version is 0, while app_version
        // is this app's version, 11.
        assertEquals("app_launch com.ikeyboard.theme.phone11 {name=Keyboard Theme, app_version=11, kbd_version=0}\n",
                TestSupport.events());
        idleWorker();

        ShadowLog.clear();
        // A second onCreate plays a later process start and reports app_start with a null source.
        app.onCreate();
        assertEquals("app_start com.ikeyboard.theme.phone11 null\n", TestSupport.events());
    }

    @Test
    public void firstInstallInstallsTheThemeAndAnUpgradeDoesNot() {
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // The first install stores this app's version code, 11, as last_version.
        assertEquals(11, PrefUtils.getInt(app, "last_version", 0));

        // With an older last_version stored, the next start counts as an upgrade: it starts no
        // activity, and last_version moves up to 11.
        PrefUtils.putInt(app, "last_version", 10);
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(11, PrefUtils.getInt(app, "last_version", 0));
    }

    @Test
    public void runOnWorkerRunsTasksOnTheWorkerThreadAndIgnoresNull() throws InterruptedException {
        // A null task must be accepted without throwing.
        App.runOnWorker(null);
        final String[] thread = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        App.runOnWorker(new Runnable() {
            @Override
            public void run() {
                thread[0] = Thread.currentThread().getName();
                done.countDown();
            }
        });
        // The worker looper is idled so the posted task runs; the latch then confirms it ran, and
        // the recorded name shows it ran on the thread named Worker.
        idleWorker();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("Worker", thread[0]);
    }

    @Test
    public void lowAndTrimmedMemoryEmptyGlidesPool() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        // put returns true only when the pool took the bitmap, so the null from get afterwards
        // shows that onLowMemory emptied the pool.
        assertTrue(pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        app.onLowMemory();
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));

        assertTrue(pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // TRIM_MEMORY_COMPLETE, the strongest trim level, must empty the pool the same way.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void everyScreenDrawsUnderATranslucentStatusBar() {
        // WallpaperActivity is the screen checked here; setup() drives it through create, start
        // and resume before the window flags are read.
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
