/*
 * Parses one share-history JSON entry into fields that only the constructor sets, and derives
 * display values from them: an icon, a share text, an expiry string and an ended or status text.
 * The display name is the last segment of typicalPath, and both the icon choice and the share text
 * use it.
 */
package com.pelririo.main.baiduyundownload.share.history.model;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareRecord {

    public int getIconResId() {
        // A name without a dot gets the folder icon. Any other name has its icon chosen from the
        // name and typicalCategory.
        if(!displayName.contains(".")) {
            return R.drawable.icon_list_folder;
        }
        return CloudFile.getFileIconResource(displayName,false,typicalCategory);
    }

    public String getShareDescription() {
        // passwd is null when the server value was absent or was not exactly four characters long,
        // so those shares produce a text with only the short link.
        if(passwd==null) {
            return "" + displayName + "\n\n" + shortLink;
        }
        return "" + displayName + "\n\n" + "链接：" + shortLink + " " + "密码：" + passwd;
    }

    public String getShareId() {
        return shareId;
    }

    public long getCtime() {
        return ctime;
    }

    public String getPasswd() {
        return passwd;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public int getTransferCount() {
        return transferCount;
    }

    /**
     * Parses one record of the share history list.
     */
    public ShareRecord(JSONObject json) throws JSONException {
        shareId = json.getString("shareId");
        channel = json.getInt("channel");
        status = json.getInt("status");
        ctime = json.getLong("ctime");
        expiredType = json.getInt("expiredType");
        expiredTime = json.optLong("expiredTime",0);
        // shares without a password carry no "passwd" field
        passwd = json.optString("passwd", null);
        // A password of any other length is stored as null, so getPasswd and getShareDescription
        // treat the share as having no password.
        if(passwd==null || passwd.length()!=4) {
            passwd = null;
        }
        viewCount = json.getInt("vCnt");
        downloadCount = json.getInt("dCnt");
        transferCount = json.getInt("tCnt");
        shortLink = json.getString("shortlink");
        typicalCategory = json.getInt("typicalCategory");
        typicalPath = json.getString("typicalPath");
        // For example "/docs/a.pdf" gives "a.pdf". A path with no slash is used whole.
        if(typicalPath.contains("/")) {
            displayName = StringUtils.substringAfterLast(typicalPath,"/");
        }else{
            displayName = typicalPath;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExpiryText() {
        // expiredTime defaults to 0 when the field is missing, and that gives an empty string.
        if(expiredTime==0) {
            return "";
        }
        // expiredTime is divided down to days with one decimal, for example 129600 gives 1.5.
        return String.format("%.1f天后失效",expiredTime/60.0f/60.0f/24.0f);
    }

    public boolean isEnded() {
        // Any non-zero status means the share has ended: it expired, or (9) it became invalid.
        return status!=0;
    }

    public String getStatusText() {
        // Status 9 has its own text. Every other value, 0 included, gets the second text, so
        // callers check isEnded first.
        if(status==9) {
            return "已失效";
        }
        return "已过期";
    }

    private int channel;
    private int status;
    private long ctime;
    private int expiredType;
    private long expiredTime;
    private String passwd;
    private int viewCount;
    private int downloadCount;
    private int transferCount;
    private String shortLink;
    private int typicalCategory;
    private String typicalPath;
    private String displayName;
    private String shareId;
}
