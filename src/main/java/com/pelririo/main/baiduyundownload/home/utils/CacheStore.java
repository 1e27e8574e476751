/*
 * Stores small app state in the base class's SharedPreferences: a flag for whether a notice was
 * accepted, filter rules as a JSON array string, and the follow list as a JSON array string.
 * loadFollowList serves the follow list from this cache. When nothing usable is cached, it fetches
 * the list through LinkResolver, stores the raw array and returns it parsed. reset() clears the
 * notice flag and the follow list, but not the filters.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.app.Activity;
import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.home.feed.filter.FilterRule;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheStore extends BusPreferenceBase {

  private static final String KEY_NOTE_ACCEPTED = "baidu_note_accepted";
  private static final String KEY_DYNAMIC_FILTERS = "cached_dynamic_filter";
  private static final String KEY_RECENT_UPDATE_FOLLOW_LIST = "cached_follow_list_all";

  public CacheStore(Context context) {
    super(context);
  }

  /**
   * Filters saved with saveFilters survive a reset.
   */
  public void reset() {
    setNoteAccepted(false);
    clearFollowList();
  }

  // region Accepted notice
  public void setNoteAccepted(boolean isAccepted) {
    preferences.edit().putBoolean(KEY_NOTE_ACCEPTED, isAccepted).apply();
  }

  public boolean isNoteAccepted() {
    return preferences.getBoolean(KEY_NOTE_ACCEPTED, false);
  }
  // endregion


  // region Dynamic filters
  public void saveFilters(List<FilterRule> filters) {
    JSONArray updateList = new JSONArray();
    for (FilterRule rule : filters) {
      // Each rule is stored as the JSON that its toJson returns.
      updateList.put(rule.toJson());
    }
    saveFilterArray(updateList);
  }

  public void saveFilterArray(JSONArray filters) {
    preferences.edit().putString(KEY_DYNAMIC_FILTERS, filters.toString()).apply();
  }
  // endregion

  // region Recent updated follow list
  void saveFollowList(List<PersonInfo> followList) {
    JSONArray followJsonList = new JSONArray();
    for (PersonInfo follow : followList) {
      followJsonList.put(follow.getRawJson());
    }
    saveFollowArray(followJsonList);
  }

  private void saveFollowArray(JSONArray followJsonList) {
    preferences.edit().putString(KEY_RECENT_UPDATE_FOLLOW_LIST, followJsonList.toString()).apply();
  }

  void clearFollowList() {
    // Putting a null string removes the key, so getCachedFollowList then returns null and the next
    // loadFollowList fetches again.
    preferences.edit().putString(KEY_RECENT_UPDATE_FOLLOW_LIST, null).apply();
  }

  /**
   * On a cache hit the callback runs at once, on the calling thread. On a miss it runs when the
   * LinkResolver request completes.
   */
  public void loadFollowList(Activity activity, LinkResolver.ResultCallback<List<PersonInfo>> callback) {
    List<PersonInfo> followList = getCachedFollowList();
    if (followList == null) {
      LinkResolver.loadNotesByType(activity, "follow", new LinkResolver.ResultCallback<JSONArray>() {
        @Override
        public void onSuccess(JSONArray result) {
          // A null result is passed on and not cached, so the next call fetches again.
          if (result == null) {
            callback.onSuccess(null);
          } else {
            // The raw array is saved first and then read back, so fetched and cached results go
            // through the same parsing.
            saveFollowArray(result);
            callback.onSuccess(getCachedFollowList());
          }
        }

        @Override
        public void onError(String reason) {
          callback.onError(reason);
        }
      });
    } else {
      callback.onSuccess(followList);
    }
  }

  /**
   * Returns null when the key is absent or the stored text is not a JSON array. A stored "[]"
   * gives an empty list, which counts as a cache hit.
   */
  private List<PersonInfo> getCachedFollowList() {
    List<PersonInfo> followList = new ArrayList<PersonInfo>();
    String followListJson = preferences.getString(KEY_RECENT_UPDATE_FOLLOW_LIST, null);
    if (followListJson != null) {
      try {
        JSONArray listJson = new JSONArray(followListJson);
        for (int i = 0; i < listJson.length(); i++) {
          // A malformed entry is skipped, and the rest of the list is still returned.
          try {
            followList.add(new PersonInfo(listJson.getJSONObject(i)));
          } catch (JSONException ex) {
          }
        }
      } catch (JSONException ex) {
        followList = null;
      }
    } else {
      followList = null;
    }
    return followList;
  }
  // endregion
}
