/*
 * Shows the same theme install screen as PreviewInstallView and adds a pointing finger image that
 * hints which button to press next. updateFingerPosition picks the install or wallpaper button
 * from the description's visibility, the source and two stored preference flags, anchors
 * fingerView near it and, on its first run, starts an endlessly repeating nudge animation. A
 * shared FingerAnimationListener turns each repeat into a ripple on the chosen button at the
 * finger's offset. The first onLayout, wallpaper clicks and restartFinger re-run this placement;
 * detaching removes the listener, cancels the animation and releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import sdk.common.ui.util.BlurUtils;
import sdk.core.track.EventTracker;
import storage.local.prefs.util.PrefUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.phone11.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout{
    /**
     * Set by the attach callbacks; read on the main thread and on the blur thread before a blurred
     * image or wallpaper launch is applied.
     */
    private boolean attached;
    private boolean hasLaidOut;
    private ImageView fingerView;
    private RippleTextView wallpaperButton;
    private ImageView iconView;
    private TextView descriptionView;
    private TextView ctaView;
    private ImageView screenshotView;
    private RippleTextView installButton;
    private View installContainer;
    private RelativeLayout previewLayout;
    private ImageView bgBlurView;

    /**
     * Created lazily by the first updateFingerPosition and kept across detachment, where it is
     * only cancelled.
     */
    private ValueAnimator fingerAnimator;
    /**
     * One listener reused for every target; detaching sets it to null so the next placement builds
     * a new one.
     */
    private FingerAnimationListener animationListener;
    private KeyboardPreview keyboardView;
    private String source;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reusing the listener stops the ripple on the previous target. Removing before adding keeps a
     * single registration, since an Animator calls a listener once for each time it was added.
     * Requires fingerAnimator to be non-null, which updateFingerPosition ensures before calling.
     */
    private void attachFingerListener(RippleTextView target) {
        if (animationListener != null) {
            animationListener.setTarget(target);
        } else {
            animationListener = new FingerAnimationListener(target, fingerView);
        }
        fingerAnimator.removeListener(animationListener);
        fingerAnimator.addListener(animationListener);
    }

    /**
     * Blurs with radius 25 on a one-task executor that shuts down after its task; attached is
     * checked before posting and again on the main thread because the view can detach in between,
     * and a failing blur leaves the background unchanged.
     */
    private void blurBackground(final Bitmap bitmap) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blur = BlurUtils.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!attached) {
                                    return;
                                }
                                bgBlurView.setImageBitmap(blur);
                            }
                        });
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Moves v up and left by dis pixels on both axes over duration milliseconds, then jumps back
     * and repeats forever; each restart fires onAnimationRepeat on the registered listeners.
     */
    private ValueAnimator createFingerAnimator(View v, int dis, int duration) {
        PropertyValuesHolder animatorX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -dis);
        PropertyValuesHolder animatorY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -dis);
        ValueAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(v, animatorX, animatorY);
        valueAnimator.setDuration(duration);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        return valueAnimator;
    }

    /**
     * Logs every click; only an attached, shown view tries to open the wallpaper screen, started
     * with NEW_TASK from the application context, and then re-places the finger even if starting
     * the activity threw.
     */
    private void onWallpaperClick(View view) {
        EventTracker.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception e) {
            }
            updateFingerPosition();
        }
    }

    private void updateFingerPosition() {
        RippleTextView target = installButton;
        ViewGroup.MarginLayoutParams targetParams = (ViewGroup.MarginLayoutParams)target.getLayoutParams();
        RelativeLayout.LayoutParams fingerParams = (RelativeLayout.LayoutParams)fingerView.getLayoutParams();

        // place the finger below the description when it is shown
        if (descriptionView.getVisibility() == View.VISIBLE) {
            // addRule with the same verb replaces the earlier anchor, so repeated placements do
            // not stack BELOW rules.
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);

        } else if ("splash".equals(source)) {
            target = installButton;
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetParams = (ViewGroup.MarginLayoutParams)installButton.getLayoutParams();
        } else if (!PrefUtils.getBoolean(App.getAppContext(), "apply_kb")){
            target = installButton;
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetParams = (ViewGroup.MarginLayoutParams)installButton.getLayoutParams();
        } else if (!PrefUtils.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            target = wallpaperButton;
            targetParams = (ViewGroup.MarginLayoutParams)target.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.install_container);
        } else {
            // With both flags set, "apply_wallpaper" is reset to false, so the next placement
            // points at the wallpaper button again unless the flag is set first.
            PrefUtils.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            target = installButton;
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            targetParams = (ViewGroup.MarginLayoutParams)installButton.getLayoutParams();
        }
        // Example: a target 120 px tall with a 20 px top margin gives fingerTop 80; a view 1080 px
        // wide gives fingerLeft 810, three quarters across.
        int fingerTop = targetParams.height / 2 + targetParams.topMargin;
        int fingerLeft = 3 * getWidth() / 4;
        fingerParams.setMargins(fingerLeft, fingerTop, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(View.VISIBLE);

        // Only the first call builds and starts the animator; later calls just retarget the
        // listener. Example nudge distance: a 1920 px tall screen gives 8 * 1920 / 1080 = 14 px
        // after integer division.
        if (fingerAnimator == null) {
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int dis = 8 * screenHeight / 1080;
            fingerAnimator = createFingerAnimator(fingerView, dis, 1000);
            attachFingerListener(target);
            fingerAnimator.start();
        } else {
            attachFingerListener(target);
        }
    }

    /**
     * Sets the preview's top margin to half the height left below the install container; a
     * negative result scrolls the scroll view by the overflow and uses 0. Needs measured sizes.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)previewLayout.getLayoutParams();
        int margin = (getHeight() - installContainer.getBottom()) / 2;
        if (margin < 0) {
            ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }
        params.topMargin = margin;
        previewLayout.setLayoutParams(params);
    }

    /**
     * Cancels the finger animation and stops the keyboard preview; the finger image keeps its
     * visibility.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardView != null) {
            keyboardView.stop();
        }
    }

    public void ensureKeyboardView() {
        if (keyboardView == null) {
            ViewStub viewStub = (ViewStub)findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(viewStub.inflate());
        }
    }

    /**
     * The finger is placed after the margin is set and before the keyboard preview starts.
     */
    public void startPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }
        adjustPreviewMargin();
        updateFingerPosition();
        if (keyboardView != null) {
            keyboardView.start();
        }
    }

    public void pausePreview() {
        if (keyboardView != null) {
            keyboardView.pause();
        }
    }
    public void resumePreview() {
        if (keyboardView != null) {
            keyboardView.resume();
        }
    }

    /**
     * Re-places the finger, then cancel and start rewind the animation to its beginning; on the
     * very first call this restarts the animator updateFingerPosition has just created. It also
     * restarts the keyboard preview without prepare.
     */
    public void restartFinger() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (keyboardView != null) {
            keyboardView.start();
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
        // Unregisters and empties the listener; setTarget(null) also stops the ripple on the
        // current target, and dropping the reference makes the next placement create a new
        // listener.
        if (animationListener != null) {
            if (fingerAnimator != null) {
                fingerAnimator.removeListener(animationListener);
            }
            animationListener.setFinger(null);
            animationListener.setTarget(null);
            animationListener = null;
        }

        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        // Cancelled but kept, so after reattachment updateFingerPosition only re-attaches a
        // listener and restartFinger is what starts the animation again.
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        // Stopped, then released; the reference is kept, so ensureKeyboardView will not inflate it
        // again.
        if (keyboardView != null) {
            keyboardView.stop();
            keyboardView.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bgBlurView = (ImageView)findViewById(R.id.iv_bg_blur);
        descriptionView = (TextView)findViewById(R.id.description);
        screenshotView = (ImageView)findViewById(R.id.keyboard_screenshot);
        installButton = (RippleTextView)findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = (RelativeLayout)findViewById(R.id.rlPreview);
        iconView = (ImageView)findViewById(R.id.ic_icon);
        ctaView = (TextView)findViewById(R.id.ctaBtn);
        fingerView = (ImageView)findViewById(R.id.finger);
        View blockView = findViewById(R.id.blockView);
        blockView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Consumes clicks so they do not reach the views below
            }
        });
        wallpaperButton = (RippleTextView)findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onWallpaperClick(view);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // startPreview runs once, on the first layout, when getWidth and getHeight are known for
        // the margin and finger placement.
        if (!hasLaidOut) {
            startPreview();
            hasLaidOut = true;
        }
    }

    public void setCta(int ctaResId) {
        if (ctaView != null) {
            ctaView.setText(ctaResId);
        }
    }

    public void setInstallDescription(CharSequence description) {
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Returning false lets Glide still show the bitmap in screenshotView; the blurred
        // background is made only if the view is attached when loading ends.
        Glide.with(getContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurBackground(resource);
                }
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        }).into(screenshotView);
    }

    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext()).load(resId).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurBackground(resource);
                }
                return false;
            }

            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        }).into(screenshotView);
    }

    public void setLogo(int drawableResId) {
        iconView.setImageResource(drawableResId);
    }

    public void setOnInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Sets a click listener on the whole preview area; a null listener is ignored.
     */
    public void setOnPreviewInstallListener(OnClickListener onClickListener) {
        if (onClickListener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(onClickListener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String logoUrl) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(logoUrl).into(iconView);
    }

    public void setCta(String ctaText) {
        if (ctaView != null) {
            ctaView.setText(ctaText);
        }
    }

    /**
     * Static, so it keeps no reference to the enclosing view; its target and finger are cleared on
     * detachment.
     */
    public static class FingerAnimationListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public FingerAnimationListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * The old target's ripple is stopped before the new target is stored; passing null
         * therefore only stops the ripple.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple starts at the finger's offset from the target's left and top, e.g. finger
            // left 810 and target left 60 give x 750; both fields must be non-null here.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
