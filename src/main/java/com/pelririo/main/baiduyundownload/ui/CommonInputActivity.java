/*
 * A generic form screen driven by an InputParams built from a JSON object. The params decide the
 * title, up to two input fields and the button text. The caller starts it through launch with
 * request code 133. Submitting sends the params id and both field texts through
 * RegisterApi.submit, and on success the screen finishes with RESULT_OK.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LoadCallback;
import unnamed.RegisterApi;

public class CommonInputActivity extends BaseActivity {

    /**
     * Serializable so it can travel as the "params" intent extra.
     */
    public static class InputParams implements Serializable {
        String title;
        String hint1, hint2;

        int minLine1, maxLine1;
        int minLine2, maxLine2;

        String buttonText;
        int id;

        public InputParams(JSONObject jo) throws JSONException {
            // id defaults to 0 and title is required: getString throws JSONException when "title"
            // is absent, so construction fails. Every other key falls back to an empty hint, zero
            // lines or the default button text.
            id = jo.optInt("id", 0);
            title = jo.getString("title");

            hint1 = jo.optString("hint1", "");
            maxLine1 = jo.optInt("maxLine1", 0);
            minLine1 = jo.optInt("minLine1", 0);
            hint2 = jo.optString("hint2", "");
            maxLine2 = jo.optInt("maxLine2", 0);
            minLine2 = jo.optInt("minLine2", 0);

            buttonText = jo.optString("btn", "确定");
        }

        /**
         * A field is shown only when its maxLine is above 0. For example, maxLine1=3 with maxLine2
         * missing shows only the first field, and JSON with neither key shows just the button.
         */
        private void applyTo(EditText input1, EditText input2) {
            input1.setHint(hint1);
            input1.setMinLines(minLine1);
            input1.setMaxLines(maxLine1);
            input1.setVisibility(maxLine1 > 0 ? View.VISIBLE : View.GONE);
            input2.setHint(hint2);
            input2.setMinLines(minLine2);
            input2.setMaxLines(maxLine2);
            input2.setVisibility(maxLine2 > 0 ? View.VISIBLE : View.GONE);
        }
    }

    InputParams params;

    private EditText input1, input2;

    private TextView submitButton;

    public static void launch(Activity activity, InputParams state) {
        Intent intent = new Intent(activity, CommonInputActivity.class);
        intent.putExtra("params", state);
        // 133 is the request code the launching activity receives in onActivityResult.
        activity.startActivityForResult(intent, 133);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_input);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        bindViews();

        params = (InputParams) getIntent().getSerializableExtra("params");

        // Without params the screen stays open but no click listener is set, so submit never runs
        // with null params.
        if (params == null) {
            Toast.makeText(this, "异常", Toast.LENGTH_SHORT).show();
        } else {
            toolbar.setTitle(params.title);
            params.applyTo(input1, input2);
            submitButton.setText(params.buttonText);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }
    }

    private void submit() {
        // The inputs and the button are disabled for the duration of the request to block
        // duplicate submits; both callbacks enable them again.
        input1.setEnabled(false);
        input2.setEnabled(false);
        submitButton.setEnabled(false);
        // input2's text is sent even when that field is hidden.
        RegisterApi.submit(this, params.id, input1.getText().toString(), input2.getText().toString(), new LoadCallback<String>(this) {
            @Override
            protected void onSuccess(String obj) {
                handleSuccess(obj);
            }

            // Shows the returned message only if it is non-empty, then finishes with RESULT_OK.
            protected void handleSuccess(String msg) {
                input1.setEnabled(true);
                input2.setEnabled(true);
                submitButton.setEnabled(true);
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(CommonInputActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_OK);
                finish();
            }

            // A failure keeps the screen open with the fields enabled again, so the user can edit
            // and retry.
            @Override
            protected void onFailure(String msg) {
                input1.setEnabled(true);
                input2.setEnabled(true);
                submitButton.setEnabled(true);
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(CommonInputActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void bindViews() {
        input1 = (EditText) findViewById(R.id.common_input_edt1);
        input2 = (EditText) findViewById(R.id.common_input_edt2);
        submitButton = (TextView) findViewById(R.id.common_input_submit);
    }

}
