/*
 * Lists the keyword widgets from DynamicWidgetCache as rows of a vertical RecyclerView, followed
 * by one footer row showing the last update time. The widgets are read and sorted with
 * WidgetComparator once, in the constructor, so later cache changes appear only when a new adapter
 * is built. Each widget row shows its keywords and a file count, and nests a horizontal
 * FavorKeywordAdapter over that widget's files. Tapping a row opens FavorDetailActivity, and
 * tapping a file opens ShareSaveFileActivity. Both use request code 1000, whose result the host
 * activity reads back.
 */
package com.pelririo.main.baiduyundownload.home.feed.favor;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.feed.plugin.DynamicWidgetCache;
import com.pelririo.main.baiduyundownload.home.feed.plugin.WidgetInfo;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.Collections;
import java.util.List;

public class FavorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Sorted in place by the constructor; it is read on every bind, so its order fixes the row
     * order.
     */
    private List<WidgetInfo>widgets ;



    public FavorAdapter(Context adapterContext) {
        context = adapterContext;
        widgets=new DynamicWidgetCache(context).getWidgetInfoList();
        Collections.sort(widgets, new WidgetComparator());
    }

    @Override
    public int getItemViewType(int position) {

        // Positions 0 to size-1 are widget rows (type 1), and position size is the footer (type
        // 2), which matches getItemCount's size+1. With 3 widgets, positions 0–2 are type 1 and
        // position 3 is type 2.
        if(position>=widgets.size()){
            return 2;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any other view type; getItemViewType only produces 1 and 2.
        RecyclerView.ViewHolder holder=null;

        switch (viewType){
            case 1:
                holder=new FavorWidgetViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_favor_list_item,parent,false));
                break;
            case 2:
                holder=new FavorFooterViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_favor_list_bottom,parent,false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FavorWidgetViewHolder){
            FavorWidgetViewHolder h = (FavorWidgetViewHolder) holder;

            final WidgetInfo widget=widgets.get(position);
            h.wordsView.setText(
                    widget.getKeywordsText()
            );
            // One listener is shared by the row and the blank area of the nested list. It launches
            // only when the context is an Activity, since startActivityForResult needs one;
            // otherwise a tap does nothing.
            View.OnClickListener listener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context instanceof Activity) {
                        ((Activity) context).startActivityForResult(FavorDetailActivity.launch(context,widget.getWidgetId()), 1000);
                    }
                }
            };
            h.rootView.setOnClickListener(listener);

            List<FeedItem> files=widget.getDynamics();

            // With no files, the count text tells apart a widget with no keywords from one whose
            // keywords matched nothing.
            if(files.size()==0){
                h.keywordList.setVisibility(View.GONE);
                h.countView.setText(
                        widget.getKeywords().size()==0? "请设置关键词":"未发现文件"
                        );

            }else {
                h.countView.setText("共发现"+files.size()+"个文件");
                h.keywordList.setVisibility(View.VISIBLE);
                // A new layout manager and adapter are set on every bind, so a recycled holder
                // never keeps the previous widget's files.
                h.keywordList.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
                h.keywordList.setAdapter(new FavorKeywordAdapter(context,files));
                //给空白处添加监听器
                h.keywordList.setOnClickListener(listener);

            }


        }else if(holder instanceof FavorFooterViewHolder){
            FavorFooterViewHolder h = (FavorFooterViewHolder) holder;
            // A stored value of 0 leaves the hint empty; any other value is divided by 1000 before
            // TimeFormatter.formatTime.
            long timeStamp=new DynamicWidgetCache(context).getLatestRequestFavorTime() ;
            h.hintView.setText(
                    timeStamp==0?"":("更新于"+ TimeFormatter.formatTime(timeStamp/1000))
            );

        }



    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer, which is present even when there are no widgets.
        return widgets.size()+1;
    }

    /**
     * Holds the views of one widget row, looked up once per inflated row.
     */
    private static class FavorWidgetViewHolder extends RecyclerView.ViewHolder {
        TextView countView;
        RecyclerView keywordList;
        View rootView;
        TextView wordsView;
        public FavorWidgetViewHolder(View itemView) {
            super(itemView);
            countView=((TextView) itemView.findViewById(R.id.dynamic_favor_list_item_count));
            keywordList= itemView.findViewById(R.id.dynamic_favor_list_item_recycler_view);
            rootView= itemView.findViewById(R.id.dynamic_favor_list_item_root);
            wordsView=((TextView) itemView.findViewById(R.id.dynamic_favor_list_item_words));

        }
    }

    /**
     * Horizontal strip of one widget's files; each cell shows the title, the time and a cover
     * image.
     */
    private static class FavorKeywordAdapter extends RecyclerView.Adapter<FavorKeywordAdapter.FavorKeywordViewHolder> {

        List<FeedItem>files;
        Context context;
        private final DisplayImageOptions displayOptions;

        public FavorKeywordAdapter(Context context,List<FeedItem> files) {
            this.files=files;
            this.context=context;
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer()).build();
        }

        @Override
        public void onBindViewHolder(FavorKeywordAdapter.FavorKeywordViewHolder holder, int position) {
            final FeedItem item=files.get(position);

            holder.filenameView.setText(item.getTitle());
            // Any pending image load on this recycled view is cancelled before the icon is set, so
            // a slow load for a previous item cannot overwrite this one.
            ImageLoader.getInstance().cancelDisplayTask(holder.coverView);
            holder.coverView.setImageResource(item.getIconRes());
            holder.timeView.setText(item.getFeedTimeText());

            // With an empty thumbnail URL the icon resource stays; otherwise the loader replaces
            // it, caching in memory and on disk as set in displayOptions.
            if (!item.getThumbUrl().equals(""))
                ImageLoader.getInstance().displayImage(item.getThumbUrl(), new ImageViewAware(holder.coverView), displayOptions);
            holder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same request code 1000 as the widget rows, so the host collects
                    // this screen's flag the same way.
                    if(context instanceof Activity) {
                        ((Activity) context).startActivityForResult(ShareSaveFileActivity.launch(context,item), 1000);
                    }
                }
            });
        }

        @Override
        public FavorKeywordAdapter.FavorKeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FavorKeywordAdapter.FavorKeywordViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_dynamic_favor_list_item_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        static class FavorKeywordViewHolder extends RecyclerView.ViewHolder {

            ImageView coverView;
            TextView filenameView;
            TextView timeView;
            View itemRoot;

            public FavorKeywordViewHolder(View itemView) {
                super(itemView);


                timeView = ((TextView) itemView.findViewById(R.id.dynamic_favor_list_item_item_time));
                filenameView = ((TextView) itemView.findViewById(R.id.dynamic_favor_list_item_item_filename));
                coverView= ((ImageView) itemView.findViewById(R.id.dynamic_favor_list_item_item_cover));
                itemRoot=itemView.findViewById(R.id.dynamic_favor_list_item_item_root);
            }
        }

    }

    /**
     * Holds the footer's text view, which shows the last update time.
     */
    private static class FavorFooterViewHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        public FavorFooterViewHolder(View itemView) {
            super(itemView);
            hintView=((TextView) itemView.findViewById(R.id.dynamic_favor_list_bottom_hint));
        }
    }


}
