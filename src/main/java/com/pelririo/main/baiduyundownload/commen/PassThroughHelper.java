package com.pelririo.main.baiduyundownload.commen;

class PassThroughHelper {

    /**
     * Returns the argument itself; no copy is made.
     */
    public static common.values.PassedValue passThrough(common.values.PassedValue contentValues) {
        return contentValues;
    }

}
