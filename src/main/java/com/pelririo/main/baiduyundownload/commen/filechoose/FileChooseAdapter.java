/*
 * Backs a RecyclerView file browser. openDir loads the current folder's entries through
 * StorageUtils and refreshes the list, and a row click either opens a folder or selects a file.
 * When the folder has a parent, the parent occupies row 0 and every entry shifts down by one,
 * which onBindViewHolder and getItemCount must agree on. In folder mode each opened folder becomes
 * the selection at once, and every selection is passed to the listener and kept for
 * getSelectedFile.
 */
package com.pelririo.main.baiduyundownload.commen.filechoose;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses local storage. The first row leads to the parent folder; a folder row opens that folder
 * and selects it; a file row (offered only when files may be chosen) selects the file.
 */
public class FileChooseAdapter extends RecyclerView.Adapter<FileChooseAdapter.ViewHolder> {

    public interface OnFileSelectListener {
        void onFileSelected(File file);
    }

    private Context context;
    /**
     * This flag is passed to the listing and also makes each opened folder selected automatically.
     */
    private boolean justDir;
    private OnFileSelectListener listener;
    private File currentDir;
    private File selectedFile;
    private List<File> files = new ArrayList<>();

    /**
     * Starts in path when it is a folder, otherwise in the download folder, which throws when
     * storage is not available.
     */
    public FileChooseAdapter(Context context, String path, boolean isDir, OnFileSelectListener listener) throws DataException {
        this.context = context;
        this.justDir = isDir;
        this.listener = listener;
        File start = path == null ? null : new File(path);
        if (start == null || !start.isDirectory()) {
            start = StorageUtils.getStorageDir(context);
        }
        openDir(start);
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    private void openDir(File dir) {
        currentDir = dir;
        files = StorageUtils.listVisibleFiles(dir, justDir);
        if (justDir) select(dir);
        notifyDataSetChanged();
    }

    private void select(File file) {
        selectedFile = file;
        // The listener is called without a null check, so the constructor needs a non-null one;
        // the first call can happen inside the constructor through openDir.
        listener.onFileSelected(file);
    }

    private boolean hasParent() {
        return currentDir.getParentFile() != null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_file_choose_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final boolean up = hasParent() && position == 0;
        // This maps a row to a list index. In a folder with a parent and entries [a, b], row 0 is
        // the parent and row 2 maps to files.get(1), which is b. At the root, rows map one to one.
        final File file = up ? currentDir.getParentFile() : files.get(position - (hasParent() ? 1 : 0));
        holder.nameView.setText(up ? "...返回上级目录" : file.getName());
        // Anything that is not a folder gets the unknown-file icon.
        holder.iconView.setImageResource(file.isDirectory() ? R.drawable.icon_list_folder : R.drawable.icon_list_unknown);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent row is also a folder, so clicking it goes up a level.
                if (file.isDirectory()) {
                    openDir(file);
                } else {
                    select(file);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size() + (hasParent() ? 1 : 0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        ViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.file_choose_item_icon);
            nameView = v.findViewById(R.id.file_choose_item_name);
        }
    }
}
