// Stand-in for the Google Play Billing Library's BillingClient (com.android.billingclient, not
// served), with the members ShopActivity calls. The connection sets up OK; every purchase answers
// unpaid: onPurchasesUpdated(USER_CANCELED, null), posted on the main looper. Only a test's own
// call to setTestPaid(true) makes a purchase answer paid (OK with a Purchase of the asked sku).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static boolean testPaid;
    private final PurchasesUpdatedListener listener;

    /** Test hook, not in the real library: whether purchases answer paid (false by default). */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final boolean paid = testPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(
                            new Purchase("{\"productId\":\"" + params.getSku() + "\"}", "")));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    /**
     * Does nothing here, while the real client releases its connection to the billing service.
     */
    public void endConnection() {
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, where the real builder throws; a later purchase
         * then fails on the null listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
