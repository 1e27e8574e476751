/*
 * Lets the user merge several directories into one. A JSON list of directories arrives in the
 * "files" extra and FileScanner expands it into selectable items. The user picks which items to
 * keep and a destination directory, and the merge is handed to MergeExecActivity under request
 * code 45. The fields files, destIndex, computing, retrying and selectedPaths are shared across
 * the callbacks. The first scan must succeed before a merge can start. A retry result rescans and
 * restores the earlier selection, then restarts the merge in fast mode if a destination is already
 * set.
 */
package com.pelririo.main.baiduyundownload.merge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.b;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.merge.exec.MergeExecActivity;
import com.pelririo.main.baiduyundownload.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FileItem;
import unnamed.FileScanner;
import unnamed.LoadCallback;
import unnamed.SelectableItem;

public class MergeDirActivity extends BaseActivity {
    /**
     * Keeps only entries whose isDir() is true and rebuilds each from its toString() as a
     * JSONObject. An entry whose string fails to parse is skipped after its stack trace is
     * printed. For example, three items of which two are dirs give a two-element array, and
     * onCreate parses that array back into FileItems.
     */
    public static Intent launch(Context context, List<FileItem> dirFile) {
        JSONArray jsonArray = new JSONArray();
        for (FileItem file : dirFile) {
            if (file.isDir()) {
                try {
                    jsonArray.put(new JSONObject(file.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent intent = new Intent(context, MergeDirActivity.class);
        intent.putExtra("files", jsonArray.toString());
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so any other result code leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 45:
                    // The selected paths are captured before reloading because loadFiles clears
                    // the adapter and the new scan yields new item objects. Paths are the only
                    // link for matching them back.
                    if (data != null && data.getBooleanExtra("RESULT_RETRY_EXEC", false)) {
                        retrying = true;
                        selectedPaths = new ArrayList<>();
                        for (SelectableItem item : adapter.getItems()) {
                            if (item.isSelected()) {
                                selectedPaths.add(item.getFile().getPath());
                            }
                        }
                        loadFiles();
                    } else {
                        // Without a retry request, the caller gets flag 4 and this screen closes.
                        Intent intent = new Intent();
                        intent.putExtra("flag", 4);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Paths that were selected before a retry; onSuccess matches freshly scanned items against
     * them by path.
     */
    private List<String> selectedPaths;
    private boolean retrying = false;

    private MergeAdapter adapter;
    private RecyclerView recyclerView;
    private List<FileItem> files = new ArrayList<>();
    private TextView destLabel, destPath;
    /**
     * True from creation until a scan succeeds; while true, the submit button only shows a wait
     * message.
     */
    private boolean computing = true;
    /**
     * Position in files of the merge destination; -1 means none has been chosen yet.
     */
    private int destIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        // A missing or malformed extra is swallowed, so files keeps whatever parsed before the
        // failure. If nothing parsed, the empty check below closes the screen.
        try {
            JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("files"));
            for (int i = 0; i < jsonArray.length(); i++)
                files.add(new FileItem(jsonArray.getJSONObject(i)));
        } catch (Exception e) {
        }
        if (files.size() == 0) {
            Toast.makeText(this, "未传入待操作文件", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bindViews();
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Every item click recomputes the summary, so the selected and unselected counts track
            // each toggle.
            adapter = new MergeAdapter(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshSummary();
                }
            });
            recyclerView.setAdapter(adapter);
            loadFiles();
        }
    }

    private void loadFiles() {
        // The wait message is set and old items are cleared and redrawn before scanning, so stale
        // results are not shown during the scan.
        adapter.setMessage("正在计算...");
        adapter.clear();
        adapter.refresh();
        FileScanner.scan(MergeDirActivity.this, files, new LoadCallback<List<SelectableItem>>(this) {
            @Override
            protected void onSuccess(List<SelectableItem> items) {
                // on retry, restore the selection made before the previous run
                if (retrying && selectedPaths != null && selectedPaths.size() != 0) {
                    for (SelectableItem item : items) {
                        if (selectedPaths.contains(item.getFile().getPath()))
                            item.setSelected(true);
                        else
                            item.setSelected(false);
                    }
                }
                // A null message removes the wait text once real items exist.
                MergeDirActivity.this.adapter.setMessage((String) null);
                MergeDirActivity.this.adapter.setItems(items);
                MergeDirActivity.this.adapter.refresh();
                MergeDirActivity.this.refreshSummary();
                computing = false;
                // A retry skips the duplicate dialog and goes straight back to the merge with
                // isFast true, but only when a destination was already chosen. The first load
                // instead offers the duplicate handling choices.
                if (retrying) {
                    retrying = false;
                    if (destIndex != -1) startMerge(true);
                } else {
                    showDuplicateDialog();
                }
            }

            @Override
            protected void onError(String error) {
                // A failed scan leaves nothing to merge, so the error is shown and the screen
                // closes.
                Toast.makeText(MergeDirActivity.this, error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void showDuplicateDialog() {
        if (adapter != null) {
            List<SelectableItem> selectableItems = adapter.getItems();
            if (selectableItems != null && selectableItems.size() != 0) {
                // groups of selected non-folder items that share the same name
                List<List<SelectableItem>> duplicates = new ArrayList<>();
                // Each name is recorded once it forms a group, so later items with the same name
                // do not produce a second, overlapping group. A group is kept only if at least one
                // other item matched, and s is appended last.
                List<String> names = new ArrayList<>();
                for (SelectableItem s : selectableItems) {
                    if (s.isSelected() && !s.getFile().isFolder()) {
                        String name = s.getFile().getName();
                        if (!names.contains(name)) {
                            List<SelectableItem> sameNames = new ArrayList<>();
                            for (SelectableItem ss : selectableItems) {
                                if (s.isSelected() && !ss.getFile().isFolder() && ss != s && TextUtils.equals(name, ss.getFile().getName())) {
                                    sameNames.add(ss);
                                }
                            }
                            if (sameNames.size() != 0) {
                                sameNames.add(s);
                                duplicates.add(sameNames);
                                names.add(name);
                            }
                        }
                    }
                }
                if (duplicates.size() != 0) {
                    new b.a(this)
                            .a("检测到冲突同名文件，请选择初始勾选方案,然后手动确认一遍")
                            .a(new String[]{"都勾选(默认推荐)", "只勾选修改日期最新的", "只勾选文件大小最大的", "只勾选文件大小最小的"}, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Choice 0, select all, leaves the selections untouched.
                                    // Choices 1 to 3 keep exactly one item per group.
                                    if (which > 0) {
                                        for (List<SelectableItem> items : duplicates) {
                                            // jian starts as the group's first item and is
                                            // replaced only on a strict improvement, so ties keep
                                            // the earlier item. For example, with sizes 10, 30, 30
                                            // and which = 2, jian moves from 10 to the first 30
                                            // and stays there, because 30 > 30 is false.
                                            SelectableItem jian = null;
                                            for (SelectableItem item : items) {
                                                if (jian == null) {
                                                    jian = item;
                                                } else {
                                                    boolean flag = false;
                                                    switch (which) {
                                                        case 1:
                                                            flag = item.getFile().getModifiedTime() > jian.getFile().getModifiedTime();
                                                            break;
                                                        case 2:
                                                            flag = item.getFile().getSize() > jian.getFile().getSize();
                                                            break;
                                                        case 3:
                                                            flag = item.getFile().getSize() < jian.getFile().getSize();
                                                            break;
                                                    }
                                                    jian = flag ? item : jian;
                                                }
                                            }
                                            // Every other member of the group is deselected,
                                            // leaving only the chosen item checked.
                                            for (SelectableItem item : items) {
                                                item.setSelected(item == jian);
                                            }
                                        }
                                        adapter.refresh();
                                    }
                                }
                            })
                            .c();
                }
            }
        }
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.merge_dir_recycler_view);
        destLabel = (TextView) findViewById(R.id.merge_dest_label);
        destPath = (TextView) findViewById(R.id.merge_dest_path);
    }

    private void refreshSummary() {
        // Counts cover every adapter item. The label states that the selected ones are merged into
        // the destination and the unselected ones are deleted.
        int selected = 0, unselected = 0;
        for (SelectableItem item : adapter.getItems()) {
            if (item.isSelected())
                selected++;
            else
                unselected++;
        }
        destLabel.setText("已选中" + selected + "个文件将合并到目标目录并删除未选中的" + unselected + "个");
        // The destination text reads from files by destIndex, so it must stay a valid index or be
        // -1.
        if (destIndex == -1)
            destPath.setText("点击选择目标目录");
        else
            destPath.setText(files.get(destIndex).getPath());
    }

    private long lastClickTime;

    /**
     * Dispatches by view id: the destination row only opens the chooser, while the submit button
     * also checks timing, scan state and destination.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_dest_container:
                chooseDestination(false);
                break;
            case R.id.merge_submit_pre:
                long cl = System.currentTimeMillis();
                // ignore taps within 200 ms of the previous one
                if (Math.abs(lastClickTime - cl) < 200) return;
                lastClickTime = cl;
                if (computing)
                    Toast.makeText(MergeDirActivity.this, "正在计算，请稍等", Toast.LENGTH_SHORT).show();
                else {
                    // Without a destination, the chooser opens with mergeNow true, so the merge
                    // begins as soon as one is picked.
                    if (destIndex == -1) {
                        chooseDestination(true);
                        return;
                    }
                    startMerge(false);
                }
                break;
        }
    }

    private void startMerge(boolean isFast) {
        List<SelectableItem> all = adapter.getItems();
        ArrayList<String> sources = new ArrayList<>();
        // Every directory except the destination becomes a source. For example, files [A, B, C]
        // with destIndex 1 give destination B and sources [A, C]. destIndex must not be -1 here,
        // because files.get would throw; each caller checks this first.
        for (int i = 0; i < files.size(); i++) {
            if (i != destIndex)
                sources.add(files.get(i).getPath());
        }
        startActivityForResult(MergeExecActivity.launch(this, all, files.get(destIndex).getPath(), sources, isFast), 45);
    }

    private void chooseDestination(final boolean mergeNow) {
        final List<SelectableItem> items = adapter.getItems();
        // The recommendation is computed from the selected items, so nothing can be offered before
        // the scan has filled the adapter.
        if (items.size() == 0) {
            Toast.makeText(MergeDirActivity.this, "请稍等..", Toast.LENGTH_SHORT).show();
            return;
        }
        // Computed once, before any dialog callback runs, so the "好的" button and the suggested
        // path in the message always use the same index.
        final int recommendFatherDirIndex = getRecommendFatherDirIndex(items);
        new b.a(MergeDirActivity.this)
                .a("合并到哪个文件夹下")
                .b("为了减少合并失败概率，建议合并至：\n\n" + MergeDirActivity.this.files.get(recommendFatherDirIndex).getPath())
                .a("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting the suggestion sets the destination directly. The summary is
                        // refreshed before any merge so the label matches the new choice.
                        MergeDirActivity.this.destIndex = recommendFatherDirIndex;
                        MergeDirActivity.this.refreshSummary();
                        if (MergeDirActivity.this.destIndex != -1 && mergeNow)
                            MergeDirActivity.this.startMerge(false);
                    }
                })
                .c("不，选择其他目录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Display names are listed in the same order as files, so the clicked
                        // position can be used directly as destIndex.
                        String[] filesArray = new String[MergeDirActivity.this.files.size()];
                        for (int k = 0; k < MergeDirActivity.this.files.size(); k++)
                            filesArray[k] = MergeDirActivity.this.files.get(k).getDisplayName();
                        new b.a(MergeDirActivity.this)
                                .a("合并到哪个文件夹下")
                                .a(filesArray, MergeDirActivity.this.destIndex, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing from the list overrides any earlier
                                        // destination, including the recommended one.
                                        MergeDirActivity.this.destIndex = which;
                                        MergeDirActivity.this.refreshSummary();
                                        dialog.dismiss();
                                        if (MergeDirActivity.this.destIndex != -1 && mergeNow)
                                            MergeDirActivity.this.startMerge(false);
                                    }
                                })
                                .c();
                    }
                })
                .c();
    }

    // index of the directory that directly contains the most selected items
    public int getRecommendFatherDirIndex(List<SelectableItem> items) {
        // For each directory, counts the selected items whose parent path equals that directory's
        // path. The strict comparison below keeps the lowest index on ties, and 0 is returned when
        // no directory has any match. For example, A with 2 matching children and B with 3 gives
        // index 1.
        int maxCount = 0;
        int maxFatherDirIndex = 0;
        for (int i = 0; i < files.size(); i++) {
            FileItem dir = files.get(i);
            int selectedCount = 0;
            for (SelectableItem item : items) {
                // Any exception while reading an item is swallowed, and that item is simply not
                // counted.
                try {
                    if (item.isSelected()) {
                        if (item.getFile().getParentPath().equals(dir.getPath()))
                            selectedCount++;
                    }
                } catch (Exception e) {
                }
            }
            if (selectedCount > maxCount) {
                maxFatherDirIndex = i;
                maxCount = selectedCount;
            }
        }
        return maxFatherDirIndex;
    }
}
