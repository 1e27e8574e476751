/*
 * Maps a file extension to the drawable used as its list icon. A static block fills one shared map
 * a single time, when the class loads, by pairing groups of extensions with an icon id.
 * getFileIconRes strips one leading dot, lowercases the rest and looks it up. Anything not
 * registered gets the unknown-file icon.
 */
package com.pelririo.main.baiduyundownload.commen;

import com.pelririo.main.baiduyundownload.R;

import java.util.HashMap;
import java.util.Map;

public class FileIconMapper {
    /**
     * Keys are all lowercase, which is why lookups lowercase their input. The map is written only
     * during static initialisation and only read afterwards.
     */
    private static final Map<String, Integer> EXT_ICON_MAP = new HashMap<String,Integer>();
    static{
        registerExtensions(new String[]{ "apk" }, R.drawable.icon_list_apk);

        registerExtensions(new String[]{ "flac" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "aac" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "mp3" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "wma" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "wav" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "mid" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "amr" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "m4a" }, R.drawable.icon_list_audiofile);
        registerExtensions(new String[]{ "ogg" }, R.drawable.icon_list_audiofile);

        registerExtensions(new String[]{ "3gpp" }, R.drawable.icon_list_videofile);
        registerExtensions(new String[]{ "mp4", "wmv", "mpeg", "m4v", "3gp", "3g2", "3gpp2", "asf", "flv", "mkv" },
                R.drawable.icon_list_videofile);

        registerExtensions(new String[]{ "jpg", "jpeg", "gif", "png", "bmp", "wbmp" },
                R.drawable.icon_list_image);

        registerExtensions(new String[]{ "txt", "log", "xml", "ini", "lrc" },
                R.drawable.icon_list_txtfile);

        registerExtensions(new String[]{ "doc", "docx" }, R.drawable.icon_list_doc);
        registerExtensions(new String[]{ "ppt", "pptx" }, R.drawable.icon_list_ppt);
        registerExtensions(new String[]{ "xls", "xlsx" }, R.drawable.icon_list_excel);
        registerExtensions(new String[]{ "pdf" }, R.drawable.icon_list_pdf);

        registerExtensions(new String[]{ "zip" }, R.drawable.icon_list_compressfile);
        registerExtensions(new String[]{ "gnz" }, R.drawable.icon_list_compressfile);
        registerExtensions(new String[]{ "rar" }, R.drawable.icon_list_compressfile);
    }

    /**
     * Registering an extension that is already present replaces its earlier icon.
     */
    private static void registerExtensions(String[] extensions, int iconResId) {
        for (String ext : extensions) {
            EXT_ICON_MAP.put(ext, iconResId);
        }
    }

    /**
     * Example: ".MP3" becomes "mp3" and returns the audio icon; "tar" or "" returns
     * icon_list_unknown. ext must not be null. Only one dot is stripped, so "..zip" looks up
     * ".zip" and misses.
     */
    public static int getFileIconRes(String ext) {
        if (ext.startsWith(".")) {
            ext = ext.substring(1, ext.length());
        }
        Integer iconResId = EXT_ICON_MAP.get(ext.toLowerCase());
        return iconResId == null ? R.drawable.icon_list_unknown : iconResId;
    }
}
