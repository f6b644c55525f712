/*
 * Shows one native ad full screen. onCreate inflates the layout, wires two close controls to
 * finish and calls loadAd, which requests a single child-directed, G-rated native ad whose video
 * starts muted. When an ad arrives, the loader callback destroys any earlier ad, keeps the new one
 * in nativeAd, fills a freshly inflated ad_unified view through populateAd and swaps it into the
 * fl_adplaceholder frame. A failed load is logged through Globals and closes the screen. nativeAd
 * is the state shared by that callback and onDestroy, which releases it.
 */
package com.nornelin.math.four.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

public class AdsActivity extends AppCompatActivity {
    /**
     * Close icon and close label; both call finish, so the screen can be left before an ad has
     * loaded or while it shows.
     */
    private ImageView closeBtn;
    private TextView closeText;
    // The ad shown, destroyed when replaced or when the screen ends.
    private UnifiedNativeAd nativeAd;

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd  the object containing the ad's assets
     * @param adView the view to be populated
     */
    private void populateAd(
            UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view.
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());


        // The remaining assets are checked before they are displayed.
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the asset's space so the rest of the ad layout does not shift; the
            // icon below uses GONE and gives its space up.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Price and store have no VISIBLE branch; since loadAd inflates a fresh ad view for each
        // ad, they start with the visibility the layout gives them.
        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // The rating arrives as a Double and is narrowed to float for the RatingBar, e.g. 4.5
        // becomes 4.5f.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            Log.e("AdsActivity", nativeAd.getStarRating().floatValue() + "");
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // The ad is attached last, once every asset view is registered and filled, so the ad view
        // is bound to views that already hold the ad's content.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // Lifecycle callbacks are registered only when the ad carries video; the end callback
        // defers to the default handling.
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Builds the loader for the ad unit with the loaded-ad callback, muted video options and a
     * listener for failures and clicks, then requests one ad.
     */
    private void loadAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);
                // The previous ad is destroyed before the field is overwritten; once its reference
                // is replaced it could no longer be released in onDestroy.
                if (AdsActivity.this.nativeAd != null) AdsActivity.this.nativeAd.destroy();
                AdsActivity.this.nativeAd = nativeAd;
                populateAd(nativeAd, adView);
                // Clearing the frame first keeps exactly one ad view in the placeholder when a new
                // ad replaces an earlier one.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Builds its message from both Globals.token and Globals.profile, so both
                // must be set before an ad load can fail.
                Globals.logError(new Exception(Globals.token.getUserId() + ": " + Globals.profile.getUserName() + ": onAdFailedToLoad : " + errorCode));
                // With no ad to show, the screen closes itself instead of staying blank.
                finish();
            }

            // Clicks go through the same error-logging path with the onAdClicked tag, so they too
            // need Globals.token and Globals.profile set.
            @Override
            public void onAdClicked() { // click
                super.onAdClicked();
                Globals.logError(new Exception(Globals.token.getUserId() + ": " + Globals.profile.getUserName() + ": onAdClicked"));
            }
        }).build();
        // Network extras cap AdMob content at the G rating and the request is tagged for
        // child-directed treatment; the count of 1 asks for a single ad.
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        adLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).tagForChildDirectedTreatment(true).build(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        closeBtn = (ImageView) findViewById(R.id.closeBtn);
        closeText = (TextView) findViewById(R.id.closeBtn2);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Loading starts after both close listeners are set, so the user can leave while the
        // request is still pending.
        loadAd();
    }

    @Override
    protected void onDestroy() {
        // nativeAd is null when no ad ever loaded; otherwise the last ad is destroyed before the
        // base class tears the activity down.
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }
}
