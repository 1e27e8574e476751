/*
 * Lists the selectable app themes followed by one footer row with a donate button, for a
 * RecyclerView. The constructor decides which themes are offered: all themes from AppSettings when
 * the lollipop flag in AppUpdateCache is set, otherwise only the first. Positions below
 * themeNames.length are theme rows (view type 1), and the one extra position is the footer (type
 * 2). Picking a different theme stores it, sets a recreate result on the host activity and
 * restarts the theme screen. The context is cast to Activity on click, so it must be one.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.setting.donate.DonateActivity;
import com.pelririo.main.baiduyundownload.setting.donate.DonateConfig;

public class ThemeStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String[] themeNames;
    private int[] themeColors;
    /**
     * Stored theme index; the row at this position gets a tinted check mark instead of a plain
     * swatch.
     */
    private int currentThemeIndex;
    /**
     * One oval swatch per offered theme, built once in the constructor and indexed like
     * themeColors.
     */
    private GradientDrawable[] themeDrawables;
    /**
     * Footer text taken from the cached donate config; it stays null when no config is cached.
     */
    private String donateDesc;

    private Context context;

    public ThemeStyleAdapter(Context context) {
        this.context = context;
        currentThemeIndex = new AppSettings(context).getThemeStyle();

        DonateConfig donateConfig = new AppUpdateCache(context).getDonateInfo();
        if (donateConfig != null)
            donateDesc = donateConfig.getTheme();

        // Only the default theme is offered unless all themes are unlocked
        if (new AppUpdateCache(context).isLollipopFlagSet()) {
            themeNames = AppSettings.themeNames;
            themeColors = AppSettings.themeColors;
        } else {
            themeNames = new String[]{AppSettings.themeNames[0]};
            themeColors = new int[]{AppSettings.themeColors[0]};
        }

        // Colors are resource ids resolved through ContextCompat; for example, with three themes
        // offered this builds three ovals.
        themeDrawables = new GradientDrawable[themeColors.length];
        for (int i = 0; i < themeColors.length; i++) {
            themeDrawables[i] = new GradientDrawable();
            themeDrawables[i].setShape(GradientDrawable.OVAL);
            themeDrawables[i].setColor(ContextCompat.getColor(context, themeColors[i]));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 1 or 2, so one of the two cases always assigns a holder.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new ThemeItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_theme_style_setting_item, parent, false));
                break;
            case 2:
                viewHolder = new ThemeBottomViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_theme_style_setting_bottom, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with only the default theme offered, position 0 is a theme row and position
        // 1, which equals the length, is the footer.
        return position >= themeNames.length ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ThemeItemViewHolder) {
            ThemeItemViewHolder themeHolder = (ThemeItemViewHolder) holder;
            themeHolder.titleText.setText(themeNames[position]);
            if (currentThemeIndex == position)
                themeHolder.previewImage.setImageDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.ic_check_on, themeColors[position]));
            else
                themeHolder.previewImage.setImageDrawable(themeDrawables[position]);

            themeHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the theme that is already current does nothing.
                    if (position != currentThemeIndex) {
                        new AppSettings(context).setThemeStyle(position);

                        // The result is set before finishing so that, once this screen closes, its
                        // caller receives the recreate flag.
                        Intent intent = new Intent();
                        intent.putExtra("flag", FallbackActivity.FLAG_UPDATE_RECREATE);
                        ((Activity) context).setResult(Activity.RESULT_OK, intent);

                        // Restart the screen so the new theme is applied
                        context.startActivity(new Intent(context, ThemeStyleSettingActivity.class));
                        ((Activity) context).overridePendingTransition(R.anim.start_anim, R.anim.out_anim);
                        ((Activity) context).finish();
                    }
                }
            });
        } else if (holder instanceof ThemeBottomViewHolder) {
            ThemeBottomViewHolder bottomHolder = (ThemeBottomViewHolder) holder;
            ((ThemeBottomViewHolder) holder).donateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(DonateActivity.launch(context));
                }
            });
            // A missing donate description is shown as empty text.
            bottomHolder.descText.setText(donateDesc == null ? "" : donateDesc);
        }
    }

    @Override
    public int getItemCount() {
        // One row per offered theme plus one footer row.
        return themeNames.length + 1;
    }

    /**
     * Holds one theme row's views: the clickable root, the swatch or check image, and the theme
     * name.
     */
    static class ThemeItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView previewImage;
        TextView titleText;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.theme_style_item_root);
            previewImage = itemView.findViewById(R.id.theme_style_item_preview);
            titleText = itemView.findViewById(R.id.theme_style_item_tv);
        }
    }

    static class ThemeBottomViewHolder extends RecyclerView.ViewHolder {
        View donateButton;
        TextView descText;

        public ThemeBottomViewHolder(View itemView) {
            super(itemView);
            donateButton = itemView.findViewById(R.id.theme_style_bottom_donate);
            descText = itemView.findViewById(R.id.theme_style_bottom_desc);
        }
    }
}
