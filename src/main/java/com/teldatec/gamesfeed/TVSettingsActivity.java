package com.teldatec.gamesfeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.app.GuidedStepFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.teldatec.gamesfeed.forTV.FilterSettingsFragment;
import com.teldatec.gamesfeed.forTV.TVGuidedStep3Fragment;
import com.teldatec.gamesfeed.forTV.TVPremiumFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * TV settings screen: the extra "region" shows the region step, "filter" the platform filter, and
 * neither the premium step, whose purchases go through the Play billing library.
 */
public class TVSettingsActivity extends Activity implements PurchasesUpdatedListener {
    private static final String SKU_MONTHLY = "premium_monthly";
    private static final String SKU_LIFETIME = "premium_lifetime";

    private TVPremiumFragment mTVPremiumFragment;
    private BillingClient mBillingClient;
    /**
     * Store details by SKU id, filled once the store has answered.
     */
    private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvgamedetails);

        Intent i = getIntent();
        GuidedStepFragment fragment;
        if (i.getBooleanExtra("region", false)) {
            fragment = new TVGuidedStep3Fragment();
        } else if (i.getBooleanExtra("filter", false)) {
            fragment = new FilterSettingsFragment();
        } else {
            fragment = mTVPremiumFragment = new TVPremiumFragment();
            mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Prices are shown once both products are known to the store.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        querySkuDetails(BillingClient.SkuType.SUBS, SKU_MONTHLY, () ->
                                querySkuDetails(BillingClient.SkuType.INAPP, SKU_LIFETIME, () -> {
                                    if (mSkuDetails.containsKey(SKU_MONTHLY) && mSkuDetails.containsKey(SKU_LIFETIME))
                                        mTVPremiumFragment.updatePrices(mSkuDetails.get(SKU_MONTHLY).getPrice(),
                                                mSkuDetails.get(SKU_LIFETIME).getPrice());
                                }));
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        // addAsRoot does nothing when a restart has already restored the step.
        GuidedStepFragment.addAsRoot(this, fragment, R.id.tvgamedetails_container);
    }

    private void querySkuDetails(String skuType, String sku, Runnable next) {
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(skuType)
                .setSkusList(Collections.singletonList(sku)).build(), (billingResult, skuDetailsList) -> {
            if (skuDetailsList != null)
                for (SkuDetails skuDetails : skuDetailsList)
                    mSkuDetails.put(skuDetails.getSku(), skuDetails);
            next.run();
        });
    }

    /**
     * 1 buys lifetime premium, 0 the monthly subscription. Without the store's details of the
     * product the purchase ends unpaid.
     */
    public void startPurchase(int type) {
        SkuDetails skuDetails = mSkuDetails.get(type == 1 ? SKU_LIFETIME : SKU_MONTHLY);
        if (skuDetails == null) {
            mTVPremiumFragment.processPurchaseResult(false);
            return;
        }
        mBillingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean paid = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(
                        purchase.getSkus().contains(SKU_LIFETIME) ? R.string.pref_iap_lifetimepremium
                                : R.string.pref_iap_monthlypremium), true).commit();
                // The store refunds a purchase that is not acknowledged.
                if (!purchase.isAcknowledged())
                    mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                paid = true;
            }
        }
        mTVPremiumFragment.processPurchaseResult(paid);
    }

    @Override
    protected void onDestroy() {
        if (mBillingClient != null) mBillingClient.endConnection();
        super.onDestroy();
    }
}
