/*
 * Collects the options for a new share (an optional password and an expiry choice) and hands them
 * back to the calling screen as an activity result. The three expiry radio buttons feed expireType
 * through onCheckedChanged, and every edit of the password field re-runs updateSubmitButton to set
 * the submit button's enabled state and label. A click on submit packs the typed text as "pwd" and
 * expireType as "expire" into a result Intent with RESULT_OK and closes the screen. Back, the home
 * item, or a touch that reaches the root view close it without calling setResult.
 */
package com.pelririo.main.baiduyundownload.ui;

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

import unnamed.ThemeColors;

/**
 * 创建新分享之前初始化一些信息
 */

public class CreateShareActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private EditText passwordEdit;
    private TextView submitButton;
    private ImageView helpIcon;
    private View rootView;
    /**
     * Holds 0, 7 or 1, as set by onCheckedChanged. It starts at 0, the same value the first radio
     * button sets, so submitting without touching the radios sends 0.
     */
    private int expireType = 0;
    private AppCompatRadioButton expireRadio1;
    private AppCompatRadioButton expireRadio2;
    private AppCompatRadioButton expireRadio3;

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
        helpIcon = (ImageView) findViewById(R.id.create_share_help);
        submitButton = (TextView) findViewById(R.id.create_share_submit);
        passwordEdit = (EditText) findViewById(R.id.create_share_edit);
        expireRadio1 = (AppCompatRadioButton) findViewById(R.id.create_share_expire_1);
        expireRadio2 = (AppCompatRadioButton) findViewById(R.id.create_share_expire_2);
        expireRadio3 = (AppCompatRadioButton) findViewById(R.id.create_share_expire_3);
        // One listener, this activity, serves all three radios and tells them apart by view id.
        expireRadio1.setOnCheckedChangeListener(this);
        expireRadio2.setOnCheckedChangeListener(this);
        expireRadio3.setOnCheckedChangeListener(this);

        // The help icon is drawn tinted with the secondary text color only when ThemeColors says
        // icons should be tinted; otherwise the plain drawable is used.
        if(ThemeColors.shouldTintIcons(this)){
            helpIcon.setImageDrawable(ThemeColors.getTintedDrawable(this, R.drawable.ic_help, R.color.colorMyTextSecondary));
        }else{
            helpIcon.setImageDrawable(ThemeColors.getDrawable(this, R.drawable.ic_help));
        }
        // A touch that reaches the root view closes the screen. Returning true consumes the event,
        // so nothing behind it reacts.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
        // Only afterTextChanged does any work, so the button state is recomputed once per edit,
        // after the text has changed.
        passwordEdit.addTextChangedListener(new TextWatcher() {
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

    private void updateSubmitButton() {
        // getBytes uses the platform default charset, so the limit counts bytes, not characters.
        // Under UTF-8, "abcd" is 4 bytes and enables submit, "ab" is 2 bytes and disables it, and
        // one Chinese character plus one ASCII letter is 3 + 1 = 4 bytes and enables it.
        String str = passwordEdit.getText().toString();
        // empty means a public share, otherwise the password must be 4 bytes long
        submitButton.setEnabled(str.getBytes().length == 0 || str.getBytes().length == 4);
        // The label depends only on whether the field is empty, not on whether the length is
        // valid. A 2-character password shows the private-share label on a disabled button.
        submitButton.setText(str.equals("") ? "公开分享" : "私密分享");
    }


    /**
     * Dispatches on the clicked view's id. Only the help icon and the submit button have cases;
     * any other id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_share_help:
                new AlertDialog.Builder(this)
                        .a("温馨提示/常见问题")
                        .a(R.string.create_share_help)
                        .a("我知道了", null)
                        .c();
                break;
            case R.id.create_share_submit:
                // The text is sent exactly as typed. The only length check is the button's enabled
                // state.
                String password = passwordEdit.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("pwd", password);
                intent.putExtra("expire", expireType);
                // The caller reads the result from the "pwd" String extra and the "expire" int
                // extra.
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, including ids that are not handled.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking events are ignored, so expireType always follows the radio that just became
        // checked. For example, checking the second radio sets it to 7.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.create_share_expire_1:
                    expireType = 0;
                    break;
                case R.id.create_share_expire_2:
                    expireType = 7;
                    break;
                case R.id.create_share_expire_3:
                    expireType = 1;
                    break;
                default:
                    break;
            }
        }
    }
}
