/*
 * Shows a batch-rename preview list and submits the renames. The constructor turns a JSON array
 * into CloudFile rows. Each bound row shows the current name beside the name renameRule produces,
 * and its remove button drops the row from items. renameAll() then walks the remaining items and
 * sends only the names that would change through LinkResolver.renameFiles. On success it closes
 * the hosting Activity with a result flag asking for the current file list to be updated.
 */
package com.pelririo.main.baiduyundownload.rename.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.rename.model.RenameFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RenameAdapter extends RecyclerView.Adapter<RenameAdapter.RenameViewHolder> {
    /**
     * Working list shared by binding, removal, counting and renaming; removing a row shrinks it,
     * so renameAll() sees only the rows still shown.
     */
    private List<CloudFile> items;
    private Context context;
    /**
     * The same rule drives the preview and renameAll(), so the name that is submitted matches the
     * name the row displayed.
     */
    private RenameFilter renameRule;

    public RenameAdapter(Context context, JSONArray items, RenameFilter renameRule) {
        this.items = new ArrayList<>();

        this.context = context;
        this.renameRule = renameRule;
        if (items != null) {
            // An entry that can't be read or turned into a CloudFile is skipped without notice, so
            // getItemCount() can be smaller than the JSON array's length.
            for (int i = 0; i < items.length(); i++)
                try {
                    this.items.add(new CloudFile(items.getJSONObject(i)));
                } catch (Exception e) {
                }
        }


    }

    /**
     * Sends only the files whose computed name differs from the current one. paths and newNames
     * are parallel: index i of each belongs to the same file. context must be an Activity because
     * of the casts here and in the callback.
     */
    public void renameAll() {
        List<String> paths = new ArrayList<>();
        List<String> newNames = new ArrayList<>();
        for (CloudFile item : items) {
            String origin = item.getDisplayName();
            String dest = renameRule.rename(item.getDisplayName(), item.isDir());
            // Example: with a prefix rule of "x", "a.txt" becomes "xa.txt" and is sent; with no
            // step set, dest equals origin and the file is left out of both lists.
            if (!origin.equals(dest)) {
                paths.add(item.getPath());
                newNames.add(dest);
            }
        }
        // When no file would change, a toast tells the user and no request is made.
        if (paths.size() == 0) {
            Toast.makeText(context, "没有待修改的文件名呢", Toast.LENGTH_SHORT).show();
            return;
        }
        LinkResolver.renameFiles((Activity) context, paths, newNames, new LinkResolver.ResultCallback<String[]>() {
            @Override
            public void onSuccess(String[] result) {
                Toast.makeText(context, "重命名成功", Toast.LENGTH_SHORT).show();
                // Records a list refresh time, then returns RESULT_OK with
                // FLAG_UPDATE_FILES_CURRENT under "flag" and finishes the Activity.
                new AppSettings(context).updateListRefreshTime();
                Activity activity = ((Activity) context);
                Intent data = new Intent();
                data.putExtra("flag", FallbackActivity.FLAG_UPDATE_FILES_CURRENT);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }

            @Override
            public void onError(String msg) {
                // On failure the screen stays open with its list intact, so the user can retry.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public RenameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_rename_item, null);
        return new RenameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RenameViewHolder holder, int position) {
        final CloudFile item = items.get(position);
        holder.originView.setText(item.getDisplayName());
        holder.destView.setText(renameRule.rename(item.getDisplayName(), item.isDir()));
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound position, because earlier
                // removals shift the rows; NO_POSITION, as during a pending layout update, makes
                // the click do nothing.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                items.remove(pos);
                RenameAdapter.this.notifyDataSetChanged();
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RenameViewHolder extends RecyclerView.ViewHolder {
        TextView originView;

        TextView destView;

        ImageView removeButton;

        public RenameViewHolder(View itemView) {
            super(itemView);
            originView = itemView.findViewById(R.id.rename_item_rename_origin);
            destView = itemView.findViewById(R.id.rename_item_rename_dest);
            removeButton = itemView.findViewById(R.id.rename_item_remove);
        }
    }
}
