/*
 * Shows network search results in a RecyclerView as one row per SearchItem, followed by a single
 * footer row holding the hint text and the source switch. Tapping a row, or choosing a
 * context-menu action through openItemFromMenu, first resolves the item's link, then resolves that
 * link into ShareInfo, and finally opens the save screen or passes the share to ShareMenuHelper.
 * The busy flag allows only one such two-step resolution at a time, and every callback clears it.
 * Callers fill the list with addItems, empty it with clear and set the footer text with setHint,
 * which hasMore also reads.
 */
package com.pelririo.main.baiduyundownload.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareMenuHelper;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.search.sources.SearchItem;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;

import java.util.ArrayList;
import java.util.List;

public class NetSearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Result rows in display order; the footer is not stored here but is counted after them by
     * getItemCount.
     */
    private List<SearchItem> items = new ArrayList<>();
    /**
     * True while a link is being resolved; both the tap path and the menu path refuse new work
     * until a callback clears it.
     */
    private boolean busy = false;
    private Context context;
    /**
     * Counts errors containing the link-format message, across all items, until showError hands
     * off to the listener and resets it.
     */
    private int errorCount = 0;
    private SearchFooterListener listener;
    private ShareMenuHelper menuHelper;
    /**
     * Footer text set by the caller; while it is empty the footer falls back to the HTML hint
     * built from the current search source.
     */
    private String hint = "";

    public NetSearchResultAdapter(Context context, SearchFooterListener listener) {
        this.context = context;
        this.listener = listener;
        menuHelper = new ShareMenuHelper(context, 0);
    }

    /**
     * Runs a context-menu action for a row: the menu item's id is used as the index into items,
     * and its order is passed on as the action to ShareMenuHelper. The id is used without a bounds
     * check, so it must be a valid row position.
     */
    public void openItemFromMenu(MenuItem item) {
        if (busy) {
            Toast.makeText(context, "正在打开其他文件呢，慢慢来..", Toast.LENGTH_SHORT).show();
            return;
        }
        final int order = item.getOrder();
        busy = true;
        final SearchItem searchItem = items.get(item.getItemId());
        searchItem.resolveLink((Activity) context, new SearchItem.LinkCallback() {
            @Override
            public void onLink(String link) {
                // Second step: the link from the item is turned into share identifiers. Both
                // outcomes clear busy so later taps work again.
                LinkResolver.resolveShareUrl((Activity) context, link, new LinkResolver.ShareResolvedCallback() {
                    @Override
                    public void onShareResolved(ShareInfo shareInfo) {
                        busy = false;
                        menuHelper.handleMenuAction(0, order, shareInfo.getShareId(), shareInfo.getUk(),
                                shareInfo.getSurl(), searchItem.getTitle());
                    }

                    @Override
                    public void onError(String error) {
                        busy = false;
                        showError(error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                busy = false;
                showError(error);
            }
        });
    }

    /**
     * Toasts every error. Link-format errors are counted, and the fourth one (the count goes 1, 2,
     * 3, 4, and 4 > 3) resets the count and calls onSourceClick so the user can pick another
     * source.
     */
    private void showError(String error) {
        if (error.contains("链接格式不正确")) errorCount++;
        if (errorCount > 3) {// 多次链接格式错误后交给来源监听处理
            errorCount = 0;
            if (listener != null)
                listener.onSourceClick();
        }
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null instead of throwing for positions outside the result rows, including the footer
     * position.
     */
    public SearchItem getItem(int pos) {
        if (pos < 0 || pos >= items.size()) return null;
        return items.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Type 2 is a result row and type 3 the footer, matching getItemViewType; any other type
        // yields null. Views are inflated without a parent.
        switch (viewType) {
            case 2:
                View viewItem = LayoutInflater.from(context).inflate(R.layout.activity_search_fragment_net_item, null);
                holder = new ItemViewHolder(viewItem);
                break;
            case 3:
                viewItem = LayoutInflater.from(context).inflate(R.layout.activity_search_fragment_net_bottom, null);
                holder = new FooterViewHolder(viewItem);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final SearchItem item = items.get(position);
            itemHolder.bind(item);
            itemHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) {
                        Toast.makeText(context, "正在打开其他文件呢，慢慢来..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    busy = true;
                    item.resolveLink((Activity) context, new SearchItem.LinkCallback() {
                        @Override
                        public void onLink(String link) {
                            LinkResolver.resolveShareUrl((Activity) context, link, new LinkResolver.ShareResolvedCallback() {
                                @Override
                                public void onShareResolved(ShareInfo info) {
                                    busy = false;
                                    // Launch failures are caught and shown as a toast instead of
                                    // crashing; busy was already cleared above.
                                    try {
                                        context.startActivity(ShareSaveFileActivity.launch(context, info));
                                    } catch (Exception e) {
                                        Toast.makeText(context, "无法启动转存对话框，请检查系统拦截设置", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(String err) {
                                    busy = false;
                                    showError(err);
                                }
                            });
                        }

                        @Override
                        public void onError(String err) {
                            busy = false;
                            showError(err);
                        }
                    });
                }
            });
            // Each bind sets a fresh context-menu listener for this position, so a recycled view
            // does not keep the previous row's position.
            itemHolder.containerView.setOnCreateContextMenuListener(menuHelper.createContextMenuListener(position, true, true));
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            SearchSourceSettings settings = new SearchSourceSettings(context);
            // The hint resource takes three format arguments: domain, source name and domain
            // again. Settings are read on every bind, so a changed source shows up on the next
            // refresh.
            String sourceHintHtml = String.format(context.getString(R.string.search_net_hint), settings.getDomain(), settings.getSourceName(), settings.getDomain());
            // API 24 and above use the overload that takes a flag; older versions only have the
            // single-argument form.
            Spanned sourceHint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(sourceHintHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(sourceHintHtml);
            // A non-empty caller hint replaces the source hint; LinkMovementMethod below makes
            // links in the HTML clickable.
            footerHolder.hintView.setText(hint != null && !hint.equals("") ? hint : sourceHint);
            footerHolder.hintView.setMovementMethod(LinkMovementMethod.getInstance());
            footerHolder.hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHintClick();
                }
            });
            footerHolder.sourceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSourceClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so even an empty list shows the footer at position 0.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the last result is the footer; with 5 results, position 5 returns 3.
        if (position >= items.size()) return 3;
        else return 2;
    }

    /**
     * Appends to the existing rows and redraws everything; a null list is ignored.
     */
    public void addItems(List<SearchItem> items) {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++)
            this.items.add(items.get(i));
        notifyDataSetChanged();
    }

    /**
     * Does not notify the view, so the old rows stay on screen until the next addItems or setHint
     * call.
     */
    public void clear() {
        items.clear();
    }

    public void setHint(String hint) {
        this.hint = hint;
        notifyDataSetChanged();
    }

    /**
     * True until the caller sets the exact end-of-results hint text; any other hint, including an
     * empty one, means more pages can be loaded.
     */
    public boolean hasMore() {
        return !hint.equals("没有了呢~");
    }

    public interface SearchFooterListener {
        void onHintClick();

        void onSourceClick();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout containerView;
        ImageView iconView;
        TextView filenameView;
        TextView timeView;
        TextView validView;

        ItemViewHolder(View itemView) {
            super(itemView);
            filenameView = itemView.findViewById(R.id.search_net_item_filename);
            timeView = itemView.findViewById(R.id.search_net_item_time);
            validView = itemView.findViewById(R.id.search_net_item_valid);
            iconView = itemView.findViewById(R.id.search_net_item_icon);
            containerView = itemView.findViewById(R.id.search_net_item_container);
        }

        /**
         * Description and kind share one line, joined by a space.
         */
        void bind(SearchItem item) {
            filenameView.setText(item.getTitle());
            timeView.setText(item.getDescription() + " " + item.getKind());
            iconView.setImageResource(item.getIcon());
            // Validity 1 hides the badge, 2 marks the item valid and 3 marks it invalid. Any other
            // value leaves the badge as the recycled view had it.
            switch (item.getValidity()) {
                case 1:
                    validView.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    validView.setVisibility(View.VISIBLE);
                    validView.setText("有效");
                    validView.setEnabled(true);
                    break;
                case 3:
                    validView.setVisibility(View.VISIBLE);
                    validView.setText("失效");
                    validView.setEnabled(false);
                    break;
            }
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView sourceView;
        TextView hintView;

        FooterViewHolder(View itemView) {
            super(itemView);
            sourceView = itemView.findViewById(R.id.search_net_bottom_source);
            hintView = itemView.findViewById(R.id.search_net_bottom_hint);
        }
    }
}
