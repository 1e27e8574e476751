/*
 * Feeds a RecyclerView that shows one person's profile followed by the messages they have sent.
 * Position 0 is always the avatar header, position 1 is either the subscribe header or the friend
 * header depending on friendMode, and every later position maps to shareItems at index position
 * minus 2. The hosting screen calls bindProfile first, because until userProfile is set only the
 * avatar header is counted. addFiles then appends messages and refreshes the file-count text.
 * Button taps call LinkResolver, and on success the adapter updates the shared userProfile, tells
 * the hosting PersonCenterActivity, and redraws every row.
 */
package com.pelririo.main.baiduyundownload.share.person.center;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareMenuHelper;
import com.pelririo.main.baiduyundownload.commen.KeyboardUtils;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.MBoxSaveFileActivity;
import com.pelririo.main.baiduyundownload.share.SelectMyFileActivity;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.pelririo.main.baiduyundownload.share.person.message.PersonMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享人中心 适配器
 */
public class PersonCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Appended to by addFiles and never cleared here, so calling addFiles twice with the same list
     * shows the messages twice.
     */
    private List<PersonMessage> shareItems = new ArrayList<>();
    /**
     * Null until bindProfile runs; the header binders skip all work while it is null, and
     * getItemCount hides every row except the avatar header.
     */
    private PersonInfo userProfile;
    /**
     * Chooses which header type appears at position 1 and whether the remark button is shown.
     */
    private boolean friendMode = false;
    /**
     * Shown only in the friend header's file-count field; addFiles replaces it with the total
     * number of messages held.
     */
    private String loadingText = "正在加载...";
    /**
     * Set by onAttachedToRecyclerView from the layout manager type and read by getItemViewType to
     * pick the list or grid row layout.
     */
    private boolean gridLayout = false;

    /**
     * Caches in both memory and disk, and is applied only to message thumbnails; the avatar load
     * uses the image loader's default options.
     */
    DisplayImageOptions imageOptions;

    /**
     * Cast to Activity and to PersonCenterActivity by the click handlers, so those actions need
     * this adapter to be created with that activity.
     */
    Context context;

    private static final int HEADER_TYPE_AVATAR = 1;
    private static final int HEADER_TYPE_FOLLOW = 2;
    private static final int HEADER_TYPE_FRIEND = 3;
    private static final int ITEM_TYPE = 4;
    private static final int ITEM_GRID_TYPE = 5;

    public PersonCenterAdapter(Context context) {
        this.context = context;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Both values are read on every bind, so the full refresh lets position 1 switch between the
     * subscribe and friend headers.
     */
    public void bindProfile(PersonInfo profile, boolean friendMode) {
        this.userProfile = profile;
        this.friendMode = friendMode;
        notifyDataSetChanged();
    }

    public PersonInfo getUserProfile() {
        return userProfile;
    }

    public void setLoadingText(String text) {
        this.loadingText = text;
        notifyDataSetChanged();
    }

    /**
     * A null or empty list adds nothing, but the count text is still rewritten and the list
     * refreshed; for example, 3 held items plus 2 new ones sets the text to a total of 5.
     */
    public void addFiles(List<PersonMessage> data) {
        if (data == null || data.size() == 0) {
        } else {
            for (PersonMessage p : data) {
                shareItems.add(p);
            }
        }
        setLoadingText("对方共发来过" + shareItems.size() + "个文件");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // The inflated layouts get no parent, so their root layout params come from the
        // RecyclerView rather than the parent's own settings.
        RecyclerView.ViewHolder holder = null;
        switch (type) {
            case HEADER_TYPE_AVATAR:
                holder = new AvatarHeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.activity_person_center_header_avatar, null));
                break;
            case HEADER_TYPE_FOLLOW:
                holder = new FollowHeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.activity_person_center_header_desc_follow, null));
                break;
            case HEADER_TYPE_FRIEND:
                holder = new FriendHeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.activity_person_center_header_desc_friend, null));
                break;
            case ITEM_TYPE:
                holder = new FileItemViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.activity_person_center_item, null));
                break;

            // Grid rows reuse FileItemViewHolder, so the grid layout must provide the same view
            // ids as the list row.
            case ITEM_GRID_TYPE:
                holder = new FileItemViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.activity_person_center_item_grid, null));
                break;
        }
        // Stays null only for a type outside the five constants, which getItemViewType never
        // returns.
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the position and two flags, so a change to friendMode or
        // gridLayout takes effect only after the list is refreshed.
        switch (position) {
            case 0: {
                return HEADER_TYPE_AVATAR;
            }
            case 1: {
                return friendMode ? HEADER_TYPE_FRIEND : HEADER_TYPE_FOLLOW;
            }
            default: {
                return gridLayout ? ITEM_GRID_TYPE : ITEM_TYPE;
            }
        }
    }

    /**
     * Must run before rows are created so that gridLayout already matches the layout manager when
     * the first item types are asked for.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            gridLayout = true;
            final GridLayoutManager gridManager = ((GridLayoutManager) layoutManager);
            // Headers span the whole row and each message takes one cell; with a span count of 3,
            // positions 0 and 1 each take 3 spans while position 2 onward take 1.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    final int type = getItemViewType(position);
                    boolean isFull = type == HEADER_TYPE_AVATAR || type == HEADER_TYPE_FOLLOW || type == HEADER_TYPE_FRIEND;
                    return isFull ? gridManager.getSpanCount() : 1;
                }
            });
        } else {
            // Any manager that is not a GridLayoutManager, such as a LinearLayoutManager, gets the
            // single-column item layout.
            gridLayout = false;
        }
    }

    /**
     * Each branch checks the holder's class rather than the position, so every header holder keeps
     * its layout defaults while userProfile is null.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof AvatarHeaderViewHolder) {
            AvatarHeaderViewHolder holder = (AvatarHeaderViewHolder) viewHolder;
            if (userProfile != null) {
                holder.name.setText(userProfile.getTitle());
                // Loads the avatar with the loader's default options; the name and image are left
                // unchanged when no profile is bound.
                ImageLoader.getInstance().displayImage(userProfile.getAvatarUrl(), new ImageViewAware(holder.avatar));
            }

        } else if (viewHolder instanceof FollowHeaderViewHolder) {
            FollowHeaderViewHolder holder = (FollowHeaderViewHolder) viewHolder;
            if (userProfile != null) {
                holder.subscribeButton.setVisibility(View.VISIBLE);
                holder.shareUk.setVisibility(View.VISIBLE);
                holder.uname.setText(userProfile.getDisplayName());
                // Treats an empty intro as unset and shows a placeholder; the getters are expected
                // to return non-null strings, since equals is called on them.
                holder.intro.setText(userProfile.getIntro().equals("") ? "(对方未填写)" : userProfile.getIntro());
                holder.subscribeButton.setText(userProfile.isPaired() ? "已订阅" : "+ 订阅");
                // The subscribed state uses an outlined button with theme-colored text, and the
                // unsubscribed state uses a filled button with white text.
                holder.subscribeButton.setBackgroundResource(userProfile.isPaired() ? R.drawable.x21_btn_rect_blue_stroke : R.drawable.x21_btn_rect_blue);
                holder.subscribeButton.setTextColor(userProfile.isPaired() ? DrawableUtils.getThemeColor(context) : Color.WHITE);
                holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only unsubscribing asks for confirmation first; subscribing calls
                        // toggleSubscribe at once.
                        if (userProfile.isPaired()) {
                            new AlertDialog.Builder(context).setTitle("取消订阅").setMessage("确定要取消订阅？取消后分享动态中将不会有该人的分享")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            toggleSubscribe();

                                        }
                                    }).setNegativeButton("否", null).show();
                        } else {
                            toggleSubscribe();
                        }
                    }
                });
                holder.shareUk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the share dialog for the current profile; this button only becomes
                        // visible once a profile is bound.
                        ShareMenuHelper.showShareCodeDialog(context, userProfile);
                    }
                });
            }
        } else if (viewHolder instanceof FriendHeaderViewHolder) {
            FriendHeaderViewHolder holder = (FriendHeaderViewHolder) viewHolder;
            if (userProfile != null) {
                // Each empty field gets its own placeholder, and the remark placeholder invites
                // the user to set one.
                holder.uname.setText(userProfile.getDisplayName().equals("") ? "(无法显示)" : userProfile.getDisplayName());
                holder.nickname.setText(userProfile.getNickName().equals("") ? "(对方未设置)" : userProfile.getNickName());
                holder.remark.setText(userProfile.getRemark().equals("") ? "(点击设置备注)" : userProfile.getRemark());
                holder.friendFileCount.setText(this.loadingText);
                holder.makeFriendButton.setText(userProfile.isFollowed() ? "删除好友" : "加好友");
                holder.makeFriendButton.setBackgroundResource(userProfile.isFollowed() ? R.drawable.x21_btn_rect_blue_stroke : R.drawable.x21_btn_rect_blue);
                holder.makeFriendButton.setTextColor(userProfile.isFollowed() ? DrawableUtils.getThemeColor(context) : Color.WHITE);
                // Styled as the reverse of the friend button, so the send-file button is filled
                // once the person is a friend and outlined when they are not.
                holder.shareFileButton.setBackgroundResource(userProfile.isFollowed() ? R.drawable.x21_btn_rect_blue : R.drawable.x21_btn_rect_blue_stroke);
                holder.shareFileButton.setTextColor(!userProfile.isFollowed() ? DrawableUtils.getThemeColor(context) : Color.WHITE);
                holder.remarkButton.setVisibility(friendMode ? View.VISIBLE : View.GONE);
                if (friendMode) {
                    holder.remarkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The dialog is built fresh on every tap, so the field always starts
                            // from the profile's current remark.
                            final EditText text = new EditText(context);
                            text.setText(userProfile.getRemark());
                            if (userProfile.getRemark().length() != 0) { // select the whole existing remark
                                text.setSelection(0, userProfile.getRemark().length());
                            }

                            // Every way of closing the dialog (confirm, cancel button or
                            // dismissal) hides the keyboard again.
                            KeyboardUtils.showKeyboard(context, text);
                            new AlertDialog.Builder(context).setTitle("设置备注").setView(text)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Sends the edited text with the person's uk; the
                                            // saved remark reaches the screen only through
                                            // applyRemark after the request succeeds.
                                            LinkResolver.updateRemark((Activity) context, userProfile.getUk(),
                                                    text.getText().toString(), new LinkResolver.ResultCallback<String>() {
                                                        @Override
                                                        public void onSuccess(String remark) {
                                                            applyRemark(remark);
                                                        }

                                                        // Updates the shared profile before refreshing so
                                                        // the rebound friend header reads the new remark,
                                                        // and tells the activity the friend data changed.
                                                        public void applyRemark(String remark) {
                                                            userProfile.setRemark(remark);
                                                            ((PersonCenterActivity) context).notifyFriendChange();
                                                            notifyDataSetChanged();
                                                        }

                                                        @Override
                                                        public void onError(String msg) {
                                                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                            // Runs right after the request starts, without waiting
                                            // for its result.
                                            KeyboardUtils.hideKeyboard(context, text);
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    KeyboardUtils.hideKeyboard(context, text);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    KeyboardUtils.hideKeyboard(context, text);
                                }
                            }).show();
                        }
                    });
                }
                // Adding a friend runs at once, while removing one needs a confirming dialog
                // first.
                holder.makeFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!userProfile.isFollowed()) {
                            toggleFriend();
                        } else {
                            new AlertDialog.Builder(context).setTitle("删除好友").setMessage("确定要删除该好友？")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            toggleFriend();
                                        }
                                    }).setNegativeButton("否", null).show();
                        }
                    }
                });
                // The result comes back to the activity under REQUEST_SEND_FILE, not to this
                // adapter.
                holder.shareFileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Activity) context).startActivityForResult(SelectMyFileActivity.launch(context, "发送"), PersonCenterActivity.REQUEST_SEND_FILE);
                    }
                });
            }
        } else if (viewHolder instanceof FileItemViewHolder) {
            final FileItemViewHolder holder = (FileItemViewHolder) viewHolder;
            // The two header rows come before the messages, so position 4 reads shareItems index
            // 2.
            final PersonMessage message = shareItems.get(position - 2);
            holder.fileName.setText(message.getPreviewText());
            holder.transferCount.setText(message.getItems().size() + "个文件");
            // Stops any thumbnail load still pending from the message this recycled holder showed
            // before, then shows the type icon as the default cover.
            ImageLoader.getInstance().cancelDisplayTask(holder.cover);
            holder.cover.setImageResource(message.getIconResId());
            holder.feedTime.setText(message.getTimeText());
            holder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the save screen needs an Activity context, so taps do nothing with
                    // any other context.
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(MBoxSaveFileActivity.launch(context, message.getMsgId(), message.getFromUk(), null), 1000);
                    }
                }
            });

            // 加载封面
            if (message.getSingleThumbUrl() != null && !message.getSingleThumbUrl().equals("")) {
                // Only messages with a non-empty thumbnail URL replace the icon; the others keep
                // the icon set above.
                ImageLoader.getInstance().displayImage(message.getSingleThumbUrl(), new ImageViewAware(holder.cover), imageOptions);
            }
        }
    }

    /**
     * Asks for the opposite of the current follow flag, then stores the value the server reports
     * back instead of assuming the request worked.
     */
    private void toggleFriend() {
        LinkResolver.setFriendFollow((Activity) context, userProfile.getUk(), !userProfile.isFollowed(), new LinkResolver.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                Toast.makeText(context, data ? "添加成功" : "删除好友成功", Toast.LENGTH_SHORT).show();
                // The profile is updated before notifyDataSetChanged, so the rebound friend header
                // shows the new button label and styles.
                userProfile.setFollowed(data);
                ((PersonCenterActivity) context).notifyFriendChange();
                notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works like toggleFriend but flips the paired flag and tells the activity that the dynamic
     * feed changed, not the friend list.
     */
    private void toggleSubscribe() {
        LinkResolver.setFollow((Activity) context, userProfile.getUk(), !userProfile.isPaired(), new LinkResolver.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                Toast.makeText(context, data ? "订阅成功，对方的公开分享将出现在您的[分享动态]中" : "取消订阅成功", Toast.LENGTH_SHORT).show();
                // The flag set here drives the subscribe button label, its confirmation dialog and
                // its styling on the next bind.
                userProfile.setPaired(data);
                ((PersonCenterActivity) context).notifyDynamicChange();
                notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Without a profile only the avatar header is counted, so no message row is bound even
        // when shareItems already holds data.
        if (userProfile == null) {
            return 1;
        }
        // Two header rows plus one row per message; for example, 3 messages give 5 rows.
        return 2 + shareItems.size();
    }

    /**
     * Holds the name and avatar views of the header shown at position 0.
     */
    static class AvatarHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView avatar;

        AvatarHeaderViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.person_center_header_name);
            avatar = itemView.findViewById(R.id.person_center_header_avatar);
        }
    }

    /**
     * Holds the subscribe header's views; its subscribe and share buttons are made visible only
     * once a profile is bound.
     */
    private static class FollowHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView uname, intro, subscribeButton, shareUk;

        public FollowHeaderViewHolder(View itemView) {
            super(itemView);
            subscribeButton = itemView.findViewById(R.id.person_center_header_subscribe);
            uname = itemView.findViewById(R.id.person_center_header_uname);
            intro = itemView.findViewById(R.id.person_center_header_intro);
            shareUk = itemView.findViewById(R.id.person_center_header_share_uk);
        }
    }

    /**
     * Holds the friend header's views, including the file-count text taken from loadingText.
     */
    private static class FriendHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView uname, nickname, remark, friendFileCount, makeFriendButton, shareFileButton;
        View remarkButton;

        public FriendHeaderViewHolder(View itemView) {
            super(itemView);
            friendFileCount = itemView.findViewById(R.id.person_center_header_friend_file_count);
            remarkButton = itemView.findViewById(R.id.person_center_header_remark_btn);
            uname = itemView.findViewById(R.id.person_center_header_uname);
            nickname = itemView.findViewById(R.id.person_center_header_nickname);
            remark = itemView.findViewById(R.id.person_center_header_remark);
            makeFriendButton = itemView.findViewById(R.id.person_center_header_friend_make_friend);
            shareFileButton = itemView.findViewById(R.id.person_center_header_friend_share_file);
        }
    }

    /**
     * Used for both the list and grid message layouts, looking up the same five view ids in each.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        TextView fileName, feedTime, transferCount;
        ImageView cover;
        View itemRoot;

        FileItemViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.person_center_item_root);
            fileName = itemView.findViewById(R.id.person_center_item_filename);
            cover = itemView.findViewById(R.id.person_center_item_cover);
            feedTime = itemView.findViewById(R.id.person_center_item_feed_time);
            transferCount = itemView.findViewById(R.id.person_center_item_tran_count);
        }
    }

}
