/*
 * Draws three circles centred in the target and scales each one by its own looping animator. Each
 * animator writes into scales and requests a redraw, and draw reads scales on the next frame.
 */
package com.pelririo.main.baiduyundownload.commen.indicator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Three balls in a row, each shrinking and growing again, one after another.
 */
public class BallPulseIndicator extends Indicator {

    private static final float SPACE = 4;
    private final float[] scales = new float[]{1, 1, 1};

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The radius fits three balls in the shorter side after two gaps, so a 60 px height gives
        // (60 - 8) / 6 ≈ 8.67.
        float radius = (Math.min(getWidth(), getHeight()) - SPACE * 2) / 6;
        // Drawing starts one diameter plus a gap left of centre, so the middle ball sits at the
        // centre; a width of 100 gives centres near 28.67, 50 and 71.33.
        float x = getWidth() / 2 - (radius * 2 + SPACE);
        float y = getHeight() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.translate(x + (radius * 2) * i + SPACE * i, y);
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    @Override
    public List<Animator> createAnimation() {
        List<Animator> animators = new ArrayList<>();
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Each ball shrinks from full size to 0.3 and back in 750 ms, starting 120 ms after
            // the previous one.
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0.3f, 1);
            animator.setDuration(750);
            animator.setStartDelay(delays[i]);
            animators.add(loop(animator, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            }));
        }
        return animators;
    }
}
