/*
 * Binds donation items to rows that show a name, an intro, an avatar image and a toggle button
 * whose style and label follow the item's enabled flag. A tap flips the flag on the item in place
 * and sends the new state through DonateApi, using the password the activity set; on error the
 * flag is flipped back. The list changes only through addItems and clearItems, and callers must
 * call notifyDataSetChanged after either one.
 */
package com.pelririo.main.baiduyundownload.setting.donate.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class DeveloperDonateAdapter extends RecyclerView.Adapter<DeveloperDonateAdapter.DeveloperDonateViewHolder>{
	private Context context;
	private String password;
	private List<DonateItem> items = new ArrayList<>();
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();

	public DeveloperDonateAdapter(Context context) {
		this.context = context;
	}

	@Override
	public DeveloperDonateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new DeveloperDonateViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_developer_donte_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final DeveloperDonateViewHolder vh, int position) {
		final DonateItem item = items.get(position);
		vh.usernameText.setText(item.getName());
		vh.introText.setText(item.getIntro());
		ImageLoader.getInstance().displayImage(item.getUrl(), new ImageViewAware(vh.avatarImage), imageOptions);
		// Enabled items show the stroked style with the theme text color; disabled items show the
		// filled style with white text.
		vh.switchButton.setBackgroundResource(item.isEnabled() ? R.drawable.x21_btn_rect_blue_stroke : R.drawable.x21_btn_rect_blue);
		vh.switchButton.setText(item.isEnabled() ? "关闭" : "开启");
		vh.switchButton.setTextColor(item.isEnabled() ? DrawableUtils.getThemeColor(context) : Color.WHITE);
		// The listener captures this position's item, and each rebind replaces it with a listener
		// for the current item.
		vh.switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before the request because updateDonateItem sends
				// item.isEnabled() as the new state.
				item.setEnabled(!item.isEnabled());
				toggleItem(item);
			}
		});
	}

	private void toggleItem(final DonateItem item) {
		// The context must be an Activity or the cast fails; DeveloperDonateActivity passes itself
		// when it builds the adapter.
		DonateApi.updateDonateItem((Activity) context, password, item, new LinkResolver.ResultCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				// The rows are redrawn only on success. On error the flag is restored without a
				// redraw, which matches the row, since the row was never redrawn after the tap.
				notifyDataSetChanged();
			}

			@Override
			public void onError(String error) {
				item.setEnabled(!item.isEnabled());
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Appends the items in order without notifying the view; the caller does that.
	 */
	public void addItems(List<DonateItem> list) {
		for (DonateItem item : list) {
			items.add(item);
		}
	}

	public void clearItems() {
		items.clear();
	}

	static class DeveloperDonateViewHolder extends RecyclerView.ViewHolder {

		View itemRoot;
		TextView switchButton;
		ImageView avatarImage;
		TextView usernameText;
		TextView introText;

		public DeveloperDonateViewHolder(View itemView) {
			super(itemView);

			itemRoot = itemView.findViewById(R.id.developer_donate_item_root);
			switchButton = itemView.findViewById(R.id.developer_donate_item_switch);
			avatarImage = itemView.findViewById(R.id.developer_donate_item_avatar);
			usernameText = itemView.findViewById(R.id.developer_donate_item_username);
			introText = itemView.findViewById(R.id.developer_donate_item_intro);

		}
	}

	/**
	 * Must be set before any toggle, because updateDonateItem rejects a null or empty password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
