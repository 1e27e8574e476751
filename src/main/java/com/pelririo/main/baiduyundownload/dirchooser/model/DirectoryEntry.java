/*
 * Holds one folder's path and display name. The JSON form takes its name from the "path" field,
 * while the String form builds the go-up row with a fixed label.
 */
package com.pelririo.main.baiduyundownload.dirchooser.model;

import com.pelririo.main.baiduyundownload.commen.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

//用来封装文件夹数据的类
public class DirectoryEntry {

    String path;
    String name;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public DirectoryEntry(JSONObject json) throws JSONException {
        this.path = json.getString("path");
        // The name is the text after the last slash, so "/a/b" gives "b".
        this.name = StringUtils.substringAfterLast(path, "/");
    }

    public DirectoryEntry(String path) {
        this.path = path;
        this.name = "...返回上级目录";
    }

}
