/*
 * Holds one list of task objects read from the store and updates those objects in place as events
 * come in, looking rows up by fsId. An event for an id the list lacks reloads the whole list
 * instead of inserting a row. Selection lives on the task objects themselves, while reported
 * speeds sit in a separate map keyed by fsId; onBindViewHolder reads select mode, status, progress
 * and speed back from these.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.ManagerActivity;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the unfinished tasks of DownloadingTaskStore. Rows follow the service's events; a row
 * opens the task detail, or toggles its check box in select mode.
 */
public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.DownloadingViewHolder> {

    private Context context;
    private List<DownloadTask> items;
    /**
     * When set, rows show a check box and a click toggles selection instead of opening the detail.
     */
    private boolean selectMode;
    /**
     * Speed in KB/s of each row, as last reported; only shown while downloading.
     */
    private HashMap<Long, Integer> speeds = new HashMap<>();

    public DownloadingAdapter(Context context) {
        this.context = context;
        loadItems();
    }

    private void loadItems() {
        // Replaces the list wholesale and redraws every row, so row positions from before a reload
        // are not kept.
        items = new ArrayList<>(new DownloadingTaskStore(context).loadTasks().values());
        notifyDataSetChanged();
    }

    /**
     * A linear scan; -1 when no row holds that fsId.
     */
    private int indexOf(long fsId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getFile().getFsId() == fsId)
                return i;
        }
        return -1;
    }

    /**
     * A task this list does not hold yet (added after it was built) brings the list back from the
     * store.
     */
    public void updateStatus(long fsId, int status) {
        int i = indexOf(fsId);
        if (i == -1) {
            loadItems();
            return;
        }
        items.get(i).setStatus(status);
        notifyItemChanged(i);
    }

    public void updateProgress(long fsId, int percent, int speedKB) {
        int i = indexOf(fsId);
        if (i == -1) {
            loadItems();
            return;
        }
        // Progress is reported for running downloads, so the row is forced to status 6, the one
        // state for which onBindViewHolder appends the speed.
        items.get(i).setStatus(6);
        items.get(i).setProgress(percent);
        speeds.put(fsId, speedKB);
        notifyItemChanged(i);
    }

    public void removeItem(long fsId) {
        int i = indexOf(fsId);
        if (i != -1) {
            // An id not in the list is ignored rather than triggering a reload.
            items.remove(i);
            notifyItemRemoved(i);
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Entering or leaving select mode clears the selection.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        for (DownloadTask task : items) {
            task.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (DownloadTask task : items) {
            task.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Gathered into a list first because the count is unknown, then copied into a primitive array;
     * with nothing selected the array is empty.
     */
    public long[] getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (DownloadTask task : items) {
            if (task.isSelected())
                ids.add(task.getFile().getFsId());
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    @Override
    public DownloadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadingViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_view_downloading_item, null));
    }

    @Override
    public void onBindViewHolder(final DownloadingViewHolder vh, int position) {
        final DownloadTask task = items.get(position);
        vh.icon.setImageResource(task.getFile().getIconResId());
        vh.name.setText(task.getFile().getDisplayName());
        vh.progress.setProgress(task.getProgress());
        // With progress 45 and a stored speed of 120 while downloading, the text ends in " 45%
        // 120KB/s"; other states show only the percentage.
        String status = task.getStatusText() + " " + task.getProgress() + "%";
        if (task.getStatus() == 6 && speeds.containsKey(task.getFile().getFsId()))
            status += " " + speeds.get(task.getFile().getFsId()) + "KB/s";
        vh.status.setText(status);
        vh.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        vh.checkBox.setChecked(task.isSelected());
        vh.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the check box is updated, not the whole row, since nothing else in the row
                // depends on the selection.
                if (selectMode) {
                    task.setSelected(!task.isSelected());
                    vh.checkBox.setChecked(task.isSelected());
                } else if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(ManagerActivity.launch(context, task.getFile().getFsId()), DownloadCenterActivity.REQUEST_DOWNLOAD_DETAIL);
                }
            }
        });
        vh.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Select mode is switched on through the activity rather than here, and only when
                // the context is that activity; returning true consumes the long press so no click
                // follows.
                if (!selectMode && context instanceof DownloadCenterActivity)
                    ((DownloadCenterActivity) context).setSelectMode(true);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's views, found once by id when the row is created.
     */
    static class DownloadingViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView status;
        ProgressBar progress;
        AppCompatCheckBox checkBox;
        View root;

        DownloadingViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.downloading_item_icon);
            name = itemView.findViewById(R.id.downloading_item_name);
            status = itemView.findViewById(R.id.downloading_item_status);
            progress = itemView.findViewById(R.id.downloading_item_progress);
            checkBox = itemView.findViewById(R.id.downloading_item_checkbox);
            root = itemView.findViewById(R.id.downloading_item_root);
        }
    }
}
