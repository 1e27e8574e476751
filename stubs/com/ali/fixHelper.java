// Stand-in for the packer runtime com.ali.fixHelper, which would register the hidden native method bodies; it registers nothing.
package com.ali;

public class fixHelper {
    public static void fixfunc(int[] ids) {
    }
}
