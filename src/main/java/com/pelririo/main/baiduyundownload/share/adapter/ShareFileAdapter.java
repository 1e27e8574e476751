/*
 * Feeds a RecyclerView with the cloud files of a share plus one trailing hint row, in list or grid
 * form, and tracks which files the user has ticked. Callers push data through updateItems and
 * setBottomHint, and both request a full redraw. onAttachedToRecyclerView decides list versus
 * grid, and getItemViewType then maps each position to a layout. Taps on directories go to the
 * OnItemClickListener, while other taps flip the file's selected flag in place. getSelectedItems
 * and getSummaryName later read those flags and the list order.
 */
package com.pelririo.main.baiduyundownload.share.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ShareFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Thumbnail preference read by loadSettings; it is only consulted while binding, so a change
     * shows up on the next bind.
     */
    private boolean showThumbnail;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Backing rows; the adapter always reports one more position than this list holds, for the
     * bottom hint row.
     */
    private List<CloudFile> items = new ArrayList<>();
    /**
     * Set in onAttachedToRecyclerView and read by getItemViewType to choose the grid layout over
     * the list layout.
     */
    private boolean gridMode = false;
    private String bottomHint = "";
    /**
     * Shared image loader options that cache thumbnails in memory and on disk, so rebinding a row
     * does not refetch its image.
     */
    private DisplayImageOptions displayOptions;

    public ShareFileAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;

        // Must run after context is assigned, since AppSettings is built from it.
        loadSettings();

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

    }

    /**
     * Appends newItems to the list. With reset, the list is emptied first, and a non-null summary
     * becomes the first row as a CloudFile built from that text. A redraw is only requested when
     * newItems is non-null, so a reset with null newItems does not itself notify the RecyclerView.
     */
    public void updateItems(List<CloudFile> newItems, boolean reset, String summary) {
        if (reset) {
            items.clear();
            if (summary != null) {
                items.add(new CloudFile(summary));
            }
        }

        if (newItems != null) {
            for (CloudFile item : newItems) {
                items.add(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the RecyclerView, so the rows on screen stay until the next notify.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Collects every item whose isSelected() is true, the same flag the tap handlers flip through
     * setSelected. Returns a new list, which is empty when nothing matches.
     */
    public List<CloudFile> getSelectedItems() {
        List<CloudFile> list = new ArrayList<>();
        for (CloudFile item : items) {
            if (item.isSelected()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Builds a label from the first item whose server mtime is non-zero. Example: for items
     * [summary (mtime 0), A (mtime 5), B], the loop stops at A with index 2. Since the size 3 is
     * greater than 2, the result is A's display name followed by the multi-file suffix.
     */
    public String getSummaryName() {
        // 使用第一个 serverMtime 不为 0 的条目名称
        int index = 0;
        CloudFile firstNonFolder = null;
        // The loop stops once the candidate has a non-zero mtime. If no item has one, it runs to
        // the end and keeps the last item, leaving index equal to the size, so no suffix is added.
        while (items.size() > index && (firstNonFolder == null || firstNonFolder.getServerMtime() == 0)) {
            firstNonFolder = items.get(index);
            index++;
        }

        String folder;
        // Only reached with an empty list, in which case the fixed fallback label is used.
        if (firstNonFolder == null) {
            folder = "若干文件";
        } else {
            folder = firstNonFolder.getDisplayName();
        }

        if (items.size() > index) {
            // 后面还有条目时追加后缀
            folder += "等多个文件";
        }

        return folder;
    }

    /**
     * Can be called again to pick up a changed setting; it does not redraw by itself.
     */
    public void loadSettings() {
        AppSettings settings = new AppSettings(context);
        this.showThumbnail = settings.shouldLoadThumb();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Codes are 1 for a list row, 2 for the bottom hint and 3 for a grid row, matching
        // getItemViewType. Any other code returns null, and getItemViewType never produces one.
        switch (viewType) {
            case 1:
                return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.activity_share_save_item2, null));
            case 2:
                return new BottomHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_bottom, null));
            case 3:
                return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.activity_share_save_item_grid, null));
            default:
                break;
        }
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The layout manager is read at attach time, so it has to be set on the RecyclerView
        // before this adapter for grid detection to work.
        super.onAttachedToRecyclerView(recyclerView);
        // 检测如果布局是 GridLayoutManager, 为 item 设置对应格式
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            gridMode = true;
            final GridLayoutManager gridLayout = (GridLayoutManager) layoutManager;
            gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // position 表示第几个 item
                    if (getItemViewType(position) == 2) {
                        // 底部提示占满整行
                        return gridLayout.getSpanCount();
                    } else {
                        // 表示占一格宽度，如果这里返回 2，则是占两格宽度
                        return 1;
                    }
                }
            });
        } else {
            gridMode = false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the last item is the bottom hint; with an empty list, position 0 is
        // that row.
        if (position >= items.size()) {
            return 2;
        } else if (gridMode) {
            return 3;
        } else {
            return 1;
        }
    }

    public void selectAll() {
        // all items selected
        for (CloudFile item : items) {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int itemIndex) {
        if (holder instanceof ItemHolder) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            final CloudFile file = items.get(itemIndex);
            itemHolder.nameView.setText(file.getDisplayName());
            String sizeText = file.getSizeText(context);
            // Size text and time are joined by a space; when the size text is empty, only the time
            // shows.
            itemHolder.timeView.setText(sizeText.equals("") ? file.getDisplayTime() : (sizeText + " " + file.getDisplayTime()));
            // The type icon is set first, so a recycled row does not keep another file's thumbnail
            // while its own image loads or when thumbnails are off.
            itemHolder.iconView.setImageResource(file.getIconResId());
            // The tag records which URL this row now wants. The load callback compares against it,
            // so a late result for a row that was since rebound is dropped.
            itemHolder.iconView.setTag(file.getThumbUrl1());

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Directories open through the listener; any other file toggles its selection,
                    // and the whole list redraws to update the check mark.
                    if (file.isDir()) {
                        listener.onItemClick(file);
                    } else {
                        file.setSelected(!file.isSelected());
                        notifyDataSetChanged();
                    }
                }
            });

            // Thumbnails are fetched only when the setting allows them and the file has a URL. The
            // bitmap is applied by hand in onLoadingComplete rather than bound to the view.
            if (showThumbnail && !file.getThumbUrl1().equals("")) {
                ImageLoader.getInstance().loadImage(file.getThumbUrl1(), displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (imageUri.equals(itemHolder.iconView.getTag())) {
                            itemHolder.iconView.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }


            // INVISIBLE, unlike GONE, keeps the check box's space in the row layout.
            if (file.hasNoServerMtime()) {
                itemHolder.checkView.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.checkView.setVisibility(View.VISIBLE);
                itemHolder.checkView.setImageDrawable(file.isSelected() ? DrawableUtils.getDrawable(context, R.drawable.ic_check_on_primary) :
                        DrawableUtils.tintDrawable(context, R.drawable.ic_check_on, Color.parseColor("#11000000")));

                // The check box toggles selection the same way a row tap does, but here
                // directories can be selected too.
                itemHolder.checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        file.setSelected(!file.isSelected());
                        notifyDataSetChanged();
                    }
                });
            }

        } else if (holder instanceof BottomHolder) {
            BottomHolder bottomHolder = (BottomHolder) holder;
            bottomHolder.hintView.setText(bottomHint);
        }
    }

    /**
     * Text for the trailing row; setting it redraws every row.
     */
    public void setBottomHint(String hint) {
        this.bottomHint = hint;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The +1 is the bottom hint row, which is present even when items is empty.
        return items.size() + 1;
    }

    /**
     * Receives directory taps only; taps on other files are handled as selection inside the
     * adapter.
     */
    public interface OnItemClickListener {
        void onItemClick(CloudFile file);
    }

    private static class BottomHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        BottomHolder(View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.home_bottom_hint);
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        TextView timeView;
        ImageView checkView;
        LinearLayout container;

        ItemHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.home_item_name);
            iconView = itemView.findViewById(R.id.home_item_icon);
            timeView = itemView.findViewById(R.id.home_item_time);
            checkView = itemView.findViewById(R.id.home_item_multi_select);
            container = itemView.findViewById(R.id.home_item_container);
        }
    }
}
