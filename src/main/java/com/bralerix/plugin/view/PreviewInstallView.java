/*
 * Shows an install screen for a keyboard theme: a screenshot loaded with Glide, a blurred copy of
 * it as background, an icon, an optional description, call-to-action text, an install button whose
 * listener the host supplies, and a button that opens WallpaperActivity. Child views are looked up
 * in onFinishInflate, and the first onLayout calls startPreview once the view has a size. The live
 * KeyboardPreview exists only after the host calls ensureKeyboardView; until then the preview
 * methods skip it. The attached flag stops blur results and wallpaper launches from acting on a
 * detached view.
 */
package com.bralerix.plugin.view;

import sdk.common.ui.util.BlurUtils;
import sdk.core.track.EventTracker;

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

public class PreviewInstallView extends RelativeLayout {
    /**
     * Written on the main thread by the attach callbacks and read both there and on the blur
     * executor's thread.
     */
    private boolean attached;
    /**
     * Makes onLayout call startPreview once per view instance, not on every relayout.
     */
    private boolean hasLaidOut;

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
     * Null until ensureKeyboardView runs; every preview method checks it before use.
     */
    private KeyboardPreview keyboardView;
    /**
     * Passed unchanged as the "source" extra of the wallpaper screen intent.
     */
    private String source;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Blurs with radius 25 on a fresh single-thread executor; shutdown right after execute lets
     * the queued task finish and then ends the thread. attached is checked before posting and
     * again on the main thread, since the view can detach in between. A failing blur is dropped
     * and the background keeps its previous image.
     */
    private void blurAndShow(final Bitmap bitmap) {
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
     * The click is logged even when the view is detached or hidden; only an attached, shown view
     * opens the wallpaper screen.
     */
    private void onWallpaperClick(View view) {
        EventTracker.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Sets the preview's top margin to half the space left below the install container. Example:
     * height 1600 and container bottom 1200 give a margin of 200; with bottom 1800 it would be
     * -100, so the scroll view is scrolled by 200 to bring the container's bottom into view and
     * the margin becomes 0. Needs measured sizes.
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

    public void stopPreview() {
        if (keyboardView != null) {
            keyboardView.stop();
        }
    }

    /**
     * Like stopPreview, but also resets the keyboard preview afterwards.
     */
    public void resetPreview(){
        if (keyboardView != null) {
            keyboardView.stop();
            keyboardView.reset();
        }
    }

    /**
     * A ViewStub can be inflated only once, so the null check keeps inflation to a single call.
     */
    public void ensureKeyboardView() {
        if (keyboardView == null) {
            ViewStub viewStub = (ViewStub)findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(viewStub.inflate());
        }
    }

    /**
     * Order: prepare the keyboard preview, set the margin from the measured sizes, then start it.
     */
    public void startPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }
        adjustPreviewMargin();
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
     * Restarts the keyboard preview without prepare or a margin change.
     */
    public void refreshPreview() {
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
        // Stopped before it is released; keyboardView is not cleared, so ensureKeyboardView will
        // not inflate a new one after reattachment.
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
        // Null or empty text leaves the description's text and visibility unchanged.
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Returning false lets Glide still put the bitmap into screenshotView; the blurred
        // background is made only if the view is attached when loading ends, and a failed load
        // leaves it unchanged.
        Glide.with(getContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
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
                    blurAndShow(resource);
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
        // A null listener is ignored, so an existing install listener cannot be cleared through
        // this method.
        if (onClickListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onClickListener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String logoUrl) {
        // Only the URL variant adds padding around the icon; the resource-id setLogo leaves
        // padding as it was.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(logoUrl).into(iconView);
    }

    public void setCta(String ctaText) {
        if (ctaView != null) {
            ctaView.setText(ctaText);
        }
    }
}
