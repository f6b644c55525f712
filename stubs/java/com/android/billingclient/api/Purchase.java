// Stand-in for the Google Play Billing Library's Purchase (not served): a purchase's JSON and its
// sku (the JSON's "productId"); the signature is not kept.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;

    /**
     * Bad JSON is accepted here, whereas the real constructor throws JSONException; getSku then
     * gives null.
     */
    public Purchase(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
    }

    public String getSku() {
        try {
            return new JSONObject(originalJson).optString("productId");
        } catch (JSONException e) {
            return null;
        }
    }
}
