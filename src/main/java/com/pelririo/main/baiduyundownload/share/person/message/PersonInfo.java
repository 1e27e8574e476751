/*
 * Holds a user profile built either from server JSON or from a GeekProfile, together with mutable
 * flags for follow, pair, pin and geek-suggestion state. The JSON constructor accepts two field
 * schemes, uname/uk or follow_uname/follow_uk, and keeps the source object as rawJson. setPaired
 * writes the pair state back into rawJson so the two stay in agreement. Display helpers choose a
 * title by priority and build a share text from the uk written in hex, and extra long values are
 * kept in a Bundle under caller-chosen keys.
 */
package com.pelririo.main.baiduyundownload.share.person.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelririo.main.baiduyundownload.feed.follow.geek.GeekProfile;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user profile that tracks follow and pair state plus UI flags (suggested, pinned). rawJson is
 * kept in step with the pair state.
 */
public class PersonInfo {

	private String nickName = "";
	private String remark = "";
	private String avatarUrl;
	private String uname;
	private String intro;
	private boolean paired = false;
	private boolean followed = false;
	private String uk;
	private boolean pinned = false;
	private Bundle extras = new Bundle();
	private JSONObject rawJson;

	public JSONObject getRawJson() {
		return rawJson;
	}

	/**
	 * Parses a user profile; falls back to the follow_* fields when the plain ones are missing.
	 */
	public PersonInfo(JSONObject json) throws JSONException{
		if(json==null) {
			throw new JSONException("Null");
		}
		uname = json.optString("uname", null);
		// optString with a null fallback gives null only when "uname" is absent. In that case
		// follow_uname is required, and a missing one throws.
		if(uname==null) {
			uname = json.getString("follow_uname");
		}
		avatarUrl = json.getString("avatar_url");
		intro = json.optString("intro", "");
		nickName = json.optString("nick_name","");
		remark = json.optString("remark", "");
		try{
			uk = "" + json.getLong("uk");
		}catch (Exception e) {
			// Used when uk is missing or not numeric. A failure here propagates as JSONException.
			uk = "" + json.getLong("follow_uk");
		}
		// A missing follow_flag means not followed.
		followed = json.optInt("follow_flag", 0) != 0;
		// A missing pair_follow_type defaults to 1 and counts as paired. Only negative values mean
		// unpaired.
		paired = json.optInt("pair_follow_type", 1) >= 0;
		rawJson = json;
	}

	/**
	 * Profiles built from a GeekProfile start as geek suggestions and unpaired. Their rawJson carries
	 * pair_follow_type -1 so it agrees with paired == false.
	 */
	public PersonInfo(GeekProfile profile) {
		uname = profile.getUsername();
		uk = profile.getUk();
		avatarUrl = profile.getAvatar();
		intro = profile.getIntro();
		paired = false;
		geekSuggestion = true;
		rawJson = new JSONObject();
		try {
			rawJson.put("uname",uname);
			rawJson.put("avatar_url",avatarUrl);
			rawJson.put("intro",intro);
			rawJson.put("uk",uk);
			rawJson.put("pair_follow_type",-1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isPinnedOrSuggested() {
		// True for a geek suggestion and for a profile pinned to the top.
		return isGeekSuggestion() || pinned;
	}

	public void setPinned(boolean b) {
		pinned = b;
	}

	public void putExtraLong(String key,long value) {
		extras.putLong(key,value);
	}

	public long getExtraLong(String key) {
		// Keys that were never put read as 0.
		return extras.getLong(key,0L);
	}

	public String buildShareText() {
		String hexUk = null;
		try{
			// uk is parsed as a decimal long and written in hex, so "255" becomes "ff" and then
			// "FF". A non-numeric uk leaves hexUk null, and the method returns null.
			hexUk = "" + Long.toHexString(Long.valueOf(uk));
		}catch (Exception e) {
		}
		if(hexUk==null || hexUk.equals("")) {
			return null;
		}
		hexUk = hexUk.toUpperCase();
		// The intro block is appended only when intro is non-empty.
		return "#山口令#" + hexUk + "长按复制本消息，打开『Village』客户端，可订阅【" + uname + "】的分享动态" + ((intro==null || intro.equals(""))?"":(",Ta的口号是：\n--------------------\n" + intro + "\n--------------------"));
	}

	public boolean isPaired() {
		return paired;
	}

	public String getDisplayName() {
		return uname==null?"":uname;
	}

	public String getTitle() {
		// Uses the remark if it is non-empty, else the nick name if it is non-empty, else uname,
		// else "".
		return !TextUtils.isEmpty(remark)?getRemark() : !TextUtils.isEmpty(nickName)?getNickName() : getDisplayName();
	}

	public String getRemark() {
		return remark==null? "":remark;
	}

	public String getNickName() {
		return nickName==null? "":nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getIntro() {
		return intro;
	}

	public String getUk() {
		return uk;
	}

	public boolean isGeekSuggestion() {
		return geekSuggestion;
	}
	private boolean geekSuggestion = false;

	public boolean isFollowed() {
		return followed;
	}

	public void loadAvatar(ImageView view) {
		ImageLoader.getInstance().displayImage(avatarUrl,new ImageViewAware(view));
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setPaired(boolean pair) {
		this.paired = pair;
		try {
			// 0 means paired and -1 unpaired, which matches the constructor's rule that paired
			// means pair_follow_type >= 0.
			rawJson.put("pair_follow_type",pair?0:-1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setGeekSuggestion(boolean b) {
		geekSuggestion = b;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setFollowed(boolean b) {
		this.followed = b;
	}
}
