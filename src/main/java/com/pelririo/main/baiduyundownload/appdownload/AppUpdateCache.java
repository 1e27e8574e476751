package com.pelririo.main.baiduyundownload.appdownload;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.MainApplication;
import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.setting.donate.DonateConfig;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateCache extends BusPreferenceBase {
    public AppUpdateCache(Context context) {
        super(context);
    }

    /**
     * Read-once accessor: returns the stored JSON, or "" when none is stored, and clears it so the
     * next call returns "". checkForUpdate depends on this so a pending download is acted on only
     * once.
     */
    public String getAndClearUpdateExtraJson() {
        String string = preferences.getString("update_extra_json", "");
        if (!string.equals("")) {
            setUpdateExtraJson("");
        }
        return string;
    }

    public void setUpdateExtraJson(String s) {
        preferences.edit().putString("update_extra_json", s).apply();
    }

    /**
     * Same read-and-clear pattern. checkForUpdate sends an analytics event for the stored package
     * name once, and a later call sees "" until a new name is stored.
     */
    public String getAndClearErrorPackageName() {
        String string = preferences.getString("error_package_name", "");
        if (!string.equals("")) {
            setErrorPackageName("");
        }
        return string;
    }

    public void setErrorPackageName(String s) {
        preferences.edit().putString("error_package_name", s).apply();
    }

    /**
     * The default of 0 means shouldShowAd returns false in both branches until the server supplies
     * a positive maximum through key "c".
     */
    private int getAdMaxShowTimes() {
        return preferences.getInt("ad_max_show_times", 0);
    }

    void setAdMaxShowTimes(int i) {
        preferences.edit().putInt("ad_max_show_times", i).apply();
    }

    /**
     * Window length in hours. The default here is 12, but UpdateChecker always writes 24 when key
     * "d" is absent, so 12 only applies before the first successful check.
     */
    private int getAdLimitShowDelays() {
        return preferences.getInt("ad_limit_show_delays", 12);
    }

    void setAdLimitShowDelays(int i) {
        preferences.edit().putInt("ad_limit_show_delays", i).apply();
    }

    private int getAdShowTimesCounter() {
        return preferences.getInt("ad_show_times_counter", 0);
    }

    /**
     * Writing 1 starts a new window, so the window's start time is stamped first. Any other value
     * keeps the existing start time.
     */
    public void setAdShowTimesCounter(int i) {
        if(i==1)updateAdLatestShowTimestamp();
        preferences.edit().putInt("ad_show_times_counter", i).apply();
    }

    /**
     * Seconds since the epoch. The default of 0 makes the elapsed time huge, so the first call to
     * recordAdShown or shouldShowAd treats the window as expired.
     */
    private long getAdLatestShowTimestamp() {
        return preferences.getLong("ad_latest_show_timestamp", 0);
    }

    private void updateAdLatestShowTimestamp() {
        preferences.edit().putLong("ad_latest_show_timestamp",System.currentTimeMillis()/1000).apply();
    }
    /**
     * Seconds since the epoch. The default of 0 means no success has been recorded, so
     * isHongbaoCooldownOver is true once any interval has passed since the epoch.
     */
    private long getLatestHongbaoSuccess() {
        return preferences.getLong("ad_latest_hongbao_success", 0);
    }
    public void markHongbaoSuccess(){
        preferences.edit().putLong("ad_latest_hongbao_success",System.currentTimeMillis()/1000).apply();
    }

    /**
     * Counts one shown ad against the current window. If more than getAdLimitShowDelays() hours
     * have passed since the window began, a new window starts with count 1. Otherwise the count
     * rises, capped at the maximum. Example with a delay of 24 and a maximum of 3: shows at hours
     * 0, 1 and 2 give counts 1, 2 and 3; further shows leave 3 until hour 24 has passed. Math.abs
     * also treats a clock moved back by more than the window as expired.
     */
    public void recordAdShown() {
        long latestAdShowTimestamp = getAdLatestShowTimestamp();
        int adShowTimesCounter = getAdShowTimesCounter();
        int adMaxShowTimes = getAdMaxShowTimes();
        if (Math.abs(System.currentTimeMillis() / 1000 - latestAdShowTimestamp)
                > 60 * 60 * getAdLimitShowDelays()) {
            setAdShowTimesCounter(1);
        } else if (adShowTimesCounter < adMaxShowTimes) {
            setAdShowTimesCounter(adShowTimesCounter + 1);
        }

    }

    /**
     * Uses the same window test as recordAdShown. In an expired window, ads are allowed whenever
     * the maximum is non-zero. Inside the window, ads are allowed only while the count is below
     * the maximum. Callers should ask here before calling recordAdShown, so that the count stays
     * in step with this test.
     */
    public boolean shouldShowAd() {
        long latestAdShowTimestamp = getAdLatestShowTimestamp();
        int adShowTimesCounter = getAdShowTimesCounter();
        int adMaxShowTimes = getAdMaxShowTimes();
        if (Math.abs(System.currentTimeMillis() / 1000 - latestAdShowTimestamp)
                > 60 * 60 * getAdLimitShowDelays())
            return adMaxShowTimes != 0;
        else {
            return adShowTimesCounter < adMaxShowTimes;
        }
    }

    /**
     * Bit 15 of the packed flag.
     */
    public boolean isForceUpdateFlagSet(){
        return (getAppUpdateFlag()&0x1<<15) == (0x1<<15);
    }
    /**
     * Elapsed seconds since the recorded install time, compared with a number of hours. A negative
     * difference means the clock is earlier than the stored time: the install time is reset to now
     * and the method returns true. With hour 0, any elapsed second passes, but the first call ever
     * gives a difference of 0 and returns false, because getInstallTimestamp has just stored now.
     */
    private boolean isInstallOlderThanHours(int hour){
        long diff = System.currentTimeMillis()/1000 - getInstallTimestamp();
        if(diff<0)preferences.edit().putLong("i_install_timestamp",System.currentTimeMillis()/1000).apply();
        return diff>60*60*hour||diff<0;
    }
    /**
     * Bits 12 to 14, giving a value from 0 to 7. Example: a flag of 0x3000 gives 3.
     */
    public int getHourInterval(){
        return (getAppUpdateFlag()&0x7<<12)>>12;
    }
    /**
     * The cooldown lasts twice the hour interval. Example: an interval of 3 means 6 hours, so more
     * than 21600 seconds must pass since markHongbaoSuccess. An interval of 0 makes any positive
     * elapsed time enough.
     */
    private boolean isHongbaoCooldownOver(){
        long lastHbTime = getLatestHongbaoSuccess();
        long diff=System.currentTimeMillis()/1000-lastHbTime;
        return diff>60*60*getHourInterval()*2;
    }
    /**
     * All four conditions must hold: bit 6 is clear, the install is older than the third wait
     * delay, the cooldown is over, and bit 7 is set.
     */
    public boolean isHongbaoAvailable(){
        return !isAd3AndHongbaoDisabled() && isInstallOlderThanHours(getWait3Delay())&&isHongbaoCooldownOver()&&(getAppUpdateFlag()&0x1<<7) == (0x1<<7);
    }
    /**
     * Bit 6. It also makes getHongbaoType return 0 and stops getAdTypeToShow before the third ad
     * type.
     */
    public boolean isAd3AndHongbaoDisabled(){
        return (getAppUpdateFlag()&0x1<<6) == (0x1<<6);
    }
    /**
     * Bit 5.
     */
    public boolean isDensityReportDisabled(){
        return (getAppUpdateFlag()&0x1<<5) == (0x1<<5);
    }
    /**
     * Bit 4.
     */
    public boolean isDonateScreenEnabled(){
        return (getAppUpdateFlag()&0x1<<4) == (0x1<<4);
    }
    /**
     * Bits 8 and 9, giving a value from 0 to 3. The result is forced to 0 while bit 6 is set or
     * the install is younger than the third wait delay.
     */
    public int getHongbaoType(){
        return isAd3AndHongbaoDisabled()||!isInstallOlderThanHours(getWait3Delay())?0:(getAppUpdateFlag()& 0x3<<8) >>8;
    }
    /**
     * Bits 1 to 3, giving a value from 0 to 7. getDonateInfo also uses this value as the version a
     * cached donate config must match.
     */
    public int getUpdateType(){
        return (getAppUpdateFlag()&0x7<<1) >>1;
    }
    /**
     * Bit 0. It is honored only on API level 21 and above; older devices always get false.
     */
    public boolean isLollipopFlagSet(){
        if(Build.VERSION.SDK_INT>=21)return (getAppUpdateFlag()&0x1<<0) == (0x1<<0);
        else return false;
    }
    /**
     * Layout of the packed flag: bit 0, bits 1 to 3, bits 4 to 7 as single flags, bits 8 and 9,
     * bits 12 to 14, and bit 15. The default of 0 clears every bit.
     */
    private int getAppUpdateFlag(){
        return preferences.getInt("app_update_flag",0);
    }
    void setAppUpdateFlag(int flag){
        preferences.edit().putInt("app_update_flag",flag).apply();
    }
    /** 安装时长是否已超过第二类广告的等待时间
     */
    public boolean canShowAdAfterWait() {
        // The second wait delay defaults to 0 hours, so this is true once any second has passed
        // since the install time was first recorded.
        return isInstallOlderThanHours(getWait2Delay());
    }

    /** 获取要显示的广告类型
     * @return  0 不显示广告 1 启动页面广告 2、3 其它类型的广告
     */
    public int getAdTypeToShow() {
        // Draws a value from 0 to 199, seeded from the current milliseconds. The configured
        // "percent" values are therefore shares of 200. The three ad types take consecutive bands
        // of this draw.
        int random= new Random(System.currentTimeMillis()).nextInt(200);
        LogUtil.logDebug("getAdTypeToShow","random="+random);
        int first = getAdFirstLaunchPercent();
        int second = getAdSecondLaunchPercent();
        // When a fail limit is set and reached, type 1 is skipped and an analytics event is sent.
        // The draw still moves on to type 2, and type 1's band is still subtracted below.
        if(getMaxFailCounter()!=0&&getFailCounter()>=getMaxFailCounter()){
            LogUtil.logDebug("getAdTypeToShow","Splash_Fail_To_Much_So_SKIP");
            com.umeng.analytics.MobclickAgent.onEvent(context,"ad_skip");
        }else {
            LogUtil.logDebug("getAdTypeToShow","SplashFailCountNoFill first="+first+" second="+second);
            // MainApplication.hasSplashed picks the share: the first-launch share while it is
            // false, the second-launch share once it is true.
            if((first!=0||second!=0)&&isInstallOlderThanHours(getWaitDelay()) &&
                    ((MainApplication.hasSplashed&&random<second)||
                            (!MainApplication.hasSplashed&&random<first))){
                return 1;
            }
        }
        // Subtracting type 1's band puts type 2's band right after it. Example when not yet
        // splashed, with a first share of 50 and a type-2 first share of 30: a draw of 0 to 49
        // gives type 1 (if the other conditions hold); a draw of 50 to 79 becomes 0 to 29 and can
        // give type 2; higher draws move on.
        random-=!MainApplication.hasSplashed?first:second;
        LogUtil.logDebug("getAdTypeToShow","random="+random);
        first=getAd2FirstLaunchPercent();
        second=getAd2SecondLaunchPercent();
        // Unlike the type 1 test, only the share that applies to the current splash state must be
        // non-zero.
        if((MainApplication.hasSplashed&&second!=0||!MainApplication.hasSplashed&&first!=0)
                &&isInstallOlderThanHours(getWait2Delay())
                &&((MainApplication.hasSplashed&&random<second)||
                (!MainApplication.hasSplashed&&random<first))){
            return 2;
        }
        // Subtracts type 2's band. Bit 6 then ends the selection before type 3 is considered.
        random-=!MainApplication.hasSplashed?first:second;
        if(isAd3AndHongbaoDisabled())return 0;
        first=getAd3FirstLaunchPercent();
        second=getAd3SecondLaunchPercent();
        // Type 3 has its own fail counter and limit. A limit of 0 disables the skip.
        if(getMax3FailCounter()!=0&&getFail3Counter()>=getMax3FailCounter()){
            LogUtil.logDebug("getAdTypeToShow","Splash3_Fail_To_Much_So_SKIP");
            com.umeng.analytics.MobclickAgent.onEvent(context,"lm_splash_skip");
        }else {
            LogUtil.logDebug("getAdTypeToShow","Splash3FailCountNoFill first="+first+" second="+second);
            if((first!=0||second!=0)&&isInstallOlderThanHours(getWait3Delay()) &&
                    ((MainApplication.hasSplashed&&random<second)||
                            (!MainApplication.hasSplashed&&random<first))){
                return 3;
            }
        }
        // Reached when the draw falls past every band, or when a matching band's wait delay has
        // not yet elapsed.
        return 0;
    }
    /**
     * Lazily stores the first call's time in seconds as the install time. "Install" therefore
     * means the first time this value was read or needed.
     */
    public long getInstallTimestamp(){
        long last=preferences.getLong("i_install_timestamp",0);
        if(last==0){
            last=System.currentTimeMillis()/1000;
            preferences.edit().putLong("i_install_timestamp",last).apply();
        }
        return last;
    }
    void setWaitDelay(int delay){
        preferences.edit().putInt("i_wait_delay",delay).apply();
    }
    /**
     * Hours since install before type 1 ads may appear; the default is 0.
     */
    private int getWaitDelay(){
        return preferences.getInt("i_wait_delay",0);
    }
    void setWait2Delay(int delay){
        preferences.edit().putInt("i2_wait_delay",delay).apply();
    }
    private int getWait2Delay(){
        return preferences.getInt("i2_wait_delay",0);
    }
    void setWait3Delay(int delay){
        preferences.edit().putInt("i3_wait_delay",delay).apply();
    }
    private int getWait3Delay(){
        return preferences.getInt("i3_wait_delay",0);
    }
    public void setMaxFailCounter(int count){
        preferences.edit().putInt("i_max_fail_counter",count).apply();
    }
    /**
     * A limit of 0 turns off the type 1 fail skip in getAdTypeToShow.
     */
    private int getMaxFailCounter(){
        return preferences.getInt("i_max_fail_counter",0);
    }
    public void setMax3FailCounter(int count){
        preferences.edit().putInt("i3_max_fail_counter",count).apply();
    }
    private int getMax3FailCounter(){
        return preferences.getInt("i3_max_fail_counter",0);
    }
    private int getFailCounter(){
        return preferences.getInt("i_fail_counter",0);
    }
    private void setFailCounter(int count){
        preferences.edit().putInt("i_fail_counter",count).apply();
    }
    private int getFail3Counter(){
        return preferences.getInt("i3_fail_counter",0);
    }
    private void setFail3Counter(int count){
        preferences.edit().putInt("i3_fail_counter",count).apply();
    }

    /**
     * Version that the cached ad info must carry to be returned. It comes from key "j" of the
     * update extra.
     */
    private int getAppInfoVersion(){
        return preferences.getInt("app_info_version",0);
    }
    public void setAppInfoVersion(int version){
        preferences.edit().putInt("app_info_version",version).apply();
    }
    /**
     * Version that the cached event info must carry. A value of 0 also stops getEventInfo from
     * fetching.
     */
    private int getEventInfoVersion(){
        return preferences.getInt("event_info_version",0);
    }
    public void setEventInfoVersion(int version){
        preferences.edit().putInt("event_info_version",version).apply();
    }
    /**
     * Counts failed type 1 attempts. Once the count reaches the limit, getAdTypeToShow skips type
     * 1 until resetFailCounter is called.
     */
    public void incrementFailCounter(){
        setFailCounter(getFailCounter()+1);
    }
    public void resetFailCounter(){
        setFailCounter(0);
    }
    public void incrementFail3Counter(){
        setFail3Counter(getFail3Counter()+1);
    }
    public void resetFail3Counter(){
        setFail3Counter(0);
    }
    /**
     * Compared against the 0 to 199 draw in getAdTypeToShow, so 200 covers the whole range.
     */
    void setAdFirstLaunchPercent(int percent){
        preferences.edit().putInt("ad_first_launch_percent",percent).apply();
    }
    private int getAdFirstLaunchPercent(){
        return preferences.getInt("ad_first_launch_percent",0);
    }
    void setAdSecondLaunchPercent(int percent){
        preferences.edit().putInt("ad_second_launch_percent",percent).apply();
    }
    private int getAdSecondLaunchPercent(){
        return preferences.getInt("ad_second_launch_percent",0);
    }
    void setAd2FirstLaunchPercent(int percent){
        preferences.edit().putInt("ad2_first_launch_percent",percent).apply();
    }
    private int getAd2FirstLaunchPercent(){
        return preferences.getInt("ad2_first_launch_percent",0);
    }
    void setAd2SecondLaunchPercent(int percent){
        preferences.edit().putInt("ad2_second_launch_percent",percent).apply();
    }
    private int getAd2SecondLaunchPercent(){
        return preferences.getInt("ad2_second_launch_percent",0);
    }
    void setAd3FirstLaunchPercent(int percent){
        preferences.edit().putInt("ad3_first_launch_percent",percent).apply();
    }
    private int getAd3FirstLaunchPercent(){
        return preferences.getInt("ad3_first_launch_percent",0);
    }
    void setAd3SecondLaunchPercent(int percent){
        preferences.edit().putInt("ad3_second_launch_percent",percent).apply();
    }
    private int getAd3SecondLaunchPercent(){
        return preferences.getInt("ad3_second_launch_percent",0);
    }

    /**
     * Returns the cached donate config only when its version equals the current getUpdateType(). A
     * missing, unparsable or stale entry gives null and starts a background fetch. The fetched
     * config is stamped with getUpdateType() as it stands when the response arrives, so a later
     * call can return it. Fetch failures are ignored.
     */
    public DonateConfig getDonateInfo(){
        String string = preferences.getString("donate_info", null);

        DonateConfig donateInfo=null;
        if(string!=null){
            try {
                donateInfo = new DonateConfig(new JSONObject(string));
                // A version mismatch discards the parsed object, but the stored string stays until
                // a successful fetch overwrites it.
                if(donateInfo.getVersion()!=getUpdateType()){donateInfo=null;}
            } catch (JSONException e) {
                LogUtil.logDebug("UpdateCache","appInfo_error??");
            }
        }
        if(donateInfo==null){
            // The request carries the app's version code so the server can answer per version.
            HttpRequest httpRequest=new HttpRequest("http://203.0.113.10/version/donateinfo.php?version="+ PackageUtils.getVersionCode(context));
            httpRequest.execute(new HttpRequest.HttpCallback() {
                @Override
                public void onFailure(int errCode, String errMsg) {

                }

                @Override
                public void onSuccess(JSONObject dataObject) {
                    try{
                        if(dataObject.getInt("errCode")==0){
                            // The whole response object is stored here, not a nested "data" object
                            // as in getAppInfo.
                            preferences.edit().putString("donate_info",new DonateConfig(dataObject).setVersion(getUpdateType()).toString()).apply();
                        }
                    }catch(JSONException e){
                        LogUtil.logDebug("UpdateCache","donateInfo_error??");
                    }
                }


            });
        }
        return donateInfo;
    }
    /**
     * Same cache-or-fetch pattern as getDonateInfo, validated against getAppInfoVersion().
     */
    public AdInfo getAppInfo(){
        String string = preferences.getString("tt_app_info", null);

        AdInfo adInfo=null;
        if(string!=null){
            try {
                adInfo = new AdInfo(new JSONObject(string));
                if(adInfo.getVersion()!=getAppInfoVersion()){adInfo=null;}
            } catch (JSONException e) {
                LogUtil.logDebug("UpdateCache","appInfo_error??");
            }
        }
        if(adInfo==null){
            HttpRequest httpRequest=new HttpRequest("http://203.0.113.10/version/appinfo.php?version="+ PackageUtils.getVersionCode(context));
            httpRequest.execute(new HttpRequest.HttpCallback() {
                @Override
                public void onFailure(int errCode, String errMsg) {

                }

                @Override
                public void onSuccess(JSONObject dataObject) {
                    try{
                        if(dataObject.getInt("errCode")==0){
                            // The ad info sits under "data"; a missing key throws JSONException
                            // and leaves the cache unchanged.
                            JSONObject adInfo = dataObject.getJSONObject("data");
                            preferences.edit().putString("tt_app_info",new AdInfo(adInfo).setVersion(getAppInfoVersion()).toString()).apply();
                        }
                    }catch(JSONException e){
                        LogUtil.logDebug("UpdateCache","appInfo_error??");
                    }
                }


            });
        }
        return adInfo;
    }
    /**
     * A null or empty string counts as no cache. A stale entry is removed from preferences. A
     * fetch starts only when the expected version is non-zero, so version 0 means no event info is
     * wanted.
     */
    public EventInfo getEventInfo(){
        String string = preferences.getString("display_event_info", null);

        EventInfo eventInfo=null;
        if(!TextUtils.isEmpty(string)){
            try {
                eventInfo = new EventInfo(new JSONObject(string));
                LogUtil.logDebug("UpdateCache","hasEventInfoCached:cachedEventVersion="+eventInfo.getVersion()+",cachedUpdateFlag="+getEventInfoVersion());
                // Putting null into shared preferences removes the key, so the next call starts
                // from an empty cache.
                if(eventInfo.getVersion()!=getEventInfoVersion()){eventInfo=null;preferences.edit().putString("display_event_info",null).apply();}
            } catch (JSONException e) {
                LogUtil.logDebug("UpdateCache","readEventInfoCache_JsonError??");
            }
        }
        if(eventInfo==null&&getEventInfoVersion()!=0){
            HttpRequest httpRequest=new HttpRequest("http://203.0.113.10/version/eventinfo.php?version="+ PackageUtils.getVersionCode(context));
            httpRequest.execute(new HttpRequest.HttpCallback() {
                @Override
                public void onFailure(int errCode, String errMsg) {

                }

                @Override
                public void onSuccess(JSONObject dataObject) {
                    try{
                        if(dataObject.getInt("errCode")==0){
                            JSONObject adInfo = dataObject.getJSONObject("data");
                            // Stamped with the event version current when the response arrives,
                            // which is what the next getEventInfo call compares against.
                            preferences.edit().putString("display_event_info",new EventInfo(adInfo).setVersion(getEventInfoVersion()).toString()).apply();
                        }
                    }catch(JSONException e){
                        LogUtil.logDebug("UpdateCache","requestEventInfoConnect_JsonError??");
                    }
                }


            });
        }
        return eventInfo;
    }
}
