/*
 * Parses a torrent file stored in the cloud drive and lets the user pick which of its files to
 * download offline into a chosen cloud directory. Callers build the intent with launch, which
 * stores the CloudFile as a string extra that onCreate parses back as JSON; the screen closes
 * unless that file is a non-directory of category 7. The torrent's contents come from
 * LinkResolver.getTorrentInfo and are shown through TorrentFileAdapter, whose selection and SHA-1
 * are later sent to LinkResolver.addTorrentTask. The save directory is kept on the current
 * UserAccount in AppSettings; the directory chooser (request code 1) changes it and updatePathView
 * displays it.
 */
package com.pelririo.main.baiduyundownload.torrent;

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
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.dirchooser.BdFileDirChooserActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.json.JSONObject;

public class TorrentActivity extends BaseActivity {

    /**
     * Null until onCreate parses the intent extra; left null if parsing fails.
     */
    CloudFile fileInfo;

    private RecyclerView parseRecyclerView;
    private TextView pathView;
    private TextView tipView;
    /**
     * Stays null until the torrent info arrives; the submit button uses that to tell loading from
     * ready.
     */
    private TorrentFileAdapter torrentAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser returns here and leaves the saved path unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // result of the directory chooser
            case 1:
                String newPath = data.getStringExtra("path");
                if (newPath == null) {
                    return;
                }
                AppSettings accountPrefs = new AppSettings(this);
                UserAccount accountInfo = accountPrefs.getCurrentUser();
                if (accountInfo == null) {
                    return;
                }
                // The new path is written back through setCurrentUser so that updatePathView and
                // the submit handler, which both reread the current user, see it.
                accountInfo.setSavePath(newPath);
                accountPrefs.setCurrentUser(accountInfo);
                updatePathView();
                break;
        }
    }

    /**
     * Reads the current user each time it is called; with no user it shows a toast and closes the
     * activity.
     */
    private void updatePathView() {
        AppSettings accountPrefs = new AppSettings(this);
        UserAccount accountInfo = accountPrefs.getCurrentUser();
        if (accountInfo == null) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            pathView.setText(accountInfo.getSavePath());
        }
    }

    public static Intent launch(Context context, CloudFile fileInfo) {
        Intent intent = new Intent(context, TorrentActivity.class);
        // The string written here must be JSON that the CloudFile(JSONObject) constructor accepts,
        // because onCreate rebuilds the object from it.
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
        try {
            // A missing or malformed extra throws here and leaves fileInfo null, which the check
            // below turns into a toast and finish.
            fileInfo = new CloudFile(new JSONObject(fileStr));
        } catch (Exception e) {
        }
        // only a torrent file (category 7) that is not a directory is accepted
        if (fileInfo == null || fileInfo.getCategory() != 7 || fileInfo.isDir()) {
            Toast.makeText(this, "未传入种子文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The save path is shown before the torrent request starts.
        updatePathView();
        LinkResolver.getTorrentInfo(this, fileInfo.getPath(), new LinkResolver.ResultCallback<TorrentInfo>() {
            @Override
            public void onSuccess(TorrentInfo torrentInfo) {
                // The layout manager and adapter are attached only on success, so until then the
                // tip view stays visible and torrentAdapter stays null.
                parseRecyclerView.setLayoutManager(new LinearLayoutManager(TorrentActivity.this));
                parseRecyclerView.setAdapter(torrentAdapter = new TorrentFileAdapter(TorrentActivity.this, torrentInfo));
                tipView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(TorrentActivity.this, msg, Toast.LENGTH_SHORT).show();
                // Without torrent info there is nothing to select, so an error closes the screen.
                TorrentActivity.this.finish();
            }
        });
    }

    private void initViews() {
        parseRecyclerView = findViewById(R.id.torrent_parse_recycler_view);
        tipView = findViewById(R.id.torrent_parse_tip);
        pathView = findViewById(R.id.torrent_parse_path_tv);
    }

    /**
     * Handles clicks by view id for the cancel, path and submit views; other ids do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.torrent_parse_cancel:
                finish();
                break;
            case R.id.torrent_parse_path_container:
                AppSettings accountPrefs = new AppSettings(this);
                UserAccount accountInfo = accountPrefs.getCurrentUser();
                if (accountInfo == null) {
                    return;
                }
                // Request code 1 must match the case in onActivityResult; the current save path is
                // passed as the chooser's starting directory.
                startActivityForResult(BdFileDirChooserActivity.launch(this, "选择离线下载到", accountInfo.getSavePath(), false), 1);
                break;
            case R.id.torrent_parse_submit:
                if (torrentAdapter == null) {
                    Toast.makeText(this, "文件列表正在加载", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppSettings prefs = new AppSettings(this);
                final UserAccount info = prefs.getCurrentUser();
                if (info == null) {
                    Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The selection comes back as a single string; null or empty means no file is
                // ticked.
                String selection = torrentAdapter.getSelectedFiles();
                if (selection != null && !selection.equals("")) {
                    // Only the save path is passed; addOfflineTask reads the selection from the
                    // adapter again itself.
                    addOfflineTask(info.getSavePath());
                } else {
                    Toast.makeText(this, "未选中任何文件", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void addOfflineTask(String cloudPath) {
        // The progress dialog covers the screen while the request runs and is dismissed in both
        // callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在添加离线下载任务");
        progressDialog.show();
        // Sends the torrent's SHA-1, the target cloud directory, the torrent's own cloud path and
        // the selection string.
        LinkResolver.addTorrentTask(this, torrentAdapter.getTorrentInfo().getSha1(), cloudPath, fileInfo.getPath(), torrentAdapter.getSelectedFiles(), new LinkResolver.ResultCallback<Long>() {
            @Override
            public void onSuccess(Long taskId) {
                progressDialog.dismiss();
                new AlertDialog.Builder(TorrentActivity.this)
                        .setTitle("成功")
                        .setMessage("添加离线任务成功，具体需要时间视资源而定，请稍后手动刷新文件列表。上方刷新按钮！上方刷新按钮！上方刷新按钮！")
                        .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // RESULT_OK is set only after the user acknowledges success; on
                                // error the screen stays open so the user can try again.
                                TorrentActivity.this.setResult(RESULT_OK);
                                TorrentActivity.this.finish();
                            }
                        })
                        .show();
            }

            @Override
            public void onError(String msg) {
                progressDialog.dismiss();
                Toast.makeText(TorrentActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
