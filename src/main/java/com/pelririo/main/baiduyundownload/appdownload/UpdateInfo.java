/*
 * Parses one version-check reply: version_code, version_name, url and describe are required and
 * throw JSONException when missing; force is true only for the integer 1; extra defaults to "".
 */
package com.pelririo.main.baiduyundownload.appdownload;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {

    int versionCode;
    String versionName;
    String url;
    String describe;
    boolean force;
    String extra;

    public UpdateInfo(JSONObject updateInfoJson) throws JSONException {
        versionCode = updateInfoJson.getInt("version_code");
        versionName = updateInfoJson.getString("version_name");
        url = updateInfoJson.getString("url");
        describe = updateInfoJson.getString("describe");
        force = updateInfoJson.optInt("force", 0) == 1;
        extra = updateInfoJson.optString("extra", "");
        // org.json turns a JSON null into the text "null", so that value is normalized to "" for
        // callers that test for emptiness.
        if (extra == null || extra.equals("null")) extra = "";
    }

    public String getExtra() {
        return extra;
    }
}
