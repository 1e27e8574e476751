// Stand-in for the Luomi ad SDK's Advertisement (one native ad: two texts and an image).
package com.luomi.lm.ad;

public class Advertisement {
    private String wenzi;
    private String wenzi2;
    private String imgurl;

    public String getWenzi() {
        return wenzi;
    }

    public String getWenzi2() {
        return wenzi2;
    }

    public String getImgurl() {
        return imgurl;
    }
}
