/*
 * Models one entry of an archive listing. Entries parsed from JSON have no path until updatePath
 * joins their name to the folder they were listed in. The String constructor builds the synthetic
 * back row, whose path is the parent folder. Size text and icon are derived from size, isDir and
 * the name's extension.
 */
package com.pelririo.main.baiduyundownload.unzip.model;

import com.pelririo.main.baiduyundownload.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FileItem {
    private String name = "";
    private boolean isDir = false;
    private long size = 0;
    private String path;
    boolean back = false;

    public FileItem(String parentPath) {
        this.back = true;
        this.name = "...返回上级目录";
        this.isDir = true;
        this.size = 0;
        this.path = parentPath;
    }

    /**
     * Reads "file_name", "isdir" (1 means directory) and "size"; a missing key throws
     * JSONException.
     */
    public FileItem(JSONObject obj) throws JSONException {
        this.name = obj.getString("file_name");
        this.isDir = obj.getInt("isdir") == 1;
        this.size = obj.getLong("size");
    }

    public String getPath() {
        return path;
    }

    public void updatePath(String parentPath) {
        // Null, empty and "/" all count as the root, giving "/name" without a doubled slash;
        // otherwise the result is parent + "/" + name.
        if (parentPath == null || parentPath.equals("") || parentPath.equals("/")) {
            this.path = "/" + name;
        } else {
            this.path = parentPath + "/" + name;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isDir() {
        return isDir;
    }

    /**
     * Integer division truncates at each step: 5,000,000 bytes gives k = 4882, then m = 4, so
     * "4M". Sizes from 1 to 1023 bytes show "0K", and m = 2048 shows "2.0G" through float
     * division.
     */
    public String getSizeText() {
        if (isDir) {
            return "";
        } else if (size == 0) {
            return "";
        } else {
            long k = size / 1024;
            if (k < 1024) {
                return k + "K";
            } else {
                long m = k / 1024;
                if (m < 1024) {
                    return m + "M";
                } else {
                    return m / 1024.0f + "G";
                }
            }
        }
    }

    public boolean isBack() {
        return back;
    }

    public int getIconRes() {
        int iconRes = R.drawable.icon_list_unknown;
        if (name != null) {
            if (isDir) {
                iconRes = R.drawable.icon_list_folder;
            } else if (name.contains(".")) {
                int index = name.lastIndexOf(".");
                if (index + 1 < name.length()) {
                    // The extension after the last dot is matched case-sensitively, so "MP4" keeps
                    // the unknown icon; a name ending in a dot skips the match.
                    switch (name.substring(index + 1, name.length())) {
                        case "apk":
                            iconRes = R.drawable.icon_list_apk;
                            break;
                        case "mkv":
                        case "mp4":
                        case "rmvb":
                            iconRes = R.drawable.icon_list_videofile;
                            break;
                        case "txt":
                            iconRes = R.drawable.icon_list_txtfile;
                            break;
                    }
                }
            }
        }
        return iconRes;
    }
}
