/*
 * Starts MainActivity under Robolectric and waits until both the keyboard screenshot and the
 * blurred background hold a drawable. It then draws the whole window into an ARGB bitmap, saves
 * that as a PNG, and prints the EventTracker log lines after it.
 */
package com.bralerix.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.bralerix.plugin.activity.MainActivity;
import com.ikeyboard.theme.phone11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start: Robolectric plays Android's part, creating App from the manifest and then the
 * launcher, MainActivity. Writes what the screen shows to target/screen.png and prints the app's
 * log. Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws InterruptedException, IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ImageView screenshot = (ImageView) activity.findViewById(R.id.keyboard_screenshot);
        final ImageView background = (ImageView) activity.findViewById(R.id.iv_bg_blur);
        // waitFor sleeps and moves the main looper on for up to 250 rounds, then fails the test if
        // either image is still empty, so no PNG is written of a screen still waiting on work from
        // other threads.
        TestSupport.waitFor(() -> screenshot.getDrawable() != null && background.getDrawable() != null);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("EventTracker")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
