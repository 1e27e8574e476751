/*
 * Keeps search state in static fields that outlive any one adapter; SearchResultAdapter shares its
 * item list through results.
 */
package com.pelririo.main.baiduyundownload.search.adapter;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.List;

public class SearchCache {
    public static List<CloudFile> results = null;
    public static String keyword = null;
    public static int scrollPosition = 0;
}
