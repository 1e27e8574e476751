/*
 * A blacklist rule is a type index (0 contains, 1 starts with, 2 ends with) plus a keyword tested
 * against a feed item's title. The static filter keeps only the items that match no rule. toJson
 * and the JSONObject constructor define the format RuleStore persists.
 */
package com.pelririo.main.baiduyundownload.home.feed.filter;

import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.feed.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterRule {
    /**
     * Indexed by type; these are the labels shown in the rule list.
     */
    public static final String[] TYPE_NAMES = {"包含有", "开头为", "结尾为"};
    private int type;
    private String param;

    /**
     * Always returns a new list, never null; null or empty input gives an empty list. Example:
     * with one rule of type 1 "ad", titles "ad-free" and "bad" give only "bad", because "ad-free"
     * starts with "ad". With null or no rules, every non-null item is kept.
     */
    public static List<FeedItem> filter(List<FeedItem> list, List<FilterRule> rules) {
        List<FeedItem> output = new ArrayList<>();
        if (list == null || list.size() == 0)
            return output;
        for (FeedItem item : list) {
            if (!matchesAny(rules, item))
                output.add(item);
        }
        return output;
    }

    // null items always count as matched, so they are filtered out
    private static boolean matchesAny(List<FilterRule> rules, FeedItem item) {
        if (item == null)
            return true;
        if (rules == null || rules.size() == 0)
            return false;
        for (FilterRule rule : rules)
            if (rule.matches(item))
                return true;
        return false;
    }

    public String getTypeName() {
        // An out-of-range type gives an empty label instead of an exception.
        if (type >= 0 && type < TYPE_NAMES.length)
            return TYPE_NAMES[type];
        return "";
    }

    public String getParam() {
        return param;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("param", param);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Throws when "type" or "param" is missing or has the wrong kind; RuleStore.loadRules skips
     * such entries.
     */
    public FilterRule(JSONObject json) throws JSONException {
        type = json.getInt("type");
        param = json.getString("param");
    }

    public FilterRule(int type, String param) {
        this.type = type;
        this.param = param;
    }

    public boolean matches(FeedItem item) {
        if (item == null)
            return false;
        // String contains, startsWith and endsWith are case-sensitive; an unknown type never
        // matches.
        switch (type) {
            case 0: return item.getTitle().contains(param);
            case 1: return item.getTitle().startsWith(param);
            case 2: return item.getTitle().endsWith(param);
            default:return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Rules with the same type and equal params are equal, and two null params count as equal.
        // RuleStore.addIfAbsent relies on this to reject duplicates.
        if (o instanceof FilterRule) {
            FilterRule rule = (FilterRule)o;
            if (rule.type == type)
                if (TextUtils.equals(rule.param, param))
                    return true;
        }
        return super.equals(o);
    }
}
