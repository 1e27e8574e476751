/*
 * Shows geek profiles in a RecyclerView, one inflated row per profile with its avatar, name, intro
 * and fan count. The owner fills the list through addItems and clear, and must call a notify
 * method afterwards because neither one does. Tapping a row opens the person center screen for
 * that profile's uk. The context given at construction is used both to inflate rows and to launch
 * that screen.
 */
package com.pelririo.main.baiduyundownload.feed.follow.geek;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class GeekAdapter extends RecyclerView.Adapter<GeekAdapter.GeekViewHolder> {

    private Context context;
    /**
     * Backing list in display order. Positions in onBindViewHolder index straight into it.
     */
    private List<GeekProfile> items = new ArrayList<>();

    public GeekAdapter(Context context) {
        this.context = context;
    }

    @Override
    public GeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GeekViewHolder(LayoutInflater.from(context).inflate(
                R.layout.activity_geek_modify_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GeekViewHolder holder, int position) {
        // Final so the click listener below captures this row's profile. A new listener is set on
        // every bind, so a recycled holder never keeps an older row's target.
        final GeekProfile profile = items.get(position);
        holder.usernameView.setText(profile.getUsername());
        holder.introView.setText(profile.getIntro());
        // The follow count is shown with a fixed text suffix after the number.
        holder.fansCountView.setText(profile.getFollow() + "个粉丝");
        // The avatar load goes to the shared image loader, wrapped in ImageViewAware so the
        // request is tied to this row's view.
        ImageLoader.getInstance().displayImage(
                profile.getAvatar(), new ImageViewAware(holder.avatarView));

        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(PersonCenterActivity.launch(
                        context, profile.getUk()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends after the existing rows without notifying the RecyclerView. A null list would throw
     * in the loop.
     */
    public void addItems(List<GeekProfile> data) {
        for (GeekProfile profile : data) {
            items.add(profile);
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * Looks up each row's views once when the row is created, so binding only has to set their
     * contents.
     */
    static class GeekViewHolder extends RecyclerView.ViewHolder {

        View itemRoot;
        ImageView avatarView;
        TextView usernameView;
        TextView introView;
        TextView fansCountView;

        public GeekViewHolder(View root) {
            super(root);
            this.itemRoot = root.findViewById(R.id.geek_modify_item_root);
            this.avatarView = root.findViewById(R.id.geek_modify_item_avatar);
            this.usernameView = root.findViewById(R.id.geek_modify_item_username);
            this.introView = root.findViewById(R.id.geek_modify_item_intro);
            this.fansCountView = root.findViewById(R.id.geek_modify_item_fans_count);
        }
    }
}
