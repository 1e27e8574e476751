/*
 * Describes a file-sharing group, built either from an invite web page or from JSON, and keeps a
 * JSON copy whose toString output can rebuild the object through the JSON constructor. Both
 * constructors collect members into one list, which the photo loaders read in order to fill image
 * views through the shared ImageLoader. The joined state lives both in a field and in that JSON
 * copy, and setJoined keeps the two in step.
 */
package com.pelririo.main.baiduyundownload.share.group.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelririo.main.baiduyundownload.commen.ScreenUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo {

    private List<GroupMember> members = new ArrayList<>();
    private String groupId;
    private String groupName;
    private String inviteUk;
    private String inviteTime;
    private String inviteSign;
    private JSONObject json;
    private long ctime;
    private String creatorName;
    private boolean joined = false;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName == null ? "" : groupName;
    }

    public long getCreateTime() {
        return ctime;
    }

    /**
     * Pulls each value out of the page text by its surrounding markers. An empty page, an empty or
     * unparseable member list, or an empty group id, name, invite user key, invite time or
     * signature throws the same JSONException; a single member entry that fails to parse is just
     * skipped.
     */
    public GroupInfo(String html) throws JSONException {
        if (TextUtils.isEmpty(html)) {
            throw new JSONException("InviteGroupInfoErr");
        }
        String groupLogo = StringUtils.substringBetween(html, "FileUtils.u_avator_list=JSON.parse(\"", "\");");
        if (TextUtils.isEmpty(groupLogo)) {
            throw new JSONException("InviteGroupInfoErr");
        }
        JSONArray logoListJson = new JSONArray(groupLogo);
        for (int i = 0; i < logoListJson.length(); i++) {
            try {
                GroupMember member = new GroupMember(logoListJson.getJSONObject(i));
                this.members.add(member);
            } catch (Exception ignored) {
            }
        }
        this.groupId = StringUtils.substringBetween(html, "FileUtils.gid=\"", "\"");
        if (TextUtils.isEmpty(this.groupId)) {
            throw new JSONException("InviteGroupInfoErr");
        }
        this.groupName = StringUtils.substringBetween(html, "FileUtils.g_name=\"", "\"");
        if (TextUtils.isEmpty(this.groupName)) {
            throw new JSONException("InviteGroupInfoErr");
        }
        this.inviteUk = StringUtils.substringBetween(html, "FileUtils.invite_uk=\"", "\"");
        // The invite time is kept as the text inside the quotes after parseInt(, not converted to
        // a number.
        this.inviteTime = StringUtils.substringBetween(html, "FileUtils.invite_time=parseInt(\"", "\"");
        this.inviteSign = StringUtils.substringBetween(html, "FileUtils.sign=\"", "\"");
        if (TextUtils.isEmpty(this.inviteUk) || TextUtils.isEmpty(this.inviteTime) || TextUtils.isEmpty(this.inviteSign)) {
            throw new JSONException("InviteGroupInfoErr");
        }
        // A group read from an invite page starts as not joined, whereas the JSON constructor
        // assumes joined when the join key is absent.
        this.joined = false;
        // The copy uses the same keys the JSON constructor reads, so toString output can be parsed
        // back. ctime and uname are not written, so a rebuilt object gets ctime 0 and an empty
        // creator name.
        this.json = new JSONObject();
        this.json.put("gid", this.groupId);
        this.json.put("name", this.groupName);
        this.json.put("invite_uk", this.inviteUk);
        this.json.put("invite_time", this.inviteTime);
        this.json.put("invite_sign", this.inviteSign);
        this.json.put("photoinfo", logoListJson);
        this.json.put("join", this.joined);
    }

    /**
     * gid, name and photoinfo are required and throw when missing; the invite fields, ctime and
     * uname fall back to empty text or zero.
     */
    public GroupInfo(JSONObject jsonObject) throws JSONException {
        this.groupId = jsonObject.getString("gid");
        this.groupName = jsonObject.getString("name");
        this.inviteUk = jsonObject.optString("invite_uk", "");
        this.inviteTime = jsonObject.optString("invite_time", "");
        this.inviteSign = jsonObject.optString("invite_sign", "");
        this.ctime = jsonObject.optLong("ctime", 0);
        this.creatorName = jsonObject.optString("uname", "");
        this.joined = jsonObject.optBoolean("join", true);
        JSONArray array = jsonObject.getJSONArray("photoinfo");
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    GroupMember member = new GroupMember(array.getJSONObject(i));
                    this.members.add(member);
                } catch (Exception ignored) {
                }
            }
        }
        // The given object itself is stored, so setJoined later writes the join key into the
        // caller's JSONObject.
        this.json = jsonObject;
    }

    @Override
    public String toString() {
        if (this.json == null) {
            return "";
        }
        return this.json.toString();
    }

    /**
     * Updates the field and the stored JSON together so later toString output carries the new
     * state; a failed put is ignored, leaving only the field changed.
     */
    public void setJoined(boolean joined) {
        this.joined = joined;
        try {
            this.json.put("join", joined);
        } catch (JSONException e) {
        }
    }

    public String getInviteUk() {
        return inviteUk;
    }

    public String getInviteTime() {
        return inviteTime;
    }

    public String getInviteSign() {
        return inviteSign;
    }

    /**
     * Pairs member i with view i. With two members and three views, views 0 and 1 get photos and
     * view 2 is cleared; members beyond the number of views are not shown.
     */
    public void loadPhotos(DisplayImageOptions options, ImageView... photoViews) {
        if (photoViews == null || photoViews.length == 0) {
            return;
        }
        for (int i = 0; i < photoViews.length; i++) {
            if (this.members.size() > i) {
                ImageLoader.getInstance().displayImage(this.members.get(i).getPhotoUrl(), new ImageViewAware(photoViews[i]), options);
            } else {
                photoViews[i].setImageDrawable(null);
            }
        }
    }

    /**
     * Clears the layout before the empty check, so an empty member list leaves it empty and
     * repeated calls replace views rather than add to them. Each member gets a square ImageView 40
     * dp on a side, converted to pixels.
     */
    public void loadPhotoLayout(DisplayImageOptions options, LinearLayout layout) {
        Context context = layout.getContext();
        int width = ScreenUtils.dpToPx(context, 40.0F);
        layout.removeAllViews();

        if (this.members == null || this.members.size() == 0) {
            return;
        }

        for (GroupMember member : this.members) {
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layout.addView(view, width, width);
            ImageLoader.getInstance().displayImage(member.getPhotoUrl(), new ImageViewAware(view), options);
        }
    }

    public String getCreatorName() {
        return this.creatorName;
    }

    public boolean isJoined() {
        return joined;
    }
}
