/*
 * Shows a blurred wallpaper preview behind a keyboard screenshot and animates a finger icon
 * tapping an install button. After inflation it finds its child views and loads the wallpaper: a
 * drawable is written to external storage, Glide loads it into the screenshot view, and a
 * background thread blurs it into the background view. The first layout pass places the preview
 * and the finger, then starts an endlessly repeating finger animator whose listener starts a
 * ripple on the button at each repeat. The attached flag follows window attachment and gates the
 * blur result, and detaching drops the listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import app.graphics.common.util.BitmapFiles;
import sdk.common.ui.util.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.phone11.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private TextView description;
    private ImageView fingerView;
    private ValueAnimator fingerAnimator;
    private RippleAnimatorListener rippleListener;
    private ImageView blurBackground;
    private ImageView screenshot;
    private RelativeLayout previewLayout;
    private RippleTextView installButton;
    private boolean attached;
    private boolean initialized;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyBlur(final Bitmap source) {
        // The blur runs off the main thread; a new single-thread executor is created on every
        // call and shut down once its one task is done.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blur radius is 25; any exception here is swallowed and the background keeps
                    // its previous image.
                    final Bitmap bitmap = BlurUtils.blur(source, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because the view may detach
                                // between the background check and the posted run.
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            }
        });
        executor.shutdown();
    }

    /**
     * Reuses the existing listener by swapping its ripple view, which stops the old view's ripple,
     * or builds one tied to fingerView; fingerAnimator must already exist.
     */
    private void attachRippleListener(RippleTextView ripple) {
        if (rippleListener != null) {
            rippleListener.setRipple(ripple);
        } else {
            rippleListener = new RippleAnimatorListener(ripple, fingerView);
        }

        // Removing before adding keeps a single registration, so one repeat never starts two
        // ripples.
        fingerAnimator.removeListener(rippleListener);
        fingerAnimator.addListener(rippleListener);
    }

    public void cancelFingerAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    // Moves the target diagonally up-left by the given distance, repeating forever.
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        // Both axes go from 0 to -distance, so each cycle slides the view up-left and jumps back
        // on restart.
        PropertyValuesHolder x = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);
        PropertyValuesHolder y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, x, y);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    private int getWallpaperResId(Resources resources, String packageName) {
        try {
            // getIdentifier returns 0 when the package has no drawable named wallpaper, and that
            // case falls through to the bundled keyboard background.
            int resId = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (resId != 0) {
                return resId;
            }
        } catch (Exception ignored) {

        }
        return R.drawable.keyboard_background;
    }

    /**
     * Returns null when external storage is unavailable, when saving fails or on any exception;
     * otherwise it overwrites wallpaper.jpg in the app's external files directory.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir == null) {
                return null;
            }
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            Bitmap bitmap = BitmapFactory.decodeResource(resources,
                    getWallpaperResId(resources, packageName));
            File file = new File(filesDir, "wallpaper.jpg");
            if (BitmapFiles.save(bitmap, file)) {
                return file;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void updateFingerPosition() {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) fingerView.getLayoutParams();
        RippleTextView ripple = installButton;
        layoutParams.addRule(BELOW, R.id.description);
        MarginLayoutParams buttonLp = (MarginLayoutParams) installButton.getLayoutParams();
        // The finger sits below the description; for a width of 1000, a button 120 high and a
        // button top margin of 40, the margins are left 750 and top 100.
        layoutParams.setMargins(getWidth() * 3 / 4, buttonLp.height / 2 + buttonLp.topMargin, 0, 0);
        fingerView.setLayoutParams(layoutParams);
        fingerView.setVisibility(VISIBLE);
        // The animator is built and started only once; later calls just rebind the listener and
        // leave its running state alone.
        if (fingerAnimator == null) {
            fingerAnimator = createFingerAnimator(fingerView,
                    8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRippleListener(ripple);
            fingerAnimator.start();
        } else {
            attachRippleListener(ripple);
        }
    }

    private void updatePreviewMargin() {
        MarginLayoutParams p = (MarginLayoutParams) previewLayout.getLayoutParams();
        // Half the space left under the button: a height of 1800 with the button's bottom at 1400
        // gives 200.
        int margin = (getHeight() - installButton.getBottom()) / 2;
        // When the button ends past the view, for example a bottom of 2000 against a height of
        // 1800, the scroll view moves down 200 and the margin is clamped to 0.
        if (margin < 0) {
            ((ScrollView) findViewById(R.id.scrollView)).scrollTo(0,
                    installButton.getBottom() - getHeight());
            margin = 0;
        }
        p.topMargin = margin;
        previewLayout.setLayoutParams(p);
    }

    public void refreshLayout() {
        // Runs on the first layout pass, when the width, height and button bounds these steps read
        // are known.
        updatePreviewMargin();
        updateFingerPosition();
    }

    public void pauseAnimation() {
        cancelFingerAnimation();
    }

    public void resumeAnimation() {
        restartFingerAnimation();
    }

    public void loadWallpaper() {
        // saveWallpaperFile decodes and writes the bitmap on the calling thread before Glide is
        // given the file.
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false in both callbacks lets Glide handle the result itself,
                        // so the screenshot view still gets the bitmap.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            // The blur runs only if the view is still attached when the bitmap
                            // arrives.
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    public void restartFingerAnimation() {
        // This creates and starts the animator if none exists; the cancel and start below then
        // replay it from its first frame.
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Removing and dropping the listener makes the next attachRippleListener build a fresh
        // one, and setRipple(null) stops any running ripple first.
        if (rippleListener != null) {
            // A non-null listener implies the animator exists, since listeners are only created
            // through attachRippleListener after the animator is built.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setRipple(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = (ImageView) findViewById(R.id.iv_bg_blur);
        description = (TextView) findViewById(R.id.description);
        screenshot = (ImageView) findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView) findViewById(R.id.install);
        previewLayout = (RelativeLayout) findViewById(R.id.rlPreview);
        fingerView = (ImageView) findViewById(R.id.finger);
        // The load starts as soon as the children are found, usually before attachment, so its
        // blur step depends on when Glide delivers.
        loadWallpaper();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag limits refreshLayout to the first layout pass; later passes use refreshLayout
        // or restartFingerAnimation.
        if (!initialized) {
            refreshLayout();
            initialized = true;
        }
    }

    public void setInstallDescription(CharSequence text) {
        // Null or empty text leaves the current text and visibility unchanged.
        if (description != null && !TextUtils.isEmpty(text)) {
            description.setText(text);
            description.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored, so this method cannot clear a listener set earlier.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * Ties the finger animator to the button's ripple: each time the animation repeats, a ripple
     * starts where the finger icon sits.
     */
    public static class RippleAnimatorListener extends AnimatorListenerAdapter {

        ImageView finger;
        RippleTextView ripple;
        public RippleAnimatorListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setRipple(RippleTextView ripple) {
            if (this.ripple != null) {
                // Stops the ripple on the old view before swapping, so passing null stops any
                // running ripple.
                this.ripple.stopRipple();
            }
            this.ripple = ripple;
        }

        // Starts a ripple at the finger's position relative to the ripple view.
        @Override
        public void onAnimationRepeat(Animator animation) {
            // Coordinates are offsets from the ripple view: a finger left of 750 and a ripple left
            // of 100 give x 650; no ripple fires during the first cycle, only on repeats.
            ripple.startRipple(finger.getLeft() - ripple.getLeft(), finger.getTop() - ripple.getTop());
        }
    }
}
