/*
 * startRipple records a point and runs a 600 ms ValueAnimator from 0 to 1 whose only job is to
 * invalidate the view on each frame. onDraw reads the animator's fraction to size and fade the
 * circle. The animator field is the shared state: while it is non-null a ripple is drawn, and
 * stopRipple cancels it and clears it. The field is not cleared when the animation ends, so onDraw
 * then keeps drawing at fraction 1 with alpha 0, which shows nothing.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple, a circle that expands and fades, from a point in its own
 * coordinates.
 */
public class RippleTextView extends TextView {
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    public void startRipple(float x, float y) {
        // Cancels any running ripple first, so only one animator at a time invalidates the view.
        stopRipple();
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(600);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
            invalidate();
        }
    }

    /**
     * The ripple is drawn over the background and under the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (rippleAnimator != null) {
            float fraction = rippleAnimator.getAnimatedFraction();
            // Alpha falls linearly from 160 to 0; at fraction 0.5 it is 80.
            ripplePaint.setAlpha((int) (160 * (1 - fraction)));
            // The radius grows to the full view width; on a 200 px wide view at fraction 0.5 the
            // circle is 100 px.
            canvas.drawCircle(rippleX, rippleY, fraction * getWidth(), ripplePaint);
        }
        super.onDraw(canvas);
    }
}
