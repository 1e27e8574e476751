/*
 * Hosts a loading animation drawn by a BallPulseIndicator that targets this view. Construction
 * creates a red, filled, anti-aliased paint and the indicator; onDraw hands the canvas and that
 * shared paint to the indicator. The first layout initialises the animation and starts it if the
 * view is visible. Later visibility changes and detaching from the window set the indicator's
 * status to START, END or CANCEL. The view measures 45 dp per side unless the parent fixes or caps
 * the size.
 */
package com.pelririo.main.baiduyundownload.commen.indicator;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
	/**
	 * Single paint shared with the indicator on every draw; setIndicatorColor recolours it in
	 * place.
	 */
	Paint paint;
	int indicatorColor;

	Indicator indicator;

	/**
	 * Ensures startIndicator, and so initAnimation, runs on the first onLayout only, not on every
	 * relayout.
	 */
	private boolean layoutDone;

	public AVLoadingIndicatorView(Context context) {
		super(context);
		initPaint(null, 0);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(attrs, 0);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint(attrs, defStyleAttr);
	}

	/**
	 * attrs and defStyle are not read. The paint stays red until setIndicatorColor is called.
	 */
	private void initPaint(AttributeSet attrs, int defStyle) {
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		initIndicator();
	}

	public void setIndicatorColor(int color) {
		this.indicatorColor = color;
		if (paint != null) {
			paint.setColor(indicatorColor);
		}
	}

	private void initIndicator() {
		indicator = new BallPulseIndicator();
		indicator.setTarget(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
							 int heightMeasureSpec) {
		// The 45 dp default becomes pixels before measuring, e.g. density 2.0 gives 90 px per
		// side.
		int measuredWidth = measureSize(dpToPx(45), widthMeasureSpec);
		int measuredHeight = measureSize(dpToPx(45), heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * EXACTLY takes the parent's size, AT_MOST the smaller of default and limit (default 90 with
	 * limit 60 gives 60), and UNSPECIFIED keeps the default.
	 */
	private int measureSize(int defaultSize, int measureSpec) {
		int result = defaultSize;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(defaultSize, specSize);
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawIndicator(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!layoutDone) {
			layoutDone = true;
			startIndicator();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Acts only on a real change, so repeating the current visibility neither restarts nor
		// ends the animation.
		if (getVisibility() != visibility) {
			super.setVisibility(visibility);
			if (visibility == GONE || visibility == INVISIBLE) {
				indicator.setAnimationStatus(Indicator.AnimStatus.END);
			} else {
				indicator.setAnimationStatus(Indicator.AnimStatus.START);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		indicator.setAnimationStatus(Indicator.AnimStatus.CANCEL);
	}

	void drawIndicator(Canvas canvas) {
		indicator.draw(canvas, paint);
	}

	/**
	 * initAnimation must precede any START; a view that is not visible at first layout waits for
	 * setVisibility to start it.
	 */
	void startIndicator() {
		indicator.initAnimation();
		if (getVisibility() == VISIBLE) {
			indicator.setAnimationStatus(Indicator.AnimStatus.START);
		}
	}

	private int dpToPx(int dp) {
		// The cast truncates, so density 1.5 with 45 dp gives 67.5 and then 67 px.
		return (int) (getContext().getResources().getDisplayMetrics().density * dp);
	}
}
