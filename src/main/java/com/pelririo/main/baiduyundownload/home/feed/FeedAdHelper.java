/*
 * Shows a single ad view in a container and mixes native ads into list data for feeds.
 * showHongbaoAd asks AppUpdateCache whether the ad may be shown, then requests a view from DRAgent
 * and logs an analytics event when the ad is requested, loaded, clicked or succeeds. loadNativeAds
 * reads an ad count from the same cache and passes it to fillNativeAds, which copies the caller's
 * items. When the count is nonzero, loadNativeAdBatch and loadAdsRecursive fetch that many ads one
 * after another. The ads are then inserted at random positions, and the merged list goes to the
 * callback on the UI thread.
 */
package com.pelririo.main.baiduyundownload.home.feed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.commen.Callback;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;
import com.umeng.analytics.MobclickAgent;
import com.luomi.lm.ad.ADType;
import com.luomi.lm.ad.Advertisement;
import com.luomi.lm.ad.DRAgent;
import com.luomi.lm.ad.IAdNativeSuccessBack;
import com.luomi.lm.ad.IAdSuccessBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FeedAdHelper {
    public static void showHongbaoAd(final Context context, final ViewGroup container) {

        AppUpdateCache cache=new AppUpdateCache(context);

        // When the cache reports the ad as unavailable, the container is hidden and no request is
        // made. Otherwise it is made visible before any view arrives, so it stays empty if onError
        // is the only callback.
        if(!cache.isHongbaoAvailable()){
            container.setVisibility(View.GONE);
            return;
        }else {
            container.setVisibility(View.VISIBLE);
        }
        MobclickAgent.onEvent(context,SplashActivity.EVENT_HONGBAO_REQUEST);
        DRAgent.getInstance().getOpenView(context, ADType.hongbaoAd, true, new IAdSuccessBack() {
            @Override
            public void onError(String s) {
                LogUtil.logDebug("LuomiAdConnect","hongbaoOnError,"+s);
            }

            @Override
            public void onClick(String s) {
                LogUtil.logDebug("LuomiAdConnect","hongbaoOnClick,"+s);
                // A click and a success both call markHongbaoSuccess, each on a fresh
                // AppUpdateCache built from the same context.
                new AppUpdateCache(context).markHongbaoSuccess();
                MobclickAgent.onEvent(context,SplashActivity.EVENT_HONGBAO_CLICK);
            }

            @Override
            public void OnSuccess(String s) {
                LogUtil.logDebug("LuomiAdConnect", "hongbaoOnSuccess," + s);
                new AppUpdateCache(context).markHongbaoSuccess();
                MobclickAgent.onEvent(context,SplashActivity.EVENT_HONGBAO_SUCCESS);
            }

            @Override
            public void OnLoadAd(View view) {
                LogUtil.logDebug("LuomiAdConnect","hongbaoOnLoadAd");
                MobclickAgent.onEvent(context,SplashActivity.EVENT_HONGBAO_LOADED);
                // Each loaded view is appended without clearing the container first, so a second
                // call on the same container adds a second child.
                container.addView(view);
            }
        });
    }

    public static void loadNativeAds(final Activity activity, List list, final Callback<List<Object>> callback) {
        AppUpdateCache cache=new AppUpdateCache(activity);
        // source 1 selects the "dynamic" pair of analytics events in fillNativeAds.
        fillNativeAds(1, activity,cache.getHongbaoType(),list, callback);
    }

    /**
     * source 1 or 2 picks which request and success events are logged; any other value logs none
     * but still loads ads. The callback always receives a new list, never listItem itself.
     */
    private static void fillNativeAds(final int source, final Activity activity, int hongbaoType, List<?> listItem, final Callback<List<Object>> callback) {
        final List<Object> result = new ArrayList<>();
        // A null or empty input produces an empty list synchronously on the caller's thread, with
        // no ad request, so ads are never added to an empty feed.
        if (listItem == null || listItem.size() == 0) {
            callback.accept(result);
            return;
        }

        result.addAll(listItem);


        // A count of 0 returns the copied items synchronously, with no ads and no events.
        if (hongbaoType == 0) {
            callback.accept(result);
        } else {
            switch (source){
                case 1:
                    MobclickAgent.onEvent(activity, SplashActivity.EVENT_NATIVE_DYNAMIC_REQUEST);
                    break;
                case 2:
                    MobclickAgent.onEvent(activity, SplashActivity.EVENT_NATIVE_SEARCH_REQUEST);
                    break;
            }
            // the value is the number of native ads to request
            loadNativeAdBatch(activity,hongbaoType, new AdListCallback() {
                @Override
                public void onAdsLoaded(List<Advertisement> ads) {

                    // The success event is logged only when at least one ad arrived.
                    if(ads.size()!=0){
                        switch (source){
                            case 1:
                                MobclickAgent.onEvent(activity, SplashActivity.EVENT_NATIVE_DYNAMIC_SUCCESS);
                                break;
                            case 2:
                                MobclickAgent.onEvent(activity, SplashActivity.EVENT_NATIVE_SEARCH_SUCCESS);
                                break;
                        }
                    }
                    Random random=new Random(System.currentTimeMillis());
                    if(ads.size()!=0){
                        for(Advertisement ad:ads){
                            // Each ad goes to a random index from 0 to size-1 of the current list,
                            // which already includes earlier inserted ads. The bound is positive
                            // because the empty case returned earlier. For example, with 3 items
                            // and 2 ads, the first index is drawn from 0–2, and the second from
                            // 0–3 once the list holds 4.
                            result.add(random.nextInt(result.size()),ad);
                        }
                    }
                    // This runs on the UI thread because onAdsLoaded is only invoked through
                    // runOnUiThread. It never runs if the activity was finishing.
                    callback.accept(result);
                }
            });
        }
    }

    /**
     * i is the number of ad requests. The empty list created here is shared by every step of the
     * chain and is handed to the callback at the end.
     */
    private static void loadNativeAdBatch(Activity activity, int i, AdListCallback callback) {
        List<Advertisement> ads = new ArrayList<>();
        loadAdsRecursive(activity,ads, i, callback);
    }

    /**
     * Ads are requested one at a time, and each request's callback starts the next with n-1, so
     * requests never overlap. The result of the request made with n == 1 ends the chain. For
     * example, with n = 3 there are three requests (at n = 3, 2, 1) before delivery. Failed
     * requests are skipped, so the list can hold fewer than n ads. With n == 0, an empty list is
     * delivered without any request.
     */
    private static void loadAdsRecursive(final Activity activity,final List<Advertisement> ads, final int n, final AdListCallback callback) {
        if(n==0){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the activity is finishing, delivery is dropped, so the callback may never
                    // run.
                    if(!activity.isFinishing()) {
                        callback.onAdsLoaded(new ArrayList<Advertisement>());
                    }
                }
            });
        }else {
            DRAgent.getInstance().getOpenNativeAd(activity, ADType.MESSAGE_SMALL_IMG, new IAdNativeSuccessBack() {
                @Override
                public void onSuccess(Advertisement advertisement) {
                    ads.add(advertisement);
                    if (n == 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!activity.isFinishing()) {
                                    callback.onAdsLoaded(ads);
                                }
                            }
                        });
                    } else {
                        loadAdsRecursive(activity,ads, n - 1, callback);
                    }
                }

                @Override
                public void onFailed(String s) {
                    // A failed last request still delivers whatever earlier requests collected.
                    if (n == 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!activity.isFinishing()) {
                                    callback.onAdsLoaded(ads);
                                }
                            }
                        });
                    } else {
                        loadAdsRecursive(activity,ads, n - 1, callback);
                    }
                }
            });
        }

    }

    /**
     * Receives the collected ads on the UI thread.
     */
    interface AdListCallback {
        void onAdsLoaded(List<Advertisement> ads);
    }
}
