/*
 * Drives MainActivity under Robolectric with native graphics and a paused Choreographer, so the
 * test itself moves the animation clock through TestSupport.advance. launch builds the activity
 * with a source extra after clearing earlier started activities. The helpers read views back by
 * id: the images, CTA text and preview margin both screens share; the finger hint's layout rules
 * and the ripple it leaves; and the keyboard preview's scale as the activity pauses, stops and
 * restarts. Two tests fall outside the screens: the wallpaper button's event and intent, and
 * BlurUtils on a half black, half white bitmap.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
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

import sdk.common.ui.util.BlurUtils;
import storage.local.prefs.util.PrefUtils;

/**
 * The preview screens as MainActivity, the launcher, shows them: the install screen while the
 * keyboard app is missing, the theme screen once it is installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Animations run only as the test moves the clock on; the first frame lays the screen out.
     */
    @Before
    public void pauseFrames() {
        // With frames paused, nothing animates between assertions on its own, so scale and pixel
        // readings change only when a test advances the clock.
        ShadowChoreographer.setPaused(true);
    }

    private ActivityController<MainActivity> launch(String source) {
        // Cleared so getNextStartedActivity later returns only what this screen started.
        shadowOf(app).clearNextStartedActivities();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("source", source)).setup();
        TestSupport.advance(20);
        return controller;
    }

    private static View screen(MainActivity activity) {
        // The first child of the content frame is the root view MainActivity passed to
        // setContentView, either PreviewInstallView or PreviewThemeView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * What both screens show, and their install button.
     */
    private void assertScreen(MainActivity activity, int cta) throws InterruptedException {
        final ImageView screenshot = (ImageView) activity.findViewById(R.id.keyboard_screenshot);
        final ImageView background = (ImageView) activity.findViewById(R.id.iv_bg_blur);
        // Waits until both the screenshot and the blurred background have a drawable before the
        // rest is checked.
        TestSupport.waitFor(() -> screenshot.getDrawable() != null && background.getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.ic_icon)).getDrawable());
        assertEquals(activity.getString(cta), ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());

        View container = activity.findViewById(R.id.install_container);
        // The expected top margin of the preview is half the space left below the install
        // container, clamped at 0; on a 1000 px screen whose container ends at 800 it is 100.
        int margin = Math.max(0, (screen(activity).getHeight() - container.getBottom()) / 2);
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.rlPreview).getLayoutParams()).topMargin);

        // performClick returns true only when a click listener ran, and that click must start an
        // activity: the store page on the install screen, the keyboard on the theme screen.
        assertTrue(activity.findViewById(R.id.install).performClick());
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installScreenShowsTheThemeAndItsInstallButton() throws InterruptedException {
        MainActivity activity = launch(null).get();
        PreviewInstallView view = (PreviewInstallView) screen(activity);
        assertScreen(activity, R.string.cta_install);

        TextView description = (TextView) activity.findViewById(R.id.description);
        // An empty description hides the description view; any text shows it again.
        view.setInstallDescription("");
        assertEquals(View.GONE, description.getVisibility());
        view.setInstallDescription("Blue keys");
        assertEquals(View.VISIBLE, description.getVisibility());

        // A logo at a path that does not exist must still leave the icon padded by
        // push_icon_padding.
        view.setLogo("file:///nowhere/logo.png");
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding),
                activity.findViewById(R.id.ic_icon).getPaddingTop());

        // Setting the listener to null must not stop a click from starting an activity.
        view.setOnInstallListener(null);
        activity.findViewById(R.id.install).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void themeScreenShowsTheThemeAndItsInstallButton() throws InterruptedException {
        TestSupport.installKeyboard(app);
        MainActivity activity = launch(null).get();
        PreviewThemeView view = (PreviewThemeView) screen(activity);
        assertScreen(activity, R.string.cta_apply);

        view.setInstallDescription("");
        assertEquals(View.GONE, activity.findViewById(R.id.description).getVisibility());
        view.setLogo("file:///nowhere/logo.png");
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding),
                activity.findViewById(R.id.ic_icon).getPaddingTop());
        view.setOnInstallListener(null);
        view.setOnPreviewInstallListener(null);
        activity.findViewById(R.id.install).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // The preview area starts an activity too, also after its own listener was set to null.
        activity.findViewById(R.id.rlPreview).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    private static RelativeLayout.LayoutParams finger(MainActivity activity) {
        // The finger's layout params, read to see which view the finger is placed below.
        return (RelativeLayout.LayoutParams) activity.findViewById(R.id.finger).getLayoutParams();
    }

    /**
     * After a repeat of the finger, the target shows a ripple where the finger is.
     */
    private static void assertRipple(MainActivity activity, int target) {
        TestSupport.advance(20);
        View button = activity.findViewById(target);
        View finger = activity.findViewById(R.id.finger);
        // The finger's position relative to the target, the point the ripple is expected to grow
        // from.
        int x = finger.getLeft() - button.getLeft();
        int y = finger.getTop() - button.getTop();
        // The pixel there before the ripple; once the clock has moved 1150 ms further, it must
        // differ.
        int before = TestSupport.pixel(button, x, y);
        TestSupport.advance(1150);
        assertNotEquals(before, TestSupport.pixel(button, x, y));
        // The finger sits three quarters of the way across the screen: on a 1080 px screen its
        // left edge is 810, and vertically it is at the target's middle.
        assertEquals(3 * screen(activity).getWidth() / 4, finger.getLeft());
        assertEquals(button.getHeight() / 2, y);
    }

    @Test
    public void fingerPointsAtTheInstallButtonUntilTheKeyboardIsAppliedThenAtTheWallpaperButton() {
        TestSupport.installKeyboard(app);
        MainActivity activity = launch(null).get();
        // Before apply_kb is set, the finger sits below the icon and points at the install button.
        assertEquals(R.id.ic_icon, finger(activity).getRule(RelativeLayout.BELOW));
        assertRipple(activity, R.id.install);

        // Once apply_kb is true, restartFinger moves the finger below the install container and
        // onto the wallpaper button.
        PrefUtils.putBoolean(app, "apply_kb", true);
        PreviewThemeView view = (PreviewThemeView) screen(activity);
        view.restartFinger();
        assertEquals(R.id.install_container, finger(activity).getRule(RelativeLayout.BELOW));
        assertRipple(activity, R.id.setAsWallpaperTV);
    }

    @Test
    public void fingerRulesFollowDescriptionSourceAndWhatWasApplied() {
        TestSupport.installKeyboard(app);
        PrefUtils.putBoolean(app, "apply_kb", true);
        // With a source given, the finger stays below the icon even though apply_kb is set.
        MainActivity activity = launch("splash").get();
        PreviewThemeView view = (PreviewThemeView) screen(activity);
        assertEquals(R.id.ic_icon, finger(activity).getRule(RelativeLayout.BELOW));

        // With no source and apply_wallpaper set, the finger still sits below the icon, and
        // restartFinger resets apply_wallpaper to false.
        view.setSource(null);
        PrefUtils.putBoolean(app, "apply_wallpaper", true);
        view.restartFinger();
        assertEquals(R.id.ic_icon, finger(activity).getRule(RelativeLayout.BELOW));
        assertFalse(PrefUtils.getBoolean(app, "apply_wallpaper"));

        // A description that is not empty moves the finger below it and back onto the install
        // button.
        view.setInstallDescription("Blue keys");
        view.restartFinger();
        assertEquals(R.id.description, finger(activity).getRule(RelativeLayout.BELOW));
        assertRipple(activity, R.id.install);
    }

    private static View keyboardPreview(MainActivity activity) {
        // Child 1 of rlPreview is the animated keyboard preview whose scale these tests read.
        return ((ViewGroup) activity.findViewById(R.id.rlPreview)).getChildAt(1);
    }

    /**
     * Runs the clock and tells whether the keyboard preview moved meanwhile.
     */
    private static boolean previewMoves(MainActivity activity) {
        float before = keyboardPreview(activity).getScaleX();
        TestSupport.advance(300);
        // Any change in scaleX counts; 300 ms is enough for a running animation to change it.
        return keyboardPreview(activity).getScaleX() != before;
    }

    @Test
    public void keyboardPreviewFollowsTheActivity() {
        ActivityController<MainActivity> install = launch(null);
        assertTrue(previewMoves(install.get()));
        // Paused, the install preview holds still; resumed, it moves again.
        install.pause();
        assertFalse(previewMoves(install.get()));
        install.resume();
        assertTrue(previewMoves(install.get()));
        // Stopping the install screen puts its preview back to scale 1.
        install.pause().stop();
        assertEquals(1f, keyboardPreview(install.get()).getScaleX(), 0f);
        install.restart().resume();
        assertTrue(previewMoves(install.get()));

        TestSupport.installKeyboard(app);
        ActivityController<MainActivity> theme = launch(null);
        assertTrue(previewMoves(theme.get()));
        // Stopping the theme screen halts its preview; restart and resume start it again.
        theme.pause().stop();
        assertFalse(previewMoves(theme.get()));
        theme.restart().resume();
        assertTrue(previewMoves(theme.get()));
        // After destroy, restartFinger must not set the preview moving again.
        theme.pause().stop().destroy();
        ((PreviewThemeView) screen(theme.get())).restartFinger();
        assertFalse(previewMoves(theme.get()));
    }

    @Test
    public void wallpaperButtonLogsTheClickAndOpensTheWallpaperScreenWithTheSource() {
        // Round 0 shows the install screen and round 1 the theme screen, because the keyboard is
        // installed at the end of round 0.
        for (int screen = 0; screen < 2; screen++) {
            MainActivity activity = launch("push").get();
            activity.findViewById(R.id.setAsWallpaperTV).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(WallpaperActivity.class.getName(), opened.getComponent().getClassName());
            // The source extra is passed on to WallpaperActivity unchanged.
            assertEquals("push", opened.getStringExtra("source"));
            TestSupport.installKeyboard(app);
        }
        // One set_wallpaper_button set_click event per screen, two in a row.
        assertTrue(TestSupport.events().contains("set_wallpaper_button set_click\nset_wallpaper_button set_click\n"));
    }

    @Test
    public void blurSoftensSharpEdgesAndLeavesFlatAreasAsTheyWere() {
        // Black with a white bottom-right quarter, so the edges run along x = 30 and y = 30.
        Bitmap source = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int y = 30; y < 60; y++) {
            for (int x = 30; x < 60; x++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        // Radius 5 averages 11 pixels: pixel (24, 24) sees only 19 to 29 and stays black, and (59,
        // 59) sees only white because indexes past 59 repeat the edge pixel.
        Bitmap blurred = BlurUtils.blur(source, 5);
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.BLACK, blurred.getPixel(24, 24));
        assertEquals(Color.WHITE, blurred.getPixel(59, 59));
        // At (30, 45) the pass across covers x = 25 to 35, six white and five black, so red is 6 *
        // 255 / 11 = 139, and the pass down keeps it; (45, 30) gets the same mix from the pass
        // down.
        int across = Color.red(blurred.getPixel(30, 45));
        int down = Color.red(blurred.getPixel(45, 30));
        assertTrue(across > 0 && across < 255 && down > 0 && down < 255);
        // The source still has its white pixel, so blur wrote its result into a new bitmap.
        assertEquals(Color.WHITE, source.getPixel(30, 30));
    }
}
