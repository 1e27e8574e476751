/*
 * Lists a torrent's files from TorrentInfo next to a boolean array of choices, sized once from the
 * file count. A row click flips one entry and rebinds that row so its check box follows.
 * getSelectedFiles turns the array into the comma-separated string of 1-based indexes.
 */
package com.pelririo.main.baiduyundownload.torrent;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;

/**
 * The files inside a torrent, each with a check box. Every file starts selected; a row click
 * toggles it.
 */
public class TorrentFileAdapter extends RecyclerView.Adapter<TorrentFileAdapter.ViewHolder> {
    private Context context;
    private TorrentInfo torrentInfo;
    private boolean[] selected;

    public TorrentFileAdapter(Context context, TorrentInfo torrentInfo) {
        this.context = context;
        this.torrentInfo = torrentInfo;
        selected = new boolean[torrentInfo.getFileCount()];
        for (int i = 0; i < selected.length; i++) selected[i] = true;
    }

    public TorrentInfo getTorrentInfo() {
        return torrentInfo;
    }

    /**
     * The chosen files as the service's selected_idx: 1-based indexes joined by commas, "" when
     * none is chosen.
     */
    public String getSelectedFiles() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                // Example: selected {true, false, true} gives "1,3"; a comma is written only
                // before a chosen index that follows another chosen one.
                if (sb.length() > 0) sb.append(",");
                sb.append(i + 1);
            }
        }
        return sb.toString();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_torrent_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.nameView.setText(torrentInfo.getFileName(position));
        holder.sizeView.setText(Formatter.formatFileSize(context, torrentInfo.getFileSize(position)));
        // The check box only mirrors selected; it is set on every bind so a recycled row never
        // keeps another file's state.
        holder.checkBox.setChecked(selected[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the entry flipped is the one for the row as it is now
                // placed.
                int p = holder.getAdapterPosition();
                selected[p] = !selected[p];
                notifyItemChanged(p);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the array fixed at construction, so TorrentInfo is read only at
        // indexes below that size.
        return selected.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        TextView sizeView;

        ViewHolder(View v) {
            super(v);
            checkBox = v.findViewById(R.id.torrent_item_check);
            nameView = v.findViewById(R.id.torrent_item_name);
            sizeView = v.findViewById(R.id.torrent_item_size);
        }
    }
}
