package com.pelririo.main.baiduyundownload.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AccountPrefs;
import unnamed.CloudTaskApi;
import unnamed.FileItem;
import unnamed.LoadCallback;
import unnamed.OfflineDownloadChecker;
import unnamed.TorrentFileAdapter;
import unnamed.TorrentInfo;

/**
 * Parses a torrent file stored in the cloud and lets the user pick files and a target folder, then
 * submits an offline task. It reports RESULT_OK only after the success dialog is confirmed.
 */
public class TorrentActivity extends BaseActivity {

    FileItem fileInfo;

    private RecyclerView parseRecyclerView;
    private TextView pathView;
    private TextView tipView;
    private TorrentFileAdapter torrentAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the shown path stays as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // result of the directory chooser
            case 1:
                // If the chooser returns no "path" extra, nothing is saved.
                String newPath = data.getStringExtra("path");
                if (newPath == null) {
                    return;
                }
                AccountPrefs accountPrefs = new AccountPrefs(this);
                AccountInfo accountInfo = accountPrefs.getAccountInfo();
                if (accountInfo == null) {
                    return;
                }
                // The chosen folder is stored in the saved account info, so it becomes the default
                // offline path for later torrents. The label is then reread from prefs.
                accountInfo.setOfflinePath(newPath);
                accountPrefs.saveAccountInfo(accountInfo);
                updatePathView();
                break;
        }
    }

    /**
     * Without a signed-in account nothing can be submitted, so the screen closes. onActivityResult
     * also calls this after saving a new path.
     */
    private void updatePathView() {
        AccountPrefs accountPrefs = new AccountPrefs(this);
        AccountInfo accountInfo = accountPrefs.getAccountInfo();
        if (accountInfo == null) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            pathView.setText(accountInfo.getOfflinePath());
        }
    }

    public static Intent launch(Context context, FileItem fileInfo) {
        Intent intent = new Intent(context, TorrentActivity.class);
        intent.putExtra("file", fileInfo.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torrent);
        initViews();
        Intent intent = getIntent();
        String fileStr = intent.getStringExtra("file");
        // A parse failure leaves fileInfo null, and the check below rejects that along with wrong
        // file types.
        try {
            fileInfo = new FileItem(new JSONObject(fileStr));
        } catch (Exception e) {
        }
        // only a torrent file (category 7) that is not a directory is accepted
        if (fileInfo == null || fileInfo.getCategory() != 7 || fileInfo.isDir()) {
            Toast.makeText(this, "未传入种子文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        updatePathView();
        // The adapter is created only when parsing succeeds. Until then torrentAdapter stays null
        // and submit refuses with a "loading" toast.
        CloudTaskApi.parseTorrent(this, fileInfo.getPath(), new LoadCallback<TorrentInfo>(this) {
            @Override
            public void onSuccess(TorrentInfo torrentInfo) {
                parseRecyclerView.setLayoutManager(new LinearLayoutManager(TorrentActivity.this));
                parseRecyclerView.setAdapter(torrentAdapter = new TorrentFileAdapter(TorrentActivity.this, torrentInfo));
                tipView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(TorrentActivity.this, msg, Toast.LENGTH_SHORT).show();
                TorrentActivity.this.finish();
            }
        });
    }

    private void initViews() {
        parseRecyclerView = (RecyclerView) findViewById(R.id.torrent_parse_recycler_view);
        tipView = (TextView) findViewById(R.id.torrent_parse_tip);
        pathView = (TextView) findViewById(R.id.torrent_parse_path_tv);
    }

    /**
     * Handles the cancel, path and submit views by id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.torrent_parse_cancel:
                finish();
                break;
            case R.id.torrent_parse_path_container:
                AccountPrefs accountPrefs = new AccountPrefs(this);
                AccountInfo accountInfo = accountPrefs.getAccountInfo();
                if (accountInfo == null) {
                    return;
                }
                // Request code 1 must match the case handled in onActivityResult.
                startActivityForResult(BdFileDirChooserActivity.launch(this, "选择离线下载到", accountInfo.getOfflinePath(), false), 1);
                break;
            case R.id.torrent_parse_submit:
                if (torrentAdapter == null) {
                    Toast.makeText(this, "文件列表正在加载", Toast.LENGTH_SHORT).show();
                    return;
                }
                AccountPrefs prefs = new AccountPrefs(this);
                final AccountInfo info = prefs.getAccountInfo();
                if (info == null) {
                    Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The selection comes back as one string, and null or empty means no file is
                // selected.
                String str = torrentAdapter.getSelectedFiles();
                if (str != null && !str.equals("")) {
                    OfflineDownloadChecker checker = new OfflineDownloadChecker(this);
                    // When the checker reports offline download unavailable, the user is warned
                    // but can still force the submission with the second button.
                    if (checker.isAvailable()) {
                        addOfflineTask(info.getOfflinePath());
                    } else {
                        new AlertDialog.Builder(this)
                                .a("提示")
                                .b("离线下载功能存在异常，请使用百度网盘离线下载")
                                .a("好的", null)
                                .b("强制继续(不推荐)", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addOfflineTask(info.getOfflinePath());
                                    }
                                })
                                .c();
                    }
                } else {
                    Toast.makeText(this, "未选中任何文件", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void addOfflineTask(String cloudPath) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在添加离线下载任务");
        progressDialog.show();
        // The selection is read again here rather than reusing the string checked in onClick. A
        // forced submit therefore uses whatever is selected when the dialog button is pressed.
        CloudTaskApi.addTorrentTask(this, torrentAdapter.getTorrentInfo().getId(), cloudPath, fileInfo.getPath(), torrentAdapter.getSelectedFiles(), new LoadCallback<Long>(this) {
            @Override
            public void onSuccess(Long rtnId) {
                progressDialog.dismiss();
                new AlertDialog.Builder(TorrentActivity.this)
                        .a("成功")
                        .b("添加离线任务成功，具体需要时间视资源而定，请稍后手动刷新文件列表。上方刷新按钮！上方刷新按钮！上方刷新按钮！")
                        .a("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only confirming this dialog reports RESULT_OK and closes the
                                // screen.
                                TorrentActivity.this.setResult(RESULT_OK);
                                TorrentActivity.this.finish();
                            }
                        })
                        .c();
            }

            @Override
            public void onError(String msg) {
                // On failure the screen stays open with the selection intact, so the user can
                // submit again.
                progressDialog.dismiss();
                Toast.makeText(TorrentActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
