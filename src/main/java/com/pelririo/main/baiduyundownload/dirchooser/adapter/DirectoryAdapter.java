/*
 * RecyclerView adapter that shows directory rows plus one footer row, which always comes last and
 * holds a hint: loading, an error, or the end-of-list text. The activity calls showLoading when a
 * new folder starts, addItems for each page and setEmptyHint for the footer text. A tap on a row
 * passes that entry's path to the listener.
 */
package com.pelririo.main.baiduyundownload.dirchooser.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.dirchooser.model.DirectoryEntry;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private OnDirectoryClickListener listener;
    /**
     * Rows in display order; the go-up entry, when present, is first.
     */
    private List<DirectoryEntry> items = new ArrayList<>();
    private String emptyHint = "";

    public DirectoryAdapter(Context context, OnDirectoryClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than 1 or 2, which getItemViewType never returns.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new DirItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_bdfile_dir_choose_item, null));
                break;
            case 2:
                holder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_bottom, null));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).hintView.setText(emptyHint);
        } else if (holder instanceof DirItemViewHolder) {
            final DirItemViewHolder dirHolder = (DirItemViewHolder) holder;
            // Declared final so the click listener below opens the path of the row it was bound
            // for.
            final DirectoryEntry entry = items.get(position);
            dirHolder.nameView.setText(entry.getName());
            dirHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDirectoryClick(entry.getPath());
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Rows take type 1 and the extra last position takes type 2. For example, with 3 items,
        // positions 0–2 are rows and position 3 is the footer.
        return position < items.size() ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer, so the count is at least 1 even when no folders are loaded.
        return items.size() + 1;
    }


    public void setEmptyHint(String emptyHint) {
        this.emptyHint = emptyHint;
        notifyDataSetChanged();
    }

    /**
     * Clears the rows and sets the loading hint; setEmptyHint's notifyDataSetChanged redraws both.
     */
    public void showLoading() {
        items.clear();
        setEmptyHint("正在加载..");
    }

    public void addItems(List<DirectoryEntry> entries, String parentPath) {
        // A non-null parentPath adds the go-up entry before this page's entries.
        if (parentPath != null) {
            items.add(new DirectoryEntry(parentPath));
        }
        for (DirectoryEntry entry : entries) {
            items.add(entry);
        }
        notifyDataSetChanged();
    }

    private static class DirItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View container;

        DirItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.dir_choose_item_dirname);
            container = itemView.findViewById(R.id.dir_choose_item_container);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        FooterViewHolder(View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.home_bottom_hint);
        }
    }

    public interface OnDirectoryClickListener {
        void onDirectoryClick(String dirPath);
    }
}
