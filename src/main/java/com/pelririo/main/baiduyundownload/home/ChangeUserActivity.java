/*
 * Shows the stored accounts in a list backed by ChangeUserAdapter and lets the user add one
 * through LoginActivity. Adding an account first clears the web cookies, then starts the login
 * screen for result with request code 1. A successful login reloads the adapter and sets
 * userChanged. When the screen finishes after a change, it returns RESULT_OK with a flag extra and
 * updates the list refresh time in AppSettings.
 */
package com.pelririo.main.baiduyundownload.home;

import android.app.Activity;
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

import com.pelririo.main.baiduyundownload.LoginActivity;
import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.ChangeUserAdapter;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

public class ChangeUserActivity extends BaseActivity {

    private ChangeUserAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Set only after a login returns RESULT_OK, and read in finish() so the caller is told about
     * the change whether the user leaves by the toolbar or by back.
     */
    private boolean userChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The icon is checked because getNavigationIcon() can return null.
        if (toolBar.getNavigationIcon() != null)
            toolBar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        initRecyclerView();

        // Both callbacks are empty, so nothing on this screen reacts to the quota refresh result.
        LinkResolver.refreshQuota(this, new LinkResolver.ResultCallback<UserAccount>() {
            @Override
            public void onSuccess(UserAccount result) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.change_user_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChangeUserAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login returns here, leaving the list and userChanged unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // Matches the request code passed to startActivityForResult in onClick.
            case 1:
                adapter.loadAccounts();
                adapter.notifyDataSetChanged();

                userChanged = true;
                break;
        }
    }

    @Override
    public void finish() {
        // Activity.onBackPressed() also ends in finish(), so both exit paths report the result.
        if (userChanged) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("flag", FallbackActivity.getFlagChangeUser()));

            AppSettings settings = new AppSettings(this);
            settings.updateListRefreshTime();
        }
        super.finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_user_bottom_add:
                // Clear stored cookies so the login page starts a fresh session
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeExpiredCookie();
                // Before Lollipop, cookie changes are written through CookieSyncManager.sync().
                // From Lollipop on, CookieManager.flush() persists them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
                startActivityForResult(LoginActivity.launch(this, 0), 1);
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

        // Returns true for every item, so any menu selection counts as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode and redraws the list instead of closing the screen.
        if (adapter.isEditMode()) {
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

}
