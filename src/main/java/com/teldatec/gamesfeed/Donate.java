package com.teldatec.gamesfeed;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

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
import com.teldatec.gamesfeed.datahandling.DataLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hosts DonateFragment: buys premium through the store and redeems promo codes with the server.
 * A bought or redeemed premium is stored as its preference flag.
 */
public class Donate extends ActionBarActivity implements PurchasesUpdatedListener {
    /** Store product ids of the monthly subscription and the lifetime purchase. */
    private static final String SKU_MONTHLY = "premium_monthly";
    private static final String SKU_LIFETIME = "premium_lifetime";

    private DonateFragment donateFragment;
    private BillingClient billingClient;
    // Stay null until the store has answered with the products, and then purchases can start.
    private SkuDetails monthlySkuDetails, lifetimeSkuDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamedetailscontainer);
        if (savedInstanceState != null) {
            donateFragment = (DonateFragment) getFragmentManager().findFragmentById(R.id.gamedetails_container);
        } else {
            donateFragment = new DonateFragment();
            getFragmentManager().beginTransaction().replace(R.id.gamedetails_container, donateFragment).commit();
        }

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPrices();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * The subscription and the one-time product are asked for in turn; the prices are shown once
     * both are known.
     */
    private void queryPrices() {
        billingClient.querySkuDetailsAsync(skuDetailsParams(SKU_MONTHLY, BillingClient.SkuType.SUBS), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (list != null && !list.isEmpty()) {
                    monthlySkuDetails = list.get(0);
                }
                billingClient.querySkuDetailsAsync(skuDetailsParams(SKU_LIFETIME, BillingClient.SkuType.INAPP), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        if (list != null && !list.isEmpty()) {
                            lifetimeSkuDetails = list.get(0);
                        }
                        if (monthlySkuDetails != null && lifetimeSkuDetails != null) {
                            donateFragment.updatePrices(monthlySkuDetails.getPrice(), lifetimeSkuDetails.getPrice());
                        }
                    }
                });
            }
        });
    }

    private SkuDetailsParams skuDetailsParams(String sku, String skuType) {
        return SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(skuType).build();
    }

    /**
     * 0 buys the monthly subscription, 1 the lifetime premium. Without the store's products the
     * purchase cannot start and an error is shown.
     */
    public void startPurchase(int premiumType) {
        SkuDetails skuDetails = premiumType == 0 ? monthlySkuDetails : lifetimeSkuDetails;
        if (skuDetails == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.premium_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // A pending purchase is not paid yet; it is reported again once it is.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                int key = purchase.getSkus().contains(SKU_MONTHLY) ? R.string.pref_iap_monthlypremium : R.string.pref_iap_lifetimepremium;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(key), true).commit();
                // The store refunds a purchase that is not acknowledged.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    });
                }
                donateFragment.setAlreadyHasPremium();
            }
        }
    }

    /**
     * Asks the server about the code off the main thread. The server answers "1" for a valid code;
     * any other answer or a failed request refuses it.
     */
    public void promocodeProcess(String code) {
        Request request = new Request.Builder()
                .url(DataLoader.BASE_URL + "promocode.php?code=" + Uri.encode(code))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promocodeResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                promocodeResult(response.body().string().trim().contentEquals("1"));
            }
        });
    }

    private void promocodeResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                donateFragment.setWaitInvisible();
                if (success) {
                    PreferenceManager.getDefaultSharedPreferences(Donate.this).edit()
                            .putBoolean(getString(R.string.pref_promo_promopremium), true).commit();
                    donateFragment.setPromocodeSuccess();
                } else {
                    donateFragment.setPromocodeFail();
                }
            }
        });
    }
}
