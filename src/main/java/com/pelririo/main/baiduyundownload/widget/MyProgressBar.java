/*
 * Progress bar that animates each new value from 0 up to the target instead of jumping to it.
 * setProgress stores the target and starts a ValueAnimator. onDraw passes the animator's current
 * value to the base class and keeps invalidating while it runs, then falls back to the stored
 * target once it stops.
 */
package com.pelririo.main.baiduyundownload.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {
    ValueAnimator animator;
    private int progress;

    public MyProgressBar(Context context) {
        super(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Every call restarts from 0: setting 40 and then 60 animates 0 to 60 over 1.5 s, after a
        // 0.3 s delay.
        animator = ValueAnimator.ofInt(0, progress);
        this.progress = progress;
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(1500);
        animator.setStartDelay(300);
        animator.start();
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        boolean isAnimating = animator != null && animator.isStarted();
        if (isAnimating) {
            Object value = animator.getAnimatedValue();
            super.setProgress(value != null ? (Integer) value : 0);
        } else {
            super.setProgress(progress);
        }
        super.onDraw(canvas);
        if (isAnimating) invalidate();
    }
}
