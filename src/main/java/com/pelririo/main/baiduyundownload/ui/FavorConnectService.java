/*
 * Checks every stored favor against a freshly fetched list of shared files and notifies the user
 * about new matches. onStartCommand stops at once when FavorStore has no favors. Otherwise it
 * reports a stat, marks DynamicWidget as loading and calls DataLoader.fetchFavorFiles. On success
 * it records the refresh time, counts new files per favor, saves the changed favors in one batch,
 * posts one notification and stores the first fetched file's id as the latest. Each callback path
 * clears the widget's loading state before stopSelf, and START_NOT_STICKY keeps the system from
 * restarting the service if it is killed.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelririo.main.baiduyundownload.widget.DynamicWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DataLoader;
import unnamed.Favor;
import unnamed.FavorStore;
import unnamed.Notifier;
import unnamed.SharedFile;
import unnamed.Stats;

/**
 * 动态特别关心服务，获取文件列表
 */

public class FavorConnectService extends Service
{
    /**
     * Used by FavorDetailActivity to start an immediate refresh.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, FavorConnectService.class);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service; binding returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Read once per start and captured by the callback, so favors added during the fetch are
        // not compared in this run.
        final List<Favor> favors = new FavorStore(this).getFavors();

        if (favors.size() == 0)
        {
            stopSelf();
        }
        else
        {
            // Only the number of favors is reported, converted to a string.
            HashMap<String, String> context = new HashMap<>();
            context.put("count", favors.size() + "");
            Stats.report(this, "report_dynamic_favor_plugin_connect", context);

            DynamicWidget.setLoading(this, true);
            DataLoader.fetchFavorFiles(this, new DataLoader.Callback<List<SharedFile>>()
            {
                @Override
                public void onSuccess(List<SharedFile> result)
                {
                    FavorStore store = new FavorStore(FavorConnectService.this);
                    // The refresh time is recorded on every successful fetch, even when nothing
                    // new is found.
                    store.setLastRefreshTime(System.currentTimeMillis());

                    if (favors.size() != 0 && result.size() != 0)
                    {
                        String notifyText = null;
                        List<Favor> updatedFavors = new ArrayList<>();

                        for (Favor favor: favors)
                        {
                            // countNewFiles compares this favor with the fetched files; only a
                            // positive count marks it as updated.
                            int difference = favor.countNewFiles(result);

                            if (difference > 0)
                            {
                                updatedFavors.add(favor);

                                // The text comes from the first updated favor only: its first
                                // file's title plus one suffix when a single file is new and
                                // another when several are, e.g. a difference of 3 picks the
                                // several-files suffix.
                                if (notifyText == null)
                                {
                                    notifyText = favor.getFiles().get(0).getTitle();

                                    if (difference > 1)
                                        notifyText += " 等多个文件";
                                    else
                                        notifyText += " 更新啦";
                                }
                            }
                        }

                        FavorStore favorStore = new FavorStore(FavorConnectService.this);

                        if (updatedFavors.size() > 0)
                        {
                            // 批量更新
                            Favor[] updatedFavorArray = new Favor[updatedFavors.size()];
                            updatedFavors.toArray(updatedFavorArray);
                            // Changed favors are saved together after the loop instead of one at a
                            // time.
                            favorStore.updateFavors(updatedFavorArray);

                            if (notifyText != null)
                            {
                                Intent next;

                                // A single updated favor makes the notification open its detail
                                // screen; two or more open the favor list.
                                if (updatedFavors.size() == 1)
                                    next = FavorDetailActivity.launch(FavorConnectService.this, updatedFavors.get(0).getId());
                                else
                                    next = FavorListActivity.launch(FavorConnectService.this);

                                new Notifier(FavorConnectService.this, 5000, notifyText, "点击查看特别关心", next, false);
                            }
                        }

                        // Needs a non-empty result, which the enclosing condition guarantees.
                        favorStore.setLatestFileId(result.get(0).getId());

                        DynamicWidget.setLoading(FavorConnectService.this, false);
                        stopSelf();
                    }
                    else
                    {
                        // An empty fetch result still ends the loading state and stops the
                        // service.
                        DynamicWidget.setLoading(FavorConnectService.this, false);
                        stopSelf();
                    }
                }

                @Override
                public void onError(String msg)
                {
                    // Failures change no stored data; they only clear the loading state and stop.
                    DynamicWidget.setLoading(FavorConnectService.this, false);
                    stopSelf();
                }
            });
        }

        return START_NOT_STICKY;
    }
}
