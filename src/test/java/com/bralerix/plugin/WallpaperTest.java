/*
 * Reaches the wallpaper screen as a user would: MainActivity starts with the source extra "push",
 * its setAsWallpaperTV button is clicked, and WallpaperActivity is built from the intent that
 * click started. The tests then check the saved wallpaper file and the layout. They check the
 * finger animation over the install button across pause, resume and reattachment. They also check
 * what pressing install sets, stores and logs, and that it closes the screen.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.phone11.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

import storage.local.prefs.util.PrefUtils;

/**
 * The wallpaper screen, opened by the preview screen's wallpaper button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void pauseFrames() {
        // With the choreographer paused, frame callbacks run only as TestSupport.advance moves the
        // main looper's clock, so the test drives each animation step.
        ShadowChoreographer.setPaused(true);
    }

    private ActivityController<WallpaperActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("source", "push")).setup().get();
        TestSupport.advance(20);
        // Drops any start MainActivity made during setup, so the next started activity read below
        // is the one the button click made.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        TestSupport.advance(20);
        return controller;
    }

    @Test
    public void screenSavesAndShowsTheWallpaperOnItsBlurredCopy() throws InterruptedException {
        WallpaperActivity activity = open().get();
        File file = new File(activity.getExternalFilesDir(null), "wallpaper.jpg");
        // decodeFile returns null when the file is missing or can't be decoded, so a wallpaper not
        // yet saved fails here with a NullPointerException rather than an assertion message.
        assertEquals(320, BitmapFactory.decodeFile(file.getPath()).getWidth());
        final ImageView screenshot = (ImageView) activity.findViewById(R.id.keyboard_screenshot);
        final ImageView background = (ImageView) activity.findViewById(R.id.iv_bg_blur);
        TestSupport.waitFor(() -> screenshot.getDrawable() != null && background.getDrawable() != null);

        WallpaperInstallView view = (WallpaperInstallView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // For example, a view 1000 high with the install button's bottom at 800 gives (1000 - 800)
        // / 2 = 100; when the button reaches past the view's bottom, the negative result is
        // clamped to 0.
        int margin = Math.max(0, (view.getHeight() - activity.findViewById(R.id.install).getBottom()) / 2);
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.rlPreview).getLayoutParams()).topMargin);

        view.setInstallDescription("");
        assertEquals(View.GONE, activity.findViewById(R.id.description).getVisibility());
        view.setInstallDescription("Blue keys");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
    }

    @Test
    public void fingerRipplesTheInstallButtonAndPausesWithTheScreen() {
        ActivityController<WallpaperActivity> controller = open();
        WallpaperActivity activity = controller.get();
        View button = activity.findViewById(R.id.install);
        View finger = activity.findViewById(R.id.finger);
        assertEquals(R.id.description, ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRule(RelativeLayout.BELOW));
        // The finger's offset inside the button, so pixel reads the button's own drawing at the
        // point under the finger; y equal to half the height puts it on the button's vertical
        // middle.
        int x = finger.getLeft() - button.getLeft();
        int y = finger.getTop() - button.getTop();
        assertEquals(button.getHeight() / 2, y);
        int before = TestSupport.pixel(button, x, y);
        // Advancing 1150 ms in 16 ms steps runs 72 frames, 1152 ms in all, after which the ripple
        // must have changed the pixel under the finger.
        TestSupport.advance(1150);
        assertNotEquals(before, TestSupport.pixel(button, x, y));

        controller.pause();
        float paused = finger.getTranslationX();
        TestSupport.advance(300);
        assertEquals(paused, finger.getTranslationX(), 0f);
        controller.resume();
        TestSupport.advance(300);
        assertNotEquals(paused, finger.getTranslationX(), 0f);

        // Detached and attached again, the finger still ripples the button.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        // Taking the screen's view out and putting it back detaches and reattaches it; after a
        // pause and resume the ripple must still run.
        content.removeView(view);
        content.addView(view);
        controller.pause().resume();
        TestSupport.advance(1150);
        assertNotEquals(before, TestSupport.pixel(button, x, y));
    }

    @Test
    public void installSetsTheWallpaperStoresItLogsTheSourceAndCloses() {
        WallpaperActivity activity = open().get();
        assertTrue(activity.findViewById(R.id.install).performClick());
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(PrefUtils.getBoolean(app, "apply_wallpaper"));
        assertTrue(TestSupport.events().contains("set_wallpaper push\n"));
        assertTrue(activity.isFinishing());
    }
}
