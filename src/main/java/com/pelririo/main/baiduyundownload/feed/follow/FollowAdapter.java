/*
 * Backs a RecyclerView of followed users split into three sections: suggested users from
 * GeekCache, pinned users kept by TopFollowStore, and followed users appended page by page through
 * addPersons. getItem maps a flat adapter position onto those lists in that order, and binding,
 * context-menu handling and getItemCount all go through that mapping. Pinning, following or
 * ignoring a user moves it between the lists, updates the matching store or cache, and redraws the
 * whole list with notifyDataSetChanged.
 */
package com.pelririo.main.baiduyundownload.feed.follow;

import android.app.Activity;
import android.content.Context;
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
import com.pelririo.main.baiduyundownload.feed.follow.geek.GeekCache;
import com.pelririo.main.baiduyundownload.feed.follow.store.TopFollowStore;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {

    private Context context;
    /**
     * Followed users from the server pages, minus those already pinned; emptied by clearPersons
     * and refilled by addPersons.
     */
    private List<PersonInfo> followPersons = new ArrayList<>();
    /**
     * Pinned users; replaced as a whole by the list TopFollowStore returns after each add or
     * remove.
     */
    private List<PersonInfo> topPersons = new ArrayList<>();
    /**
     * Suggested users read from GeekCache at construction; entries leave when followed, when
     * ignored, or when addPersons sees the same uk.
     */
    private List<PersonInfo> geekPersons = new ArrayList<>();
    private ShareMenuHelper menuHelper;

    /**
     * Handles a context-menu choice for a row. Only group 2 is handled, the same group passed to
     * ShareMenuHelper in the constructor, and the item id is read as the adapter position. Returns
     * false for any other group or when the position resolves to no user; order 1 returns true,
     * and other orders return whatever ShareMenuHelper reports.
     */
    public boolean handleMenuItem(MenuItem item) {
        boolean success = false;
        if (item.getGroupId() == 2) {
            PersonInfo person = getItem(item.getItemId());
            if (person != null) {

                // Order 1 toggles pinning. Unless isPinnedOrSuggested(), the person moves from the
                // followed section into the pinned one. Otherwise the person goes back to the
                // front of the followed section.
                if (item.getOrder() == 1) {
                    TopFollowStore store = new TopFollowStore(context);
                    if (!person.isPinnedOrSuggested()) {
                        person.setPinned(true);
                        // The store rebuilds its list from preferences, so the section is replaced
                        // by the returned list rather than edited in place.
                        topPersons = store.addTop(person);
                        followPersons.remove(person);
                    } else {
                        person.setPinned(false);
                        followPersons.add(0, person);
                        topPersons = store.removeTop(person);
                    }
                    notifyDataSetChanged();
                    success = true;
                } else {
                    // Every other action is handed to the menu helper with the user's uk.
                    success = menuHelper.handleMenuAction(item.getGroupId(), item.getOrder(), "", person.getUk(), null, "");
                }
            }
        }
        return success;
    }

    /**
     * Only the pinned and suggested sections are filled here; the followed section stays empty
     * until addPersons is called.
     */
    public FollowAdapter(Context context) {
        this.context = context;
        TopFollowStore store = new TopFollowStore(context);
        topPersons = store.loadTopList();
        geekPersons = new GeekCache(context).getUserList();
        menuHelper = new ShareMenuHelper(context, 2);
    }

    @Override
    public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FollowViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_follow_list_item, null));
    }

    @Override
    public void onBindViewHolder(FollowViewHolder holder, int position) {
        // Listeners are set again on every bind and capture the user at this position, so a
        // recycled holder acts on the user now bound to it.
        final PersonInfo person = getItem(position);
        if (person != null) {
            holder.topIcon.setVisibility(person.isPinnedOrSuggested() ? View.VISIBLE : View.GONE);
            holder.usernameView.setText(person.getDisplayName());
            holder.introView.setText(person.getIntro());
            holder.feedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkResolver.setFollow((Activity) context, person.getUk(), true, new LinkResolver.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isSuccess) {
                            // After a successful follow, the suggestion is dropped from the cache
                            // and the list. The person moves to the front of the followed section
                            // with isGeekSuggestion cleared.
                            new GeekCache(context).removeUser(person.getUk());
                            geekPersons.remove(person);
                            person.setGeekSuggestion(false);
                            person.setPinned(false);
                            followPersons.add(0, person);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignoring only drops the suggestion from the cache and the list; no follow
                    // request is sent.
                    new GeekCache(context).removeUser(person.getUk());
                    geekPersons.remove(person);
                    notifyDataSetChanged();
                }
            });
            // The follow/ignore panel shows only for persons whose isGeekSuggestion() is true.
            holder.geekContainer.setVisibility(person.isGeekSuggestion() ? View.VISIBLE : View.GONE);

            ImageLoader.getInstance().displayImage(person.getAvatarUrl(), new ImageViewAware(holder.avatarView));

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(PersonCenterActivity.launch(context, person.getUk()));
                }
            });

            // -1 for a suggestion, 1 for pinned, 0 otherwise. A suggestion wins when both are set.
            int pinState;
            if (person.isGeekSuggestion()) {
                pinState = -1;
            } else if (person.isPinnedOrSuggested()) {
                pinState = 1;
            } else {
                pinState = 0;
            }

            holder.rootLayout.setOnCreateContextMenuListener(menuHelper.createContextMenuListener(
                    position, pinState, false, true, false));
        }
    }

    // Items are laid out as geek persons first, then pinned persons, then followed persons.
    private PersonInfo getItem(int position) {
        // Each section's size is subtracted before the next is checked. With 2 suggestions, 3
        // pinned and 10 followed, position 4 gives 4 - 2 = 2, the third pinned user, and position
        // 6 gives 6 - 2 - 3 = 1, the second followed user. Positions past all three sections
        // return null, which onBindViewHolder and handleMenuItem skip.
        PersonInfo person = null;
        if (position >= 0 && position < geekPersons.size()) {
            person = geekPersons.get(position);
        } else {
            position -= geekPersons.size();
            if (position >= 0 && position < topPersons.size()) {
                person = topPersons.get(position);
            } else {
                position -= topPersons.size();
                if (position >= 0 && position < followPersons.size()) {
                    person = followPersons.get(position);
                }
            }
        }
        return person;
    }

    @Override
    public int getItemCount() {
        return followPersons.size() + topPersons.size() + geekPersons.size();
    }

    /**
     * Appends a page of followed users. A user whose uk matches a pinned entry is not added to the
     * followed section, and any suggestion with that uk is removed from both the list and
     * GeekCache, since the user already appears in the followed data.
     */
    public void addPersons(List<PersonInfo> persons) {
        for (PersonInfo person : persons) {
            boolean topContains = false;
            for (PersonInfo top : topPersons) {
                if (top.getUk().equals(person.getUk())) {
                    topContains = true;
                }
            }

            if (!topContains) {
                followPersons.add(person);
            }

            // The iterator's remove lets the suggestion list shrink while it is being walked.
            Iterator<PersonInfo> geekIterator = geekPersons.iterator();
            while (geekIterator.hasNext()) {
                PersonInfo geek = geekIterator.next();
                if (geek.getUk().equals(person.getUk())) {
                    new GeekCache(context).removeUser(geek.getUk());
                    geekIterator.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the followed section is emptied; pinned users and suggestions stay in place.
     */
    public void clearPersons() {
        followPersons.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets values.
     */
    static class FollowViewHolder extends RecyclerView.ViewHolder {
        View rootLayout;
        View geekContainer, ignoreButton, feedButton, topIcon;
        ImageView avatarView;
        TextView usernameView, introView, fansCountView;

        public FollowViewHolder(View itemView) {
            super(itemView);
            ignoreButton = itemView.findViewById(R.id.follow_list_item_geek_ignore);
            feedButton = itemView.findViewById(R.id.follow_list_item_geek_feed);
            geekContainer = itemView.findViewById(R.id.follow_list_item_geek_container);

            rootLayout = itemView.findViewById(R.id.follow_list_item_root);
            avatarView = itemView.findViewById(R.id.follow_list_item_avatar);
            usernameView = itemView.findViewById(R.id.follow_list_item_username);
            introView = itemView.findViewById(R.id.follow_list_item_intro);
            topIcon = itemView.findViewById(R.id.follow_list_item_is_top);
            fansCountView = itemView.findViewById(R.id.follow_list_item_fans_count);
        }
    }
}
