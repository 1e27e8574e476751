/*
 * Animates each new progress value up from zero instead of jumping to it. setProgress starts a
 * ValueAnimator, and onDraw pushes the animator's current value into the base bar each frame until
 * the animation ends.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {
    public MyProgressBar(Context context) {
        super(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int progress;
    ValueAnimator animator;

    @Override
    public synchronized void setProgress(int progress) {
        // Each call restarts from 0, not from the previous value: 40 then 70 animates 0 to 70 over
        // 1.5 s after a 0.3 s delay.
        animator = ValueAnimator.ofInt(0, progress);
        this.progress = progress;
        // 先加速后减速的动画曲线
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(1500);
        animator.setStartDelay(300);
        animator.start();
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        boolean animating = animator != null && animator.isStarted();
        if (animating) {
            // 动画进行中时按动画的当前值绘制
            Object value = animator.getAnimatedValue();
            // super.setProgress updates the base bar without restarting the animation; calling the
            // override here would start a new animator on every frame.
            super.setProgress(value != null ? (Integer) value : 0);
        } else {
            super.setProgress(progress);
        }
        super.onDraw(canvas);
        if (animating) {
            // Requests the next frame while animating.
            invalidate();
        }
    }
}
