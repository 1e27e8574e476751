/*
 * Receives a JSON array of cloud files through its intent, turns it into CloudFile objects and
 * hands them to a DownloadUrlLoader thread. The thread reports back through the static
 * LinkHandler, which applies progress counts, the combined link and a failure list to the activity
 * while it is still alive. Once a link arrives it can be copied to the clipboard or sent through a
 * share intent. Destroying the activity interrupts the loader thread.
 */
package com.pelririo.main.baiduyundownload.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.DownloadUrlLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Generates links for several cloud files on a background DownloadUrlLoader and shows its progress.
 * setResultLink enables the share and copy buttons once a non-empty link arrives.
 */
public class MultiCreateLinkActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView shareButton;
    private TextView copyButton;

    private String resultLink;

    private List<CloudFile> files = new ArrayList<>();
    private DownloadUrlLoader linkThread;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on that
     * thread's looper and may touch views.
     */
    private LinkHandler handler = new LinkHandler(this);

    /**
     * The array travels as a string extra under "files", the same key onCreate parses back.
     */
    public static Intent launch(Context context, JSONArray files) {
        Intent intent = new Intent(context, MultiCreateLinkActivity.class);
        intent.putExtra("files", files.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_create_link);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // If the extra cannot be parsed as a JSON array, the exception is logged and the file list
        // stays empty.
        try {
            JSONArray fileArray = new JSONArray(getIntent().getStringExtra("files"));
            for (int i = 0; i < fileArray.length(); i++) {
                // Each entry is parsed on its own, so an entry the CloudFile constructor rejects
                // is skipped without losing the others.
                try {
                    this.files.add(new CloudFile(fileArray.getJSONObject(i)));
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With nothing parsed there is nothing to generate, so the activity shows an error toast
        // and closes before views are bound or the thread is started.
        if (files.size() == 0) {
            Toast.makeText(this, "程序有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        bindViews();

        // The bar's maximum is the file count and updateProgress sets successes plus failures as
        // progress, so the bar fills once every file is handled; for example, 5 files with 3 done
        // and 1 failed shows 4 of 5.
        progressBar.setMax(files.size());
        updateProgress(0, 0);

        // The loader receives the handler, so its progress and results come back as messages that
        // are handled on the main thread.
        linkThread = new DownloadUrlLoader(this, handler, files);
        linkThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting asks the loader thread to stop once the activity goes away.
        if (linkThread != null) {
            linkThread.interrupt();
            linkThread = null;
        }
    }

    private void updateProgress(int successCount, int failCount) {
        progressBar.setProgress(successCount + failCount);
        progressText.setText("共" + files.size() + "个文件,已成功" + successCount + "个,失败" + failCount + "个");
    }

    public void setResultLink(String link) {
        // Null or empty links are ignored and the buttons keep their previous state; a real link
        // replaces resultLink and enables both actions.
        if (link != null && !link.equals("")) {
            resultLink = link;
            shareButton.setEnabled(true);
            copyButton.setEnabled(true);

            shareButton.setText("分享/发送到");
        }
    }

    private void bindViews() {
        progressBar = findViewById(R.id.multi_create_link_progress_bar);
        progressText = findViewById(R.id.multi_create_link_progress_text);
        shareButton = findViewById(R.id.multi_create_link_send_share);
        copyButton = findViewById(R.id.multi_create_link_copy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.multi_create_link_copy:
                ShareLinkUtils.copyToClipboard(this, resultLink);
                Toast.makeText(this, "复制成功！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.multi_create_link_send_share:
                try {
                    // ACTION_SEND with type text/plain lets the user pick any app that accepts
                    // text; if none exists, startActivity throws and the catch shows a toast
                    // instead.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, resultLink);
                    intent.setType("text/plain");
                    startActivity(intent);
                    Toast.makeText(this, "建议发送至电脑用迅雷下载", Toast.LENGTH_SHORT).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "未找到任何应用来分享", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Static and holding only a WeakReference, so pending messages do not keep a destroyed
     * activity in memory.
     */
    static class LinkHandler extends Handler {
        WeakReference<MultiCreateLinkActivity> activityRef;

        LinkHandler(MultiCreateLinkActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }

            MultiCreateLinkActivity activity = activityRef.get();
            // Messages for an activity that has been collected or is finishing are dropped, so no
            // views are updated and no dialog is shown on it.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // what 1 carries success and failure counts in arg1 and arg2, what 2 carries the link
            // string in obj, and what 3 carries a text listing the failed files in obj; other
            // codes are ignored.
            switch (msg.what) {
                case 1:
                    activity.updateProgress(msg.arg1, msg.arg2);
                    break;
                case 2:
                    activity.setResultLink((String) msg.obj);
                    break;
                case 3:
                    String failedItem = (String) msg.obj;

                    new AlertDialog.Builder(activity)
                            .setTitle("有错误")
                            .setMessage("以下文件生成链接失败:\r\n" + failedItem)
                            .setPositiveButton("我知道了", null)
                            .show();
                    break;
            }
        }
    }
}
