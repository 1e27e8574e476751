/*
 * Confirms a donor's email with a six-character code sent by the server. The email arrives through
 * the Intent built by launch() and is shown read-only; without it the screen closes at once. The
 * send view and the submit view both go through sendVcodeOrSubmit, which locks all inputs, calls
 * RegisterApi.verifyEmail and unlocks them from the callback according to which action ran. A
 * successful submit returns RESULT_OK to the caller.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.KeyboardUtils;
import unnamed.LoadCallback;
import unnamed.RegisterApi;

/**
 * 捐助确认邮箱的界面
 */
public class DonateVerifyActivity extends BaseActivity {

    EditText emailView, vcodeView;
    TextView sendButton, submitButton;

    public static Intent launch(Context context, String email) {
        Intent intent = new Intent(context, DonateVerifyActivity.class);
        intent.putExtra("email", email);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_verify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        // The navigation icon, when the toolbar has one, is tinted white.
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(
                    Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();
        String email = getIntent().getStringExtra("email");
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        emailView.setText(email);
        // The code field and submit start disabled: only a successful send enables the field, and
        // only a six-character code enables submit.
        emailView.setEnabled(false);
        vcodeView.setEnabled(false);
        submitButton.setEnabled(false);
        vcodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length counts characters, not digits, so any six characters, for example
                // "12ab56", enable submit.
                submitButton.setEnabled(s != null && s.toString().length() == 6);
            }
        });
    }

    private void bindViews() {
        sendButton = (TextView) findViewById(R.id.donate_verify_send);
        submitButton = (TextView) findViewById(R.id.donate_verify_submit);
        emailView = (EditText) findViewById(R.id.donate_verify_email);
        vcodeView = (EditText) findViewById(R.id.donate_verify_vcode);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.donate_verify_send:
                sendVcodeOrSubmit(true);
                break;
            case R.id.donate_verify_submit:
                sendVcodeOrSubmit(false);
                break;
        }
    }

    private void sendVcodeOrSubmit(final boolean send) {
        // All three controls are locked while the request runs so a second send or submit cannot
        // start before the callback.
        sendButton.setEnabled(false);
        submitButton.setEnabled(false);
        vcodeView.setEnabled(false);
        // Captured before the call so the callbacks judge the code that was sent, even if the
        // field changes later.
        final String vcode = vcodeView.getText().toString();
        // 验证码为空时请求发送验证码
        RegisterApi.verifyEmail(this, send ? "" : vcode, new LoadCallback(this) {
            @Override
            protected void onSuccess(Object o) {
                handleResult((String) o);
            }

            protected void handleResult(String msg) {
                // After a send the field is usually still empty, so submit stays disabled until
                // six characters are typed.
                submitButton.setEnabled(vcode.length() == 6);
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(DonateVerifyActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                if (send) {
                    vcodeView.setEnabled(true);
                    // After a successful send the send view stays disabled, so the code cannot be
                    // requested again from this screen instance.
                    sendButton.setEnabled(false);
                    vcodeView.requestFocus();
                    KeyboardUtils.showKeyboard(DonateVerifyActivity.this, vcodeView);
                } else {
                    // Only a null message counts as a verified code; any non-null message, even an
                    // empty one that shows no toast, leaves the screen open with the field
                    // editable again.
                    if (msg == null) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        vcodeView.setEnabled(true);
                    }
                }
            }

            @Override
            protected void onError(String err) {
                // An error restores the pre-request state: field editable, submit by code length,
                // and send again only if the failed call was a send.
                submitButton.setEnabled(vcode.length() == 6);
                vcodeView.setEnabled(true);
                if (send) {
                    sendButton.setEnabled(true);
                }
                Toast.makeText(DonateVerifyActivity.this, err, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
