/*
 * Keeps the pinned followed users in shared preferences as one JSON array string whose elements
 * are each user's raw JSON. addTop and removeTop each reload the list, change it, save it when it
 * changed and return it, so callers get a freshly built list. Every user read back is marked
 * pinned.
 */
package com.pelririo.main.baiduyundownload.feed.follow.store;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TopFollowStore extends BusPreferenceBase {

    public TopFollowStore(Context context) {
        super(context);
    }

    /**
     * Removes the first entry with the same uk and saves; if none matches, nothing is saved and
     * the loaded list comes back unchanged.
     */
    public List<PersonInfo> removeTop(PersonInfo person) {
        List<PersonInfo> topList = loadTopList();
        for (int i = 0; i < topList.size(); i++) {
            if (topList.get(i).getUk().equals(person.getUk())) {
                topList.remove(i);
                saveTopList(topList);
                break;
            }
        }
        return topList;
    }

    /**
     * A user whose uk is already stored is not added twice and nothing is saved; a new user goes
     * to the front and the list is saved.
     */
    public List<PersonInfo> addTop(PersonInfo person) {
        List<PersonInfo> topList = loadTopList();
        for (PersonInfo personInfo : topList) {
            if (personInfo.getUk().equals(person.getUk())) {
                return topList;
            }
        }

        person.setPinned(true);
        topList.add(0, person);
        saveTopList(topList);
        return topList;
    }

    private void saveTopList(List<PersonInfo> topList) {
        JSONArray array = new JSONArray();
        for (PersonInfo person : topList) {
            array.put(person.getRawJson());
        }
        // An empty list is stored as an empty string, which loadTopList reads back as no entries.
        String value = array.length() == 0 ? "" : array.toString();
        preferences.edit().putString("follow_person_list_to_top", value).apply();
    }

    /**
     * Returns an empty list when nothing is stored or the stored string is not a JSON array; an
     * element that fails to parse is skipped while the rest still load.
     */
    public List<PersonInfo> loadTopList() {
        List<PersonInfo> topList = new ArrayList<>();
        String value = preferences.getString("follow_person_list_to_top", "");
        if (!value.equals("")) {
            try {
                JSONArray array = new JSONArray(value);
                if (array.length() != 0) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            PersonInfo person = new PersonInfo(array.getJSONObject(i));
                            // Every loaded person gets setPinned(true), as addTop does for new
                            // ones.
                            person.setPinned(true);
                            topList.add(person);
                        } catch (Exception e) {
                            // skip malformed entries
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return topList;
    }
}
