/*
 * Runs the VIP purchase through the Play Billing client. A button click connects the client, and a
 * successful connection launches the purchase flow for the one in-app product. The billing client
 * later reports the outcome to onPurchasesUpdated, because the activity registered itself as the
 * listener at build time. resultText is the only feedback the screen gives, and it is cleared at
 * each new attempt. onDestroy releases the connection.
 */
package com.nornelin.math.four.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

import java.util.List;

/**
 * VIP purchase screen, started with no extras. A paid answer from the billing client sets the VIP
 * state (Globals.setEnabled) and finishes with RESULT_OK; any other answer shows a message and the
 * screen stays.
 */
public class ShopActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * The same id launches the flow and picks the matching purchase in onPurchasesUpdated, so the
     * two uses always agree.
     */
    private static final String VIP_SKU = "vip";
    private BillingClient billingClient;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        resultText = (TextView) findViewById(R.id.shop_result_text);
        // Passing this as the listener sends every purchase result, from any flow this client
        // launches, to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();

        Button buyButton = (Button) findViewById(R.id.shop_buy_btn);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the message from an earlier failed try, so only the outcome of this click
                // is shown.
                resultText.setText("");
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        // The flow is launched only after setup answers OK; any other setup code
                        // shows the store message and nothing is bought.
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            billingClient.launchBillingFlow(ShopActivity.this, BillingFlowParams.newBuilder()
                                    .setSku(VIP_SKU).setType(BillingClient.SkuType.INAPP).build());
                        } else {
                            resultText.setText("Không kết nối được cửa hàng, vui lòng thử lại sau.");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A non-OK code, such as a cancelled flow, or a null list goes straight to the failure
        // message below.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // The first purchase with the VIP id is enough; the return skips the failure
                // message, and other products in the list are ignored.
                if (VIP_SKU.equals(purchase.getSku())) {
                    Globals.setEnabled(true);
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            }
        }
        resultText.setText("Chưa mua được gói VIP, vui lòng thử lại.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingClient.endConnection();
    }
}
