package com.bralerix.plugin.keyboard;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Plays one looping animation, a gentle pulse, over the theme preview that the ViewStub
 * theme_preview inflates.
 */
public class KeyboardPreview {
    private final View preview;
    private ValueAnimator animator;

    public KeyboardPreview(View preview) {
        this.preview = preview;
    }

    /**
     * Builds the animation once; after release the next call builds it anew.
     */
    public void prepare() {
        if (animator == null) {
            animator = ObjectAnimator.ofPropertyValuesHolder(preview,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f));
            animator.setDuration(1200);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
    }

    /**
     * Starts from the first frame, also when already running.
     */
    public void start() {
        if (animator != null) {
            animator.start();
        }
    }

    public void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resume() {
        if (animator != null) {
            animator.resume();
        }
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Puts the preview back to its first frame.
     */
    public void reset() {
        if (animator != null) {
            animator.setCurrentPlayTime(0);
        }
    }

    public void release() {
        stop();
        animator = null;
    }
}
