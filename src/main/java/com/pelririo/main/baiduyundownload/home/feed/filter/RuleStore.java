/*
 * Persists the blacklist in the preferences inherited from BusPreferenceBase: an enabled flag and
 * the rule list as a JSON array string. saveRules writes locally and, when built with an Activity
 * context, also sends the list through LinkResolver. addIfAbsent and RuleAdapter both save through
 * it. loadRules treats missing or malformed data as fewer rules, not as an error.
 */
package com.pelririo.main.baiduyundownload.home.feed.filter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RuleStore extends BusPreferenceBase {
    public RuleStore(Context context) {
        super(context);
    }

    public void setEnabled(boolean enabled) {
        // apply writes in the background, but the new value can be read back at once.
        preferences.edit().putBoolean("dynamic_black_enable", enabled).apply();
    }

    public boolean isEnabled()
    {
        return preferences.getBoolean("dynamic_black_enable", false);
    }

    public void disable() {
        setEnabled(false);
    }

    public void saveJson(JSONArray array) {
        // A null array is stored as "", which loadRules reads as no rules; hasStoredRules still
        // returns true because the key now exists.
        preferences.edit().putString("dynamic_black_list", array == null ? "" : array.toString()).apply();
    }

    public void saveRules(List<FilterRule> rules) {
        JSONArray array = new JSONArray();
        if (rules != null && rules.size() != 0)
            for (FilterRule rule : rules)
                array.put(rule.toJson());
        saveJson(array);

        // also sync the rules when an activity is available
        if (context instanceof Activity)
            LinkResolver.saveDynamicBlacklist((Activity) context, rules, new LinkResolver.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onError(String errMessage) {

                }
            });
    }

    /**
     * Checks against the stored list, not against any adapter's list. Returns false for null or
     * for a rule equal to a stored one, and saves nothing in either case.
     */
    public boolean addIfAbsent(FilterRule rule) {
        if (rule != null) {
            List<FilterRule> rules = loadRules();
            for (FilterRule r : rules) {
                if (r.equals(rule)) {
                    return false;
                }
            }
            rules.add(rule);
            saveRules(rules);
            return true;
        } else {
            return false;
        }
    }

    public List<FilterRule> loadRules() {
        List<FilterRule> list = new ArrayList<>();
        String jsonString = preferences.getString("dynamic_black_list", "");
        // Unparseable JSON gives an empty list, and a single bad entry is skipped. Example:
        // [{"type":0,"param":"a"},{"type":1}] yields one rule.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray array = new JSONArray(jsonString);
                for (int n = 0; n < array.length(); n++) {
                    try {
                        list.add(new FilterRule(array.getJSONObject(n)));
                    } catch (Exception e) {
                    }
                }
            } catch (JSONException e) {
            }
        }
        return list;
    }

    public boolean hasStoredRules() {
        // The null default tells "never saved" apart from a saved empty list, which still counts
        // as stored.
        return preferences.getString("dynamic_black_list", null) != null;
    }
}
