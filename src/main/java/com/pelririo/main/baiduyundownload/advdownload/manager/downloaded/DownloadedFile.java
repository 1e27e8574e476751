/*
 * Builds the list of finished downloads shown on the downloaded page. listDownloaded scans the
 * storage directory and keeps plain files whose names carry either a 32-character
 * lowercase-alphanumeric prefix or an underscore plus a five-character tag suffix. It wraps each
 * one in a DownloadedFile and sorts them by the chosen sortType. Each entry computes its display
 * name, size text, date text and icon once in the constructor, so later changes to the file show
 * only after the list is rebuilt. The selected flag is per-entry UI state and does not touch the
 * file.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.downloaded;

import android.content.Context;
import android.text.format.Formatter;

import com.pelririo.main.baiduyundownload.commen.FileIconMapper;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadedFile {
    private File file;
    private String name;
    private String size;
    private String date;
    private int iconResId;
    private boolean selected=false;

    /**
     * The date is formatted from lastModified converted from milliseconds to seconds, and the icon
     * comes from the extension of the raw on-disk name.
     */
    public DownloadedFile(Context context,File file) {
        this.file=file;
        name=cleanName(file.getName());
        date=TimeFormatter.formatDate(file.lastModified()/1000);
        size= Formatter.formatFileSize(context,file.length());
        iconResId= FileIconMapper.getFileIconRes(StringUtils.getExtension(file.getName()));
    }

    /**
     * Files ending in .tmp are rejected before the name checks, so a .tmp file is never listed
     * even when its name matches a pattern.
     */
    private static boolean isDownloadFile(Context context,File file) {
        if(file==null) return false;
        if(file.isDirectory()) return false;
        if(file.getName().endsWith(".tmp")) return false;
        if (hasHashPrefix(file.getName())) return true;
        if(hasTagSuffix(file.getName())) return true;
        return false;
    }

    public static List<DownloadedFile> listDownloaded(Context context,int sortType) {
        List<DownloadedFile> downloaded=new ArrayList<>();
        try {
            File dir = StorageUtils.getStorageDir(context);
            downloaded.clear();
            File[] results = dir.listFiles();
            // A directory that cannot be listed makes listFiles return null, which yields an empty
            // list.
            if (results == null || results.length == 0) return downloaded;
            for (File file : results) {
                if (isDownloadFile(context, file))
                    downloaded.add(new DownloadedFile(context, file));
            }
            if (downloaded.size() == 0) return downloaded;
            Collections.sort(downloaded, new FileComparator(sortType));
            return downloaded;
        } catch (Exception e) {
            return downloaded;
        }
    }
    public int getIconResId() {
        return iconResId;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }

    // Strips the 32-character hash prefix or the "_xxxxx" tag suffix from a downloaded file's name.
    private static String cleanName(String name) {
        if(hasHashPrefix(name)) {
            String removedExt=StringUtils.removeExtension(name);
            // The first 32 characters of the base name are dropped and the extension from
            // getExtension is appended again; a base of exactly 32 such characters leaves only the
            // extension.
            name=removedExt.substring(32,removedExt.length())+StringUtils.getExtension(name);
        } else if(hasTagSuffix(name)) {
            String removedExt=StringUtils.removeExtension(name);
            // The last six characters are the underscore and the five-character tag, so base
            // "report_ab12c" becomes "report".
            name=removedExt.substring(0,removedExt.length()-6)+StringUtils.getExtension(name);
        } else if(name==null) name="";
        return name;
    }

    /**
     * Tests the base name without its extension: its first 32 characters must all be a–z or 0–9,
     * so an uppercase letter fails the test.
     */
    private static boolean hasHashPrefix(String name) {
        name=StringUtils.removeExtension(name);
        if(name.length()<32) return false;
        String prefix=name.substring(0,32);
        for(int i=0;i<prefix.length();i++) {
            char c=prefix.charAt(i);
            if((c<'a'||c>'z')&&(c<'0'||c>'9')) return false;
        }
        return true;
    }

    private static boolean hasTagSuffix(String name) {
        name=StringUtils.removeExtension(name);
        // Needs more than six characters so at least one remains before the underscore; for
        // "report_ab12c", index length-6 holds the underscore and the last five characters "ab12c"
        // form the tag.
        if(name.length()<=6) return false;
        if(name.charAt(name.length()-6)!='_') return false;
        String suffix=name.substring(name.length()-5,name.length());
        for(int i=0;i<suffix.length();i++) {
            char c=suffix.charAt(i);
            if((c<'a'||c>'z')&&(c<'0'||c>'9')) return false;
        }
        return true;
    }

    /**
     * sortType 0 puts the newest modification time first, 1 orders cleaned names with
     * case-sensitive String.compareTo, and 2 puts the largest file first. Any other value treats
     * all entries as equal, which keeps the listFiles order because Collections.sort is stable.
     */
    private static class FileComparator implements Comparator<DownloadedFile> {
        private int sortType;
        @Override
        public int compare(DownloadedFile a, DownloadedFile b) {
            return compareItems(a,b);
        }
        FileComparator(int sortType) {
            this.sortType=sortType;
        }
        public int compareItems(DownloadedFile a,DownloadedFile b) {
            switch(sortType) {
                case 0:
                    return Long.compare(b.getFile().lastModified(),a.file.lastModified());
                case 1:
                    return a.getName().compareTo(b.getName());
                case 2:
                    return Long.compare(b.getFile().length(),a.file.length());
            }
            return 0;
        }
    }

    /**
     * Labels are indexed by sortType, so their order must match the cases in FileComparator.
     */
    public static final String[] sortOptions=new String[] {"按时间排序","按文件名排序","按大小排序"};

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected=selected;
    }
}
