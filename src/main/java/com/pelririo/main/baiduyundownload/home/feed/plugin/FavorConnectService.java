/*
 * Fetches the feed once per start, matches it against the keywords of every stored widget, saves
 * the widgets that gained items, posts one notification and redraws all widgets. Widgets are set
 * to "refreshing" before the request and redrawn in both the success and the error callback, each
 * followed by stopSelf, so the service ends after a single pass.
 */
package com.pelririo.main.baiduyundownload.home.feed.plugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelririo.main.baiduyundownload.commen.DownloadNotification;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.feed.favor.FavorDetailActivity;
import com.pelririo.main.baiduyundownload.home.feed.favor.FavorListActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 请求最新动态, 按各桌面插件的关键词进行匹配, 匹配到就保存并通知, 然后刷新所有桌面插件.
 */
public class FavorConnectService extends Service {

    /**
     * Carries no extras; onUpdate and the widget refresh button both start the service with this
     * intent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FavorConnectService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final DynamicWidgetCache userCache = new DynamicWidgetCache(this);
        final List<WidgetInfo> widgetInfos = userCache.getWidgetInfoList();

        // With no stored widgets there is nothing to match, so the service stops before any
        // request.
        if (widgetInfos.size() == 0) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("count", "" + widgetInfos.size());
        com.umeng.analytics.MobclickAgent.onEvent(this, SplashActivity.EVENT_DYNAMIC_FAVOR_PLUGIN_CONNECT, params);

        // ----开始请求
        DynamicWidget.updateAllWidgets(this, true);

        LinkResolver.loadFeedList(this, new LinkResolver.ResultCallback<List<FeedItem>>() {
            @Override
            public void onSuccess(List<FeedItem> feedItems) {
                LogUtil.logVerbose("FavorConnectService", "getLatestDynamicListSync:" + feedItems.size());

                // Recorded before any matching, so widgets show an update time even when nothing
                // matched.
                userCache.setLatestRequestFavorTime(System.currentTimeMillis());

                // 没有列表或者没有匹配,就不动
                if (widgetInfos.size() == 0 || feedItems.size() == 0) {
                    // 变相更新时间
                    DynamicWidget.updateAllWidgets(FavorConnectService.this, false);

                    stopSelf();
                    return;
                }

                // ---------进行匹配
                String firstMatchedTitle = null;
                List<WidgetInfo> matchedWidgetInfos = new ArrayList<>();

                // widgetInfos is the list read before the request; addMatchingDynamics changes
                // these objects in memory and returns how many items each one gained.
                for (WidgetInfo widgetInfo : widgetInfos) {
                    int addCount = widgetInfo.addMatchingDynamics(feedItems);

                    if (addCount > 0) {
                        matchedWidgetInfos.add(widgetInfo);

                        // Only the first widget with new items names the notification: the title
                        // of the item now at the front of its list plus a suffix chosen by that
                        // widget's count, e.g. 3 new items give " 等多个文件" and 1 gives " 更新啦".
                        if (firstMatchedTitle == null) {
                            firstMatchedTitle = widgetInfo.getDynamics().get(0).getTitle();
                            firstMatchedTitle += (addCount > 1 ? " 等多个文件" : " 更新啦");
                        }
                    }
                }

                // ----更新缓存列表和通知
                DynamicWidgetCache widgetCache = new DynamicWidgetCache(FavorConnectService.this);
                if (matchedWidgetInfos.size() > 0) {
                    WidgetInfo[] matched = new WidgetInfo[matchedWidgetInfos.size()];
                    matchedWidgetInfos.toArray(matched);
                    // Only matched widgets are written back; the others stay as stored.
                    widgetCache.saveWidgetInfos(matched);

                    if (firstMatchedTitle != null) {
                        // 通知
                        Intent intent = null;
                        // One matched widget opens its own detail screen; several open the list
                        // screen.
                        if (matchedWidgetInfos.size() == 1) {
                            intent = FavorDetailActivity.launch(FavorConnectService.this, matchedWidgetInfos.get(0).getWidgetId());
                        } else {
                            intent = FavorListActivity.launch(FavorConnectService.this);
                        }
                        new DownloadNotification(FavorConnectService.this, 5000, firstMatchedTitle, "点击查看特别关心", intent, false);
                    }
                }

                // Stores the feed time of the first fetched item; feedItems is non-empty here
                // because of the early return above.
                widgetCache.setLatestLoadedFeedTime(feedItems.get(0).getFeedTime());

                // 变相更新时间
                DynamicWidget.updateAllWidgets(FavorConnectService.this, false);
                stopSelf();
            }

            @Override
            public void onError(String errorMsg) {
                DynamicWidget.updateAllWidgets(FavorConnectService.this, false);
                stopSelf();
            }
        });
        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // next widget update or refresh tap starts it again.
        return Service.START_NOT_STICKY;
    }
}
