/*
 * Picks one of two preview screens when the launcher opens: a PreviewThemeView with the apply
 * label when the keyboard app is installed, else a PreviewInstallView with the install label. Both
 * get the same logo, screenshot, source extra and a single click listener that hands over through
 * ThemeInstaller. onCreate sets exactly one of the two view fields. Every lifecycle method tests
 * themeView for null and forwards pause, resume, stop and restart to whichever screen exists, so
 * those callbacks rely on onCreate having run.
 */
package com.bralerix.plugin.activity;

import sdk.core.util.AppInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.phone11.R;
import com.bralerix.plugin.receiver.ThemeInstaller;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher: shows the theme screen when the keyboard app is installed, else the install
 * screen, and drives its preview with the activity's lifecycle.
 */
public class MainActivity extends Activity {
    /**
     * Set only on the theme branch; a non-null value is how every lifecycle method below tells
     * which screen is shown.
     */
    private PreviewThemeView themeView;
    private PreviewInstallView installView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launch intent carries no source extra; it is passed to the view unchanged
        // either way.
        String source = getIntent().getStringExtra("source");
        // One listener serves both screens and the theme screen's preview tap, so every install
        // tap runs the same ThemeInstaller.install.
        View.OnClickListener installListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ThemeInstaller(MainActivity.this).install();
            }
        };
        // getPackageVersionCode returns 0 for a package that is not installed, so any nonzero
        // version means the keyboard app is present.
        if (AppInfo.getPackageVersionCode(this, AppInfo.getKeyboardPackage(this)) != 0) {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            themeView.setLogo(R.drawable.logo);
            themeView.setCta(R.string.cta_apply);
            themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            themeView.setSource(source);
            themeView.setOnInstallListener(installListener);
            // Only the theme screen also makes its preview area start the install.
            themeView.setOnPreviewInstallListener(installListener);
            themeView.ensureKeyboardView();
            setContentView(themeView);
        } else {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            installView.setLogo(R.drawable.logo);
            installView.setCta(R.string.cta_install);
            installView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            installView.setSource(source);
            installView.setOnInstallListener(installListener);
            installView.ensureKeyboardView();
            setContentView(installView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themeView != null) {
            themeView.pausePreview();
        } else {
            installView.pausePreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (themeView != null) {
            themeView.resumePreview();
        } else {
            installView.resumePreview();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On stop the screens differ: the theme screen stops its preview, while the install screen
        // puts its preview back to scale 1; PreviewTest checks both.
        if (themeView != null) {
            themeView.stopPreview();
        } else {
            installView.resetPreview();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart the theme screen re-runs its finger hint, while the install screen refreshes
        // its preview.
        if (themeView != null) {
            themeView.restartFinger();
        } else {
            installView.refreshPreview();
        }
    }
}
