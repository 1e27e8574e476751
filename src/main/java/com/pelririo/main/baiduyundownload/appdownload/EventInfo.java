package com.pelririo.main.baiduyundownload.appdownload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event info from the own server (eventinfo.php), kept as its JSON with the config version it
 * was fetched for.
 */
public class EventInfo {
    private final JSONObject json;
    private int version;

    public EventInfo(JSONObject jsonObject) throws JSONException {
        json = jsonObject;
        version = jsonObject.optInt("version", 0);
    }

    public EventInfo setVersion(int version) {
        this.version = version;
        try {
            json.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
