package com.pelririo.main.baiduyundownload.home.message;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows run: unread label, unread users, friend label, friends, then one bottom row. An empty list
 * also drops its label. With 2 unread and 3 friends that gives 8 rows: 0 label, 1-2 unread, 3
 * label, 4-6 friends, 7 bottom.
 */
public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context; // 接收外部上下文
    private List<PersonInfo> friends = new ArrayList<>(); // 好友列表
    private List<PersonInfo> unreadUsers = new ArrayList<>(); // 新的好友请求列表

    private String loadingText = "正在加载..."; // 加载更多文本

    private static final int TYPE_UNREAD_LABEL = 1;
    private static final int TYPE_FRIEND_LABEL = 2;
    private static final int TYPE_UNREAD_ITEM = 3;
    private static final int TYPE_FRIEND_ITEM = 4;
    private static final int TYPE_BOTTOM = 5;

    public FriendAdapter(Context context) {
        this.context = context;
    }

    public void setUnreadList(List<PersonInfo> users) {
        // Keeps the caller's list itself, so clear() and accepting a request change that list too.
        // Must not be null, since getItemCount reads its size.
        unreadUsers = users;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
    {
        RecyclerView.ViewHolder holder = null;
        switch (type) {
            case TYPE_UNREAD_ITEM:
                holder = new UnreadFriendHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_friend_item_main_unread, null));
                break;
            case TYPE_FRIEND_ITEM:
                holder = new FriendItemHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_friend_item_main_friends, null));
                break;
            case TYPE_UNREAD_LABEL:
                holder = new UnreadLabelHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_friend_item_label_unread, null));
                break;
            case TYPE_FRIEND_LABEL:
                holder = new FriendLabelHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_friend_item_label_friend, null));
                break;
            case TYPE_BOTTOM:
                holder = new FriendBottomHolder(LayoutInflater.from(context).inflate(R.layout.activity_home_message_friend_item_bottom, null));
                break;
        }

        return holder;
    }

    public void clear() {
        unreadUsers.clear();
        friends.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof UnreadFriendHolder) {
            final UnreadFriendHolder unreadHolder = (UnreadFriendHolder) viewHolder;
            // Minus 1 skips the unread label at row 0.
            final PersonInfo person = unreadUsers.get(position - 1);

            person.loadAvatar(unreadHolder.avatarView);

            unreadHolder.nameText.setText(person.getTitle());
            unreadHolder.introText.setText(person.getDisplayName());
            // Someone not yet followed gets an add button. Someone already followed only needs the
            // request acknowledged.
            unreadHolder.addButton.setText(!person.isFollowed() ? "加为好友" : "我知道了");
            unreadHolder.addButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled while a request is pending, so repeated taps send nothing
                    // more. Every success and error path below enables it again.
                    unreadHolder.addButton.setEnabled(false);
                    if (person.isFollowed()) {
                        acceptFriendRequest(person, unreadHolder.addButton);
                    } else {
                        LinkResolver.setFriendFollow(
                                (Activity) context, person.getUk(), true,
                                new LinkResolver.ResultCallback<Boolean>() {

                                    @Override
                                    public void onSuccess(Boolean data) {
                                        // After a follow succeeds, the person is added to friends
                                        // and the request is still marked read. The unread row is
                                        // removed only when that second call succeeds.
                                        person.setFollowed(data);
                                        friends.add(person);
                                        acceptFriendRequest(person, unreadHolder.addButton);

                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                        unreadHolder.addButton.setEnabled(true);
                                    }
                                });
                    }
                }
            });

            // Request code 1000 comes back to the hosting activity's onActivityResult. The context
            // must be an Activity for this cast.
            unreadHolder.rootView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).startActivityForResult(PersonCenterActivity.launch(context, person.getUk(), true), FallbackActivity.REQUEST_UPDATE);
                }
            });
        } else if (viewHolder instanceof  FriendItemHolder) {
            FriendItemHolder friendHolder = (FriendItemHolder)viewHolder;
            // With no unread section, only the friend label comes before friends. Otherwise the
            // unread label, the unread rows and the friend label do. Example: 2 unread, position 4
            // gives 4 - 2 - 2 = 0.
            final PersonInfo friend = friends.get((unreadUsers.size() == 0 ? position - 1 : position -unreadUsers.size() - 2));

            friendHolder.nameText.setText(friend.getTitle());
            friend.loadAvatar(friendHolder.avatarView);
            friendHolder.rootView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).startActivityForResult(PersonCenterActivity.launch(context, friend.getUk(), true), FallbackActivity.REQUEST_UPDATE);
                }
            });
        } else if (viewHolder instanceof FriendBottomHolder) {
            ((FriendBottomHolder)viewHolder).hintText.setText(loadingText);
        }
    }

    /**
     * Marks the request read at its own "time" extra. On success the user leaves the unread list
     * and the whole list refreshes. The button is enabled again either way.
     */
    private void acceptFriendRequest(final PersonInfo person, final TextView addButton) {
        long time = person.getExtraLong("time");
        if (time == 0L)
        {
            // A request with no time falls back to now, in seconds.
            time = System.currentTimeMillis() / 1000;
        }
        LinkResolver.markRead((Activity) context, person.getUk(), time, new LinkResolver.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                addButton.setEnabled(true);
                unreadUsers.remove(person);
                notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {
                addButton.setEnabled(true);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first, so the last row is always the bottom row, including when both lists are
        // empty and the count is 1.
        if (position == getItemCount() - 1)
        {
            return TYPE_BOTTOM;
        }

        int pos = position;

        if (unreadUsers.size() != 0)
        {
            if (pos == 0)
            {
                return TYPE_UNREAD_LABEL;
            }
            pos -= 1;
            if (pos < unreadUsers.size())
            {
                return TYPE_UNREAD_ITEM;
            }
            pos -= unreadUsers.size();
        }

        if (friends.size() != 0)
        {
            if (pos == 0)
            {
                return TYPE_FRIEND_LABEL;
            }
            pos -= 1;
            if (pos < friends.size())
            {
                return TYPE_FRIEND_ITEM;
            }
        }

        return TYPE_BOTTOM;
    }

    @Override
    public int getItemCount() {
        // Must stay in step with getItemViewType and the index offsets in onBindViewHolder. An
        // empty section adds no label.
        int res = 0;
        if (unreadUsers.size() != 0)
        {
            res += 1 + unreadUsers.size();
        }
        if (friends.size() != 0)
        {
            res += 1 + friends.size();
        }

        res += 1;  // Bottom item
        return res;
    }

    /**
     * A null list is ignored. Entries are appended with no duplicate check.
     */
    public void addFriends(List<PersonInfo> friendList) {
        if (friendList != null) {
            for (PersonInfo p : friendList) {
                friends.add(p);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Sends no change notice, so new text shows only when the bottom row is next bound.
     */
    public void setLoadingText(String text)
    {
        this.loadingText = text;
    }

    /**
     * 相互关注好友缓冲
     */
    private static class FriendItemHolder
            extends RecyclerView.ViewHolder {

        public TextView nameText;
        public ImageView avatarView;
        public View rootView;

        public FriendItemHolder(View itemView)
        {
            super(itemView);
            nameText = itemView.findViewById(R.id.message_friend_main_friend_name);
            avatarView = (ImageView)itemView.findViewById(R.id.message_friend_main_friend_avatar);
            rootView = itemView.findViewById(R.id.message_friend_main_friend_root);
        }
    }

    /**
     * 底部占位符缓冲
     */
    private static class FriendBottomHolder
            extends RecyclerView.ViewHolder {

        public TextView hintText;

        public FriendBottomHolder(View itemView)
        {
            super(itemView);
            hintText = (TextView)itemView.findViewById(R.id.message_friend_bottom_hint);
        }
    }

    /**
     * 标签1缓冲
     */
    private static class UnreadLabelHolder
            extends RecyclerView.ViewHolder {

        public UnreadLabelHolder(View itemView)
        {
            super(itemView);

        }
    }

    /**
     * 标签2缓冲
     */
    private static class FriendLabelHolder
            extends RecyclerView.ViewHolder {

        public FriendLabelHolder(View itemView)
        {
            super(itemView);

        }
    }

    /**
     * 新好友本体缓冲
     */
    private static class UnreadFriendHolder
            extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView nameText;
        public TextView introText;
        public TextView addButton;
        public ImageView avatarView;

        public UnreadFriendHolder(View itemView)
        {
            super(itemView);
            rootView = itemView.findViewById(R.id.message_friend_main_unread_root);
            nameText = (TextView)itemView.findViewById(R.id.message_friend_main_unread_name);
            introText = (TextView)itemView.findViewById(R.id.message_friend_main_unread_intro);
            addButton = (TextView)itemView.findViewById(R.id.message_friend_main_unread_make_friend);
            avatarView = (ImageView)itemView.findViewById(R.id.message_friend_main_unread_avatar);
        }
    }

}
