/*
 * Shows the members of one group in a list and lets the user send files to it. The group arrives
 * as a JSON string in the intent and is parsed in onCreate. Members are fetched through ShareApi
 * at start and again whenever the adapter asks for more, and a loading flag stops fetches from
 * overlapping. Results from child screens either pass RESULT_OK back to the caller or send the
 * returned file paths to the group.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import org.json.JSONObject;

import unnamed.GroupCenterAdapter;
import unnamed.GroupInfo;
import unnamed.GroupMember;
import unnamed.ListCallback;
import unnamed.LoadCallback;
import unnamed.ShareApi;

/**
 * 群管理
 */
public class GroupCenterActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private GroupCenterAdapter adapter;
    private GroupInfo group;

    private boolean loading = false;

    public static final int REQUEST_SAVE_SHARE = 1;
    public static final int REQUEST_SEND_FILE = 2;

    /**
     * The group travels as its toString text, so that text must be JSON that the GroupInfo
     * constructor in onCreate can read back.
     */
    public static Intent launch(Context context, GroupInfo group) {
        Intent i = new Intent(context, GroupCenterActivity.class);
        i.putExtra("group", group.toString());
        return i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SAVE_SHARE:
                    setResult(RESULT_OK);
                    break;

                case REQUEST_SEND_FILE:
                    // The picker returns paths under "files". An empty or absent array means
                    // nothing was chosen, so nothing is sent.
                    String[] paths = data.getStringArrayExtra("files");
                    if (paths == null || paths.length == 0) {
                        return;
                    }
                    // Sends the paths to the group by its gid, with null as the third argument.
                    // Both outcomes only show a toast.
                    ShareApi.sendFilesToGroup(this, group.getGid(), null, paths, new LoadCallback<Void>(this) {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(GroupCenterActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(GroupCenterActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_center);
        String groupStr = getIntent().getStringExtra("group");
        // Any parse failure, including a missing extra, leaves group null, and the check below
        // handles that.
        try {
            group = new GroupInfo(new JSONObject(groupStr));
        } catch (Exception ignore) {
        }
        if (group == null) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bindViews();
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter's load-more callback goes through loadMembers, so its guards apply to
            // every fetch.
            recyclerView.setAdapter(adapter = new GroupCenterAdapter(this, group, new GroupCenterAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadMembers();
                }
            }));
            loadMembers();
        }
    }


    private void loadMembers() {
        // Members are fetched only for a joined group. The loading flag drops calls while a fetch
        // is in flight, and both callbacks reset it so the next request can run.
        if (group.isJoined() && !loading) {
            loading = true;
            ShareApi.loadGroupMembers(this, group.getGid(), new ListCallback<List<GroupMember>, Boolean>(this) {
                @Override
                public void onSuccess(List<GroupMember> members, Boolean b) {
                    loading = false;
                    adapter.setMembers(members);
                }

                @Override
                public void onError(String error) {
                    loading = false;
                    // The error text appears in the list footer as well as in a toast.
                    adapter.setFooterText(error);
                    Toast.makeText(GroupCenterActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_center_root:
            case R.id.group_center_cancel:
                finish();
                break;
        }
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.group_center_recycler_view);
    }
}
