/*
 * A LinearLayout whose last child is a toggle. Long-pressing it shows or hides all the other
 * children, and the toggle rests at 90 degrees when expanded and at 0 when collapsed. The shared
 * expanded flag starts true, so the collapse(false) in onFinishInflate really runs and the layout
 * starts collapsed. Making the container VISIBLE collapses it again without animation. expand and
 * collapse each return false, and do nothing, when the layout is already in the target state.
 */
package com.pelririo.main.baiduyundownload.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class FloatingButtonContainer extends LinearLayout {

    /**
     * Flipped before the child-count check, so expand and collapse toggle it even when the layout
     * has no children.
     */
    boolean expanded=true;
    public FloatingButtonContainer(Context context) {
        super(context);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility==VISIBLE){
            collapse(false);
        }
    }

    public FloatingButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides every child except the last one. Each child slides down by (n-i-1)/n of the parent's
     * height, so with 3 children, child 0 moves 2/3 and child 1 moves 1/3, towards the toggle. The
     * slide animation is attached before the child is set INVISIBLE.
     */
    public boolean collapse(boolean animate){
        if(expanded){
            expanded=false;
        }else{
            return false;
        }
        if( getChildCount()==0){
            return true;
        }
        for(int i=0;i<getChildCount()-1;i++){
            final View child=getChildAt(i);
            if(animate){
                Animation slideAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,0f, Animation.RELATIVE_TO_PARENT,0f,
                        Animation.RELATIVE_TO_PARENT,0f,
                        Animation.RELATIVE_TO_PARENT,(float )(getChildCount()-i-1)/getChildCount());
                slideAnimation.setDuration(400);
                // An overshoot interpolator with zero tension eases out without passing the end
                // point.
                slideAnimation.setInterpolator(new OvershootInterpolator(0f));
                child.setAnimation(slideAnimation);
            }
            child.setVisibility(INVISIBLE);
        }
        final View lastChild=getChildAt(getChildCount()-1);
        if(animate){
            // Plays 90 to -90 on top of the toggle's current rotation of 90, which shows as 90 to
            // 0. fillAfter holds the last frame until onAnimationEnd clears it and writes rotation
            // 0, so the view property matches what was drawn.
            Animation rotateAnimation = new RotateAnimation(0,-90f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setInterpolator(new OvershootInterpolator());
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lastChild.clearAnimation();
                    lastChild.setRotation(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            lastChild.startAnimation(rotateAnimation);
        }else{
            lastChild.setRotation(0);
        }
        return true;
    }

    /**
     * Mirrors collapse. Each non-toggle child starts (n-i-1)/n lower and slides up into place with
     * a slight overshoot. The toggle then animates 0 to 90 on top of rotation 0 and keeps rotation
     * 90 when it ends.
     */
    public boolean expand(boolean animate){
        if(!expanded){
            expanded=true;
        }else{
            return false;
        }
        if( getChildCount()==0){
            return true;
        }
        for(int i=0;i<getChildCount()-1;i++){
            final View child=getChildAt(i);
            if(animate){
                Animation slideAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,0f, Animation.RELATIVE_TO_PARENT,0f,
                        Animation.RELATIVE_TO_PARENT,(float) (getChildCount()-i-1)/getChildCount(),
                        Animation.RELATIVE_TO_PARENT,0f);
                slideAnimation.setDuration(400);
                slideAnimation.setInterpolator(new OvershootInterpolator(0.7f));
                child.setAnimation(slideAnimation);
            }
            child.setVisibility(VISIBLE);
        }
        final View lastChild=getChildAt(getChildCount()-1);
        if(animate){
            Animation rotateAnimation = new RotateAnimation(0,90.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setInterpolator(new OvershootInterpolator());
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lastChild.clearAnimation();
                    lastChild.setRotation(90);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            lastChild.startAnimation(rotateAnimation);
        }else{
            lastChild.setRotation(90);
        }
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The flag is still true here, so this call hides the buttons and zeroes the toggle's
        // rotation without animation.
        collapse(false);
        if(getChildCount()==0){
            return;
        }
        getChildAt(getChildCount()-1).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // expand returns false only when the layout is already expanded, so one long press
                // expands a collapsed layout and collapses an expanded one.
                if(!expand(true)){
                    collapse(true);
                }
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
