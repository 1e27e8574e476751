/*
 * Browses the files attached to one shared message and saves a selection into the current
 * account's save path. The message is identified by its id, the sender uk and an optional group
 * id. A stack of opened folders decides which directory is listed, and loadFiles fetches pages of
 * it through ShareApi. A generation counter drops late responses from a listing that has been
 * abandoned. The account's avatar and save path come from AccountPrefs and are reread after a
 * child screen changes them, and flags from those screens and from a successful save are handed
 * back on leaving.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;
import java.util.Stack;

import unnamed.AccountInfo;
import unnamed.AccountPrefs;
import unnamed.FileApi;
import unnamed.FileItem;
import unnamed.ListCallback;
import unnamed.LoadCallback;
import unnamed.ShareApi;
import unnamed.ShareFileAdapter;
import unnamed.UserInfo;
import unnamed.lr;
import unnamed.ms;

public class MBoxSaveFileActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ShareFileAdapter adapter;
    private ImageView avatarView;
    private TextView pathText;
    private TextView titleText;
    private String msgId;
    private String fromUk;
    private String groupId;
    /**
     * This is the bit set that onBackPressed returns under "flag". Child results and a successful
     * save (4) are OR-ed in, so a returned flag of 1 plus a save gives the caller 5.
     */
    private int resultFlags = 0;
    /**
     * Holds the opened folders with the innermost on top. An empty stack means the share's root.
     */
    private Stack<FileItem> pathStack = new Stack<>();
    /**
     * This is the next page to request. It is reset to 1 on refresh and advanced only after a
     * successful page that reports more.
     */
    private int page = 1;
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Every loadFiles call bumps this value. Each callback compares its captured copy with it, so
     * only the newest request changes state.
     */
    private int loadGeneration = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1000 is the account switcher started from the avatar. A nonzero flag
                // means something changed, so the flag is kept and the account view is reloaded.
                case 1000:
                    if (data != null) {
                        int flag = data.getIntExtra("flag", 0);
                        if (flag != 0) {
                            resultFlags |= flag;
                            refreshUserInfo();
                        }
                    }
                    break;
                // Request 2 is the folder chooser. The chosen path becomes the current account's
                // save path and is persisted before the path text is refreshed.
                case 2:
                    if (data != null) {
                        String path = data.getStringExtra("path");
                        if (path != null) {
                            AccountPrefs accountPrefs = new AccountPrefs(this);
                            AccountInfo info = accountPrefs.getCurrentAccount();
                            if (info != null) {
                                info.setSavePath(path);
                                accountPrefs.saveAccount(info);
                                refreshUserInfo();
                            }
                        }
                    }
                    break;
            }
        }
    }

    public static Intent launch(Context context, String msgId, String fromUk, String gid) {
        Intent i = new Intent(context, MBoxSaveFileActivity.class);
        i.putExtra("msg_id", msgId);
        i.putExtra("from_uk", fromUk);
        i.putExtra("gid", gid);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbox_save_share);
        if (getIntent() == null) {
            finish();
            return;
        }
        msgId = getIntent().getStringExtra("msg_id");
        fromUk = getIntent().getStringExtra("from_uk");
        groupId = getIntent().getStringExtra("gid");
        // An empty gid is treated as no group, the same as an absent one, when passed to ShareApi.
        if (groupId != null && groupId.equals("")) groupId = null;

        if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(fromUk)) {
            Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bindViews();
            // The "show" extra decides whether the sender's person-center button appears. launch
            // never sets that extra, so by default the button is invisible and the sender's info
            // is not fetched.
            showPersonCenter = getIntent().getBooleanExtra("show", false);
            personCenterButton.setVisibility(showPersonCenter ? View.VISIBLE : View.INVISIBLE);
            if (showPersonCenter) {
                // The sender's info is fetched only for the avatar URL used with the person-center
                // button. A failure is ignored.
                FileApi.getUserInfo(this, fromUk, new LoadCallback<UserInfo>(this) {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        lr.a().a(userInfo.getAvatarUrl(), new ms(personCenterButton));
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter = new ShareFileAdapter(this, new ShareFileAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(FileItem fileItem) {
                    // An item with an empty path steps up one folder by popping, and any other
                    // item is entered by pushing. Popping an empty stack throws, and the catch
                    // swallows it, leaving the root. Either way the listing restarts from page 1.
                    try {
                        if (fileItem.getPath().equals("")) {
                            pathStack.pop();
                        }else {
                            pathStack.push(fileItem);
                        }
                    } catch (Exception ignore) {
                    }
                    loadFiles(true);
                }
            }));
            recyclerView.a(new RecyclerView.OnScrollListener() {
                // Records whether the last scroll moved down, so stopping after an upward scroll
                // does not load more.
                boolean scrolledDown = false;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The next page is requested only when scrolling turns idle (state 0) after a
                    // downward move and the two layout manager values compared here match.
                    // loadFiles still drops the call while loading or after the last page.
                    if (newState == 0 && layoutManager.p() == layoutManager.H() - 1 && scrolledDown) {
                        loadFiles(false);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrolledDown = dy > 0;
                }
            });
            refreshUserInfo();
            loadFiles(true);
        }
    }

    /**
     * Returns the top folder's fs id as a string, or null at the root. Calling peek on an empty
     * Stack throws EmptyStackException, which is caught here.
     */
    private String getCurrentDirId() {
        try {
            FileItem item = pathStack.peek();
            return item == null ? null : item.getFsId() + "";
        } catch (Exception ignore) {
        }
        return null;
    }

    private void loadFiles(final boolean refresh) {
        // Only one paging request at a time; a paging request after the last page is ignored, but a
        // refresh always runs and replaces any request still in flight.
        if (!refresh && (loading || !hasMore)) {
            return;
        }
        loading = true;
        // Example: a page request runs with generation 3, then the user opens a folder and the
        // refresh takes generation 4. When the page-3 response arrives it is ignored, so it
        // neither clears loading nor appends to the new folder's list.
        final int generation = ++loadGeneration;
        // A refresh starts over at page 1 and empties the list before the request, so the first
        // page replaces the old list instead of appending.
        if (refresh) {
            page = 1;
            hasMore = true;
            adapter.clear();
        }
        adapter.setFooterText("正在加载");
        ShareApi.listShareFiles(this, msgId, fromUk, groupId, getCurrentDirId(), page, new ListCallback<List<FileItem>, Boolean>(this) {
            @Override
            public void onSuccess(List<FileItem> list, Boolean b) {
                if (generation != loadGeneration) return;
                loading = false;
                hasMore = b;
                // The third argument is null at the root and an empty string inside a folder.
                // Inside a folder, an item with an empty path makes onItemClick pop one level.
                adapter.setFiles(list, refresh, getCurrentDirId() == null ? null : "");
                // The Boolean from the list call says whether more pages exist. page advances only
                // then; otherwise the footer shows the end text.
                if (hasMore) {
                    page++;
                } else {
                    adapter.setFooterText("没有了呢");
                }
            }

            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                loading = false;
                // On error the page number stays unchanged, so the next scroll retries the same
                // page.
                adapter.setFooterText(error);
            }
        });
    }

    /**
     * Reads the current account fresh each time. If no account is logged in, the screen closes,
     * because saving needs its save path.
     */
    private void refreshUserInfo() {
        AccountPrefs pref = new AccountPrefs(this);
        AccountInfo accountInfo = pref.getCurrentAccount();
        if (accountInfo == null) {
            Toast.makeText(this, "当前未登录帐号!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            lr.a().a(accountInfo.getAvatarUrl(), new ms(avatarView));
            pathText.setText(accountInfo.getSavePath());
        }
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.mbox_share_save_recycler_view);
        avatarView = (ImageView) findViewById(R.id.mbox_share_save_avatar);
        pathText = (TextView) findViewById(R.id.mbox_share_save_path_tv);
        titleText = (TextView) findViewById(R.id.mbox_share_save_title);
        personCenterButton = (ImageView) findViewById(R.id.mbox_share_save_person_center);
    }

    // 是否显示个人中心按钮
    boolean showPersonCenter = false;
    ImageView personCenterButton;
    private boolean saving = false;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mbox_save_share_root:
            case R.id.mbox_share_save_cancel:
                finish();
                break;
            case R.id.mbox_share_save_avatar:
                Intent i = new Intent(this, ChangeUserActivity.class);
                startActivityForResult(i, 1000);
                break;
            case R.id.mbox_share_save_grid:
                // Toggles between a single-column list and a two-column grid, and tells the
                // adapter after each swap.
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    adapter.onLayoutChanged(recyclerView);
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    adapter.onLayoutChanged(recyclerView);
                }
                break;
            case R.id.mbox_share_save_path_container:
                AccountPrefs pref = new AccountPrefs(this);
                AccountInfo info = pref.getCurrentAccount();
                if (info != null) {
                    // Opens the folder chooser starting at the current save path. The result comes
                    // back as request 2.
                    Intent i1 = BdFileDirChooserActivity.launch(
                            this,
                            "选择资源保存位置",
                            info.getSavePath(),
                            false);
                    startActivityForResult(i1, 2);
                }
                break;
            case R.id.mbox_share_save_person_center:
                Intent intent = PersonCenterActivity.launch(this, fromUk, true);
                startActivity(intent);
                break;
            case R.id.mbox_share_save_submit:
                // A save sends the fs ids of the selected items. With nothing selected, the user
                // is offered select-all instead and must press submit again to save.
                List<FileItem> items = adapter.getSelectedFiles();
                if (items.size() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("未选中任何文件，是否要执行全选")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    adapter.selectAll();
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    String[] fs_ids = new String[items.size()];
                    for (int j = 0; j < fs_ids.length; j++) {
                        fs_ids[j] = items.get(j).getFsId() + "";
                    }
                    AccountInfo accountInfo = new AccountPrefs(this).getCurrentAccount();
                    if (accountInfo == null) {
                        Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                    } else if (saving) {
                        Toast.makeText(this, "正在保存，别急...", Toast.LENGTH_SHORT).show();
                    } else {
                        saving = true;
                        ShareApi.saveShareFiles(this, msgId, fromUk, groupId, fs_ids, accountInfo.getSavePath(), new LoadCallback<String>(this) {
                            @Override
                            public void onSuccess(String s) {
                                saving = false;
                                // After a successful save the account cache is cleared, flag 4 is
                                // recorded, and onBackPressed returns the flags to the caller.
                                new AccountPrefs(MBoxSaveFileActivity.this).clearCache();
                                Toast.makeText(MBoxSaveFileActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                resultFlags |= 4;
                                onBackPressed();
                            }

                            @Override
                            public void onError(String error) {
                                saving = false;
                                Toast.makeText(MBoxSaveFileActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // If any flag is set, the screen finishes with RESULT_OK and the flags. Otherwise the
        // default back handling runs and no result is set.
        if (resultFlags != 0) {
            setResult(RESULT_OK, new Intent().putExtra("flag", resultFlags));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
