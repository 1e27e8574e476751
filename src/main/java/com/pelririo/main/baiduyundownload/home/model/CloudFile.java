/*
 * Models one entry of a cloud file listing parsed from JSON, or a made-up directory entry that
 * leads back to a parent path. It maps that entry to a local file, an icon, display text and a
 * download URL. Local copies are looked up first under an md5-plus-name form and then under a
 * name-with-md5-suffix form. Downloads are written to the second form plus ".tmp", and
 * finishTempDownload renames them by dropping that suffix. getOpenIntent and isDownloaded both
 * build on getLocalFile, and getIconResId checks special root folders before the type-based choice
 * in getFileIconResource.
 */
package com.pelririo.main.baiduyundownload.home.model;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.FileIconMapper;
import com.pelririo.main.baiduyundownload.commen.InstallIntents;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录一个云端文件
 */
public class CloudFile {

    private boolean isDir = false;
    private String path = "";
    private String serverFilename = "";

    private String md5 = "";
    private String thumbUrl1 = "";
    private String thumbUrl2 = "";
    private String thumbUrl3 = "";

    /**
     * Set through setSelected; isSelected also requires a nonzero server mtime.
     */
    private boolean selected = false;
    /**
     * 0 when the listing had no server_mtime; getDisplayTime, hasNoServerMtime and isSelected
     * treat 0 as "no time".
     */
    private long serverMtime;
    private long fsId;
    private long size;
    /**
     * Category code from the listing, -1 if absent; values 1-6 steer getFileIconResource, and 6 is
     * also given to the back-to-parent entry.
     */
    private int category;

    /**
     * Root folders that get the special folder icon when the path is "/" plus the name and the
     * file name equals that name.
     */
    private static final String[] specialFolderNames = new String[]{
            "apps", ".山寨云升级目录", ".Village升级目录","我的资源", "百度云解压","来自：百度相册"
    };

    /**
     * Raw listing JSON returned by toString; the back-to-parent entry leaves it null, so toString
     * gives an empty string.
     */
    private String json;
    /**
     * 构建正常的文件
     */
    public CloudFile(JSONObject jsonObject) throws JSONException {
        // fs_id, isdir, path and server_filename are required and throw JSONException if missing;
        // mtime, size and category fall back to defaults.
        fsId = jsonObject.getLong("fs_id");
        isDir = jsonObject.getInt("isdir") == 1;
        path = jsonObject.getString("path");
        serverFilename = jsonObject.getString("server_filename");
        serverMtime = jsonObject.optLong("server_mtime", 0);
        size = jsonObject.optLong("size");
        category = jsonObject.optInt("category", -1);
        // Only files must carry md5; for directories it stays empty, so their local names carry no
        // md5 part.
        if (!isDir)
            md5 = jsonObject.getString("md5");
        // A missing "thumbs" object throws here and is swallowed, so the fallbacks below still
        // run.
        try {
            JSONObject thumbs = jsonObject.getJSONObject("thumbs");
            if (thumbs != null) {
                thumbUrl1 = thumbs.optString("url1", "");
                thumbUrl2 = thumbs.optString("url2", "");
                thumbUrl3 = thumbs.optString("url3", "");
            }
        } catch (JSONException e) {}

        // Fallback chain: url1 falls back to the top-level thumburl, then url2 and url3 fall back
        // to url1, so a listing with only thumburl yields that URL for all three.
        if (thumbUrl1.equals("")) {
            thumbUrl1 = jsonObject.optString("thumburl", "");
        }
        if (thumbUrl2.equals("")) {
            thumbUrl2 = thumbUrl1;
        }
        if (thumbUrl3.equals("")) {
            thumbUrl3 = thumbUrl1;
        }
        json = jsonObject.toString();
    }

    /**
     * 构建'返回上级'文件
     */
    public CloudFile(String path) {
        // No md5 is set and mtime stays 0, so getDisplayTime shows the path and isSelected is
        // always false for this entry.
        isDir = true;
        this.path = path;
        this.serverFilename = "......返回上级目录";
        category = 6;
    }

    public String getMd5() {
        return md5 == null ? "" : md5;
    }

    /**
     * 构建解析用的Intent，需要捕获DataException.
     */
    public Intent getOpenIntent(Context context) throws DataException {
        // Returns null when no local copy exists; a DataException from the storage lookup passes
        // through, and any other failure, such as building the intent, becomes a DataException.
        try {
            File localFile = getLocalFile(context, false);
            if (!localFile.exists()) {
                return null;
            }

            return InstallIntents.getOpenFileIntent(context, localFile);
        } catch (DataException e) {
            throw e;
        } catch (Exception e) {
            throw new DataException("无法打开该类型文件");
        }
    }

    /**
     * An md5 shorter than or equal to len is returned whole; otherwise its first len characters,
     * e.g. the first five of a 32-character md5.
     */
    private String getMd5Prefix(int len) {
        if (md5 == null || md5.equals(""))
            return "";
        if (md5.length() <= len)
            return md5;
        return md5.substring(0, len);
    }

    /**
     * md5 mode gives the md5 followed by the display name; otherwise the base name, an underscore,
     * up to five md5 characters and StringUtils.getExtension's result, so same-named files with
     * different contents get different local names.
     */
    private String buildLocalName(boolean md5Mode) {
        if (md5Mode)
            return getMd5() + getDisplayName();
        else
            return StringUtils.removeExtension(serverFilename) + "_" + getMd5Prefix(5)+
                    StringUtils.getExtension(serverFilename);
    }

    /**
     * Temp names always use the non-md5 form plus ".tmp"; otherwise the md5 form is tried first
     * and the non-md5 file is returned when it is missing, whether or not that one exists.
     */
    public File getLocalFile(Context context, boolean temp) throws DataException {
        if (temp) {
            return StorageUtils.getStorageFile(context, buildLocalName(false)+".tmp");
        } else {
            File localFile = StorageUtils.getStorageFile(context, buildLocalName(true));
            if (!localFile.exists()) {
                localFile = StorageUtils.getStorageFile(context, buildLocalName(false));
            }
            return localFile;
        }
    }

    /**
     * Expects a finished write to getLocalFile(context, true), and renames it to the non-md5 name
     * that getLocalFile(context, false) falls back to. Any exception inside, including the two
     * thrown below, is rethrown as one generic DataException.
     */
    public void finishTempDownload(Context context) throws DataException {
        try {
            File temp = getLocalFile(context, true);

            // 移除".tmp"后重命名为正式版本
            String tempName = temp.getAbsolutePath();
            if (!tempName.endsWith(".tmp"))
                throw new DataException("咦?刚刚下载的文件没找到");

            // Cuts the four characters of ".tmp" off the absolute path, so "x.tmp" becomes "x".
            File newPath = new File(tempName.substring(0, tempName.length() - 4));
            if (!temp.renameTo(newPath))
                throw new DataException("咦？重命名临时下载文件失败了");
        } catch (Exception e) {
            throw new DataException("未知错误，可能存储权限不足");
        }
    }

    /**
     * 若本地文件不存在，返回false
     */
    public boolean isDownloaded(Context context) {
        try {
            return getLocalFile(context, false).exists();
        } catch (DataException e) {
            return false;
        }
    }

    public String getThumbUrl(boolean small)
    {
        // Small selects url1 and large selects url2; after the constructor's fallbacks both hold
        // some URL whenever any thumbnail was given.
        if (small)
            return getThumbUrl1();
        else
            return getThumbUrl2();
    }

    public String getThumbUrl2()
    {
        return thumbUrl2;
    }

    public String getThumbUrl1()
    {
        if (thumbUrl1 == null)
            return "";
        return thumbUrl1;
    }

    /**
     * 取得云端文件的全路径
     */
    public String getPath() {
        if (path == null)
            return "";
        return path;
    }

    /**
     * Appends the UTF-8 URL-encoded path as the "path" query parameter of a fixed download
     * endpoint.
     */
    public String getDownloadUrl()
    {
        return "http://c.pcs.baidu.com/rest/2.0/pcs/file" +
                "?method=download" +
                "&app_id=YOUR_APP_ID" +
                "&path=" + encodePath(path);
    }

    /**
     * Null becomes empty; URLEncoder turns "/" into %2F and spaces into "+", so the whole path
     * travels as one parameter value.
     */
    private static String encodePath(String s)
    {
        if (s == null)
        {
            s = "";
        }else
        {
            try
            {
                s = URLEncoder.encode(s, "utf-8");
            } catch (UnsupportedEncodingException ignored) {}
        }
        return s;
    }

    /**
     * 取得文件名
     */
    public String getDisplayName() {
        // The root "/apps" folder gets a descriptive label instead of its bare name.
        if (path != null && getPath().equals("/apps") && serverFilename != null && serverFilename.equals("apps"))
        {
            return "我的应用数据(百度知道、百度输入法等)";
        }
        if (serverFilename == null)
            return "";
        return serverFilename;
    }

    /**
     * 返回一个合适的时间字符串，以方便显示
     */
    public String getDisplayTime() {
        if (serverMtime == 0) {
            // 没有修改日期时显示路径
            return path;
        }
        return TimeFormatter.formatTime(serverMtime);
    }

    public long getServerMtime() {
        return serverMtime;
    }

    public boolean hasNoServerMtime() {
        return serverMtime == 0;
    }

    public long getSize() {
        return size;
    }

    /**
     * Directories and zero-size files show no size; other sizes go through Android's Formatter,
     * which uses the context's locale.
     */
    public String getSizeText(Context context) {
        return isDir ? "" :
                (size == 0 ? "" : Formatter.formatFileSize(context, size));
    }

    public int getCategory() {
        return category;
    }

    /**
     * Checked in order: directory, then office and PDF extensions, then category codes 1-6, where
     * 5 splits on ".apk"; anything else goes to FileIconMapper by extension. Extensions win over
     * category, e.g. a ".pdf" in category 4 gets the PDF icon, and name must not be null.
     */
    public static int getFileIconResource(String name, boolean dir, int category)
    {
        return dir ? R.drawable.icon_list_folder :
                (name.endsWith(".ppt") || name.endsWith(".pptx") ?
                        R.drawable.icon_list_ppt :
                        (name.endsWith(".doc") || name.endsWith(".docx") ?
                                R.drawable.icon_list_doc :
                                (name.endsWith(".xls") || name.endsWith(".xlsx") ?
                                        R.drawable.icon_list_excel :
                                        (name.endsWith(".pdf") ?
                                                R.drawable.icon_list_pdf :
                                                (category == 1 ?
                                                        R.drawable.icon_list_videofile : (category == 2 ?
                                                        R.drawable.icon_list_audiofile : (category == 3 ?
                                                        R.drawable.icon_list_image : (category == 4 ?
                                                        R.drawable.icon_list_txtfile : (category == 5 ?
                                                        (name.endsWith(".apk") ? R.drawable.icon_list_apk :
                                                                R.drawable.icon_list_compressfile) : (category == 6 ?
                                                        R.drawable.icon_list_compressfile :
                                                        FileIconMapper.getFileIconRes(StringUtils.getExtension(name))))))))))));
    }

    /**
     * 根据文件类型返回图标
     */
    public int getIconResId() {
        // A special root folder match takes priority over every type-based icon.
        for (String name : specialFolderNames) {
            if (getPath().equals("/" + name) && serverFilename != null && serverFilename.equals(name)) {
                return R.drawable.icon_list_folder_special;
            }
        }
        return getFileIconResource(serverFilename, isDir, category);
    }

    /**
     * 是否被选中
     */
    public boolean isSelected() {
        // Selected only if the file has an mtime and was marked by setSelected.
        return (!hasNoServerMtime()) && selected;
    }

    /**
     * 标记是否被选中
     */
    public void setSelected(boolean v) {
        this.selected = v;
    }

    public boolean isLargeFile() {
        // 2 * 1024 * 1024 stays an int (2097152), and multiplying by 1024L promotes it to long,
        // giving 2147483648, so anything above 2 GiB counts as large.
        return size > 2 * 1024 * 1024 *1024L;
    }

    public String toString() {
        return json == null ? "" : json;
    }

    public long getFsId() {
        return fsId;
    }

    public boolean isDir() {
        return isDir;
    }

    public boolean isVideo() {
        return category == 1;
    }

    public boolean isArchive() {
        return category == 6;
    }
}
