// Stand-in for Google Mobile Ads' NativeAd (play-services-ads, not served): only its Image asset,
// which the app reads from a UnifiedNativeAd.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
