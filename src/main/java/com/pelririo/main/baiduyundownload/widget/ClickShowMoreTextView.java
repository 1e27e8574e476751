/*
 * Text view that toggles on each click between its configured line limit and ten lines. expand
 * saves getMaxLines before raising the limit, and collapse restores that saved value, so the
 * expanded flag keeps the two alternating. Detaching collapses the view. The click toggle and
 * expand act only on API 16 and above, where getMaxLines exists.
 */
package com.pelririo.main.baiduyundownload.widget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class ClickShowMoreTextView extends AppCompatTextView {

	boolean expanded = false;

	/**
	 * Meaningful only while expanded is true; collapse writes it back.
	 */
	int collapsedMaxLines;

	public ClickShowMoreTextView(Context context) {
		super(context);
		setupClickListener();
	}

	public ClickShowMoreTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupClickListener();
	}

	public ClickShowMoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupClickListener();
	}

	private void setupClickListener() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						if (expanded) {
							collapse();
						} else {
							expand();
						}
					}
				}
			});
		}
	}

	public void expand() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (!expanded) {
				collapsedMaxLines = getMaxLines();
				setMaxLines(10);
				expanded = true;
			}
		}
	}

	public void collapse() {
		// Needs no API check because it only restores a value expand saved; without a prior expand
		// nothing happens.
		if (expanded) {
			setMaxLines(collapsedMaxLines);
			expanded = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		collapse();
	}
}
