/*
 * Keeps the last fetched first page of geek profiles as a JSON string in shared preferences and
 * rebuilds profile lists from it. saveList writes the raw array. getList reads and parses it,
 * optionally keeping only today's entries. removeUser rewrites the stored array without one of
 * today's entries, and getUserList turns today's entries into PersonInfo objects.
 */
package com.pelririo.main.baiduyundownload.feed.follow.geek;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GeekCache extends BusPreferenceBase {

    public GeekCache(Context context) {
        super(context);
    }

    /**
     * An entry that fails to parse, such as one missing username or follow, is skipped on its own
     * instead of failing the whole list. Null or empty input yields a new empty list.
     */
    public static List<GeekProfile> parseList(
            JSONArray array, boolean todayOnly) {
        List<GeekProfile> list = new ArrayList<>();
        if (array == null || array.length() == 0) {
            return list;
        }
        for (int i = 0; i < array.length(); ++i) {
            try {
                GeekProfile profile = new GeekProfile(array.getJSONObject(i));
                if (!todayOnly || profile.isFromToday()) {
                    list.add(profile);
                }
            } catch (JSONException ignored) {}
        }
        return list;
    }

    public void saveList(JSONArray array) {
        // null is stored as an empty string, which getList reads back as no cache and answers with
        // an empty list.
        preferences.edit()
                .putString("cached_geek_list", array == null ? "" : array.toString())
                .apply();
    }

    /**
     * Drops only today's entry with this uk. Older entries with the same uk and all other users
     * are written back in order, e.g. [A today, B today, A yesterday] minus A leaves [B today, A
     * yesterday].
     */
    public void removeUser(String uk) {
        if (uk == null) {
            return;
        }
        // Reads all entries, not just today's, so the rewrite below keeps the older ones.
        List<GeekProfile> allGeek = getList(false);
        JSONArray fixedGeekJson = new JSONArray();
        for (GeekProfile profile : allGeek) {
            if (!profile.isFromToday() || !profile.getUk().equals(uk)) {
                fixedGeekJson.put(profile.getJson());
            }
        }
        saveList(fixedGeekJson);
    }

    public List<PersonInfo> getUserList() {
        List<GeekProfile> allGeek = getList(true);
        List<PersonInfo> personInfoList = new ArrayList<>();
        for (GeekProfile profile : allGeek) {
            personInfoList.add(new PersonInfo(profile));
        }
        return personInfoList;
    }

    public List<GeekProfile> getList(boolean todayOnly) {
        // Corrupt stored JSON is swallowed below and treated like an empty cache.
        String cachedGeek = preferences.getString("cached_geek_list", "");
        if (!cachedGeek.equals("")) {
            try {
                return parseList(new JSONArray(cachedGeek), todayOnly);
            } catch (JSONException ignored) {}
        }
        return new ArrayList<>();
    }
}
