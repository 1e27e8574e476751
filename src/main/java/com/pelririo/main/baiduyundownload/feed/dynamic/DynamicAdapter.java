/*
 * Adapts a mixed list of FeedItem entries and Advertisement objects into RecyclerView rows, using
 * one holder class and one of two layouts for both kinds. The grid flag is read from the attached
 * layout manager and alone picks the view type, so every row shares one type at a time. Binding
 * fills text and images through the shared ImageLoader singleton. For feed rows it also sets
 * click, long-click and context-menu listeners. For ad rows it passes the ad to DRAgent and
 * removes the feed listeners a recycled holder may still carry. handleMenuItem maps a chosen menu
 * item back to its feed through the adapter position.
 */
package com.pelririo.main.baiduyundownload.feed.dynamic;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareMenuHelper;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.luomi.lm.ad.Advertisement;
import com.luomi.lm.ad.DRAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 分享文件信息及广告列表
     */
    private List<Object> items = new ArrayList<>();

    /**
     * 是否是grid布局管理器, 若list则为false，默认list.
     */
    private boolean grid = false;

    /**
     * Must be an AppCompatActivity, because a feed row's click casts it to start
     * ShareSaveFileActivity for a result.
     */
    private Context context;
    /**
     * Builds each feed row's context-menu listener while binding, and later resolves the chosen
     * item in handleMenuItem.
     */
    private ShareMenuHelper menuHelper;

    /**
     * Both option sets cache in memory and on disk. Avatars are drawn through a
     * CircleBitmapDisplayer and covers through a SimpleBitmapDisplayer.
     */
    DisplayImageOptions coverOptions;
    DisplayImageOptions avatarOptions;
    /**
     * Receives avatar taps on feed rows; ad rows never call it.
     */
    ItemClickListener listener;

    /**
     * The menu item's id is read as an adapter position, matching the position given to
     * createContextMenuListener at bind time. If that position holds no FeedItem, the method
     * returns false without calling menuHelper.
     */
    public boolean handleMenuItem(MenuItem item) {
        FeedItem feed = getFeedItem(item.getItemId());
        if (feed != null) {
            return menuHelper.handleMenuAction(item.getGroupId(),
                    item.getOrder(), feed.getShareId(),
                    feed.getUserKey(), feed.getShortUrl(), feed.getTitle());
        }
        return false;
    }

    /**
     * Returns null for a negative or out-of-range position, a null entry or a non-feed entry such
     * as an Advertisement, so callers can probe neighbours like position - 1 without checking
     * bounds.
     */
    public FeedItem getFeedItem(int position) {
        FeedItem item = null;
        if (position >= 0 && position < items.size()) {
            Object info = items.get(position);
            if (info != null) {
                if (info instanceof FeedItem) {
                    item = (FeedItem) info;
                }
            }
        }
        return item;
    }


    public interface ItemClickListener {
        public void onItemClick(FeedItem item);
    }

    public DynamicAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.menuHelper = new ShareMenuHelper(context, 1);
        this.avatarOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer()).build();
        this.coverOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    /**
     * A null or empty list changes nothing and skips notifyDataSetChanged().
     */
    public void addItems(List<?> items) {
        // Items are appended in the given order with no deduplication, so adding the same page
        // twice shows its entries twice.
        if (items != null && items.size() != 0) {
            Iterator<?> it = items.iterator();
            while (it.hasNext()) {
                this.items.add(it.next());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Type 1 inflates the grid row and type 2 the linear row, matching the values returned by
        // getItemViewType.
        switch (viewType) {
            case 1:
                holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_item_grid, null));
                break;

            case 2:
                holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_item_linear, null));
                break;
        }
        return holder;
    }

    // 根据当前布局管理器判断是否为grid布局
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // DynamicFragment calls this again by hand after it swaps layout managers, so that later
        // binds pick the row layout that matches the new manager.
        this.grid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the layout mode, not on the item, so feed and ad rows always
        // share a layout.
        return this.grid ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder itemHolder = (ViewHolder) holder;
            // Entries that are neither FeedItem nor Advertisement leave the holder as it was last
            // bound.
            Object item = this.items.get(position);
            if (item instanceof FeedItem) {
                final FeedItem feed = (FeedItem) item;
                itemHolder.fileNameView.setText(feed.getTitle());
                itemHolder.feedTimeView.setText(feed.getFeedTimeText());
                itemHolder.transferCountView.setText(feed.getShareCount() + "次转存");
                // Cancels any pending load into the recycled cover view before setting the
                // file-type icon, so a thumbnail requested for an earlier item cannot land on this
                // row. The icon stays when no thumbnail is loaded.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(itemHolder.coverView);
                itemHolder.coverView.setImageResource(feed.getIconRes());
                com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                        .displayImage(feed.getAvatarUrl(), new ImageViewAware(itemHolder.avatarView), this.avatarOptions);
                // getThumbUrl returns an empty string for directories and for feeds with no file,
                // so those rows keep the icon.
                if (!feed.getThumbUrl().equals("")) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                            .displayImage(feed.getThumbUrl(), new ImageViewAware(itemHolder.coverView), coverOptions);
                }
                // setOnClickListener also marks the view clickable again, which undoes the
                // setClickable(false) applied when this holder last showed an ad.
                itemHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(feed);
                    }
                });
                // A long press opens the sharer's person page directly, while a tap goes through
                // the fragment's listener.
                itemHolder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        context.startActivity(PersonCenterActivity
                                .launch(context, feed.getUserKey()));
                        return true;
                    }
                });
                itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AppCompatActivity)context).startActivityForResult(ShareSaveFileActivity
                                .launch(context, feed), 1000);
                    }
                });
                // The position is captured at bind time. handleMenuItem later turns it back into a
                // feed through getFeedItem.
                itemHolder.rootView.setOnCreateContextMenuListener(
                        menuHelper.createContextMenuListener(position, true, true));
            } else if (item instanceof Advertisement) {
                final Advertisement ad = (Advertisement) item;
                // An ad shows the time of the row above it. The time is blank when the ad is first
                // in the list or follows another ad.
                FeedItem preItem = getFeedItem(position - 1);
                itemHolder.fileNameView.setText(ad.getWenzi());
                itemHolder.feedTimeView.setText(preItem == null ? "" : preItem.getFeedTimeText());
                String wenzi2 = ad.getWenzi2();
                // The second text is shown only when it is non-null, non-empty and not the literal
                // text "wenzi2".
                itemHolder.transferCountView.setText(wenzi2 == null || wenzi2.equals("") || wenzi2.equals("wenzi2") ? "" : wenzi2);
                // The ad's single image fills both the avatar and the cover.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                        .displayImage(ad.getImgurl(), new ImageViewAware(itemHolder.avatarView), this.avatarOptions);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                        .displayImage(ad.getImgurl(), new ImageViewAware(itemHolder.coverView), coverOptions);
                // Runs on every bind, so scrolling the same ad back into view calls uploadShow
                // again.
                DRAgent.getInstance().uploadShow(context, ad);
                itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The ad click only calls uploadShowCLick; no screen is opened here.
                        DRAgent.getInstance().uploadShowCLick(context, ad);
                    }
                });
                // Holders are recycled, so an ad must drop the context menu and avatar listeners and
                // replace the click listener. Otherwise it would keep those of the feed last bound to this holder.
                itemHolder.rootView.setOnCreateContextMenuListener(null);
                itemHolder.avatarView.setOnClickListener(null);
                itemHolder.avatarView.setOnLongClickListener(null);
                itemHolder.avatarView.setClickable(false);
                itemHolder.avatarView.setLongClickable(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts ads as well as feeds.
        return items.size();
    }

    /**
     * Clearing an already empty list does nothing, including no call to notifyDataSetChanged().
     */
    public void clear() {
        if (items.size() > 0) {
            this.items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Both row layouts are read through the same six ids, since this one holder class serves both
     * view types.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView fileNameView;
        TextView feedTimeView;
        TextView transferCountView;
        ImageView avatarView;
        ImageView coverView;

        ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView.findViewById(R.id.dynamic_item_root);
            this.fileNameView = itemView.findViewById(R.id.dynamic_item_filename);
            this.avatarView = itemView.findViewById(R.id.dynamic_item_avatar);
            this.coverView = itemView.findViewById(R.id.dynamic_item_cover);
            this.feedTimeView = itemView.findViewById(R.id.dynamic_item_feed_time);
            this.transferCountView = itemView.findViewById(R.id.dynamic_item_tran_count);
        }
    }
}
