/*
 * Collects and registers an email for the account, either binding a new one or re-verifying the
 * one already bound, and finishes with RESULT_OK once the server accepts it. onCreate picks the
 * mode from the launch flag and the stored bound email. onClick validates input, may ask the user
 * to confirm the address, then calls register. The register callbacks drive a small state machine
 * over vcodeSent, confirmEmail and registerMode, re-enabling views and re-calling register after a
 * conflict choice.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AccountManager;
import unnamed.RegisterCallback;
import unnamed.RegisterApi;

public class RegisterActivity extends BaseActivity {
    private EditText emailInput;
    private TextView nextButton;
    private TextView bottomText;
    private EditText vcodeInput;

    /**
     * Stays empty, which selects binding mode, unless the activity was launched with verify true
     * and AccountManager returns a non-empty bound email; it is passed on every register call.
     */
    private String boundEmail = "";
    /**
     * Set only after the server answers with error code 8; from then on the code field is shown,
     * the email field is locked and an empty code blocks submission.
     */
    private boolean vcodeSent=false;
    /**
     * True only in binding mode and only until the user confirms once, so later retries with the
     * same screen skip the confirmation dialog.
     */
    private boolean confirmEmail=true;
    /**
     * Starts as "ask"; a conflict dialog switches it to "replace" or "create" before register is
     * called again, and the new value sticks for any later call.
     */
    private String registerMode="ask";

    /**
     * The verify flag decides whether onCreate loads the stored bound email, so launching with
     * false always opens in binding mode.
     */
    public static Intent launch(Context context, boolean isVerify) {
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra("verify", isVerify);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if(toolbar.getNavigationIcon()!=null)
            toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);

        boolean isVerify=getIntent().getBooleanExtra("verify",false);
        AccountManager am=new AccountManager(this);
        if(isVerify)
            boundEmail=am.getBoundEmail();

        bindViews();
        // An empty boundEmail means there is nothing to verify against, so the screen binds a new
        // address and asks for confirmation first.
        if(TextUtils.isEmpty(boundEmail)){
            //绑定邮箱
            toolbar.setTitle("绑定邮箱");
            bottomText.setText("您填写的邮箱将作为卸载重装或清除软件数据后\n找回您的捐赠历史的依据");
            confirmEmail=true;
        } else {
            //验证邮箱
            toolbar.setTitle("验证邮箱");
            bottomText.setText("请正确填写您之前绑定使用的邮箱");
            confirmEmail=false;
        }
        updateVcodeVisibility();

    }
    /**
     * Keeps the email field and the code field mutually exclusive: once a code has been sent the
     * email is frozen so the code matches the address it was sent to.
     */
    private void updateVcodeVisibility(){
        if(vcodeSent) {
            emailInput.setEnabled(false);
            vcodeInput.setVisibility(View.VISIBLE);
            vcodeInput.requestFocus();
        } else {
            emailInput.setEnabled(true);
            vcodeInput.setVisibility(View.GONE);
        }
    }


    private void bindViews() {
        emailInput = (EditText) findViewById(R.id.register_input_email);
        vcodeInput = (EditText) findViewById(R.id.register_input_vcode);
        nextButton = (TextView) findViewById(R.id.register_next);
        bottomText=(TextView)findViewById(R.id.register_bottom);
    }

    public void onClick(View v) {
        switch(v.getId()){
            case R.id.register_next:
                final String email=emailInput.getText().toString();
                final String vcode=vcodeInput.getText().toString();
                if(TextUtils.isEmpty(email)){
                    Toast.makeText(this,"请填写邮箱",Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!email.matches("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$")){
                    Toast.makeText(this,"邮箱格式不正确",Toast.LENGTH_SHORT).show();
                    break;
                }
                // Before the code step the hidden code field is usually empty, so an empty code is
                // rejected only once vcodeSent is true.
                if(TextUtils.isEmpty(vcode)&&vcodeSent){
                    Toast.makeText(this,"验证码已发送至邮箱，请输入",Toast.LENGTH_SHORT).show();
                    break;
                }
                if(confirmEmail){
                    new AlertDialog.Builder(this).a("核对信息")
                            .b("您填写的邮箱是" + email+",请仔细核对。"
                                    +"填写错误会导致您的捐赠历史丢失后无法找回")
                            .a("核对无误", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmEmail=false;
                                    register(email,vcode);
                                }
                            }).b("返回修改",null).c();
                } else {
                    register(email,vcode);
                }
                break;
        }
    }
    /**
     * Both controls are disabled for the whole request so the user cannot resubmit or edit the
     * address while the call is pending; each callback decides what to re-enable.
     */
    private void register(final String email,final String vcode){
        nextButton.setEnabled(false);
        emailInput.setEnabled(false);
        RegisterApi.register(this, email, vcode, registerMode, boundEmail, new RegisterCallback(this) {
            @Override
            protected void onSuccess() {
                setResult(RESULT_OK);
                finish();

            }

            @Override
            protected void onError(int errorCode, String msg) {
                nextButton.setEnabled(true);
                // Code 8 moves the screen into the code-entry step, which keeps the email field
                // disabled; code 11 hands the email field back for editing, and any other code
                // leaves it disabled.
                if(errorCode==8){
                    //接入邮箱验证
                    vcodeSent=true;
                    updateVcodeVisibility();
                } else if(errorCode==11){
                    emailInput.setEnabled(true);
                }
                if(!TextUtils.isEmpty(msg))
                    Toast.makeText(RegisterActivity.this,msg,Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onConflict(String title, String msg,final String positive,final String negative) {
                nextButton.setEnabled(true);
                new AlertDialog.Builder(RegisterActivity.this).a(title).b(msg).a(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registerMode="replace";
                        register(email,vcode);
                    }
                }).b(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registerMode="create";
                        register(email,vcode);
                    }
                }).c();
            }
        });
    }
}
