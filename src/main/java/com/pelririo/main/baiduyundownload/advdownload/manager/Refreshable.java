/*
 * Contract the pager uses to reload a page's list and toggle its selection mode.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager;

public interface Refreshable {
    void reload();
    void setSelectMode(boolean value);
}
