/*
 * Square button that draws a sync icon and spins it while the button is disabled. setEnable(false)
 * starts a repeating ValueAnimator, and onDraw uses its integer value as the rotation angle,
 * invalidating every frame while the animator is started. Re-enabling lets the animator stop at
 * the end of its current cycle. The animator is cancelled on detach and restarted on attach if the
 * button is still disabled.
 */
package com.pelririo.main.baiduyundownload.widget;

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

public class RotationRefreshButton extends View {
    /**
     * Side of the square, taken from the height spec; a zero height keeps the last size.
     */
    private int viewSize;
    private int iconSize;
    private Drawable icon = null;
    private Paint paint;
    private ValueAnimator rotateAnimator;
    private boolean disabled = false;
    private long startTime;

    public RotationRefreshButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcon();

    }

    public RotationRefreshButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIcon();
    }

    private void initIcon() {
        icon = getContext().getResources().getDrawable(android.R.drawable.stat_notify_sync);

        paint = new Paint();
        paint.setColor(Color.parseColor("#0078BF"));
        paint.setStrokeWidth(6f);
        // Creation time; the first spin is delayed until at least 500 ms after it.
        startTime = System.currentTimeMillis();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if(size!=0){
            viewSize = size;
            int iconWidth = icon.getIntrinsicWidth();
            int max = (int) (viewSize * 0.5f);
            // Caps the icon at half the view: a 120 px view with a 96 px icon draws it at 60.
            iconSize = iconWidth >= max ? max : iconWidth;
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        setMeasuredDimension(viewSize, viewSize);
    }

    public boolean getEnable() {
        return !disabled;
    }

    public void setEnable(boolean enable) {
        setClickable(enable);
        disabled = !enable;
        if (!enable) {
            // 359 / 2 is the integer 179, so each 500 ms cycle turns through 179 degrees and
            // restarts at 0.
            rotateAnimator = ValueAnimator.ofInt(0, 359 / 2);
            rotateAnimator.setDuration(500);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // At each repeat the animator carries on only while still disabled, so
                    // enabling stops the spin at a cycle boundary, where the angle is back at 0.
                    if (disabled) return;
                    animator.cancel();
                }
            });
            long now = System.currentTimeMillis();
            long delta = now - startTime;
            // Disabled 200 ms after creation, it waits another 300 ms; at 500 ms or later it
            // starts at once.
            rotateAnimator.setStartDelay(delta < 500 ? (500 - delta) : 0);
            rotateAnimator.start();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts a spin that detach cancelled, if the button is still disabled.
        if (disabled && rotateAnimator != null && !rotateAnimator.isStarted())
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
        int rotateDegree = 0;
        super.onDraw(canvas);

        boolean isRunning = (rotateAnimator != null && rotateAnimator.isStarted());
        if (isRunning) {
            Object value = rotateAnimator.getAnimatedValue();
            rotateDegree = value != null ? (Integer) value : 0;
        }
        if (icon != null) {
            canvas.save();
            // Centres the icon in the square, then rotates it about its own centre.
            canvas.translate((viewSize - iconSize) / 2, (viewSize - iconSize) / 2);
            canvas.rotate(rotateDegree, iconSize / 2, iconSize / 2);
            icon.draw(canvas);
            canvas.restore();
        }
        if (isRunning) invalidate();
    }
}
