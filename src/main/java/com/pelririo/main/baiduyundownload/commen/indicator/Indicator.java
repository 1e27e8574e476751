/*
 * Holds the view an indicator draws into and the animators a subclass creates. Width, height and
 * redraws all go to that target, so setTarget must come before drawing or animating. initAnimation
 * must run before setAnimationStatus, which does nothing while there are no animators.
 */
package com.pelririo.main.baiduyundownload.commen.indicator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * One loading animation drawn into a target view: subclasses draw a frame and make the animators,
 * this class starts, ends and cancels them.
 */
public abstract class Indicator {

    public enum AnimStatus {
        START, END, CANCEL
    }

    private View target;
    private List<Animator> animators;

    public void setTarget(View target) {
        this.target = target;
    }

    public View getTarget() {
        return target;
    }

    public int getWidth() {
        return target.getWidth();
    }

    public int getHeight() {
        return target.getHeight();
    }

    public void postInvalidate() {
        target.postInvalidate();
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimation();

    public void initAnimation() {
        animators = createAnimation();
    }

    public void setAnimationStatus(AnimStatus status) {
        if (animators == null) {
            return;
        }
        for (Animator animator : animators) {
            switch (status) {
                case START:
                    // Animators that have already started are left alone, so a repeated START does
                    // not restart them from the beginning.
                    if (!animator.isStarted()) {
                        animator.start();
                    }
                    break;
                case END:
                    // END jumps each animator to its final value, while CANCEL stops it where it
                    // is.
                    animator.end();
                    break;
                case CANCEL:
                    animator.cancel();
                    break;
            }
        }
    }

    /** Repeats forever and redraws the target on each frame. */
    protected ValueAnimator loop(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener listener) {
        // Only an END or CANCEL through setAnimationStatus stops an animator that repeats like
        // this.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(listener);
        return animator;
    }
}
