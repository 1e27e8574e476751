/*
 * Feeds a RecyclerView that lists the accounts stored by AppSettings, with one extra footer row
 * after them. Each account row shows the name, a quota bar with text, and the avatar. Tapping the
 * button on a non-current account stores it as the current user, sets RESULT_OK with a change-user
 * flag on the hosting Activity, and finishes it. A long press turns on an edit mode shared by the
 * whole adapter, which shows delete buttons on non-current accounts; deleting one reloads the list
 * and leaves edit mode. The context passed in must be that Activity, because the switch handler
 * casts it.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * loadAccounts replaces this list as a whole instead of editing it in place, so a position
     * captured at bind time may no longer match it.
     */
    private List<UserAccount> accounts = new ArrayList<UserAccount>();
    private Context context;
    /**
     * Shared by every row: while true, non-current rows show their delete button. A long press and
     * setEditMode set it, and a delete clears it.
     */
    private boolean editMode = false;

    public ChangeUserAdapter(Context context) {
        this.context = context;
        loadAccounts();
    }

    /**
     * Re-reads every account from AppSettings without notifying the view; the delete handler
     * follows it with notifyDataSetChanged.
     */
    public void loadAccounts() {
        accounts = new AppSettings(context).getAllUsers();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an account row and type 2 the footer, matching getItemViewType.
        switch (viewType) {
            case 1:
                return new ChangeUserViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_change_user_item,
                        null));
            case 2:
                return new ChangeUserBottomViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_change_user_item_bottom, null));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The only position past the accounts is the footer added by getItemCount. With 3
        // accounts, positions 0 to 2 are type 1 and position 3 is type 2.
        return position >= accounts.size() ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChangeUserViewHolder) {
            ChangeUserViewHolder viewHolder = (ChangeUserViewHolder) holder;

            final UserAccount account = accounts.get(position);
            viewHolder.nameView.setText(account.getUsername());
            // Colour, label, background and click handler all follow isEnabled(), which marks the
            // current account. Each one is set on every bind, so a recycled row never keeps
            // another account's state.
            viewHolder.submitButton.setTextColor(account.isEnabled() ? DrawableUtils.getThemeColor(context)
                    : Color.WHITE);
            viewHolder.submitButton.setText(account.isEnabled() ? "当前登录" : "切换帐号");
            viewHolder.submitButton.setBackgroundResource(account.isEnabled() ?

                    R.drawable.x21_btn_round_rect_blue_strole
                    :
                    R.drawable.x21_btn_round_rect_blue);

            // The current account gets no handler, so only other accounts can be switched to.
            viewHolder.submitButton.setOnClickListener((account.isEnabled() ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not taken from bind time,
                    // because the list may have been reloaded since. A holder no longer in the
                    // adapter reports -1 and is ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos >= accounts.size()) {
                        return;
                    }
                    UserAccount user = accounts.get(pos);
                    new AppSettings(context).setCurrentUser(user);

                    // RESULT_OK carries FallbackActivity's change-user flag in the "flag" extra,
                    // then the Activity finishes so that result is delivered.
                    Activity activity = (Activity) context;
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("flag",
                            FallbackActivity.getFlagChangeUser()));
                    activity.finish();
                }
            }));

            // The current account never shows a delete button, even in edit mode.
            if (editMode && !account.isEnabled()) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);

                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        if (pos < 0 || pos >= accounts.size()) {
                            return;
                        }
                        UserAccount user = accounts.get(pos);
                        // Removal is by username. The list is then reloaded and edit mode ends
                        // before the full refresh, so every row hides its delete button again.
                        new AppSettings(context).removeUser(user.getUsername());
                        loadAccounts();
                        editMode = false;
                        notifyDataSetChanged();
                    }
                });

            } else {
                // Rows without a delete button get a long-press listener that enters edit mode and
                // redraws all rows.
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editMode = true;
                        notifyDataSetChanged();
                        return true;
                    }
                });
            }


            // The bar works in whole GiB: bytes are divided by 1024 three times and truncated. For
            // example, 2,684,354,560 total bytes (2.5 GiB) gives max 2, and 1,073,741,824 used
            // bytes gives progress 1. The text below keeps the exact sizes through Formatter.
            int max = (int) (account.getTotalSpace() / 1024 / 1024 / 1024);
            int value = (int) (account.getUsedSpace() / 1024 / 1024 / 1024);
            viewHolder.progressBar.setMax(max);
            viewHolder.progressBar.setProgress(value);
            viewHolder.quotaView.setText("已用" + Formatter.formatFileSize(context, account.getUsedSpace())
                    + "/" + Formatter.formatFileSize(context, account.getTotalSpace()));

            ImageLoader.getInstance().displayImage(account.getAvatar(), new ImageViewAware(viewHolder.avatarView));
        } else if (holder instanceof ChangeUserBottomViewHolder) {
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of accounts, for the footer row, so an empty account list still
        // shows the footer.
        return accounts.size() + 1;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Only stores the flag; rows pick it up on their next bind.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Caches the views of one account row so each bind avoids repeated findViewById lookups.
     */
    private static class ChangeUserViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView quotaView;
        TextView submitButton;
        ImageView avatarView;
        ImageView deleteButton;
        ProgressBar progressBar;
        LinearLayout rootLayout;

        public ChangeUserViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.change_user_username);
            quotaView = view.findViewById(R.id.change_user_quota);
            submitButton = view.findViewById(R.id.change_user_submit);
            avatarView = view.findViewById(R.id.change_user_avatar);
            deleteButton = view.findViewById(R.id.change_user_del_user);
            progressBar = view.findViewById(R.id.change_user_progress);
            rootLayout = view.findViewById(R.id.change_user_root);
        }
    }

    private static class ChangeUserBottomViewHolder extends RecyclerView.ViewHolder {
        public ChangeUserBottomViewHolder(View view) {
            super(view);
        }
    }
}
