/*
 * Confirms and then unbinds the user's email. A click on the unbind view opens a confirmation
 * dialog; choosing "是" clears both the AccountManager and the AccountCleaner for this activity,
 * sets RESULT_OK for the caller and closes, while "否" has no listener.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AccountCleaner;
import unnamed.AccountManager;

public class UnRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        //after setSupportActionBar
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        initViews();
    }

    /**
     * Nothing to look up: this screen keeps no view fields and reacts only through onClick.
     */
    private void initViews() {
    }

    /**
     * Only the unbind view is handled; clicks from other ids fall through and do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.unregister_unbind_email:
                new AlertDialog.Builder(this)
                        .a("提示")
                        .b("请再次确认是否要解绑邮箱？")
                        .a("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both clear calls run before setResult, so the caller gets
                                // RESULT_OK only after they have returned.
                                new AccountManager(UnRegisterActivity.this).clear();
                                new AccountCleaner(UnRegisterActivity.this).clear();
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .b("否", null)
                        .c();
                break;
        }
    }
}
