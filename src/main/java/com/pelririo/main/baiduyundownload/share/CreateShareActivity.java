/*
 * Collects the settings for a new share, a password that must be empty or four bytes long and an
 * expiry chosen from three radio buttons, and hands both back to the caller as an activity result.
 * Each edit to the password updates the submit button's enabled state and label. The radio
 * listener keeps expireDays in step with the checked button, and on submit onClick packs the
 * current password and expireDays into the result. Back, the home item and any touch reaching the
 * root view all close the screen without setting a result.
 */
package com.pelririo.main.baiduyundownload.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;

public class CreateShareActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    private View rootView;
    private TextView submitButton;
    private EditText passwordInput;
    private AppCompatRadioButton expireRadio1;
    private AppCompatRadioButton expireRadio2;
    private AppCompatRadioButton expireRadio3;
    private ImageView helpIcon;
    /**
     * Days sent back as the "expire" extra; 0 matches the first radio button, so it stands when no
     * radio event has fired.
     */
    private int expireDays = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_share);
        initViews();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initViews() {
        rootView = findViewById(R.id.create_share_root);
        helpIcon = findViewById(R.id.create_share_help);
        submitButton = findViewById(R.id.create_share_submit);
        passwordInput = findViewById(R.id.create_share_edit);
        expireRadio1 = findViewById(R.id.create_share_expire_1);
        expireRadio2 = findViewById(R.id.create_share_expire_2);
        expireRadio3 = findViewById(R.id.create_share_expire_3);
        expireRadio1.setOnCheckedChangeListener(this);
        expireRadio2.setOnCheckedChangeListener(this);
        expireRadio3.setOnCheckedChangeListener(this);

        helpIcon.setImageDrawable(DrawableUtils.getDrawable(this, R.drawable.ic_help));
        // Touches that no child view consumes reach the root, so tapping outside the form
        // dismisses it; returning true consumes the event.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
    }

    private void updateSubmitButton(){
        // getBytes uses the platform charset, UTF-8 on Android, so "ab12" gives 4 bytes and
        // enables submit while two CJK characters give 6 and disable it.
        String pwd = passwordInput.getText().toString();
        // the share password is either empty (public share) or exactly 4 bytes long
        submitButton.setEnabled(pwd.getBytes().length == 0 || pwd.getBytes().length == 4);
        submitButton.setText(pwd.equals("") ? "公开分享" : "私密分享");
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.create_share_help:
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示/常见问题")
                        .setMessage(R.string.create_share_help)
                        .setPositiveButton("我知道了", null)
                        .show();
                break;
            case R.id.create_share_submit:
                String pwd = passwordInput.getText().toString();
                Intent data = new Intent();
                // The caller reads the result under the keys "pwd" and "expire"; an empty pwd is
                // passed through as is.
                data.putExtra("pwd", pwd);
                data.putExtra("expire", expireDays);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no other handler sees the selection; only home closes
        // the screen.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking fires too, and only the newly checked button sets the value, so the result
        // follows the last selection: first button 0 days, second 7, third 1.
        if(isChecked){
            switch (buttonView.getId()){
                case R.id.create_share_expire_1:
                    expireDays = 0;
                    break;
                case R.id.create_share_expire_2:
                    expireDays = 7;
                    break;
                case R.id.create_share_expire_3:
                    expireDays = 1;
                    break;
            }
        }
    }
}
