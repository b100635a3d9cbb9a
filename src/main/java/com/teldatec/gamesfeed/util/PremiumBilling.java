package com.teldatec.gamesfeed.util;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.teldatec.gamesfeed.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Premium through the store's billing library, for the phone's Donate and the TV settings: the
 * monthly subscription and the lifetime purchase. A paid purchase is stored as its premium flag.
 */
public class PremiumBilling implements PurchasesUpdatedListener {
    private static final String SKU_MONTHLY = "premium_monthly";
    private static final String SKU_LIFETIME = "premium_lifetime";

    public interface Listener {
        /** Called once the store knows the prices of both products. */
        void onPrices(String monthlyPrice, String lifetimePrice);

        /** Called when a purchase flow ends, paid or not. */
        void onPurchaseResult(boolean paid);
    }

    private final Activity activity;
    private final Listener listener;
    private final BillingClient billingClient;
    // Store details by product id, filled once the store has answered.
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    public PremiumBilling(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails(BillingClient.SkuType.SUBS, SKU_MONTHLY);
                    querySkuDetails(BillingClient.SkuType.INAPP, SKU_LIFETIME);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySkuDetails(String skuType, String sku) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(skuType)
                .setSkusList(Collections.singletonList(sku)).build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (list != null) {
                    for (SkuDetails details : list) {
                        skuDetails.put(details.getSku(), details);
                    }
                }
                if (skuDetails.containsKey(SKU_MONTHLY) && skuDetails.containsKey(SKU_LIFETIME)) {
                    listener.onPrices(skuDetails.get(SKU_MONTHLY).getPrice(), skuDetails.get(SKU_LIFETIME).getPrice());
                }
            }
        });
    }

    /**
     * 0 buys the monthly subscription, 1 the lifetime premium. Returns false when the store has not
     * given the product's details, and then no purchase starts.
     */
    public boolean startPurchase(int premiumType) {
        SkuDetails details = skuDetails.get(premiumType == 1 ? SKU_LIFETIME : SKU_MONTHLY);
        if (details == null) {
            return false;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean paid = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A pending purchase is not paid yet; it is reported again once it is.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                int key = purchase.getSkus().contains(SKU_LIFETIME) ? R.string.pref_iap_lifetimepremium : R.string.pref_iap_monthlypremium;
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(key), true).commit();
                // The store refunds a purchase that is not acknowledged.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    });
                }
                paid = true;
            }
        }
        listener.onPurchaseResult(paid);
    }

    public void endConnection() {
        billingClient.endConnection();
    }
}
