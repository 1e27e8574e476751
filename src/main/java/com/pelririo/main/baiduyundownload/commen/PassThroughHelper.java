/*
 * Returns the very same ContentValues instance it was given, untouched.
 */
package com.pelririo.main.baiduyundownload.commen;

class PassThroughHelper {

    public static android.content.ContentValues passThrough(android.content.ContentValues contentValues) {
        return contentValues;
    }

}
