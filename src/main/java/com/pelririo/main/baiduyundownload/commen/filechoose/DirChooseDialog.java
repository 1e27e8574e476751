/*
 * Builds a folder-picking dialog in code: a path label above a list whose first row leads to the
 * parent folder, followed by the visible sub folders. The setters configure it before show, which
 * picks the start folder, builds the views and opens that folder. Each row click reopens the list
 * at the chosen folder, refilling the shared dirs list and the adapter together so that they stay
 * in the same order. The positive button passes the folder currently shown, optionally checking
 * first that it is writable.
 */
package com.pelririo.main.baiduyundownload.commen.filechoose;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Local folder chooser: a dialog listing the sub folders of the current folder ("上一级" goes up).
 * "确定" hands the current folder to the callback.
 */
public class DirChooseDialog {

    /**
     * Receives the absolute path of the folder that is shown when the positive button is pressed.
     */
    public interface PathCallback {
        void onPathSelected(String path);
    }

    private Context context;
    private PathCallback callback;
    private boolean showHidden = false;
    private boolean checkWritable = false;
    private String title = "选择目录";
    /**
     * This is the folder on display; setInitialPath sets it, the fallback in show may replace it,
     * and every open replaces it.
     */
    private File current;
    /**
     * Holds the files behind the list rows in row order, so a clicked row position indexes
     * straight into it.
     */
    private List<File> dirs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    public DirChooseDialog(Context context) {
        this.context = context;
    }

    public DirChooseDialog setCallback(PathCallback callback) {
        this.callback = callback;
        return this;
    }

    public DirChooseDialog setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    /**
     * A null or missing folder starts at the external storage root.
     */
    public DirChooseDialog setInitialPath(String path) {
        current = path == null ? null : new File(path);
        return this;
    }

    public DirChooseDialog setCheckWritable(boolean checkWritable) {
        this.checkWritable = checkWritable;
        return this;
    }

    public DirChooseDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    private void open(File dir) {
        current = dir;
        dirs.clear();
        // The filesystem root has no parent, so its list starts directly with its sub folders.
        if (dir.getParentFile() != null)
            dirs.add(dir.getParentFile());
        // listFiles gives null when the folder cannot be read, and then only the parent row
        // remains.
        File[] children = dir.listFiles();
        if (children != null) {
            // File sorts by path name, so the rows follow name order.
            Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory() && (showHidden || !f.getName().startsWith(".")))
                    dirs.add(f);
            }
        }
        adapter.clear();
        for (File f : dirs) {
            // Only the parent entry gets this label; every other row shows its folder name.
            adapter.add(f.equals(dir.getParentFile()) ? "上一级" : f.getName());
        }
        pathView.setText(dir.getAbsolutePath());
    }

    public AlertDialog show() {
        if (current == null || !current.isDirectory())
            current = Environment.getExternalStorageDirectory();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(context);
        pathView.setPadding(40, 20, 40, 20);
        ListView listView = new ListView(context);
        layout.addView(pathView);
        layout.addView(listView);
        // The adapter and pathView must exist before open runs, because open fills both.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(dirs.get(position));
            }
        });
        open(current);
        return new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on this button either way, so for an unwritable folder
                        // the toast shows and nothing is reported.
                        if (checkWritable && !current.canWrite()) {
                            Toast.makeText(context, "该目录无写入权限", Toast.LENGTH_SHORT).show();
                        } else if (callback != null) {
                            callback.onPathSelected(current.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
