/*
 * Drives the home-screen widgets that each show a keyword set and the feed items matched to it.
 * Each update reads that widget's WidgetInfo from DynamicWidgetCache and builds either a setup
 * view or a full view with refresh time, refresh button and item rows, then pushes it through
 * AppWidgetManager. onUpdate also starts FavorConnectService, which calls updateAllWidgets before
 * and after its request, and onDeleted drops the stored info of removed widgets.
 */
package com.pelririo.main.baiduyundownload.home.feed.plugin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.ServiceUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.feed.favor.FavorDetailActivity;

import java.util.Arrays;
import java.util.List;

/**
 * 特别关注插件
 * */
public class DynamicWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        LogUtil.logDebug("DynamicWidget", "onDeleted|" + context + "|" + Arrays.toString(appWidgetIds));

        // Each id is removed in its own read-modify-write of the stored list, so deleting several
        // widgets at once rewrites the stored JSON once per id.
        for (int appWidgetId : appWidgetIds) {
            new DynamicWidgetCache(context).removeWidgetInfo(appWidgetId);
        }
    }

    /**
     * Finds every instance of this provider on the home screen; isRefresh lets FavorConnectService
     * mark all of them as loading before its request and clear that mark afterwards.
     */
    public static void updateAllWidgets(Context context, boolean isRefresh) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DynamicWidget.class));

        for (int widgetId : widgetIds) {
            updateWidget(context, widgetId, isRefresh);
        }
    }

    private static void updateWidget(Context context, int widgetId, boolean isRefresh) {
        LogUtil.logDebug("DynamicWidget",
                "updateRemoteView|" + widgetId + "|" + TimeFormatter.formatTime(System.currentTimeMillis() / 1000));

        DynamicWidgetCache userCache = new DynamicWidgetCache(context);
        WidgetInfo widgetInfo = userCache.getWidgetInfo(widgetId);

        RemoteViews remoteViews = null;

        // An id with no stored info, or with info but no keywords, gets the setup view; only the
        // first case saves a new empty WidgetInfo, so later reads and the service's widget count
        // include this widget.
        if (widgetInfo == null || widgetInfo.getKeywords().size() == 0) {
            if (widgetInfo == null) {
                WidgetInfo newInfo = new WidgetInfo(widgetId);
                userCache.saveWidgetInfos(newInfo);
            }
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dynamic_widget_init);
            remoteViews.setTextViewText(R.id.dynamic_plugin_init_tv, "单击设置特别关心/长按调整大小\n继续拖放小部件关心更多");
            // The widget id doubles as the PendingIntent request code, so each widget keeps its
            // own PendingIntent and a tap opens the favor screen for that widget rather than for
            // the last one updated.
            remoteViews.setOnClickPendingIntent(R.id.dynamic_plugin_init_tv,
                    PendingIntent.getActivity(context, widgetId, FavorDetailActivity.launch(context, widgetId),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // ------构建完整View
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.dynamic_widget_main);
            remoteViews.setTextViewText(R.id.dynamic_widget_main_keywords, widgetInfo.getKeywordsText());

            // 订阅刷新时间显示
            long refreshTime = userCache.getLatestRequestFavorTime() / 1000;
            // refreshTime is the stored request time in milliseconds divided by 1000, e.g. 1500000
            // ms gives 1500 s; zero means no request has been recorded since the last keyword
            // change.
            boolean isHideRefreshButton = true;

            // The refresh button stays hidden while a request runs and when no request time is
            // stored; it is shown only alongside an "updated" time.
            if (isRefresh) {
                remoteViews.setTextViewText(R.id.dynamic_widget_main_refresh_time, "刷新中...");
            } else if (refreshTime == 0) {
                remoteViews.setTextViewText(R.id.dynamic_widget_main_refresh_time, "");
            } else {
                isHideRefreshButton = false;
                remoteViews.setTextViewText(R.id.dynamic_widget_main_refresh_time,
                        "更新于" + TimeFormatter.formatElapsed(refreshTime));
            }

            // 刷新订阅按钮
            if (isHideRefreshButton) {
                remoteViews.setViewVisibility(R.id.dynamic_widget_main_refresh_btn, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.dynamic_widget_main_refresh_btn, View.VISIBLE);
                // FLAG_ONE_SHOT lets this PendingIntent fire once; the next updateWidget call,
                // which the started service triggers itself, builds a fresh one.
                remoteViews.setOnClickPendingIntent(R.id.dynamic_widget_main_refresh_btn,
                        PendingIntent.getService(context, widgetId, FavorConnectService.createIntent(context),
                                PendingIntent.FLAG_ONE_SHOT));
            }

            // 添加动态条目
            remoteViews.removeAllViews(R.id.dynamic_widget_main_items);

            // Rows follow the order of getDynamics, whose front holds the most recently added
            // matches; the container was emptied just before, so repeated updates do not stack
            // duplicate rows.
            List<FeedItem> feedItems = widgetInfo.getDynamics();

            for (FeedItem feedItem : feedItems) {
                RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.dynamic_widget_main_item);
                itemViews.setTextViewText(R.id.dynamic_widget_main_item_title, feedItem.getTitle());
                itemViews.setTextViewText(R.id.dynamic_widget_main_item_time, feedItem.getFeedTimeText());

                remoteViews.addView(R.id.dynamic_widget_main_items, itemViews);
            }
            remoteViews.setOnClickPendingIntent(R.id.dynamic_widget_main_root,
                    PendingIntent.getActivity(context, widgetId, FavorDetailActivity.launch(context, widgetId),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // updateAppWidget replaces the widget's full view, so the views built above must carry all
        // of its text and click handlers.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * 启动首个桌面插件时执行
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtil.logDebug("DynamicWidget", "onEnabled|" + context);
    }

    /**
     * 更新桌面插件
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        LogUtil.logDebug("DynamicWidget", "onUpdate|" + context + "|" + Arrays.toString(appWidgetIds));

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId, false);
        }

        // Each system update starts a fetch unless one is already running; the service stops
        // itself at once when no widget info is stored.
        if (!ServiceUtils.isServiceRunning(context, FavorConnectService.class)) {
            Intent i = FavorConnectService.createIntent(context);
            context.startService(i);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        LogUtil.logDebug("DynamicWidget", "onReceive|" + intent.getAction() + "|" + context);
    }
}
