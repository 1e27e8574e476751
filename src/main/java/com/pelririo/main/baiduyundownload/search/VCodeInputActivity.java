/*
 * Shows a captcha image and collects the user's answer for it. A caller builds the Intent with
 * launch(), which passes the captcha code and image URL as extras; onCreate reads them and
 * displays the image. Tapping the image fetches a fresh code and URL through
 * LinkResolver.fetchCaptcha. Submit returns the current code, URL and typed text as the result. A
 * touch that reaches the root view, or pressing back, closes the screen without setting a result.
 */
package com.pelririo.main.baiduyundownload.search;

import android.app.Activity;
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
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class VCodeInputActivity extends BaseActivity {
    /**
     * Code paired with the image on screen; replaced together with imageUrl when a new captcha is
     * fetched.
     */
    private String vcode;
    private String imageUrl;

    private View rootView;
    private ImageView imageView;
    private EditText inputEdit;
    private TextView submitButton;
    private DisplayImageOptions displayOptions;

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
        loadImage();
    }

    private void initViews() {
        rootView = findViewById(R.id.input_vcode_root);
        imageView = findViewById(R.id.input_vcode_img);
        submitButton = findViewById(R.id.input_vcode_submit);
        inputEdit = findViewById(R.id.input_vcode_edit);

        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new SimpleBitmapDisplayer())
                .build();


        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that the child views don't consume closes the screen, acting as a
                // cancel.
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
            public void afterTextChanged(Editable editable) {
                // After each edit, submit is enabled only when the box holds text, so an empty
                // answer can't be sent.
                submitButton.setEnabled(inputEdit.getText().toString().length() != 0);
            }
        });
    }

    private void loadImage() {
        ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(imageView), displayOptions);
    }


    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller receives RESULT_CANCELED.
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.input_vcode_img:
                LinkResolver.fetchCaptcha(this, new LinkResolver.PairCallback<String, String>() {
                    @Override
                    public void onResult(String vcode, String url) {
                        // The new code and URL replace the old pair together, keeping the
                        // submitted code matched to the displayed image; on error the old pair
                        // stays.
                        VCodeInputActivity.this.vcode = vcode;
                        imageUrl = url;
                        loadImage();
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(VCodeInputActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.input_vcode_submit:
                // Reuses the launching Intent, so its other extras go back too. vcode and img are
                // overwritten with the current pair, and input holds the answer.
                Intent intent = getIntent();
                if(intent == null) intent = new Intent();
                intent.putExtra("vcode", vcode);
                intent.putExtra("img", imageUrl);
                intent.putExtra("input", inputEdit.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }
}
