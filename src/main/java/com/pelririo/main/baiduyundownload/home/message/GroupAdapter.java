/*
 * Feeds a RecyclerView with a group list laid out as one label row, one row per group, then a
 * bottom row that shows a loading hint. getItemCount and getItemViewType share one position scheme
 * over the groups list. onBindViewHolder reads a group at position minus one to step past the
 * label. addGroups appends to the list and clear empties it, and each then calls
 * notifyDataSetChanged, while setLoadingText only changes the text used the next time the bottom
 * row is bound. Tapping a group row starts the group screen for a result, so the context passed in
 * must be an Activity.
 */
package com.pelririo.main.baiduyundownload.home.message;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.share.group.GroupCenterActivity;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate every row and, cast to Activity, to start the group screen when a group row
     * is tapped.
     */
    private Context context; // 接收外部上下文
    private List<GroupInfo> groups = new ArrayList<GroupInfo>(); // 群列表

    /**
     * Written into the bottom row's hint on each bind of that row.
     */
    private String loadingText = "正在加载..."; // 加载更多文本

    /**
     * View type codes produced by getItemViewType and switched on in onCreateViewHolder to choose
     * a holder and layout.
     */
    private static final int TYPE_GROUP_LABEL = 2;
    private static final int TYPE_GROUP_ITEM = 4;
    private static final int TYPE_BOTTOM = 5;

    /**
     * Shared by every group row: photos are cached on disk but not in memory.
     */
    DisplayImageOptions imageOptions;

    public GroupAdapter(Context context) {
        this.context = context;
        imageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
    {
        // Stays null for any type code other than the three handled below.
        RecyclerView.ViewHolder holder = null;
        switch (type) {
            case TYPE_GROUP_ITEM:
                holder = new GroupItemHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_group_item_main, null));
                break;
            case TYPE_GROUP_LABEL:
                holder = new GroupLabelHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_group_item_label, null));
                break;
            case TYPE_BOTTOM:
                holder = new GroupBottomHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_friend_item_bottom, null));
                break;
        }

        return holder;
    }

    public void clear() {
        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof GroupItemHolder) {
            final GroupItemHolder groupHolder = (GroupItemHolder) viewHolder;
            // Position 0 is the label row, so group i sits at position i+1; for example, position
            // 3 reads groups[2].
            final GroupInfo group = groups.get(position - 1);

            groupHolder.nameText.setText(group.getGroupName());
            // Hands all four avatar slots to the group, which loads its own photos into them with
            // the shared options.
            group.loadPhotos(imageOptions, groupHolder.avatar1, groupHolder.avatar2, groupHolder.avatar3, groupHolder.avatar4);
            // A new listener is set on every bind and captures this row's group, so a recycled
            // view opens the group it currently shows.
            groupHolder.rootView.setOnClickListener(new android.view.View.OnClickListener() {
                // The result is requested with FallbackActivity.REQUEST_UPDATE so the calling
                // activity can react when the group screen returns; a context that is not an
                // Activity fails the cast here.
                @Override
                public void onClick(View v) {
                    ((Activity) context).startActivityForResult(GroupCenterActivity.launch(context, group), FallbackActivity.REQUEST_UPDATE);
                }
            });
        } else if (viewHolder instanceof GroupBottomHolder) {
            ((GroupBottomHolder)viewHolder).hintText.setText(loadingText);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the bottom row; with no groups the count is 1, so position 0
        // is the bottom and no label appears.
        if (position == getItemCount() - 1 || groups.size() == 0)
        {
            return TYPE_BOTTOM;
        }

        // With groups present, position 0 is the label and positions 1..n are groups; with 3
        // groups the count is 5, positions 1-3 are items and 4 is the bottom.
        int pos = position;
        if (pos == 0)
        {
            return TYPE_GROUP_LABEL;
        }
        pos -= 1;
        if (pos < groups.size())
        {
            return TYPE_GROUP_ITEM;
        }

        return TYPE_BOTTOM;
    }

    @Override
    public int getItemCount() {
        // n groups give n+2 rows (label, n groups, bottom); an empty list gives only the bottom
        // row.
        int res = 0;
        if (groups.size() != 0)
        {
            res += 1 + groups.size();
        }

        res += 1;  // Bottom item
        return res;
    }

    /**
     * A null list is ignored and triggers no refresh; entries are appended as given, with no
     * duplicate check.
     */
    public void addGroups(List<GroupInfo> list) {
        if (list != null) {
            for (GroupInfo p : list) {
                groups.add(p);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the adapter, so a bottom row already on screen keeps its old text until it
     * is bound again.
     */
    public void setLoadingText(String text)
    {
        this.loadingText = text;
    }

    /**
     * 群本体缓冲
     */
    private static class GroupItemHolder
            extends RecyclerView.ViewHolder {

        public TextView nameText;
        public ImageView avatar1;
        public ImageView avatar2;
        public ImageView avatar3;
        public ImageView avatar4;
        public View rootView;

        /**
         * Looks up the name text, the four avatar slots and the clickable root view in the group
         * item layout.
         */
        public GroupItemHolder(View itemView)
        {
            super(itemView);
            nameText = itemView.findViewById(R.id.message_group_main_name);
            avatar1 = (ImageView)itemView.findViewById(R.id.message_group_main_avatar1);
            avatar2 = (ImageView)itemView.findViewById(R.id.message_group_main_avatar2);
            avatar3 = (ImageView)itemView.findViewById(R.id.message_group_main_avatar3);
            avatar4 = (ImageView)itemView.findViewById(R.id.message_group_main_avatar4);
            rootView = itemView.findViewById(R.id.message_group_main_root);
        }
    }

    /**
     * 底部占位符缓冲
     */
    private static class GroupBottomHolder
            extends RecyclerView.ViewHolder {

        /**
         * Receives the adapter's loadingText in onBindViewHolder.
         */
        TextView hintText;

        public GroupBottomHolder(View itemView)
        {
            super(itemView);
            hintText = (TextView)itemView.findViewById(R.id.message_friend_bottom_hint);
        }
    }

    /**
     * 标签缓冲
     */
    private static class GroupLabelHolder
            extends RecyclerView.ViewHolder {

        /**
         * The label layout is static, so nothing is looked up here and onBindViewHolder binds
         * nothing for it.
         */
        public GroupLabelHolder(View itemView)
        {
            super(itemView);

        }
    }

    /**
     * Counts groups only, without the label and bottom rows that getItemCount adds.
     */
    public int getGroupCount()
    {
        return groups.size();
    }
}
