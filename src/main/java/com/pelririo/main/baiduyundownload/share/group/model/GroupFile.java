/*
 * Parses one group message from JSON into sender, group and time fields plus a list of CloudFile
 * entries, and derives display values from that list. The constructor reads every required key up
 * front and throws JSONException if one is missing. The name, icon and thumbnail getters depend
 * only on how many files survived parsing.
 */
package com.pelririo.main.baiduyundownload.share.group.model;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFile {
    JSONObject json;
    String msgId;
    String senderUk;
    String groupId;
    long ctime;
    String senderName;
    String avatarUrl;
    String nickName;
    List<CloudFile> files = new ArrayList<>();

    public GroupFile(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("Null Json");
        }
        this.msgId = jsonObject.getString("msg_id");
        this.groupId = jsonObject.getString("group_id");
        LogUtil.logDebug("msgInGroup", "5");
        // uk is read as a number and then turned into text, so a non-numeric value throws instead
        // of being kept.
        this.senderUk = jsonObject.getLong("uk") + "";
        this.senderName = jsonObject.optString("uname", "");
        LogUtil.logDebug("msgInGroup", "4");
        this.nickName = jsonObject.optString("nick_name", "");
        LogUtil.logDebug("msgInGroup", "3");
        this.avatarUrl = jsonObject.getString("avatar_url");
        LogUtil.logDebug("msgInGroup", "1");
        // msg_ctime is divided by 1000 with integer division, e.g. 1500000000123 becomes
        // 1500000000, and getTime passes that value to TimeFormatter.formatTime.
        this.ctime = jsonObject.getLong("msg_ctime") / 1000;
        LogUtil.logDebug("msgInGroup", "2");
        JSONArray array = jsonObject.getJSONArray("file_list");
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                // An entry that CloudFile rejects is dropped without error, so files can be
                // shorter than file_list.
                try {
                    CloudFile file = new CloudFile(array.getJSONObject(i));
                    this.files.add(file);
                } catch (Exception ignored) {
                }
            }
        }
        this.json = jsonObject;
        LogUtil.logDebug("MsgInGroup", this.msgId + "|" + this.groupId);
    }

    /**
     * Joins display names with '、' in list order, e.g. files a, b and c give "a、b、c"; an empty
     * list gives "".
     */
    public String getFileNames() {
        if (files.size() == 0) {
            return "";
        } else {
            StringBuilder builder = null;
            for (int i = 0; i < files.size(); i++) {
                if (builder == null) {
                    builder = new StringBuilder();
                    builder.append(files.get(i).getDisplayName());
                } else {
                    builder.append("、").append(files.get(i).getDisplayName());
                }
            }
            if (builder == null) {
                return "";
            }
            return builder.toString();
        }
    }

    public String getMsgId() {
        return msgId;
    }

    public String getSenderUk() {
        return senderUk;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTime() {
        return TimeFormatter.formatTime(ctime);
    }

    /**
     * Zero files give the text-file icon, exactly one gives that file's own icon, and two or more
     * give the folder icon.
     */
    public int getIconRes() {
        return files.size() == 0
                ? R.drawable.icon_list_txtfile
                : files.size() == 1
                ? files.get(0).getIconResId()
                : R.drawable.icon_list_folder;
    }

    /**
     * Returns the internal list itself, so the caller's changes also change what the other getters
     * see.
     */
    public List<CloudFile> getFiles() {
        return this.files;
    }

    /**
     * A thumbnail is offered only when exactly one file parsed; otherwise the result is an empty
     * string.
     */
    public String getSingleThumbUrl() {
        return this.files.size() == 1 ? this.files.get(0).getThumbUrl1() : "";
    }
}
