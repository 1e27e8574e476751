/*
 * Parses one session message into sender and receiver ids, names and avatars, text, a creation
 * time and a list of attached CloudFile entries. How many files parse decides the preview text,
 * the icon and the thumbnail: no files, one file, or several.
 */
package com.pelririo.main.baiduyundownload.share.person.message;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonMessage {
	public String getPreviewText() {
		// With no files, the message text is the preview. Otherwise the file names are joined with
		// "、", so a.txt and b.jpg give "a.txt、b.jpg".
		if(items.size()==0) {
			return message;
		}
		StringBuilder sb = null;
		for(int i=0;i<items.size();i++) {
			if(sb==null) {
				sb = new StringBuilder();
				sb.append(items.get(i).getDisplayName());
			}else{
				sb.append("、").append(items.get(i).getDisplayName());
			}
		}
		if(sb==null) {
			return message;
		}
		return sb.toString();
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFromUk() {
		return fromUk;
	}

	public String getTimeText() {
		return TimeFormatter.formatTime(ctime);
	}

	public int getIconResId() {
		// No files gives a text icon, one file uses that file's own icon, and two or more give a
		// folder icon.
		if(items.size()==0) {
			return R.drawable.icon_list_txtfile;
		}
		if(items.size()==1) {
			return items.get(0).getIconResId();
		}
		return R.drawable.icon_list_folder;
	}

	public List<CloudFile> getItems() {
		return items;
	}

	/**
	 * Parses one message of a session; files that fail to parse are skipped.
	 */
	public PersonMessage(JSONObject json) throws JSONException{
		if(json==null) {
			throw new JSONException("Null Json");
		}
		msgId = json.getString("msg_id");
		fromUk = "" + json.getLong("from_uk");
		toUk = "" +json.getLong("to_uk");
		fromUname = json.optString("from_uname", "");
		toUname = json.optString("to_uname", "");
		message = json.optString("msg", "");
		fromAvatarUrl = json.getString("from_avatar_url");
		toAvatarUrl = json.getString("to_avatar_url");
		// The raw ctime is divided by 1000 before it is stored and passed to TimeFormatter.
		ctime = json.getLong("ctime")/1000l;
		// Both "filelist" and its "list" are required, so a message without them fails to parse
		// entirely.
		JSONObject filelistObj = json.getJSONObject("filelist");
		JSONArray fileListJson = filelistObj.getJSONArray("list");
		if(fileListJson!=null && fileListJson.length()!=0) {
			for(int i=0;i<fileListJson.length();i++) {
				try{
					// Dropped entries make items shorter than the JSON list, which can change the
					// icon and preview chosen.
					items.add(new CloudFile(fileListJson.getJSONObject(i)));
				}catch (Exception e) {
				}
			}
		}
		rawJson = json;
	}

	public String getSingleThumbUrl() {
		// Only a message with exactly one file has a thumbnail. All others give "".
		return items.size() == 1? items.get(0).getThumbUrl1():"";
	}

	JSONObject rawJson;
	List<CloudFile> items = new ArrayList<CloudFile>();
	String msgId;
	String fromUk;
	String toUk;
	String fromUname;
	String toUname;
	String fromAvatarUrl;
	String toAvatarUrl;
	String message;
	long ctime;
}
