/*
 * Each call makes a new 250 ms slide or fade animation. Slides move by fractions of the view's own
 * height, so 1 means one full height below the resting place and -1 one height above it.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Short animations for bars and list items that show or hide.
 */
public class ViewAnimations {

    private static Animation slide(float fromY, float toY) {
        // X stays at 0 and only Y moves, measured relative to the view's own size.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(250);
        return animation;
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(250);
        return animation;
    }

    public static Animation showFromBottom() {
        return slide(1, 0);
    }

    public static Animation hideToBottom() {
        return slide(0, 1);
    }

    public static Animation showFromTop() {
        return slide(-1, 0);
    }

    public static Animation hideToTop() {
        return slide(0, -1);
    }

    /**
     * Alpha goes from 0 to 1, and hideAnimation runs the reverse.
     */
    public static Animation showAnimation() {
        return fade(0, 1);
    }

    public static Animation hideAnimation() {
        return fade(1, 0);
    }

    public static Animation createListItemAnimation() {
        // List items rise from half their height below, and the 300 ms set here replaces slide's
        // 250 ms.
        Animation animation = slide(0.5f, 0);
        animation.setDuration(300);
        return animation;
    }
}
