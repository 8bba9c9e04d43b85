/*
 * Shows a WallpaperInstallView whose two install listeners both set the system wallpaper from
 * wallpaper.jpg in the app's external files directory. The source extra is kept in a field so the
 * later success event can carry it. The view's animation is paused and resumed with the activity.
 */
package com.bralerix.plugin.activity;

import sdk.core.track.EventTracker;
import storage.local.prefs.util.PrefUtils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.phone11.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sets the system wallpaper from the wallpaper.jpg that WallpaperInstallView saved.
 */
public class WallpaperActivity extends Activity {
    private WallpaperInstallView wallpaperView;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because applyWallpaper runs later, from a click, and logs it.
        source = getIntent().getStringExtra("source");
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install, null);
        View.OnClickListener setWallpaperListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyWallpaper();
            }
        };
        wallpaperView.setOnInstallListener(setWallpaperListener);
        wallpaperView.setOnPreviewInstallListener(setWallpaperListener);
        setContentView(wallpaperView);
    }

    /**
     * On success stores apply_wallpaper, which PreviewThemeView reads, and closes the screen.
     */
    private void applyWallpaper() {
        // When the file does not exist, the FileInputStream constructor throws
        // FileNotFoundException, an IOException, so the catch below handles a missing file too.
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        try (InputStream in = new FileInputStream(file)) {
            WallpaperManager.getInstance(this).setStream(in);
        } catch (IOException e) {
            // On a missing file or a failed setStream nothing is stored or logged, and the screen
            // stays open.
            return;
        }
        // Reached only after setStream returned, so the flag and the event mean the wallpaper was
        // actually set.
        PrefUtils.putBoolean(this, "apply_wallpaper", true);
        EventTracker.logAction(this, "set_wallpaper", source);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }
}
