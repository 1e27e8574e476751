/*
 * Keeps one boolean per CloudFile, in the same order as the given list and sized to it at
 * construction. Selection changes only through setAll or a row click, and each change ends in
 * notifySelection, which counts the chosen files and tells the listener whether all are chosen.
 * getSelectedItems builds a new list on each call, in list order.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of the delete screen, each with a check box. Every file starts selected; a row click
 * toggles it. The listener hears the new state after each change.
 */
public class FileSelectAdapter extends RecyclerView.Adapter<FileSelectAdapter.ViewHolder> {

    public interface SelectionListener {
        void onSelectionChanged(boolean allSelected, int selectedCount);
    }

    private Context context;
    private List<CloudFile> files;
    private boolean[] selected;
    private SelectionListener listener;

    public FileSelectAdapter(Context context, List<CloudFile> files, SelectionListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
        selected = new boolean[files.size()];
        // This already calls the listener from inside the constructor, so the listener must be
        // ready to handle a call before the adapter is assigned anywhere.
        setAll(true);
    }

    /**
     * Selects every file, or none when every file already is.
     */
    public void toggleSelectAll() {
        // Example: with 5 files and 3 chosen, 3 != 5, so all become chosen; with 5 of 5 chosen,
        // all are cleared.
        setAll(getSelectedItems().size() != files.size());
    }

    public List<CloudFile> getSelectedItems() {
        List<CloudFile> result = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (selected[i]) result.add(files.get(i));
        }
        return result;
    }

    private void setAll(boolean value) {
        for (int i = 0; i < selected.length; i++) selected[i] = value;
        notifySelection();
    }

    private void notifySelection() {
        int count = getSelectedItems().size();
        // An empty list reports allSelected as true, since a count of 0 equals a size of 0.
        listener.onSelectionChanged(count == files.size(), count);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_delete_files_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CloudFile file = files.get(position);
        holder.nameView.setText(file.getDisplayName());
        holder.iconView.setImageResource(file.getIconResId());
        // Set on every bind so a recycled row shows this file's choice and not an earlier one.
        holder.checkBox.setChecked(selected[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = holder.getAdapterPosition();
                // The order is flip, redraw, then notify, so the listener sees the count that
                // already includes this click.
                selected[p] = !selected[p];
                notifyItemChanged(p);
                notifySelection();
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;

        ViewHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.delete_files_item_icon);
            nameView = (TextView) v.findViewById(R.id.delete_files_item_name);
            checkBox = (CheckBox) v.findViewById(R.id.delete_files_item_check);
        }
    }
}
