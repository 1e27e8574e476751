/*
 * Binds a list of RecycledFile entries to rows with a name, a deletion description, an icon and
 * restore/delete buttons. Entries are appended by addItems and dropped by clearItems, and both
 * refresh the whole list. Restore and delete go through LinkResolver with the host Activity; on
 * success the entry is found again in the list and removed with a per-item notification. Tapping a
 * row opens a dialog with its name, path and days left. The context must be an Activity, because
 * the click handlers and callbacks cast it.
 */
package com.pelririo.main.baiduyundownload.recycler;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.ArrayList;
import java.util.List;

public class RecycledFileAdapter extends RecyclerView.Adapter<RecycledFileAdapter.ViewHolder> {
    private Context context;

    /**
     * Backing list shared by binding, the click handlers and the async callbacks; an index in it
     * is the adapter position.
     */
    private List<RecycledFile> items = new ArrayList<>();

    public RecycledFileAdapter(Context context) {
        this.context = context;
    }

    public void addItems(List<RecycledFile> newItems) {
        // A null or empty batch returns early, so no needless full refresh is fired.
        if (newItems == null || newItems.size() == 0) return;
        for (RecycledFile file : newItems) {
            items.add(file);
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Notifies only when something was actually removed.
        if (items.size() != 0) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the row is not attached to the RecyclerView at inflation
        // time.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_recycler_bin_item, null));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RecycledFile file = items.get(position);
        holder.nameView.setText(file.getName());
        // Shows mtime as the deletion date and leftTime as the number of days the entry can still
        // be kept.
        holder.descView.setText("删除于" + TimeFormatter.formatDate(file.getMtime()) + "，还能保留" + file.getLeftTime() + "天");
        holder.iconView.setImageResource(file.getIcon());
        holder.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read again at click time, because the one captured at bind time
                // can be stale after earlier removals; NO_POSITION means the row no longer maps to
                // an item.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final RecycledFile file = items.get(position);
                LinkResolver.restoreRecycled((Activity) context, file, new LinkResolver.ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void obj) {
                        ((Activity) context).setResult(Activity.RESULT_OK);
                        // A successful restore marks the host's result as OK and records a new
                        // list refresh time in AppSettings.
                        new AppSettings(context).updateListRefreshTime();
                        // The entry is looked up again because other removals may have shifted it
                        // while the request ran. indexOf compares with equals, which RecycledFile
                        // does not override, so this is the same object. If it is already gone,
                        // indexOf gives -1, remove throws, and the catch leaves the list
                        // unchanged.
                        int position = items.indexOf(file);
                        try {
                            items.remove(position);
                            notifyItemRemoved(position);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final RecycledFile file = items.get(position);
                LinkResolver.deleteRecycled((Activity) context, file, new LinkResolver.ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void obj) {
                        // Same re-lookup as for restore; unlike restore, a delete does not set a
                        // result on the host.
                        int position = items.indexOf(file);
                        try {
                            items.remove(position);
                            notifyItemRemoved(position);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Shows name, path and remaining days in a dialog with a single button that only
                // closes it.
                RecycledFile file = items.get(position);
                new AlertDialog.Builder(RecycledFileAdapter.this.context)
                        .setTitle("文件信息")
                        .setMessage("名称：" + file.getName()
                                + "\n路径：" + file.getPath()
                                + "\n剩余：" + file.getLeftTime() + "天")
                        .setPositiveButton("好", null)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat the
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descView;
        ImageView iconView;
        TextView deleteButton;
        TextView restoreButton;
        View rootView;

        public ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.recycler_bin_filename);
            descView = v.findViewById(R.id.recycler_bin_filedesc);
            iconView = v.findViewById(R.id.recycler_bin_icon);
            deleteButton = v.findViewById(R.id.recycler_bin_delete);
            restoreButton = v.findViewById(R.id.recycler_bin_restore);
            rootView = v.findViewById(R.id.recycler_bin_root);
        }
    }
}
