/*
 * Lists finished downloads in a RecyclerView, loading them off the main thread through
 * DownloadedFile.listDownloaded() in the current sort order. A tap on a row opens its file. In
 * select mode a tap instead toggles a selected flag stored on the DownloadedFile, and
 * getSelectedItems() later collects the flagged files. Outside select mode a long press asks a
 * DownloadCenterActivity host to enter select mode. Changing the mode clears every selection.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.downloaded;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.commen.InstallIntents;

import java.util.ArrayList;
import java.util.List;

public class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.DownloadedViewHolder> {

    private List<DownloadedFile> items;

    private Context context;

    private boolean selectMode;

    private int sortType;

    public DownloadedAdapter(Context context) {
        this.items = new ArrayList<>();
        this.sortType = 0;
        this.context = context;
    }

    /**
     * Returns true only when the sort type actually changes. The list is not reloaded here; the
     * new order takes effect at the next loadItems().
     */
    public boolean setSortType(int sortType) {
        if(this.sortType != sortType) {
            this.sortType = sortType;
            return true;
        } else {
            return false;
        }
    }

    public int getSortType() {
        return sortType;
    }

    public void loadItems() {
        // The listing runs in the background, and onPostExecute swaps in the new list and
        // refreshes the view on the main thread. Until then the adapter shows the old list, which
        // is empty at first.
        new AsyncTask<Void, Void, List<DownloadedFile>>() {
            @Override
            protected List<DownloadedFile> doInBackground(Void... voids) {
                return DownloadedFile.listDownloaded(context, sortType);
            }

            @Override
            protected void onPostExecute(List<DownloadedFile> files) {
                items = files;
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with a null parent, so the row root's layout params are not applied
        // against the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.activity_view_downloaded_item, null);
        return new DownloadedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DownloadedViewHolder holder, int position) {
        final DownloadedFile item = items.get(position);
        holder.fileName.setText(item.getName());
        holder.fileDesc.setText(item.getSize());
        holder.icon.setImageResource(item.getIconResId());
        holder.time.setText(item.getDate());
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The listener is cleared before setChecked() because a recycled holder still carries the
        // listener bound to its previous item. Without this, restoring the checked state would
        // write it onto that other item.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles the flag, then sets the box while its listener is detached, so the
                // callback does not flip the flag a second time.
                if(selectMode) {
                    holder.checkBox.setOnCheckedChangeListener(null);
                    item.setSelected(!item.isSelected());
                    holder.checkBox.setChecked(item.isSelected());
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.setSelected(isChecked);
                        }
                    });
                } else {
                    // Any exception from building or starting the open intent, such as no app
                    // handling the file type, shows a toast instead of crashing.
                    try {
                        context.startActivity(InstallIntents.getOpenFileIntent(context, item.getFile()));
                    } catch (Exception error) {
                        Toast.makeText(context, "未安装能打开该文件的应用", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In select mode a long press toggles like a tap. Otherwise it switches mode only
                // when the context is a DownloadCenterActivity. Returning true consumes the press,
                // so no click follows it.
                if(selectMode) {
                    holder.checkBox.setOnCheckedChangeListener(null);
                    item.setSelected(!item.isSelected());
                    holder.checkBox.setChecked(item.isSelected());
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.setSelected(isChecked);
                        }
                    });
                } else if(context instanceof DownloadCenterActivity) {
                    ((DownloadCenterActivity)context).setSelectMode(true);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every selection is cleared on entering or leaving select mode, and all rows are rebound so
     * the checkboxes show or hide.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        for(DownloadedFile item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for(DownloadedFile item : items) {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the selected items in list order, or returns an empty list when none are selected.
     */
    public List<DownloadedFile> getSelectedItems() {
        List<DownloadedFile> list = new ArrayList<>();
        for(DownloadedFile item : items) {
            if(item.isSelected()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Holds one row's views, looked up once for each created view; root receives the tap and
     * long-press listeners.
     */
    static class DownloadedViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView fileName;
        TextView time;
        TextView fileDesc;
        AppCompatCheckBox checkBox;
        View root;

        DownloadedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.downloaded_icon);
            fileName = itemView.findViewById(R.id.downloaded_filename);
            fileDesc = itemView.findViewById(R.id.downloaded_filedesc);
            time = itemView.findViewById(R.id.downloaded_time);
            checkBox = itemView.findViewById(R.id.downloaded_checkbox);
            root = itemView.findViewById(R.id.downloaded_root);
        }

    }
}
