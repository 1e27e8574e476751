/*
 * Thin helpers over the support library: drawables are tinted on a mutated copy, and the theme
 * colour and night mode are read from the context's theme and configuration.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;

/**
 * Drawables from resources, tinted, and the colours of the current theme.
 */
public class DrawableUtils {

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /** The drawable tinted with a colour resource. */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        return tintDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes));
    }

    /** The drawable tinted with a colour value. */
    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** The theme's colorPrimary. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the colour itself rather than a reference to it.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
