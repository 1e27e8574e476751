/*
 * Turns a list of archive entries into RecyclerView rows, followed by one hint row that is always
 * last. View type 1 covers positions inside items and type 2 the single position after them, which
 * is why getItemCount is the item count plus one. addItems gives each new entry a full path under
 * the current folder and prepends a back-to-parent row when the list is empty. Row taps go to the
 * OnItemActionListener: folder rows report their path, and unzip buttons report the entry.
 */
package com.pelririo.main.baiduyundownload.unzip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.unzip.model.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemActionListener {
        void onFolderClick(String path);

        void onUnzipClick(FileItem fileItem);
    }

    private List<FileItem> items = new ArrayList<>();
    private String hint = "";
    private Context context;
    private OnItemActionListener listener;

    public FileAdapter(Context context, OnItemActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // getItemViewType yields only 1 (entry row) or 2 (hint row).
        switch (viewType) {
            case 1:
                holder = new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_unzip_item, null));
                break;
            case 2:
                holder = new HintViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_bottom, null));
                break;
        }
        return holder;
    }

    /**
     * A null list changes nothing and does not notify. The back row is added only when the list is
     * empty, which is after clear on page 1, and only when getParentPath returns non-null. Each
     * entry's path is built from currentPath, e.g. "a.txt" in "/docs" becomes "/docs/a.txt".
     */
    public void addItems(List<FileItem> fileItems, String currentPath) {
        if (fileItems != null) {
            if (items.size() == 0) {
                String parentPath = StringUtils.getParentPath(currentPath);
                if (parentPath != null) {
                    items.add(new FileItem(parentPath));
                }
            }
            for (FileItem fileItem : fileItems) {
                fileItem.updatePath(currentPath);
                items.add(fileItem);
            }
            notifyDataSetChanged();
        }
    }


    /**
     * Notifies the whole set because the hint is drawn by the last row, not stored in items.
     */
    public void setHint(String hint) {
        this.hint = hint;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final FileItem fileItem = items.get(position);
            itemViewHolder.nameView.setText(fileItem.getName());
            itemViewHolder.sizeView.setText(fileItem.getSizeText());
            itemViewHolder.iconView.setImageResource(fileItem.getIconRes());
            // The back row hides its unzip button with INVISIBLE, so the button keeps its space
            // and the rows stay aligned.
            itemViewHolder.unzipButton.setVisibility(fileItem.isBack() ? View.INVISIBLE : View.VISIBLE);
            itemViewHolder.unzipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUnzipClick(fileItem);
                }
            });
            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only directories navigate, including the back row, which is marked as a
                    // directory; taps on file rows do nothing.
                    if (fileItem.isDir()) {
                        listener.onFolderClick(fileItem.getPath());
                    }
                }
            });

        } else if (holder instanceof HintViewHolder) {
            HintViewHolder hintViewHolder = (HintViewHolder) holder;
            hintViewHolder.hintView.setText(hint);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the hint, present even when items is empty.
        return items.size() + 1;
    }


    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        TextView unzipButton;
        LinearLayout rootView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            unzipButton = itemView.findViewById(R.id.unzip_item_unzip_btn);
            nameView = itemView.findViewById(R.id.unzip_filename);
            sizeView = itemView.findViewById(R.id.unzip_size);
            iconView = itemView.findViewById(R.id.unzip_item_icon);
            rootView = itemView.findViewById(R.id.unzip_root_container);
        }
    }

    static class HintViewHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        public HintViewHolder(View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.home_bottom_hint);
        }
    }
}
