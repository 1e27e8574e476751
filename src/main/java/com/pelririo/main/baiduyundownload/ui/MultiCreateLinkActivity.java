/*
 * Creates download links for a batch of files on a CreateLinkThread, shows the progress, then
 * offers the combined link for sharing or copying. The file list arrives as a JSON array string,
 * and each entry that parses becomes a FileItem. The worker reports back through MessageHandler,
 * which holds the activity only weakly and ignores messages once the activity is finishing.
 * onDestroy interrupts the worker.
 */
package com.pelririo.main.baiduyundownload.ui;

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
import com.pelririo.main.baiduyundownload.home.file.CreateLinkThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ClipboardUtils;
import unnamed.FileItem;
import unnamed.FileOpenHelper;

public class MultiCreateLinkActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView sendShareButton;
    private TextView copyButton;
    private String link;
    private CreateLinkThread linkWorker;
    /**
     * Holds only the entries that parsed. Its size is the progress maximum and the total shown in
     * the progress text.
     */
    private List<FileItem> files = new ArrayList<>();
    private MessageHandler handler = new MessageHandler(this);

    public static Intent launch(Context context, JSONArray files) {
        Intent i = new Intent(context, MultiCreateLinkActivity.class);
        i.putExtra("files", files.toString());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_create_link);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Each element is parsed on its own, so a bad entry is skipped. If the whole string is not
        // a JSON array, files stays empty and the screen closes below.
        try {
            JSONArray array = new JSONArray(getIntent().getStringExtra("files"));
            for (int i = 0; i < array.length(); i++) {
                try {
                    files.add(new FileItem(array.getJSONObject(i)));
                } catch (Exception ignore) {

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (files.size() == 0) {
            Toast.makeText(this, "程序有误", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bindViews();
            // The bar counts files handled, so its maximum is the file count and its progress is
            // successes plus failures.
            progressBar.setMax(files.size());
            updateProgress(0, 0);
            linkWorker = new CreateLinkThread(this, handler, files);
            linkWorker.start();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (linkWorker != null) {
            linkWorker.interrupt();
            linkWorker = null;
        }
    }

    /**
     * Example: with 5 files, 3 successes and 1 failure put the bar at 4 of 5 and the text reports
     * 3 succeeded and 1 failed.
     */
    private void updateProgress(int success, int failed) {
        progressBar.setProgress(success + failed);
        progressText.setText("共" + files.size() + "个文件,已成功" + success + "个,失败" + failed + "个");
    }

    /**
     * Null or empty links are ignored, so this method enables the send and copy buttons and stores
     * link only for a non-empty link.
     */
    public void setResultLink(String link) {
        if (link != null && !link.equals("")) {
            this.link = link;
            sendShareButton.setEnabled(true);
            copyButton.setEnabled(true);
            sendShareButton.setText("分享/发送到");
        }
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.multi_create_link_progress_bar);
        progressText = (TextView) findViewById(R.id.multi_create_link_progress_text);
        sendShareButton = (TextView) findViewById(R.id.multi_create_link_send_share);
        copyButton = (TextView) findViewById(R.id.multi_create_link_copy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.multi_create_link_send_share:
                // The toast suggesting a download tool appears only when shareText reports that
                // sharing was started.
                if (FileOpenHelper.shareText(this, link)) {
                    Toast.makeText(this, "建议发送至电脑用迅雷下载", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.multi_create_link_copy:
                ClipboardUtils.copyText((Context) this, link);
                Toast.makeText(this, "复制成功！", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The handler is created along with the activity, so it runs on the thread that created the
     * activity and can update its views. The weak reference lets a finished activity be collected
     * while the worker still holds the handler.
     */
    static class MessageHandler extends Handler {
        WeakReference<MultiCreateLinkActivity> activityRef;

        MessageHandler(MultiCreateLinkActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                MultiCreateLinkActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Message 1 carries the success and failure counts in arg1 and arg2. Message 2
                // carries the link string, and message 3 carries the text of the failed files for
                // an error dialog.
                switch (msg.what) {
                    case 1:
                        activity.updateProgress(msg.arg1, msg.arg2);
                        break;
                    case 2:
                        activity.setResultLink((String) msg.obj);
                        break;
                    case 3:
                        String failedText = (String) msg.obj;
                        new AlertDialog.Builder(activity)
                                .setTitle("有错误")
                                .setMessage("以下文件生成链接失败:\r\n" + failedText)
                                .setPositiveButton("我知道了", null)
                                .show();
                        break;
                }
            }
        }
    }
}
