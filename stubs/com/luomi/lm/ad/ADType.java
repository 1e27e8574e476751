// Stand-in for the Luomi ad SDK's ADType (kinds of ad).
package com.luomi.lm.ad;

public enum ADType {
    FULL_SCREEN,
    hongbaoAd,
    MESSAGE_SMALL_IMG
}
