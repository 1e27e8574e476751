/*
 * A ListView whose touch handling is native, with a helper that builds scale animations stretching
 * only its height. Fields record the current scale factor, a scroll offset, and whether the list
 * is scaling or over-scrolled. scaleX starts at 1.0 and isOverScrolled at false.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ListView;

import com.ali.fixHelper;

public class MIUIListView extends ListView {

    /**
     * 1.0 means unscaled, which is the starting state.
     */
    private float scaleX = 1.0f;
    private float scrollY = 0;
    private boolean isScaling;
    private boolean isOverScrolled =false;
    private final static int ANIMATION_DURATION = 16000;

    public MIUIListView(Context context) {
        super(context);
    }

    public MIUIListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MIUIListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public native boolean onTouchEvent(MotionEvent ev);

    // Vertical-only scale, pivoted at the given relative Y position.
    private static Animation createScaleAnimation(float fromY, float toY, float pivotY, int duration) {
        // Both X factors are 1.0, so width never changes. Pivot X is 0 relative to the view, and
        // pivot Y is a fraction of its height: for example 0.0 anchors the top edge and 1.0 the
        // bottom edge.
        Animation animation = new ScaleAnimation(1.0f, 1.0f, fromY, toY, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, pivotY);
        animation.setDuration(duration);
        // fillAfter keeps the end scale once the animation stops, and fillBefore applies the start
        // scale before it begins, so the view never jumps back.
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        return animation;
    }

    static {
        fixHelper.fixfunc(new int[]{5832, 1});
    }
}
