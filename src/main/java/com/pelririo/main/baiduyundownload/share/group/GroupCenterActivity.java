/*
 * Hosts one group's detail screen. It rebuilds a GroupInfo from the JSON text passed in the
 * intent, shows it through GroupAdapter in a vertical list, and loads the group's shared files
 * once the user is a member. Results from the activities started by the adapter return here: a
 * saved share is passed up to this screen's caller, and chosen files are sent to the group.
 */
package com.pelririo.main.baiduyundownload.share.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.group.model.GroupFile;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;

import java.util.List;

import org.json.JSONObject;

public class GroupCenterActivity extends BaseActivity {
    private GroupInfo group;
    /**
     * Request codes used by GroupAdapter when it starts activities for result, and matched in
     * onActivityResult.
     */
    public static final int REQUEST_SEND_FILE = 2;
    private GroupAdapter adapter;
    private RecyclerView recyclerView;
    public static final int REQUEST_SAVE_SHARE = 1;
    /**
     * Guards loadFiles so the first load and one triggered by joining do not overlap.
     */
    private boolean loading = false;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SAVE_SHARE:
                // Marks this screen's own result as OK, so its caller receives RESULT_OK when it
                // closes.
                setResult(RESULT_OK);
                break;

            case REQUEST_SEND_FILE:
                // 发送选中的文件
                String[] files = data.getStringArrayExtra("files");
                // Files are only sent when the picker returned at least one; success and failure
                // each end in a toast.
                if (files != null && files.length != 0) {
                    LinkResolver.sendMessage(GroupCenterActivity.this, group.getGroupId(), null, files, new LinkResolver.ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Toast.makeText(GroupCenterActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(GroupCenterActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * The GroupInfo travels as its toString text, which onCreate parses back as JSON, so the two
     * must stay compatible.
     */
    public static Intent launch(Context context, GroupInfo groupInfo) {
        Intent intent = new Intent(context, GroupCenterActivity.class);
        intent.putExtra("group", groupInfo.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_center);

        String jsonText = getIntent().getStringExtra("group");
        try {
            // A missing extra or text that fails to parse leaves group null, which ends the screen
            // below.
            group = new GroupInfo(new JSONObject(jsonText));
        } catch (Exception e) {
            // group 保持为 null，由下面处理
        }

        if (group == null) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViews();

            // A LinearLayoutManager keeps GroupAdapter in list mode.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter = new GroupAdapter(GroupCenterActivity.this, group, new GroupAdapter.OnJoinedListener() {
                @Override
                public void onJoined() {
                    loadFiles();
                }
            }));

            loadFiles();
        }
    }

    private void loadFiles() {
        // Skipped for non-members, whose header shows the join button instead, and while a request
        // is still pending.
        if (group.isJoined() && !loading) {
            loading = true;
            LinkResolver.loadGroupShares(this, group.getGroupId(), new LinkResolver.PairCallback<List<GroupFile>, Boolean>() {
                @Override
                public void onResult(List<GroupFile> result, Boolean hasMore) {
                    loading = false;
                    LogUtil.logDebug("getFile","size="+result.size());
                    adapter.addSharedFiles(result);
                }

                @Override
                public void onError(String msg) {
                    loading = false;
                    // The error text replaces the hint in the header's file count view, which
                    // members see.
                    adapter.setHint(msg);
                    Toast.makeText(GroupCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private void findViews() {
        recyclerView = findViewById(R.id.group_center_recycler_view);
    }


    /**
     * Finishes the screen for taps on the cancel or root view; other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group_center_cancel:
            case R.id.group_center_root:
                finish();
                break;
        }
    }
}
