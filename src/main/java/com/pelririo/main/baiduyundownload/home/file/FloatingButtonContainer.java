/*
 * A LinearLayout whose last child is a toggle and whose other children slide in and out of sight.
 * isExpanded records the state; collapse and expand return false when the container is already in
 * the asked state and true when they switch it. After inflation the container is collapsed without
 * animation, and a long press on the last child toggles it. Each call to setVisibility(VISIBLE)
 * collapses it again.
 */
package com.pelririo.main.baiduyundownload.home.file;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class FloatingButtonContainer extends LinearLayout {
    public FloatingButtonContainer(Context context) {
        super(context);
    }

    /**
     * Starts true so the collapse(false) in onFinishInflate actually runs; with false it would
     * return early and leave every child visible.
     */
    boolean isExpanded = true;

    public FloatingButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Flips the state even with no children, so the result is true in that case too.
     */
    public boolean collapse(boolean withAnim) {
        if (!isExpanded)
            return false;
        isExpanded = false;
        if (getChildCount() == 0)
            return true;
        // Every child except the last slides down by (n - i - 1) / n of the parent's height. For
        // example, with n = 4, children 0, 1 and 2 move 3/4, 2/4 and 1/4, so each ends near the
        // toggle.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View je = getChildAt(i);
            if (withAnim) {
                Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, (float) (getChildCount() - i - 1) / (float) getChildCount());
                a.setDuration(400);
                // A tension of 0 gives a decelerating curve with no overshoot.
                a.setInterpolator(new OvershootInterpolator(0.0f));
                je.setAnimation(a);
            }
            // INVISIBLE keeps each child's layout space. A ViewGroup still draws a child while it
            // has an animation attached, so the slide plays and the child then stays hidden.
            je.setVisibility(View.INVISIBLE);
        }
        //最后一个
        final View je = getChildAt(getChildCount() - 1);
        if (withAnim) {
            // The animation adds to the view's rotation property, which expand leaves at 90. The
            // view therefore turns visually from 90 to 0 and is settled at rotation 0 when it
            // ends.
            Animation a = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(500);
            a.setInterpolator(new OvershootInterpolator());
            a.setFillAfter(true);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // clearAnimation drops the filled-after -90 before the property is set;
                    // otherwise the two would add up.
                    je.clearAnimation();
                    je.setRotation(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            je.startAnimation(a);
        } else {
            je.setRotation(0);
        }
        return true;
    }

    /**
     * Mirrors collapse: the children slide back from their offsets to 0, and the toggle turns from
     * 0 to 90.
     */
    public boolean expand(boolean withAnim) {
        if (isExpanded)
            return false;
        isExpanded = true;
        if (getChildCount() == 0)
            return true;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View je = getChildAt(i);
            if (withAnim) {
                // Starts at the same (n - i - 1) / n offset that collapse ends at, and returns to
                // 0.
                Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, (float) (getChildCount() - i - 1) / (float) getChildCount(), Animation.RELATIVE_TO_PARENT, 0);
                a.setDuration(400);
                // A tension of 0.7 gives a slight overshoot as the children arrive.
                a.setInterpolator(new OvershootInterpolator(0.7f));
                je.setAnimation(a);
            }
            je.setVisibility(View.VISIBLE);
        }
        //最后一个
        final View je = getChildAt(getChildCount() - 1);
        if (withAnim) {
            // Added to the rotation of 0 left by collapse, the toggle turns from 0 to 90 and is
            // fixed at 90 on end.
            Animation a = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(500);
            a.setInterpolator(new OvershootInterpolator());
            a.setFillAfter(true);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    je.clearAnimation();
                    je.setRotation(90);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            je.startAnimation(a);
        } else {
            je.setRotation(90);
        }
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Collapses without animation before the child check; collapse itself copes with no
        // children.
        collapse(false);
        if (getChildCount() == 0)
            return;
        getChildAt(getChildCount() - 1).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // expand returns false when already expanded, and then collapse runs instead, so
                // each long press toggles the state.
                if (!expand(true))
                    collapse(true);
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each time the container is shown it starts collapsed; if it is already collapsed,
        // collapse returns at once.
        if (visibility == View.VISIBLE)
            collapse(false);
    }
}
