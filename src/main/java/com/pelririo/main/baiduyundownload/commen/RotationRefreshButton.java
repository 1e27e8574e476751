/*
 * Square view that draws the system sync icon centered, at up to half its height, and spins it
 * while refreshing. setEnable(false) builds and starts an endlessly repeating animator, and onDraw
 * keeps invalidating while that animator runs. setEnable(true) lets the animator cancel itself at
 * its next repeat. Detaching cancels the animator, and reattaching restarts it if refreshing is
 * still set.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Custom rotation refresh button
 */
public class RotationRefreshButton extends View {
    private Drawable icon = null;
    private int iconSize;
    private int viewSize;
    private Paint paint;
    private boolean refreshing = false;
    private ValueAnimator rotateAnimator;
    /**
     * Set only in init, so the start delay in setEnable counts from construction.
     */
    private long lastRefreshTime;

    public RotationRefreshButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotationRefreshButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        icon = getContext().getResources().getDrawable(android.R.drawable.stat_notify_sync);
        paint = new Paint();
        paint.setColor(Color.parseColor("#0078BF"));
        paint.setStrokeWidth(6);
        lastRefreshTime = System.currentTimeMillis();
        LogUtil.logDebug("RotationRefreshButton", "init");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is ignored, and the view is sized height by height. A zero height keeps
        // the previous viewSize, which is 0 before any nonzero measure.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        LogUtil.logDebug("RotationRefreshButton", "onMeasure|" + measuredHeight);
        if (measuredHeight != 0) {
            viewSize = measuredHeight;
            iconSize = icon.getIntrinsicWidth();
            // The icon is capped at half the height; for example, height 100 with a 64-pixel icon
            // gives 50, while a 32-pixel icon keeps 32.
            iconSize = iconSize < (int) (measuredHeight * 0.5f) ? iconSize : (int) (measuredHeight * 0.5f);
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        setMeasuredDimension(viewSize, viewSize);
    }

    public boolean getEnable() {
        return !refreshing;
    }

    public void setEnable(boolean enable) {
        LogUtil.logDebug("RotationRefreshButton", "setRotate|" + enable);
        setClickable(enable);
        // Each setEnable(false) call creates a new animator. Enabling stops nothing right away;
        // the spin ends when onAnimationRepeat sees refreshing as false.
        refreshing = !enable;
        if (!enable) {
            // Turns from 0 to 179 degrees over 500 ms, then restarts at 0.
            rotateAnimator = ValueAnimator.ofInt(0, 179);
            rotateAnimator.setDuration(500);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (!refreshing)
                        animation.cancel();
                }
            });
            // Delays the first turn so that it begins at least 500 ms after construction; for
            // example, a call 200 ms after construction gives a 300 ms delay, and one 600 ms after
            // gives none.
            long timeDelta = System.currentTimeMillis() - lastRefreshTime;
            rotateAnimator.setStartDelay(timeDelta < 500 ? 500 - timeDelta : 0);
            rotateAnimator.start();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animator cancelled in onDetachedFromWindow when the view is shown again
        // mid-refresh.
        if (refreshing && rotateAnimator != null && !rotateAnimator.isStarted())
            rotateAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotateAnimator != null)
            rotateAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rotateAnimator == null)
            LogUtil.logDebug("RotationRefreshButton", "onDraw");
        super.onDraw(canvas);
        boolean run = false;
        int angle = 0;
        if (rotateAnimator != null && rotateAnimator.isStarted()) {
            run = true;
            Object value = rotateAnimator.getAnimatedValue();
            angle = value != null ? (Integer) value : 0;
        }
        if (icon != null) {
            canvas.save();
            // Centers the icon, then rotates it about its own center; for example, viewSize 100
            // and iconSize 50 shift the icon by 25.
            canvas.translate((viewSize - iconSize) / 2, (viewSize - iconSize) / 2);
            canvas.rotate(angle, iconSize / 2, iconSize / 2);
            icon.draw(canvas);
            canvas.restore();
        }
        // Redrawing again while the animator is started drives the spin frame by frame, and it
        // stops once the animator is cancelled.
        if (run)
            invalidate();
    }
}
