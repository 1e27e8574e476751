package com.pelririo.main.baiduyundownload.ui;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.rename.model.RenameFilter;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;

/**
 * Renames the i-th of the chosen files to the i-th typed name. The preview asks by original name
 * only, so the names are keyed by each file's original name. A file with no line, or a blank
 * line, keeps its name.
 */
public class NameListFilter extends RenameFilter {
    private HashMap<String, String> newNames = new HashMap<>();

    public NameListFilter(JSONArray files, List<String> names) {
        for (int i = 0; i < files.length() && i < names.size(); i++) {
            try {
                newNames.put(new CloudFile(files.getJSONObject(i)).getDisplayName(), names.get(i).trim());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String rename(String originName, boolean isDir) {
        String name = newNames.get(originName);
        if (name == null || name.equals("")) return originName == null ? "" : originName;
        return name;
    }
}
