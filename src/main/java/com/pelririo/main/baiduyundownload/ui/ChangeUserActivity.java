/*
 * Shows the stored accounts and lets the user add another by clearing the web view's cookies and
 * opening the login web page with request code 1. When that login returns RESULT_OK,
 * onActivityResult reloads the adapter and sets changed. finish then reports the change to the
 * caller and saves AccountPrefs. The back key first leaves the adapter's edit mode before closing.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.pelririo.main.baiduyundownload.R;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import unnamed.AccountInfo;
import unnamed.AccountPrefs;
import unnamed.ChangeUserAdapter;
import unnamed.FileApi;
import unnamed.LoadCallback;

public class ChangeUserActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private ChangeUserAdapter adapter;

    /**
     * Set only when a login screen returned RESULT_OK, and read in finish.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        setupRecycler();
        FileApi.getAccountInfo(this, new LoadCallback<AccountInfo>(null) {
            @Override
            public void onSuccess(AccountInfo result) {
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    private void setupRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.change_user_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new ChangeUserAdapter(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 matches the startActivityForResult call for the login page in
                // onClick.
                case 1:
                    // The adapter reloads its data and is then notified, so the RecyclerView
                    // redraws with the new account list.
                    adapter.reload();
                    adapter.notifyDataSetChanged();
                    changed = true;
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // finish is overridden so that every exit path, whether the up button, back or any other,
        // reports a change made in this screen.
        if (changed) {
            setResult(RESULT_OK, new Intent().putExtra("flag", D.getFlagChangeUser()));
            new AccountPrefs(this).save();
        }
        super.finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_user_bottom_add:
                // All cookies are cleared before the login page opens, so it starts with no
                // existing session. Below API 21 the change is pushed with sync; from API 21 on it
                // is pushed with flush.
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeExpiredCookie();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

                startActivityForResult(CommonWebViewActivity.launchLogin(this), 1);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so even items not handled here count as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode; a second press closes the screen.
        if (adapter.isEditMode()) {
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }
}
