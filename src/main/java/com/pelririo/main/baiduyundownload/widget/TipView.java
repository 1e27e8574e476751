/*
 * Banner that shows one TipInfo with an icon, text and a close or arrow button, and logs skip,
 * display, close and click events through StatsLogger. showTip hides the view for a null or
 * expired tip or one whose shouldShow is false; otherwise it fills in the text and wires the
 * listeners. Closing, by the button or by a click on a closeOnClick tip, records the tip as closed
 * in TipStore, marks the tip preference as changed and hides the view.
 */
package com.pelririo.main.baiduyundownload.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;

import java.util.HashMap;

import unnamed.AnimationFactory;
import unnamed.StatsLogger;
import unnamed.TipInfo;
import unnamed.TipPreferences;
import unnamed.TipStore;

public class TipView extends FrameLayout {

    private Context context;
    private ImageView closeButton;
    private TextView contentView;
    private ImageView iconView;

    public TipView(Context context) {
        super(context);
        initViews();
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public TipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        context = getContext();
        LayoutInflater.from(context).inflate(R.layout.activity_home_my_file_tips, this, true);
        closeButton = (ImageView) findViewById(R.id.my_file_tips_close_btn);
        contentView = (TextView) findViewById(R.id.my_file_tips_content);
        iconView = (ImageView) findViewById(R.id.my_file_tips_icon);
    }
    
    public void showTip(final TipInfo tip) {
        if (tip == null || tip.isExpired()) {
            setVisibility(GONE);
            return;
        }
        // One id and content map is shared by every event logged for this tip; the id is turned
        // into a string.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", tip.getId() + "");
        params.put("content", tip.getContent());
        if (!tip.shouldShow(context)) {
            StatsLogger.logEvent(context, "tip_info_skip", params);
            setVisibility(GONE);
            return;
        }
        StatsLogger.logEvent(context, "tip_info_display", params);
        setVisibility(VISIBLE);
        contentView.setText(tip.getContent());
        // Closable tips get a close icon that dismisses the tip; others show an arrow, and any
        // click listener left by an earlier tip is dropped.
        if (tip.isClosable()) {
            closeButton.setImageResource(R.drawable.ic_close_secondary);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setAnimation(AnimationFactory.dismissAnimation());
                    dismissTip(tip);
                    StatsLogger.logEvent(context, "tip_info_close_by_user", params);
                }
            });
        } else {
            closeButton.setImageResource(R.drawable.ic_right_arrow);
            closeButton.setOnClickListener(null);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click runs the tip's action after logging, and dismisses the tip first when
                // closeOnClick is set. The cast needs the view's context to be an Activity.
                if (tip.closeOnClick()) {
                    dismissTip(tip);
                    StatsLogger.logEvent(context, "tip_info_close_auto", params);
                }
                StatsLogger.logEvent(context, "tip_info_click", params);
                tip.onClick((Activity) context);
            }
        });
    }

    private void dismissTip(TipInfo tip) {
        new TipStore(context).markClosed(tip.getId());
        new TipPreferences(context).markChanged("tip");
        setVisibility(GONE);
    }
}
