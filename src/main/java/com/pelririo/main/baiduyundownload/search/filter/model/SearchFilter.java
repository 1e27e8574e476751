/*
 * Holds the lower-cased prefix, suffix and space-separated exclusion words of a title filter and
 * tests SearchItem titles against them. Getters turn null into an empty string, and an empty
 * criterion means no constraint in both matches and isEmpty.
 */
package com.pelririo.main.baiduyundownload.search.filter.model;

import com.pelririo.main.baiduyundownload.search.sources.SearchItem;

import java.io.Serializable;

/**
 * 操作筛选实体类模型
 */

public class SearchFilter implements Serializable {
    private String start;
    private String end;
    private String exclude;

    public String getStart() {
        return this.start == null ? "" : this.start;
    }

    public String getEnd() {
        return this.end == null ? "" : this.end;
    }

    public String getExclude() {
        return this.exclude == null ? "" : this.exclude;
    }

    public void setStart(String start) {
        this.start = start == null ? "" : start.toLowerCase();
    }

    public void setEnd(String end) {
        this.end = end == null ? "" : end.toLowerCase();
    }

    public void setExclude(String exclude) {
        this.exclude = exclude == null ? "" : exclude.toLowerCase();
    }

    /**
     * Example: the title "Movie.Part1.MKV" is lowered to "movie.part1.mkv". With start "movie",
     * end ".mkv" and exclude "sample part1", the prefix and suffix pass, but "part1" is found in
     * the title, so the result is false.
     */
    public boolean matches(SearchItem searchItem) {
        boolean isMatch = true;
        String title = searchItem.getTitle().toLowerCase();

        if (this.start != null && !this.start.equals("")) {
            isMatch = title.startsWith(this.start);
        }

        if (isMatch && this.end != null && !this.end.equals("")) {
            isMatch = title.endsWith(this.end);
        }

        if (this.exclude == null || this.exclude.equals("")){
            return isMatch;
        }

        // 排除词以空格分隔
        String[] excludes = this.exclude.contains(" ") ? this.exclude.split(" ") : new String[]{this.exclude};
        // Repeated spaces produce empty tokens, which the check below skips.
        for (String item : excludes) {
            if (item != null && !item.equals("") && title.contains(item)) {
                isMatch = false;
                break;
            }
        }

        return isMatch;
    }

    public boolean isEmpty() {
        return this.getEnd().equals("") && this.getExclude().equals("") && this.getStart().equals("");
    }
}
