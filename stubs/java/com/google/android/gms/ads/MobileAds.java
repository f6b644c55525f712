// Stand-in for Google Mobile Ads' MobileAds (play-services-ads, not served): initializing does
// nothing, since every load answers no fill.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
