/*
 * Shows search results in a RecyclerView, followed by one footer row whose text also records
 * whether more pages are expected. Callers pass each page to addItems, notify the adapter
 * themselves, and use hasMore to decide whether to fetch the next page; reload empties the list
 * for a new search. The item list is the same object as SearchCache.results, so appending or
 * clearing here also changes the cache.
 */
package com.pelririo.main.baiduyundownload.search.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.FileDetailActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CloudFile> items = new ArrayList<>();
    private Context context;
    private ItemClickListener listener = null;
    /**
     * Footer text, which also serves as the more-pages flag read by hasMore.
     */
    private String footerHint = "";

    public SearchResultAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        if(SearchCache.results != null){
            // Takes the cached list object itself, so restored results appear at once and later
            // appends go into the cache too.
            items = SearchCache.results;
        }
    }

    public boolean addItems(List<CloudFile> adds) {
        if (adds == null) {
            return false;
        }
        for (CloudFile item : adds) {
            items.add(item);
        }
        SearchCache.results = items;
        // A page shorter than 100 items is taken as the last one: 100 items keeps the loading hint
        // and returns true, while 37 items sets the end hint and returns false. Items are appended
        // either way, and no change notification is sent here.
        if (adds.size() < 100) {
            footerHint = "没有了呢~";
            return false;
        } else {
            footerHint = "正在加载...";
            return true;
        }
    }

    public boolean hasMore() {
        // Stays true until addItems sees a short page; reload makes it true again.
        return !footerHint.equals("没有了呢~");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                View bottomView = LayoutInflater.from(context).inflate(R.layout.activity_search_bottom, null);
                holder = new FooterHolder(bottomView);
                break;
            case 2:
                View contentView = LayoutInflater.from(context).inflate(R.layout.activity_search_main, null);
                holder = new ItemHolder(contentView);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            final CloudFile file = items.get(position);
            itemHolder.pathView.setText(file.getPath());
            itemHolder.descView.setText(file.getSizeText(context) + " " + file.getDisplayTime() + "\n" + file.getPath());
            itemHolder.nameView.setText(file.getDisplayName());
            itemHolder.iconView.setImageResource(file.getIconResId());
            // Folders go to the listener, and the click is ignored if there is none; files open
            // the detail screen.
            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.isDir()) {
                        if (listener != null) {
                            listener.onItemClick(file, position);
                        }
                    } else {
                        context.startActivity(FileDetailActivity.launch(context, file));
                    }
                }
            });
        } else if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).hintView.setText(footerHint);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still shows the footer at position 0.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the row just after the last item. Type 1 is the footer and type 2 a
        // result, matching the cases in onCreateViewHolder.
        if (position == items.size()) {
            return 1;
        } else {
            return 2;
        }
    }


    public void reload() {
        // This also empties SearchCache.results, because the two lists are the same object after
        // any addItems.
        items.clear();
        footerHint = "正在加载...";
        notifyDataSetChanged();
    }


    static class ItemHolder extends RecyclerView.ViewHolder {
        LinearLayout rootView;
        TextView nameView;
        TextView pathView;
        TextView descView;
        ImageView iconView;

        public ItemHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.search_item_root);
            iconView = view.findViewById(R.id.search_item_icon);
            descView = view.findViewById(R.id.search_item_desc);
            nameView = view.findViewById(R.id.search_item_filename);
            pathView = view.findViewById(R.id.search_item_filepath);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        public FooterHolder(View view) {
            super(view);
            hintView = view.findViewById(R.id.search_bottom_hint);
        }
    }

    public interface ItemClickListener {
        void onItemClick(CloudFile item, int position);
    }
}
