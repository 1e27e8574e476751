/*
 * Shows offline-download tasks from the adapter's own copy of the list. Each row's action button
 * goes through LinkResolver.cancelOrDeleteTask. Whether status is "1" decides both the label and
 * the action taken on click. On success, a cancel rewrites the task's status to "8" and redraws
 * its row, and a delete removes the row. On error only a toast is shown.
 */
package com.pelririo.main.baiduyundownload.torrent;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the offline tasks. A running task offers 取消 (it then stays, cancelled); any other task
 * offers 删除, which removes the row once the service confirms.
 */
public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
    private Context context;
    private List<TorrentTask> tasks = new ArrayList<>();

    public TaskAdapter(Context context) {
        this.context = context;
    }

    public void setTasks(List<TorrentTask> tasks) {
        // Copying means a later delete doesn't change the caller's list, and changes to the
        // caller's list reach the adapter only through another setTasks call.
        this.tasks = new ArrayList<>(tasks);
        notifyDataSetChanged();
    }

    /**
     * Redraws every row without replacing the list, for when the task objects themselves have
     * changed.
     */
    public void notifyTasksChanged() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_task_manager_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TorrentTask task = tasks.get(position);
        holder.nameView.setText(task.getTaskName());
        // Status text, then finished size over total size, both formatted as readable sizes by the
        // platform Formatter.
        holder.statusView.setText(task.getStatusText() + "  "
                + Formatter.formatFileSize(context, task.getFinishedSize()) + "/"
                + Formatter.formatFileSize(context, task.getFileSize()));
        holder.pathView.setText(task.getSavePath());
        holder.actionView.setText(task.getStatus().equals("1") ? "取消" : "删除");
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, because rows
                // above may have been removed since. NO_POSITION means the row is leaving or not
                // yet laid out, so the click is dropped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                final TorrentTask task = tasks.get(pos);
                // Captured before the request, so the success branch follows the action that was
                // actually sent even if the status changes meanwhile.
                final boolean cancel = task.getStatus().equals("1");
                LinkResolver.cancelOrDeleteTask((Activity) context, task, new LinkResolver.ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (cancel) {
                            task.setStatus("8");
                            // The task is looked up again as the same object, because the list may
                            // have shifted while the request ran. A result of -1 means it is
                            // already gone and nothing is redrawn.
                            int p = tasks.indexOf(task);
                            if (p >= 0) {
                                notifyItemChanged(p);
                            }
                        } else {
                            int p = tasks.indexOf(task);
                            if (p >= 0) {
                                // Removing and then notifying the same index keeps getItemCount in
                                // step with what RecyclerView expects.
                                tasks.remove(p);
                                notifyItemRemoved(p);
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView statusView;
        TextView pathView;
        TextView actionView;

        ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.task_item_name);
            statusView = v.findViewById(R.id.task_item_status);
            pathView = v.findViewById(R.id.task_item_path);
            actionView = v.findViewById(R.id.task_item_action);
        }
    }
}
