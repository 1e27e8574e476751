/*
 * Browses the files attached to a message share from another user, identified by msgId, fromUk and
 * an optional gid, and saves the selected ones into the signed-in account's save folder.
 * folderStack tracks the open folder, and loadFiles pages through that folder's contents into
 * ShareFileAdapter. loadToken makes only the latest request's reply count. The avatar and path
 * rows start child screens whose results update the stored account and refresh the header.
 * resultFlag gathers change bits from account switching and a successful save, and onBackPressed
 * hands them back to the caller.
 */
package com.pelririo.main.baiduyundownload.share;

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
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.dirchooser.BdFileDirChooserActivity;
import com.pelririo.main.baiduyundownload.home.ChangeUserActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.adapter.ShareFileAdapter;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;
import java.util.Stack;

public class MBoxSaveFileActivity extends BaseActivity{

    private RecyclerView recyclerView;
    private ShareFileAdapter adapter;
    private TextView pathView;
    private ImageView avatarView;
    private TextView titleView;
    ImageView personCenterButton;
    /**
     * Folders opened so far, innermost on top; an empty stack means the share's top level.
     */
    private Stack<CloudFile> folderStack = new Stack<>();
    private String fromUk;
    private String msgId;
    private String gid;
    /**
     * Next page to request; reset to 1 on refresh and advanced only after a page reports that more
     * follow.
     */
    private int pageNum = 1;
    private boolean loading = false;
    /**
     * Bumped by every loadFiles call; a reply whose captured token no longer matches is dropped.
     */
    private int loadToken = 0;
    private boolean hasMore = true;
    /**
     * Set from the "show" extra, which launch does not add, so callers using only launch leave the
     * person-center button hidden.
     */
    boolean showPersonCenter = false;
    /**
     * True while a transfer is in flight, so a second submit is turned away until its callback
     * runs.
     */
    private boolean saving = false;

    /**
     * Bit flags returned as "flag" on back; bits are OR-ed so several changes add up, e.g. 1 then
     * 4 leave 5.
     */
    private int resultFlag = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            switch (requestCode){
                // Request 1000 comes from the avatar click that opens the account switcher; a
                // nonzero flag is merged and the header reloaded for the new account.
                case 1000:
                    //切换账号
                    if(data != null){
                        int flag = data.getIntExtra("flag", 0);
                        if(flag != 0){
                            resultFlag |= flag;
                            refreshUserInfo();
                        }
                    }
                    break;
                // Request 2 comes from the folder chooser; the picked path is written into the
                // stored current user so the later transfer uses it as the target.
                case 2:
                    //文件夹选择
                    if(data != null){
                        String savePath = data.getStringExtra("path");
                        if(savePath != null){
                            AppSettings settings = new AppSettings(this);
                            UserAccount user = settings.getCurrentUser();
                            if(user != null) {
                                user.setSavePath(savePath);
                                settings.setCurrentUser(user);
                                refreshUserInfo();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the intent only; msg_id and from_uk must be non-empty or onCreate closes at once,
     * while an empty gid is treated like none.
     */
    public static Intent launch(Context context, String msgId, String fromUk, String gid){
        Intent intent = new Intent(context, MBoxSaveFileActivity.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("from_uk", fromUk);
        intent.putExtra("gid", gid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbox_save_share);
        if(getIntent() == null){
            finish();
            return;
        }
        msgId = getIntent().getStringExtra("msg_id");
        fromUk = getIntent().getStringExtra("from_uk");
        gid = getIntent().getStringExtra("gid");
        // An empty gid becomes null so loading and transfer both receive null rather than an empty
        // string.
        if(gid != null && gid.equals("")){
            gid = null;
        }
        if(TextUtils.isEmpty(msgId) || TextUtils.isEmpty(fromUk)){
            Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be bound before the person-center button and adapter below touch them.
        initViews();
        showPersonCenter = getIntent().getBooleanExtra("show", false);
        personCenterButton.setVisibility(showPersonCenter ? View.VISIBLE : View.INVISIBLE);
        if(showPersonCenter) {
            // The sharing user's avatar is fetched only when the button is shown; on error the
            // button is left unchanged.
            LinkResolver.getUserInfo(this, fromUk, new LinkResolver.ResultCallback<PersonInfo>() {
                @Override
                public void onSuccess(PersonInfo result) {
                    ImageLoader.getInstance().displayImage(result.getAvatarUrl(), new ImageViewAware(personCenterButton));
                }

                @Override
                public void onError(String error) {

                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new ShareFileAdapter(this, new ShareFileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CloudFile file) {
                // an item with an empty path navigates back to the parent folder
                try {
                    // Stack.pop on an empty stack throws EmptyStackException, which the catch
                    // swallows, so going up at the top level just reloads the top level.
                    if(file.getPath().equals("")){
                        folderStack.pop();
                    }else {
                        folderStack.push(file);
                    }
                }catch (Exception e){ }
                // Every navigation reloads from page 1 for the folder now on top of the stack.
                loadFiles(true);
            }
        }));
        // load the next page once the list is scrolled down to its last item
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Records whether the last scroll moved down, so settling after an upward drag with
            // the last item visible does not load another page.
            boolean scrolling = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The cast also holds in grid mode because GridLayoutManager extends
                // LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        manager.findLastVisibleItemPosition() == manager.getItemCount() - 1
                        && scrolling) {
                    loadFiles(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolling = dy > 0;
            }
        });
        // Header first, then the first page of the top level; with no signed-in user
        // refreshUserInfo has already called finish.
        refreshUserInfo();
        loadFiles(true);
    }

    /**
     * Returns the fs id of the open folder as text, e.g. fsId 123 gives "123", or null at the top
     * level, where peek throws EmptyStackException and the catch keeps null.
     */
    private String currentFolderId(){
        String dir = null;
        try {
            CloudFile file = folderStack.peek();
            dir = file == null ? null : ""+file.getFsId();
        }catch (Exception e){ }
        return dir;
    }

    private void loadFiles(final boolean refresh){
        // A refresh replaces a running request, otherwise only one request runs at a time. Once
        // the last page is reached, only a refresh goes through.
        if((loading && !refresh) || !(hasMore || refresh))
            return;
        loading = true;
        // If a refresh starts while page 3 is loading with token 5, the token becomes 6 and the
        // page 3 reply is ignored; loading stays true until the newer reply arrives.
        final int token = ++loadToken;
        // Refresh resets paging before the request is built, so page 1 is what gets sent.
        if(refresh){
            pageNum = 1;
            hasMore = true;
            adapter.clear();
        }
        adapter.setBottomHint("正在加载");
        LinkResolver.loadMessageFiles(this, msgId, fromUk, gid, currentFolderId(), pageNum,
                new LinkResolver.PairCallback<List<CloudFile>, Boolean>() {
                    @Override
                    public void onResult(List<CloudFile> result, Boolean hasNextPage) {
                        if(token != loadToken) return;
                        loading = false;
                        hasMore = hasNextPage;
                        // Passes null at the top level and "" inside a folder, the same empty path
                        // onItemClick reads as going up.
                        adapter.updateItems(result, refresh, currentFolderId() == null ? null : "");
                        if(hasMore) {
                            pageNum++;
                        }else {
                            adapter.setBottomHint("没有了呢");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if(token != loadToken) return;
                        // On error pageNum and hasMore are left as they were, so the next scroll
                        // to the bottom retries the same page.
                        loading = false;
                        adapter.setBottomHint(error);
                    }
                });
    }

    /**
     * Reads the current user anew on every call, so it reflects an account switch or a newly
     * chosen save path; with no user it closes the screen.
     */
    private void refreshUserInfo(){
        AppSettings settings = new AppSettings(this);
        UserAccount user = settings.getCurrentUser();
        if(user == null) {
            Toast.makeText(this, "当前未登录帐号!", Toast.LENGTH_SHORT).show();
            finish();
        }else {
            ImageLoader.getInstance().displayImage(user.getAvatar(), new ImageViewAware(avatarView));
            pathView.setText(user.getSavePath());
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.mbox_share_save_recycler_view);
        avatarView = findViewById(R.id.mbox_share_save_avatar);
        pathView = findViewById(R.id.mbox_share_save_path_tv);
        titleView = findViewById(R.id.mbox_share_save_title);
        personCenterButton = findViewById(R.id.mbox_share_save_person_center);
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.mbox_save_share_root:
            case R.id.mbox_share_save_cancel:
                finish();
                break;
            case R.id.mbox_share_save_avatar:
                startActivityForResult(new Intent(this, ChangeUserActivity.class), 1000);
                break;
            case R.id.mbox_share_save_grid:
                if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    // setLayoutManager does not call the adapter's onAttachedToRecyclerView, so it
                    // is called here by hand after each swap.
                    adapter.onAttachedToRecyclerView(recyclerView);
                }else {
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    adapter.onAttachedToRecyclerView(recyclerView);
                }
                break;
            case R.id.mbox_share_save_path_container:
                AppSettings settings = new AppSettings(this);
                UserAccount user = settings.getCurrentUser();
                if(user != null) {
                    // The chooser starts at the current save path; its reply arrives as request 2
                    // in onActivityResult.
                    startActivityForResult(BdFileDirChooserActivity.launch(this,
                            "选择资源保存位置", user.getSavePath(), false), 2);
                }
                break;
            case R.id.mbox_share_save_person_center:
                startActivity(PersonCenterActivity.launch(this, fromUk, true));
                break;
            case R.id.mbox_share_save_submit:
                List<CloudFile> files = adapter.getSelectedItems();
                // With nothing selected the dialog can only select all; the user must press submit
                // again to save.
                if(files.size() == 0){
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
                }else {
                    // The transfer is addressed by fs ids turned into strings.
                    String[] ids = new String[files.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = "" + files.get(i).getFsId();
                    }
                    settings = new AppSettings(this);
                    user = settings.getCurrentUser();
                    if(user == null) {
                        Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                    }else {
                        if(saving) {
                            Toast.makeText(this, "正在保存，别急...", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        saving = true;
                        // Files are copied into the current user's save path; on success the list
                        // refresh time is updated, the update-files bit is added to resultFlag and
                        // onBackPressed returns it.
                        LinkResolver.transferToFriend(this, msgId, fromUk, gid, ids,
                                user.getSavePath(), new LinkResolver.ResultCallback<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        saving = false;
                                        new AppSettings(MBoxSaveFileActivity.this).updateListRefreshTime();
                                        Toast.makeText(MBoxSaveFileActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                        resultFlag |= FallbackActivity.FLAG_UPDATE_FILES_CURRENT;
                                        onBackPressed();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // A failure clears saving so the user can retry, and
                                        // leaves the screen open.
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
        // With any flag set the caller gets RESULT_OK and the flags; otherwise it falls through to
        // the superclass.
        if(resultFlag != 0){
            setResult(RESULT_OK, new Intent().putExtra("flag", resultFlag));
            finish();
        }else {
            super.onBackPressed();
        }
    }
}
