/*
 * Adapter for the row of followed users: each item shows an avatar and a name, and its background
 * marks whether the user is paired. Tapping an item toggles the follow state through
 * LinkResolver.setFollow, with a busy flag that blocks further taps until three seconds after
 * success, when the FollowListener tells the fragment to reload. setData merges a given or stored
 * list with the cloud follow list and may upload the merged list. handleMenuItem takes context
 * menu actions for group 2, removing a user itself and passing other actions to ShareMenuHelper.
 */
package com.pelririo.main.baiduyundownload.home.feed;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.ShareMenuHelper;
import com.pelririo.main.baiduyundownload.feed.follow.store.TopFollowStore;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {
    private List<PersonInfo> items = new ArrayList<>();
    /**
     * True from a tap until three seconds after success or until an error, so taps in that time
     * only show a warning.
     */
    boolean busy = false;
    private Activity activity;
    private FollowListener listener;
    private ShareMenuHelper menuHandler;

    static class FollowViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView avatar;
        TextView nameText;

        public FollowViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.home_feed_follow_item_container);
            avatar = view.findViewById(R.id.home_feed_follow_item_avatar);
            nameText = view.findViewById(R.id.home_feed_follow_item_uname);
        }
    }


    @Override
    public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FollowViewHolder(LayoutInflater.from(activity).inflate(R.layout.activity_home_feed_follow_item, null));
    }

    @Override
    public void onBindViewHolder(FollowViewHolder holder, int position) {
        final PersonInfo info = items.get(position);
        info.loadAvatar(holder.avatar);
        holder.nameText.setText(info.getDisplayName());

        // The background resource depends on whether the user is paired.
        holder.container.setBackgroundResource(info.isPaired() ? R.drawable.x21_btn_round_rect_blue : R.drawable.x_btn_round_rect_gray);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    Toast.makeText(activity, "操作过于频繁，请稍后", Toast.LENGTH_SHORT).show();
                } else {
                    // The listener turns the spinner on; it goes off again in onError here or
                    // through the reload started by onFollowChanged.
                    listener.onBusyChanged(true);
                    busy = true;
                    // The requested state is the opposite of the current paired flag.
                    LinkResolver.setFollow(activity, info.getUk(), !info.isPaired(), new LinkResolver.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean paired) {
                            info.setPaired(paired);
                            notifyDataSetChanged();

                            // busy stays set for three seconds after success and only then is the
                            // listener told, so a quick second tap gets the warning instead of a
                            // second request.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busy = false;
                                    if (listener != null) {
                                        listener.onFollowChanged(info.getUk(), info.isPaired());
                                    }
                                }
                            }, 3000);
                        }

                        @Override
                        public void onError(String msg) {
                            listener.onBusyChanged(false);
                            busy = false;
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // The menu item id is the position, which handleMenuItem reads back with items.get; the
        // second argument is 0 for paired users and 1 otherwise.
        holder.container.setOnCreateContextMenuListener(menuHandler.createContextMenuListener(position, info.isPaired() ? 0 : 1, -1, false, true, false));
    }

    public boolean handleMenuItem(MenuItem item) {
        // Group 2 matches the group given to ShareMenuHelper in the constructor, so items from
        // other menus are left for other handlers.
        if (item.getGroupId() != 2) {
            return false;
        }
        final PersonInfo person = items.get(item.getItemId());
        if (person == null) {
            return false;
        }
        // order 10: remove the user from the list and upload the new list
        if (item.getOrder() == 10) {
            // The position is kept so a failed upload can put the user back where they were.
            final int index = item.getItemId();
            items.remove(person);
            notifyDataSetChanged();
            // If the upload fails, the user is put back into the local list and the error is shown.
            LinkResolver.followUsers(activity, items, new LinkResolver.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(String msg) {
                    if (!items.contains(person)) {
                        // Clamped to the current size because the list may have shrunk meanwhile:
                        // index 5 with 3 items left inserts at 3, the end.
                        items.add(Math.min(index, items.size()), person);
                        notifyDataSetChanged();
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
            return true;
        }
        // Any other action is handed to ShareMenuHelper with the user's uk.
        return menuHandler.handleMenuAction(item.getGroupId(), item.getOrder(), "", person.getUk(), null, "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null uk counts as success. A uk not in the list counts as failure. Otherwise the result is
     * whether the paired state equals followed.
     */
    public boolean isFollowState(String uk, boolean followed) {
        boolean success = true;
        if (uk != null) {
            Iterator<PersonInfo> it = items.iterator();
            while (it.hasNext()) {
                PersonInfo info = it.next();
                // The first matching uk decides the result.
                if (info.getUk().equals(uk)) {
                    if (info.isPaired() != followed) {
                        success = false;
                    }
                    return success;
                }
            }
            success = false;
        }
        return success;
    }

    public void setData(final List<PersonInfo> noteFollows, List<PersonInfo> baiduFollows) {
        // i marks whether the merged list is uploaded at the end: always when no list was given,
        // otherwise only when the cloud list held users not already present.
        int i = 1;
        items.clear();
        if (noteFollows == null) {
            // no list given: start from the locally stored top list
            List<PersonInfo> topList = new TopFollowStore(activity).loadTopList();
            // Each stored user starts unpaired and is marked paired when the same uk appears in
            // the cloud list; cloud users not in it are appended.
            items.addAll(topList);
            for (PersonInfo info : topList) {
                info.setPaired(false);
            }
            for (PersonInfo person : baiduFollows) {
                boolean exist = false;
                for (PersonInfo target : topList) {
                    if (target.getUk().equals(person.getUk())) {
                        target.setPaired(true);
                        exist = true;
                    }
                }
                if (!exist) {
                    items.add(person);
                }
            }
        } else {
            // With given [A, B] and cloud [B, C], items become [A, B, C] with A unpaired and B
            // paired, and appending C sets isChange, so the list is uploaded.
            boolean isChange = false;
            items.addAll(noteFollows);
            for (PersonInfo info : noteFollows) {
                info.setPaired(false);
            }
            for (PersonInfo person : baiduFollows) {
                boolean exist = false;
                for (PersonInfo target : noteFollows) {
                    if (target.getUk().equals(person.getUk())) {
                        target.setPaired(true);
                        exist = true;
                    }
                }
                if (!exist) {
                    items.add(person);
                    isChange = true;
                }
            }
            i = isChange ? 1 : 0;
        }
        notifyDataSetChanged();
        if (i != 0) {
            // The upload result is ignored on both success and error.
            LinkResolver.followUsers(activity, items, new LinkResolver.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(String msg) {
                }
            });
        }
    }

    public FollowAdapter(Activity activity, FollowListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Group 2 is the same group that handleMenuItem accepts.
        this.menuHandler = new ShareMenuHelper(activity, 2);
    }

    /**
     * onBusyChanged turns the host's spinner on or off; onFollowChanged reports the uk and new
     * paired state after a successful toggle.
     */
    public interface FollowListener {
        void onBusyChanged(boolean busy);

        void onFollowChanged(String uk, boolean followed);
    }
}
