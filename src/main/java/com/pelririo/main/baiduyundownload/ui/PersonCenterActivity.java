/*
 * Shows the profile of the user whose id arrives in the "uk" extra and, in friend mode, a paged
 * feed of dynamics that grows as the user scrolls. onCreate checks the id, sets up the list and
 * its scroll listener, and calls loadUserInfo; on success in friend mode that starts the first
 * loadMore, which then follows a cursor returned with each page. Changes reported by child screens
 * or by the notify methods are OR-ed into changeFlags, and leaving by back hands them to the
 * caller in a "flag" extra. A result for REQUEST_SEND_FILE sends the chosen file list through
 * SocialApi.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import unnamed.DynamicItem;
import unnamed.FileApi;
import unnamed.LoadCallback;
import unnamed.PagedLoadCallback;
import unnamed.PersonAdapter;
import unnamed.SocialApi;
import unnamed.UserInfo;

public class PersonCenterActivity extends BaseActivity {
    /**
     * Request code for the screen that picks files to send; its result must carry a "files" string
     * array extra.
     */
    public static final int REQUEST_SEND_FILE = 2;
    private String userId;
    private boolean friendMode;
    private RecyclerView recyclerView;
    private PersonAdapter adapter;
    /**
     * Bit set of changes to report back: 1 for dynamics, 8 for friends, plus whatever child
     * screens return; both of these together give 9.
     */
    private int changeFlags = 0;
    /**
     * null means the first page has not been asked for yet, an empty string means there are no
     * more pages, and any other value is the cursor for the next page.
     */
    private String nextCursor = null;
    /**
     * Blocks a second request while one is in flight; both callbacks clear it.
     */
    private boolean loading = false;

    @Override
    public void onBackPressed() {
        // Only when something changed is the normal back replaced by RESULT_OK with the flags;
        // with no changes the default back behaviour runs.
        if (changeFlags != 0) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("flag", changeFlags));
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SEND_FILE: {
                    String files[] = data.getStringArrayExtra("files");
                    // A missing or empty file list sends nothing.
                    if (files == null || files.length == 0)
                        break;
                    final UserInfo userInfo = adapter.getUserInfo();
                    // Sending needs the loaded profile, since it passes both the launch id and the
                    // id from the adapter's user info; before the profile arrives the files are
                    // dropped.
                    if (userInfo != null)
                        SocialApi.sendFiles(this, userId, userInfo.getId(), files, new LoadCallback<Void>(this) {
                            @Override
                            public void onSuccess(Void data) {
                                Toast.makeText(PersonCenterActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(String errorMsg) {
                                Toast.makeText(PersonCenterActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                }
                break;
                // Flags from a child screen are merged, not replaced: current 1 with a child's 8
                // becomes 9.
                case 1000:
                    if (data != null) {
                        int flags = data.getIntExtra("flag", 0);
                        changeFlags |= flags;
                    }
                    break;
            }
        }
    }

    public static Intent launch(Context context, String uk, boolean friendMode) {
        return new Intent(context, PersonCenterActivity.class).putExtra("uk", uk).putExtra("friend_mode", friendMode);
    }

    /**
     * Opens the screen outside friend mode, so no dynamics are paged.
     */
    public static Intent launch(Context context, String uk) {
        return launch(context, uk, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center);
        userId = getIntent().getStringExtra("uk");
        friendMode = getIntent().getBooleanExtra("friend_mode", false);
        // A missing or empty id ends the screen at once; the return keeps the rest of onCreate
        // from running.
        if (userId == null || userId.equals("")) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new PersonAdapter(this));
        recyclerView.a(new RecyclerView.OnScrollListener() {
            // Holds whether the latest scroll moved down, so an idle state reached by scrolling up
            // does not trigger a load.
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // load the next page once scrolling stops near the end of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = layoutManager.p();
                    if (pos >= layoutManager.H() - 4 && scrolledDown) {
                        // Dynamics are paged only in friend mode.
                        if (friendMode)
                            loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDown = dy > 0;
            }
        });
        loadUserInfo();
    }

    private void loadUserInfo() {
        FileApi.loadUserInfo(this, userId, friendMode, new LoadCallback<UserInfo>(this) {
            @Override
            public void onSuccess(UserInfo data) {
                adapter.setUserInfo(data, friendMode);
                // The first page of dynamics is requested only once the profile has arrived.
                if (friendMode)
                    PersonCenterActivity.this.loadMore();
            }

            @Override
            public void onError(String errorMsg) {
                adapter.showError(errorMsg);
                Toast.makeText(PersonCenterActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadMore() {
        // an empty cursor means there are no more pages
        if (nextCursor != null && nextCursor.equals(""))
            return;
        if (loading)
            return;
        loading = true;
        SocialApi.loadDynamics(this, userId, nextCursor, new PagedLoadCallback<List<DynamicItem>, String>(this) {
            @Override
            public void onSuccess(List<DynamicItem> data, String meta) {
                loading = false;
                // A null cursor is stored as an empty string, which ends paging at the top of
                // loadMore.
                nextCursor = meta == null ? "" : meta;
                adapter.addDynamics(data);
            }

            @Override
            public void onError(String errorMsg) {
                loading = false;
                // On error the cursor is left unchanged, so a later scroll asks for the same page
                // again.
                adapter.showError(errorMsg);
                Toast.makeText(PersonCenterActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.person_center_recycler_view);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Both views act like back, so any collected flags are still returned.
            case R.id.person_center_root:
            case R.id.person_center_cancel:
                onBackPressed();
                break;
        }
    }

    public void notifyFriendChange() {
        // Marks a friend change (bit 8) to be reported when the screen closes.
        changeFlags |= 8;
    }

    public void notifyDynamicChange() {
        // Marks a dynamics change (bit 1) to be reported when the screen closes.
        changeFlags |= 1;
    }
}
