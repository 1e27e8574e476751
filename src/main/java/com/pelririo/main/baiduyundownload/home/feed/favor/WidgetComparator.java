/*
 * Orders widgets so that those with files come first, by the newest file time of each, descending;
 * widgets without files follow, ordered by ascending id.
 */
package com.pelririo.main.baiduyundownload.home.feed.favor;

import com.pelririo.main.baiduyundownload.home.feed.plugin.WidgetInfo;

import java.util.Comparator;

public class WidgetComparator implements Comparator<WidgetInfo> {
    @Override
    public int compare(WidgetInfo lhs, WidgetInfo rhs) {
        if(lhs.getDynamics().size()==0&&rhs.getDynamics().size()==0){
            return lhs.getWidgetId()-rhs.getWidgetId();
        }else if(lhs.getDynamics().size()==0){
            return 1;
        }else if(rhs.getDynamics().size()==0){
            return -1;
        }
        else {
            // Only the time of each widget's first file is compared.
            long lhsTime=lhs.getDynamics().get(0).getFeedTime();
            long rhsTime=rhs.getDynamics().get(0).getFeedTime();
            // The arguments are swapped to sort newest first.
            return Long.compare(rhsTime, lhsTime);//时间从大到小排序
        }
    }
}
