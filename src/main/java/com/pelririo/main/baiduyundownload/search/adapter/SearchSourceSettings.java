/*
 * Stores the chosen search source and file-type filter in preferences, and maps the stored source
 * index to its display name and domain. sourceNames and sourceDomains are parallel arrays indexed
 * by the same source number, and types is indexed by the net type.
 */
package com.pelririo.main.baiduyundownload.search.adapter;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;

import java.util.Random;

public class SearchSourceSettings extends BusPreferenceBase {
    public static final String[] types = new String[]{"全部", "文件夹", "视频", "图片", "音乐", "种子", "压缩包", "文档", "APK", "EXE", "IOS"};
    public static final String[] sourceNames = new String[]{"盘多多", "网盘007", "胖次搜索", "鸵鸟搜索", "我的盘", "去转盘", "鸠摩搜书"};
    public static final String[] sourceDomains = new String[]{"panduoduo.net", "wangpan007.com", "panc.cc", "tuoniao.me", "wodepan.com", "quzhuanpan.com", "jiumodiary.com"};

    public SearchSourceSettings(Context context) {
        super(context);
    }

    /**
     * Writes the value only when it is below the source count and differs from the current one,
     * and returns true only in that case.
     */
    public boolean setSource(int source) {
        if (source < sourceNames.length && source != getSource()) {
            preferences.edit().putInt("search_source", source).apply();
            return true;
        } else
            return false;
    }

    /**
     * An unset value (-1) makes the first call pick a random source and store it, so later calls
     * agree. Stored values past the end are clamped: with 7 sources, a stored 9 gives 6.
     */
    public int getSource() {
        int src = preferences.getInt("search_source", -1);
        if (src == -1) {
            Random random = new Random(System.currentTimeMillis());
            src = random.nextInt(sourceNames.length);
            preferences.edit().putInt("search_source", src).apply();
        }
        return src >= sourceNames.length ? sourceNames.length - 1 : src;
    }

    /**
     * Returns false and writes nothing when the type is unchanged. No range check is made here;
     * getNetTypeName returns an empty string for out-of-range values.
     */
    public boolean setNetType(int type) {
        if (type == getNetType()) return false;
        preferences.edit().putInt("search_net_type", type).apply();
        return true;
    }

    public int getNetType() {
        return preferences.getInt("search_net_type", 0);
    }

    public String getNetTypeName() {
        int type = getNetType();
        return type >= 0 && type < types.length ? types[type] : "";
    }

    /**
     * Falls back to the first domain for any index that getSource still lets through out of range,
     * such as a negative stored value.
     */
    public String getDomain() {
        int src = getSource();
        if (src < 0 || src >= sourceDomains.length)
            src = 0;
        return sourceDomains[src];
    }

    public String getSourceName() {
        int src = getSource();
        if (src < 0 || src >= sourceNames.length)
            src = 0;
        return sourceNames[src];
    }
}
