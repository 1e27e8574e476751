/*
 * Backs the file browser list or grid. setData replaces the rows, and onBindViewHolder wires each
 * row's clicks to open folders through OnSelectionListener, open files in FileDetailActivity, or
 * toggle multi-select. Selection state lives on the CloudFile objects themselves. Every change
 * reaches the listener as a fresh count, and mode switches are reported separately. The layout
 * manager seen at attach time sets the item layout, the thumbnail variant and the footer span, and
 * thumbnail loading keeps two counters that can ask AppSettings to update its list refresh time.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.ActivityOptionsCompat;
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
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.FileDetailActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File list with one trailing footer row. When a parent path exists, index 0 holds an entry built
 * from it, recognised elsewhere by hasNoServerMtime(). "Selected" throughout this class means
 * isSelected() is true.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CloudFile> items = new ArrayList<CloudFile>();
    private Context context;
    /**
     * Divided by 1000 before TimeFormatter formats it in the footer. A value of 0, which
     * clearItems sets, blanks the footer text.
     */
    private long lastUpdateTime;
    private OnSelectionListener listener;
    private boolean multiSelectMode = false;
    private DisplayImageOptions displayOptions;
    private boolean thumbnailsEnabled = false;
    /**
     * networkLoads counts thumbnail loads that completed without a disk-cache hit, and ioErrors
     * counts loads that failed with an IO error. onLoadingFailed compares them and resets both
     * when the errors win.
     */
    private int networkLoads = 0;
    private int ioErrors = 0;
    /**
     * Set only in onAttachedToRecyclerView. It selects view type 4 over 2, and the thumbnail
     * variant passed to getThumbUrl.
     */
    private boolean gridMode = false;

    public HomeAdapter(Context context) {
        this.context = context;
        loadThumbnailSetting();

        // Thumbnails are cached on disk as well as in memory, which is what lets the disk-cache
        // probe in onBindViewHolder find ones loaded earlier.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    public void loadThumbnailSetting() {
        thumbnailsEnabled = new AppSettings(context).shouldLoadThumb();
    }

    /**
     * A null list is ignored and the old rows stay. Otherwise the list is cleared first, so
     * addHeader sees it empty and can insert the parent entry. Multi-select is switched off before
     * the new items arrive, which reports the selection count and the mode change.
     */
    public void setData(long updateTime, String currentPath, List<CloudFile> items) {
        if (items == null)
            return;

        this.items.clear();
        this.lastUpdateTime = updateTime;
        addHeader(currentPath);
        setMultiSelectMode(false);

        addItems(items);
    }

    public void addHeader(String currentPath) {
        // Adds an entry for the parent path when the list is empty
        if (this.items.size() != 0) {
            return;
        }

        // When getParentPath returns null, no entry is added and index 0 is then a real item.
        String parentPath = StringUtils.getParentPath(currentPath);
        if (parentPath != null) {
            items.add(new CloudFile(parentPath));
        }
    }

    /**
     * Appends in order and refreshes only when something was added. setData uses it, and it can
     * also be called alone to extend the current list.
     */
    public void addItems(List<CloudFile> items) {
        if (items != null && items.size() != 0) {
            for (CloudFile file : items) {
                this.items.add(file);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2:
                return new HomeItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_item, null));
            case 3:
                return new HomeBottomViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_bottom, null));
            case 4:
                return new HomeItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_item_grid, null));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is type 3; items are type 4 in grid mode and type 2 otherwise. The type is
        // worked out on every call, so a mode change shows on the next rebind.
        return (position >= items.size()) ? 3 : (gridMode ? 4 : 2);
    }

    /**
     * Returns true when it used the back press. It first leaves multi-select and clears every
     * selection if that mode is on; otherwise it navigates to the parent entry at index 0 through
     * the listener. It returns false when the list is empty, has no parent entry at index 0, or
     * has no listener, leaving the press to the caller.
     */
    public boolean handleBack() {
        if (multiSelectMode) {
            setMultiSelectMode(false);

            for (CloudFile file : items) {
                file.setSelected(false);
            }
            // The count is reported again after the clear, because setMultiSelectMode already sent
            // the count from before it.
            notifySelectionChanged();
            notifyDataSetChanged();
            return true;
        } else if (items.size() == 0) {
            return false;
        } else if (items.get(0).hasNoServerMtime() && listener != null) {
            listener.onPathSelected(items.get(0).getPath());
            return true;
        }
        else {
            return false;
        }
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Every mode change sends both the current count and the new mode to the listener, when one is
     * set.
     */
    private void setMultiSelectMode(boolean enable) {
        multiSelectMode = enable;
        notifySelectionChanged();
        if (listener != null) {
            listener.onMultiSelectChanged(enable);
        }
    }

    private int countSelected() {
        int selectCount = 0;
        for (CloudFile file : items) {
            selectCount = file.isSelected() ? selectCount + 1 : selectCount;
        }
        return selectCount;
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionCountChanged(countSelected());
        }
    }

    /**
     * Each selected file is serialised by parsing its toString() as a JSON object. A file whose
     * text does not parse has its stack trace printed and is left out of the array.
     */
    public JSONArray getSelectedAsJson() {
        JSONArray array = new JSONArray();
        for (CloudFile file : items) {
            if (file.isSelected()) {
                try {
                    JSONObject object = new JSONObject(file.toString());
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Returns false when nothing is selected; otherwise true as soon as a selected file's
     * isLargeFile() holds.
     */
    public boolean hasSelectedLargeFile() {
        List<CloudFile> selected = getSelectedItems();
        if (selected == null || selected.size() == 0) {
            return false;
        }

        for (CloudFile file : selected) {
            if (file.isLargeFile()) {
                return true;
            }
        }
        return false;
    }

    public List<CloudFile> getSelectedItems() {
        List<CloudFile> results = new ArrayList<CloudFile>();
        for (CloudFile file : items) {
            if (file.isSelected()) {
                results.add(file);
            }
        }
        return results;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HomeBottomViewHolder) {
            ((HomeBottomViewHolder)holder).hintView.setText(
                    (lastUpdateTime == 0) ? "" : "列表更新于" + TimeFormatter.formatTime(lastUpdateTime / 1000));
        }
        else if (holder instanceof HomeItemViewHolder) {
            final HomeItemViewHolder viewHolder = (HomeItemViewHolder)holder;
            final CloudFile cloudFile = items.get(position);
            viewHolder.nameView.setText(cloudFile.getDisplayName());

            // With an empty size text the line holds only the display time; otherwise it is size,
            // a space, then time.
            String sizeText = cloudFile.getSizeText(context);
            viewHolder.timeView.setText(sizeText.equals("") ? cloudFile.getDisplayTime() :
                    (sizeText + " " + cloudFile.getDisplayTime()));

            // The static icon goes in first so a recycled view never shows the previous file's
            // thumbnail. The URL is stored as the tag so a late callback can tell whether this
            // view still belongs to that file.
            viewHolder.iconView.setImageResource(cloudFile.getIconResId());
            viewHolder.iconView.setTag(cloudFile.getThumbUrl(!gridMode));
            if (thumbnailsEnabled && !cloudFile.getThumbUrl(!gridMode).equals("")) {
                // The disk cache is probed before loading so a completed load can be counted as a
                // network load or a cache hit. Any exception from the probe counts as not on disk.
                boolean onDisk = false;
                try {
                    File test = ImageLoader.getInstance().getDiskCache().get(cloudFile.getThumbUrl(!gridMode));
                    if (test != null && test.exists()) {
                        onDisk = true;
                    }
                } catch (Exception e) {
                    onDisk = false;
                }

                final boolean found = onDisk;
                // loadImage is used instead of displayImage, so the bitmap is applied by hand
                // below, only after the tag check.
                ImageLoader.getInstance().loadImage(cloudFile.getThumbUrl(!gridMode), displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String url, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String url, View view, FailReason fr) {
                        // Only IO errors count; other failure types return without touching the
                        // counters.
                        if (fr.getType().equals(FailReason.FailType.IO_ERROR)) {
                            ioErrors++;
                        }
                        else {
                            return;
                        }

                        // This fires once errors pass 10 and also outnumber network loads. For
                        // example, 11 errors against 5 loads calls updateListRefreshTime and
                        // zeroes both counters; 11 errors against 12 loads does not.
                        if (ioErrors > 10 && ioErrors > networkLoads) {
                            new AppSettings(context).updateListRefreshTime();
                            ioErrors = 0;
                            networkLoads = 0;
                        }
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        // networkLoads counts completed loads whose file was not found on disk before
                        // loading.
                        if (!found) {
                            networkLoads++;
                        }
                        // Skips the bitmap if the view has since been rebound to a file with a
                        // different thumbnail URL.
                        if (uri.equals(viewHolder.iconView.getTag())) {
                            viewHolder.iconView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String url, View view) {
                    }
                });
            }

            // The parent entry gets no check box.
            if (cloudFile.hasNoServerMtime()) {
                viewHolder.checkView.setVisibility(View.GONE);
            } else {
                viewHolder.checkView.setVisibility(View.VISIBLE);

                // In multi-select the box only shows state: its listener is cleared and it is made
                // non-clickable, while toggling is done by the container's click handler.
                if (multiSelectMode) {
                    viewHolder.checkView.setImageDrawable(cloudFile.isSelected() ?
                            DrawableUtils.getDrawable(context, R.drawable.ic_check_on_primary)
                            :
                            DrawableUtils.tintDrawable(context, R.drawable.ic_check_on, Color.parseColor("#11000000")));
                    viewHolder.checkView.setOnClickListener(null);
                    viewHolder.checkView.setClickable(false);
                } else {
                    viewHolder.checkView.setImageResource(R.drawable.btn_multiselect);
                    viewHolder.checkView.setClickable(true);
                    // Outside multi-select the box is a shortcut that enters the mode with this
                    // file already selected.
                    viewHolder.checkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMultiSelectMode(true);
                            cloudFile.setSelected(true);
                            notifySelectionChanged();
                            notifyDataSetChanged();
                        }
                    });
                }
            }

            // A long press enters multi-select if needed and toggles this file. A second long
            // press on the same file therefore deselects it while staying in the mode.
            viewHolder.containerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setMultiSelectMode(true);
                    cloudFile.setSelected(!cloudFile.isSelected());
                    notifySelectionChanged();
                    notifyDataSetChanged();
                    return true;
                }
            });

            viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelectMode) {
                        cloudFile.setSelected(!cloudFile.isSelected());
                        // Deselecting the last selected file leaves multi-select automatically.
                        if (countSelected() == 0) {
                            setMultiSelectMode(false);
                        }
                        notifySelectionChanged();
                        notifyDataSetChanged();
                        return;
                    }

                    // Folders are handed to the listener by path. Files open FileDetailActivity
                    // for a result with REQUEST_UPDATE, using the context cast to Activity.
                    if (cloudFile.isDir()) {
                        if (listener != null)
                            listener.onPathSelected(cloudFile.getPath());
                    } else {
                        Intent intent = FileDetailActivity.launch(context, cloudFile);
                        // The shared-element transition needs API 21, and is used only when the
                        // launch intent targets a class whose short name ends with
                        // FileDetailActivity. Otherwise the Activity starts without it.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                                intent.getComponent().getShortClassName().endsWith("FileDetailActivity")) {
                            // Apply activity transition with shared element
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context,
                                    viewHolder.iconView, "file_thumb");
                            ((Activity) context).startActivityForResult(intent, FallbackActivity.REQUEST_UPDATE, options.toBundle());
                        } else {
                            ((Activity) context).startActivityForResult(intent, FallbackActivity.REQUEST_UPDATE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so the footer shows even with no items.
        return items.size() + 1;
    }

    /**
     * Counts items without the parent entry, then puts a leading '>' before nonzero multiples of
     * 100. For example, 200 gives ">200" followed by the unit character, 150 gives "150", and 0
     * gives "0".
     */
    public String getItemCountText() {
        int itemCount = items.size();
        if (itemCount == 0) {

        } else if (items.get(0).hasNoServerMtime()) {
            itemCount--;
        }
        String prefix = (itemCount == 0 || itemCount % 100 != 0) ? "" : ">";
        return prefix + itemCount + "个";
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            gridMode = true;
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)lm;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The footer spans a full grid row; every item takes one cell.
                    return getItemViewType(position) == 3 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
        else {
            gridMode = false;
        }
    }

    private static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        TextView timeView;
        ImageView checkView;
        LinearLayout containerView;

        HomeItemViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.home_item_name);
            iconView = view.findViewById(R.id.home_item_icon);
            timeView = view.findViewById(R.id.home_item_time);
            checkView = view.findViewById(R.id.home_item_multi_select);
            containerView = (LinearLayout)view.findViewById(R.id.home_item_container);
        }
    }

    private static class HomeBottomViewHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        HomeBottomViewHolder(View view) {
            super(view);
            hintView = view.findViewById(R.id.home_bottom_hint);
        }
    }

    public interface OnSelectionListener {
        void onSelectionCountChanged(int count);
        void onPathSelected(String cloudPath);
        void onMultiSelectChanged(boolean multiSelect);
    }

    /**
     * Also resets the update time, which blanks the footer text on the next bind.
     */
    public void clearItems() {
        items.clear();
        lastUpdateTime = 0;
        notifyDataSetChanged();
    }

    /**
     * Counts the run of folders from the top and stops at the first non-folder: [folder, folder,
     * file, folder] gives 2.
     */
    public int countLeadingFolders() {
        int count = 0;
        for (CloudFile file : items) {
            if (file.isDir()) {
                count++;
            }
            else {
                break;
            }
        }
        return count;
    }

    public void selectAll() {
        // Sets the field directly, so the listener gets the new count but no onMultiSelectChanged
        // call.
        multiSelectMode = true;
        for (CloudFile file : items) {
            file.setSelected(true);
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public boolean hasSelectedFolder() {
        for (CloudFile file : items) {
            if (file.isDir() && file.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGapInSelection() {
        // These start values leave lastSel below firstSel when nothing is selected, and equal to
        // it when one item is, so both cases return false below.
        int lastSel = Integer.MIN_VALUE;
        int firstSel = Integer.MAX_VALUE;
        for (int i = 0;i < items.size();i++) {
            CloudFile file = items.get(i);
            if (file.isSelected()) {
                if (i > lastSel) {
                    lastSel = i;
                }
                if (i < firstSel) {
                    firstSel = i;
                }
            }
        }
        if (lastSel <= firstSel) {
            return false;
        }

        // True if an unselected item lies between the first and last selected ones
        for (int k = firstSel + 1;k < lastSel;k++) {
            // Selections at 1 and 4 with item 2 unselected give true; 1, 2, 3 and 4 all selected
            // give false.
            if (k >= 0 && k < items.size() && !items.get(k).isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects every row between the first and last selected rows, both included: selections at 1
     * and 4 also select 2 and 3. With fewer than two rows selected, nothing changes.
     */
    public void selectGap() {
        int lastSel = Integer.MIN_VALUE;
        int firstSel = Integer.MAX_VALUE;
        for (int i = 0;i < items.size();i++) {
            CloudFile file = items.get(i);
            if (file.isSelected()) {
                if (i > lastSel) {
                    lastSel = i;
                }
                if (i < firstSel) {
                    firstSel = i;
                }
            }
        }

        if (lastSel <= firstSel || firstSel < 0 || lastSel < 0 || firstSel >= items.size() || lastSel >= items.size()) {
            return;
        }

        for (int k = firstSel;k <= lastSel;k++) {
            items.get(k).setSelected(true);
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    /**
     * Same leading isDir() run as countLeadingFolders. It is always false while multi-select is
     * active.
     */
    public boolean isLeadingCountAbove(int count) {
        int selCount = 0;
        for (CloudFile file : items) {
            if (file.isDir()) {
                selCount++;
            }
            else {
                break;
            }
        }
        // With 3 leading folders, a count of 2 gives true and a count of 3 gives false.
        return (selCount > count && !multiSelectMode);
    }
}
