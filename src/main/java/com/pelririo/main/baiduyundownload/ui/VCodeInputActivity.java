/*
 * Shows a verification-code image and returns the user's typed answer as an activity result.
 * launch packs the code string and image URL into the "vcode" and "img" extras; onCreate reads
 * them, sets up the views and shows the image through ImageLoader. Tapping the image asks
 * FileApi.refreshVCode for a new code and URL and reloads the image. Submitting returns RESULT_OK
 * with the current code, URL and typed text, while touching the root view or pressing back just
 * finishes.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.DisplayOptions.DisplayOptionsBuilder;
import unnamed.FileApi;
import unnamed.ImageDisplayer;
import unnamed.ImageLoader;
import unnamed.ImageViewAware;
import unnamed.DisplayOptions;
import unnamed.PairCallback;

public class VCodeInputActivity extends BaseActivity {

	private View rootView;
	private TextView submitView;
	private ImageView vcodeImage;
	private EditText inputEdit;
	/**
	 * Replaced on each refresh so the returned result always carries the latest code and image
	 * pair.
	 */
	private String vcode, imageUrl;
	private DisplayOptions displayOptions;

	public static Intent launch(Context context, String vcode, String imageUrl) {
		Intent intent = new Intent(context, VCodeInputActivity.class);
		intent.putExtra("vcode", vcode);
		intent.putExtra("img", imageUrl);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_vcode);
		vcode = getIntent().getStringExtra("vcode");
		imageUrl = getIntent().getStringExtra("img");

		initViews();

		loadVCodeImage();
	}

	private void initViews() {
		rootView = findViewById(R.id.input_vcode_root);
		vcodeImage = (ImageView) findViewById(R.id.input_vcode_img);
		submitView = (TextView) findViewById(R.id.input_vcode_submit);
		inputEdit = (EditText) findViewById(R.id.input_vcode_edit);

		displayOptions = new DisplayOptionsBuilder()
				.setDisplayer(new ImageDisplayer())
				.build();

		// A touch that reaches the root view closes the activity without setting a result.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return true;
			}
		});

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Submit is enabled only while the input holds at least one character.
				submitView.setEnabled(inputEdit.getText().toString().length() != 0);
			}
		});
	}

	private void loadVCodeImage() {
		ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(vcodeImage), displayOptions);
	}

	@Override
	public void onBackPressed() {
		// No result is set, so the caller receives RESULT_CANCELED.
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.input_vcode_img:
				FileApi.refreshVCode(this, new PairCallback<String, String>(this) {
					@Override
					public void onSuccess(String val1, String val2) {
						// The first value is taken as the code and the second as the image URL.
						vcode = val1;
						imageUrl = val2;
						loadVCodeImage();
					}

					@Override
					public void onError(String error) {
						Toast.makeText(VCodeInputActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case R.id.input_vcode_submit:
				// Reuses the launching intent, so its extras come back overwritten with the
				// current values; a fresh intent stands in if none exists.
				Intent intent = getIntent();
				if (intent == null) {
					intent = new Intent();
				}
				intent.putExtra("vcode", vcode);
				intent.putExtra("img", imageUrl);
				intent.putExtra("input", inputEdit.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
				break;
		}
	}
}
