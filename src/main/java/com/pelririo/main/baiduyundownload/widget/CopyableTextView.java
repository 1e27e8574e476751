/*
 * Text view that, on long press, copies its current text to the clipboard through ShareLinkUtils
 * and shows a toast. Each constructor installs the same listener, using the context it was given
 * for the copy and the toast.
 */
package com.pelririo.main.baiduyundownload.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;

public class CopyableTextView extends AppCompatTextView {

	public CopyableTextView(final Context context) {
		super(context);
		setupCopy(context);
	}

	public CopyableTextView(final Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setupCopy(context);
	}

	public CopyableTextView(final Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		setupCopy(context);
	}

	private void setupCopy(final Context context) {
		super.setLongClickable(true);
		super.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String text = CopyableTextView.super.getText().toString();
				// Empty text is neither copied nor announced, but the press is still consumed by
				// returning true.
				if (!TextUtils.isEmpty(text)) {
					ShareLinkUtils.copyToClipboard(context, text);
					Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
	}
}
