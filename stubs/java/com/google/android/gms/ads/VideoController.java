// Stand-in for Google Mobile Ads' VideoController (play-services-ads, not served). No native ad is
// ever loaded, so no instance is made; the members are the ones the app calls.
package com.google.android.gms.ads;

public abstract class VideoController {
    public abstract boolean hasVideoContent();

    public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
