/*
 * Drives a group's detail screen as a RecyclerView. Position 0 is a header with the group's name,
 * avatars, creation time, inviter and membership controls, and every later position is one
 * shared-file message. The joined state decides the header button: members can send files or
 * leave, while others can join, after which OnJoinedListener lets the host start loading files.
 * Files arrive through addSharedFiles, which also rewrites the header hint with the running total.
 * Clicks start activities for result using request codes defined on GroupCenterActivity, and the
 * header handlers cast the context to an Activity.
 */
package com.pelririo.main.baiduyundownload.share.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.MBoxSaveFileActivity;
import com.pelririo.main.baiduyundownload.share.SelectMyFileActivity;
import com.pelririo.main.baiduyundownload.share.group.model.GroupFile;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Received file messages; adapter position p shows element p - 1, because the header takes
     * position 0.
     */
    private List<GroupFile> sharedFiles = new ArrayList<>();
    /**
     * Shown in the header's file count view only for members. It starts as the loading text and is
     * replaced by a count or an error message.
     */
    private String hintText = "正在加载...";
    private GroupInfo group;
    private DisplayImageOptions displayOptions;
    private OnJoinedListener listener;
    /**
     * Set in onAttachedToRecyclerView; chooses grid file rows (type 5) over list file rows (type
     * 4).
     */
    private boolean gridMode = false;
    Context context;

    public GroupAdapter(Context context, GroupInfo group, OnJoinedListener listener) {
        this.context = context;
        this.group = group;
        this.listener = listener;
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    public void setHint(String hint) {
        this.hintText = hint;
        notifyDataSetChanged();
    }

    /**
     * Appends the batch, adding nothing for null or empty input, and then always sets the hint to
     * the total held so far, which also redraws. Example: with 3 files held, a batch of 2 gives a
     * hint naming 5 files.
     */
    public void addSharedFiles(List<GroupFile> sharedFiles) {

        if (sharedFiles != null && sharedFiles.size() != 0) {
            for (GroupFile item : sharedFiles) {
                this.sharedFiles.add(item);
            }
        }
        setHint("对方共发来过" + this.sharedFiles.size() + "个文件");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Codes are 1 for the header, 4 for a list file row and 5 for a grid file row. Other codes
        // return null, and getItemViewType yields only these three.
        switch (viewType) {
            case 1:
                return new HeaderHolder(LayoutInflater.from(context)
                        .inflate(R.layout.activity_group_center_header_avatar, null));
            case 4:
                return new FileHolder(LayoutInflater.from(context).inflate(R.layout.activity_person_center_item, null));
            case 5:
                return new FileHolder(LayoutInflater.from(context).inflate(R.layout.activity_person_center_item_grid, null));
            default:
                break;
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, in list and grid alike.
        return position == 0 ? 1 :
                (gridMode ? 5 : 4);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // As in the list adapter, the layout manager has to be set before this adapter for grid
        // mode to be detected. The header then spans the full row, while each file takes one cell.
        if (layoutManager instanceof GridLayoutManager) {
            gridMode = true;
            final GridLayoutManager gridLayout = (GridLayoutManager) layoutManager;
            gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (getItemViewType(position) == 1) {
                        return gridLayout.getSpanCount();
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            gridMode = false;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {

            HeaderHolder header = (HeaderHolder) holder;

            // getItemCount returns 0 for a null group, so no header is bound then; this check
            // mirrors that.
            if (group != null) {
                header.nameView.setText(group.getGroupName());
                // Avatars are filled through GroupInfo using the adapter's cached display options.
                group.loadPhotos(displayOptions, header.avatar1, header.avatar2, header.avatar3, header.avatar4);
                header.unameView.setText(group.getGroupName());

                // A zero create time hides the whole row instead of formatting time 0.
                if (group.getCreateTime() == 0) {
                    header.ctimeContainer.setVisibility(View.GONE);
                } else {
                    header.ctimeContainer.setVisibility(View.VISIBLE);
                    header.ctimeView.setText(TimeFormatter.formatTime(group.getCreateTime()));
                }

                // The origin row shows the inviter value as raw text and is hidden when that value
                // is null or empty.
                if (TextUtils.isEmpty(group.getInviteUk())) {
                    header.originContainer.setVisibility(View.GONE);
                } else {
                    header.originContainer.setVisibility(View.VISIBLE);
                    header.originView.setText(group.getInviteUk());
                }


                // Non-members see an empty text here instead of the hint.
                header.fileCountView.setText(group.isJoined() ? hintText : "");

                // 群成员列表
                group.loadPhotoLayout(null, header.memberContainer);

                // Member details are not offered; a tap only shows a toast.
                header.memberDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "暂不支持查看群成员", Toast.LENGTH_SHORT).show();
                    }
                });

                // The same button is relabelled and rewired on every bind, so its handler always
                // matches the current joined state.
                if (group.isJoined()) {
                    header.shareFileButton.setText("分享文件");
                    header.exitButton.setVisibility(View.VISIBLE);

                    // The picker's result comes back to the host's onActivityResult under
                    // REQUEST_SEND_FILE, which sends the chosen files to this group.
                    header.shareFileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Activity) context).startActivityForResult(
                                    SelectMyFileActivity.launch(context, "发送"), GroupCenterActivity.REQUEST_SEND_FILE);
                        }
                    });
                    header.exitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaving asks for confirmation first; the negative button only
                            // dismisses the dialog.
                            new AlertDialog.Builder(context)
                                    .setTitle("离开群组")
                                    .setMessage("确定要离开并移除该群组？")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // On success, onLeaveSuccess sets the host's result to
                                            // RESULT_OK with the FLAG_UPDATE_GROUP extra and
                                            // closes it. On failure, only a toast is shown.
                                            LinkResolver.unfavoriteGroup((Activity) context, group.getGroupId(), new LinkResolver.ResultCallback<String>() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    onLeaveSuccess(result);
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                }

                                                public void onLeaveSuccess(String gid) {
                                                    ((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("flag", FallbackActivity.FLAG_UPDATE_GROUP));
                                                    ((Activity) context).finish();
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("否", null)
                                    .show();
                        }
                    });
                } else {
                    header.shareFileButton.setText("加入群组");
                    header.exitButton.setVisibility(View.GONE);
                    header.shareFileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A successful join flips the local joined flag and redraws, so the
                            // header switches to the member controls. It then calls the listener,
                            // which is where the host loads files.
                            LinkResolver.joinGroup((Activity) context, group, new LinkResolver.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    group.setJoined(true);
                                    notifyDataSetChanged();
                                    if (listener != null) {
                                        listener.onJoined();
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    // An error text containing 已失效 closes the screen; any other
                                    // error only shows the toast.
                                    if (message.contains("已失效")) {
                                        ((Activity) context).finish();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else if (holder instanceof FileHolder) {
            FileHolder fileHolder = (FileHolder) holder;
            // Offset by one for the header row.
            final GroupFile file = sharedFiles.get(position - 1);

            fileHolder.nameView.setText(file.getFileNames());
            // Counts the files carried by this one message.
            fileHolder.countView.setText(file.getFiles().size() + "个文件");
            fileHolder.coverView.setImageResource(file.getIconRes());
            fileHolder.timeView.setText(file.getTime());

            // Opens the message's files for saving, passing the message id, sender and group plus
            // a show flag; the result returns under REQUEST_SAVE_SHARE. Nothing happens if the
            // context is not an Activity.
            fileHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(MBoxSaveFileActivity.launch(context, file.getMsgId(), file.getSenderUk(), file.getGroupId()).putExtra("show", true), GroupCenterActivity.REQUEST_SAVE_SHARE);
                    }
                }
            });

            // Loading through an ImageViewAware ties the request to this view, so rebinding a
            // recycled row replaces the earlier request.
            if (file.getSingleThumbUrl() != null && !file.getSingleThumbUrl().equals("")) {
                ImageLoader.getInstance().displayImage(file.getSingleThumbUrl(),
                        new ImageViewAware(fileHolder.coverView), displayOptions);

            } else {
                // With no thumbnail, any pending load for this recycled view is cancelled, so it
                // cannot overwrite the icon set above.
                ImageLoader.getInstance().cancelDisplayTask(fileHolder.coverView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // There are no rows at all without a group. Otherwise there is the header plus one row per
        // file, so a group with no files still shows its header.
        return group == null ? 0 : sharedFiles.size() + 1;
    }


    /**
     * Views of one file-message row, looked up by the same ids in both the list and the grid
     * layout.
     */
    static class FileHolder extends RecyclerView.ViewHolder {
        View root;
        TextView nameView;
        ImageView coverView;
        TextView timeView;
        TextView countView;

        FileHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.person_center_item_root);
            nameView = itemView.findViewById(R.id.person_center_item_filename);
            coverView = itemView.findViewById(R.id.person_center_item_cover);
            timeView = itemView.findViewById(R.id.person_center_item_feed_time);
            countView = itemView.findViewById(R.id.person_center_item_tran_count);
        }
    }

    /**
     * Views of the header; nameView and unameView both receive the group name.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView fileCountView;
        TextView nameView;
        LinearLayout memberContainer;
        View memberDetail;
        TextView shareFileButton;
        TextView exitButton;
        TextView unameView;
        TextView ctimeView;
        View ctimeContainer;
        TextView originView;
        View originContainer;

        ImageView avatar1;
        ImageView avatar2;
        ImageView avatar3;
        ImageView avatar4;

        HeaderHolder(View itemView) {
            super(itemView);
            fileCountView = itemView.findViewById(R.id.group_center_header_friend_file_count);
            memberContainer = itemView.findViewById(R.id.group_center_header_member_container);
            memberDetail = itemView.findViewById(R.id.group_center_header_member_detail);
            unameView = itemView.findViewById(R.id.group_center_header_uname);
            ctimeView = itemView.findViewById(R.id.group_center_header_ctime);
            ctimeContainer = itemView.findViewById(R.id.group_center_header_ctime_container);
            originView = itemView.findViewById(R.id.group_center_header_orgin);
            originContainer = itemView.findViewById(R.id.group_center_header_orgin_container);
            shareFileButton = itemView.findViewById(R.id.group_center_header_friend_share_file);
            exitButton = itemView.findViewById(R.id.group_center_header_friend_exit);
            nameView = itemView.findViewById(R.id.group_center_header_name);

            avatar1 = itemView.findViewById(R.id.group_center_header_avatar1);
            avatar2 = itemView.findViewById(R.id.group_center_header_avatar2);
            avatar3 = itemView.findViewById(R.id.group_center_header_avatar3);
            avatar4 = itemView.findViewById(R.id.group_center_header_avatar4);
        }

    }

    /**
     * Called after a successful join, so the host can fetch the group's files.
     */
    interface OnJoinedListener {
        void onJoined();
    }
}
