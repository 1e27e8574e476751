/*
 * Wraps the server's JSON object and reads every field from it on demand, with a default for each
 * missing key: an empty string, zero, or 3000 ms for the delay. Only the version is copied into a
 * field, and setVersion writes it back into the JSON so that toString, which callers can store and
 * pass to the constructor again, keeps it.
 */
package com.pelririo.main.baiduyundownload.appdownload;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The self-hosted app ad from the own server (appinfo.php): shown by the splash countdown and as an
 * extra search engine. Kept as its JSON, with the config version it was fetched for.
 */
public class AdInfo {
    private final JSONObject json;
    private int version;

    public AdInfo(JSONObject jsonObject) throws JSONException {
        json = jsonObject;
        // A JSON without "version" starts at 0.
        version = jsonObject.optInt("version", 0);
    }

    public AdInfo setVersion(int version) {
        this.version = version;
        try {
            // A failed put is only printed; the field still holds the new value.
            json.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getDescription() {
        return json.optString("description", "");
    }

    public String getPackageName() {
        return json.optString("package_name", "");
    }

    public boolean hasPackageName() {
        return !getPackageName().equals("");
    }

    public String getUrl() {
        return json.optString("url", "");
    }

    public String getFileName() {
        return json.optString("file_name", "");
    }

    /** Countdown before the splash goes on, in ms. */
    public int getDelay() {
        return json.optInt("delay", 3000);
    }

    public boolean isDownloadable() {
        // Flags are on only for the number 1; 0, another number or a missing key reads as off.
        return json.optInt("downloadable", 0) == 1;
    }

    /** Shown on Wi-Fi only. */
    public boolean isPinned() {
        return json.optInt("pinned", 0) == 1;
    }

    public boolean isAutoInstall() {
        return json.optInt("auto_install", 0) == 1;
    }

    public boolean isHidden() {
        return json.optInt("hidden", 0) == 1;
    }

    public String getSearchTitle() {
        return json.optString("search_title", "");
    }

    public String getSearchUrl() {
        return json.optString("search_url", "");
    }

    public String getSearchDesc() {
        return json.optString("search_desc", "");
    }

    public String getTargetPackageName() {
        return json.optString("target_package_name", "");
    }

    public void loadAvatar(ImageView imageView) {
        String avatar = json.optString("avatar", "");
        // With no avatar the view keeps whatever it showed before.
        if (!avatar.equals("")) {
            ImageLoader.getInstance().displayImage(avatar, new ImageViewAware(imageView));
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
