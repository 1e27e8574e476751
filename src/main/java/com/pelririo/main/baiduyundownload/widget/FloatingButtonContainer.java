/*
 * Linear layout whose last child is a toggle that shows or hides every other child and rotates to
 * 90 degrees when expanded and back to 0 when collapsed. Long-pressing the toggle calls expand
 * and, if that reports the container already expanded, collapse. Both methods return false when
 * the state is already the one requested, which is how the handler picks a direction. The
 * container collapses without animation after inflation and on every setVisibility(VISIBLE).
 */
package com.pelririo.main.baiduyundownload.widget;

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
	 * Starts true so the collapse in onFinishInflate actually runs and hides the children.
	 */
	boolean expanded = true;

	public FloatingButtonContainer(Context context) {
		super(context);
	}

	public FloatingButtonContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE) {
			collapse(false);
		}
	}

	public boolean collapse(boolean animated) {
		if (!expanded) {
			return false;
		}
		expanded = false;

		// With no children only the flag flips, and true is still returned.
		if (getChildCount() == 0) {
			return true;
		}

		// Stops before the last child, which is the toggle and stays visible.
		for (int i = 0; i < getChildCount() - 1; i++) {
			final View childView = getChildAt(i);
			if (animated) {
				Animation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, (float) (getChildCount() - i - 1) / getChildCount());
				animation.setDuration(400);
				// A tension of 0 gives no overshoot when hiding.
				animation.setInterpolator(new OvershootInterpolator(0f));
				childView.setAnimation(animation);
			}
			childView.setVisibility(INVISIBLE);
		}

		final View lastChildView = getChildAt(getChildCount() - 1);
		if (animated) {
			Animation rotate = new RotateAnimation(0, -90,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(500);
			rotate.setInterpolator(new OvershootInterpolator());
			// Keeps the final frame until the listener below turns it into a real rotation.
			rotate.setFillAfter(true);
			rotate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The animation turns on top of the view's own 90 degrees, so 90 + (−90) ends
					// at 0; clearing it and setting rotation 0 holds that pose.
					lastChildView.clearAnimation();
					lastChildView.setRotation(0);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			lastChildView.startAnimation(rotate);
		} else {
			lastChildView.setRotation(0);
		}
		return true;
	}

	public boolean expand(boolean animated) {
		if (expanded) {
			return false;
		}
		expanded = true;

		if (getChildCount() == 0) {
			return true;
		}

		for (int i = 0; i < getChildCount() - 1; i++) {
			final View childView = getChildAt(i);
			if (animated) {
				Animation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, 0,
						Animation.RELATIVE_TO_PARENT, (float) (getChildCount() - i - 1) / getChildCount(),
						Animation.RELATIVE_TO_PARENT, 0);
				animation.setDuration(400);
				animation.setInterpolator(new OvershootInterpolator(0.7f));
				childView.setAnimation(animation);
			}
			childView.setVisibility(VISIBLE);
		}

		final View lastChildView = getChildAt(getChildCount() - 1);
		if (animated) {
			Animation rotate = new RotateAnimation(0, 90,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(500);
			rotate.setInterpolator(new OvershootInterpolator());
			rotate.setFillAfter(true);
			rotate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					lastChildView.clearAnimation();
					// Here 0 + 90 ends at 90, which setRotation(90) then holds once the animation
					// is cleared.
					lastChildView.setRotation(90);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			lastChildView.startAnimation(rotate);
		} else {
			lastChildView.setRotation(90);
		}
		return true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Hides every child but the toggle and resets the toggle's rotation to 0.
		collapse(false);

		if (getChildCount() != 0) {
			getChildAt(getChildCount() - 1).setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// expand returns false only when already expanded, so each long press flips
					// the state.
					if (!expand(true)) {
						collapse(true);
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
}
