/*
 * Shows the user's share records in a RecyclerView; each row has a cancel button, and a tap opens
 * a dialog to copy or send the share description. The adapter keeps its own list, filled by
 * setItems and shrunk when a cancel request succeeds. Click handlers read the holder's current
 * adapter position at click time and fetch the record from that list, because rows can move after
 * a removal. The context given to the constructor is used for inflating rows, dialogs, toasts and
 * starting activities.
 */
package com.pelririo.main.baiduyundownload.share.history;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.history.model.ShareRecord;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private List<ShareRecord> items = new ArrayList<>();
    Context context;

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the records into the adapter's own list instead of keeping the caller's list, then
     * redraws every row.
     */
    public void setItems(List<ShareRecord> newItems) {
        this.items.clear();
        for (ShareRecord record : newItems) {
            this.items.add(record);
        }
        notifyDataSetChanged();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.activity_share_history_item, null);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {
        ShareRecord item = this.items.get(position);
        holder.fileName.setText(item.getDisplayName());
        holder.transferCount.setText(
                item.getViewCount() + "浏览 " +
                        item.getTransferCount() + "转存 " +
                        item.getDownloadCount() + "下载");
        holder.feedTime.setText(TimeFormatter.formatTime(item.getCtime()));
        holder.coverView.setImageResource(item.getIconResId());

        // An ended share shows only the status tag. The password and expiry tags appear only for
        // shares still running: the password tag when getPasswd is non-null, the expiry tag when
        // getExpiryText is non-empty.
        holder.invalidTag.setVisibility(item.isEnded() ? View.VISIBLE : View.GONE);
        holder.invalidTag.setText(item.getStatusText());

        holder.privateTag.setVisibility(item.isEnded() ? View.GONE : (item.getPasswd() == null ? View.GONE : View.VISIBLE));

        String expiryText = item.getExpiryText();
        holder.expiredTag.setVisibility(item.isEnded() ? View.GONE : expiryText.equals("") ? View.GONE : View.VISIBLE);
        holder.expiredTag.setText(expiryText);

        //cancel share
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are set again on every bind and replace the earlier ones, so each
                // handler refers to the holder it was bound with.
                new AlertDialog.Builder(HistoryAdapter.this.context)
                        .setTitle("取消分享")
                        .setMessage("确定取消分享？")
                        .setPositiveButton("是的，取消分享", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The record is chosen by the holder's position when the user
                                // confirms, not when the row was bound, so an earlier removal does
                                // not make it cancel a neighbouring share.
                                final ShareRecord record = HistoryAdapter.this.items.get(holder.getAdapterPosition());
                                // The context is cast to Activity here, so the adapter must be
                                // created with an Activity; MyShareHistoryActivity passes itself.
                                LinkResolver.cancelShare((Activity) HistoryAdapter.this.context, record.getShareId(), new LinkResolver.ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        // The record's index is looked up when the request returns
                                        // rather than reused from before it, since the list may have
                                        // changed meanwhile.
                                        int index = HistoryAdapter.this.items.indexOf(record);
                                        if (index < 0) {
                                            return;
                                        }
                                        HistoryAdapter.this.items.remove(index);
                                        HistoryAdapter.this.notifyItemRemoved(index);
                                    }

                                    @Override
                                    public void onError(String errorText) {
                                        // On failure the row stays in the list and LinkResolver's
                                        // error text is shown as it is.
                                        Toast.makeText(HistoryAdapter.this.context, errorText, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("返回", null)
                        .show();
            }
        });

        //show share link
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder that was just removed or is not yet laid out reports NO_POSITION; the
                // tap is then ignored rather than indexing the list with -1.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final ShareRecord record = HistoryAdapter.this.items.get(position);
                new AlertDialog.Builder(HistoryAdapter.this.context)
                        .setTitle("复制链接")
                        .setMessage(record.getShareDescription())
                        .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The record is looked up again when the button is pressed,
                                // because the list can change while the dialog is open.
                                ShareRecord record = HistoryAdapter.this.items.get(holder.getAdapterPosition());
                                ShareLinkUtils.copyToClipboard(HistoryAdapter.this.context, record.getShareDescription());
                                Toast.makeText(HistoryAdapter.this.context, "复制成功", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNeutralButton("发送到", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShareRecord record = HistoryAdapter.this.items.get(holder.getAdapterPosition());
                                try{
                                    // A plain-text ACTION_SEND intent lets any app that accepts
                                    // shared text receive the description. If no such app is
                                    // installed, startActivity throws ActivityNotFoundException
                                    // and a toast reports it.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_TEXT, record.getShareDescription());
                                    intent.setType("text/plain");
                                    HistoryAdapter.this.context.startActivity(intent);
                                }catch (ActivityNotFoundException e){
                                    Toast.makeText(HistoryAdapter.this.context, "未找到任何应用来分享", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets values on
     * stored references.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView fileName;
        TextView transferCount;
        TextView feedTime;
        ImageView coverView;
        ImageView cancelButton;
        TextView privateTag;
        TextView expiredTag;
        TextView invalidTag;
        View rootView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            this.fileName = itemView.findViewById(R.id.history_item_filename);
            this.transferCount = itemView.findViewById(R.id.history_item_tran_count);
            this.feedTime = itemView.findViewById(R.id.history_item_feed_time);
            this.coverView = itemView.findViewById(R.id.history_item_cover);
            this.cancelButton = itemView.findViewById(R.id.history_item_cancel);
            this.privateTag = itemView.findViewById(R.id.history_item_private);
            this.expiredTag = itemView.findViewById(R.id.history_item_expired);
            this.invalidTag = itemView.findViewById(R.id.history_item_invalid);
            this.rootView = itemView.findViewById(R.id.history_item_root);
        }
    }
}
