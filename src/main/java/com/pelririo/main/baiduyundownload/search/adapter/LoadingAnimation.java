/*
 * Moves a view around a circle of the given radius, one full turn per animation cycle.
 * applyTransformation turns the time into an angle starting at 180 degrees, and computeOffset
 * turns that angle into a point on the circle; the translation is shifted up by the radius so the
 * first frame leaves the view in place.
 */
package com.pelririo.main.baiduyundownload.search.adapter;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LoadingAnimation extends Animation {
    private int radius;

    public LoadingAnimation(int radius) {
        this.radius = radius;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At time 0 the angle is 180, the bottom of the circle, so computeOffset gives (0, radius)
        // and the translation is (0, 0). At time 0.75 the angle is 450, wrapped to 90.
        float newdegree = interpolatedTime * 360 + 180;
        newdegree = newdegree > 360 ? newdegree - 360 : newdegree;
        int[] offset = computeOffset((int) newdegree, radius, 0, 0);
        t.getMatrix().setTranslate(offset[0], offset[1] - radius);
    }

    // Point on a circle of the given radius around (x, y); 0 degrees points up, angles run clockwise
    public int[] computeOffset(int degree, int radius, int x, int y) {
        // Angles of 360 and above give the top point, and negative angles reach the last branch
        // and give (0, 0) whatever the centre.
        if (degree == 0) {
            y = y - radius;
        } else if (degree == 90) {
            x = x + radius;
        } else if (degree == 180) {
            y = y + radius;
        } else if (degree == 270) {
            x = x - radius;
        } else if (degree == 360) {
            y = y - radius;
        } else if (degree > 360) {
            y = y - radius;
        } else if (degree > 0 && degree < 90) {
            x = (int) (x + radius * Math.sin(degree * Math.PI / 180));
            y = (int) (y - radius * Math.cos(degree * Math.PI / 180));
        } else if (degree > 90 && degree < 180) {
            // Each quadrant folds its angle into 0..90 before using sin and cos. For example, 120
            // becomes 60, giving x + radius*sin60 and y + radius*cos60, truncated to int.
            degree = 180 - degree;
            x = (int) (x + radius * Math.sin(degree * Math.PI / 180));
            y = (int) (y + radius * Math.cos(degree * Math.PI / 180));
        } else if (degree > 180 && degree < 270) {
            degree = 270 - degree;
            x = (int) (x - radius * Math.cos(degree * Math.PI / 180));
            y = (int) (y + radius * Math.sin(degree * Math.PI / 180));
        } else if (degree > 270 && degree < 360) {
            degree = 360 - degree;
            x = (int) (x - radius * Math.sin(degree * Math.PI / 180));
            y = (int) (y - radius * Math.cos(degree * Math.PI / 180));
        } else
            x = y = 0;
        return new int[]{x, y};
    }
}
