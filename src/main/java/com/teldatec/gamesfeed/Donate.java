package com.teldatec.gamesfeed;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.util.PremiumBilling;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hosts DonateFragment: buys premium through the store and redeems promo codes with the server.
 * A bought or redeemed premium is stored as its preference flag.
 */
public class Donate extends ActionBarActivity {
    private DonateFragment donateFragment;
    private PremiumBilling premiumBilling;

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

        premiumBilling = new PremiumBilling(this, new PremiumBilling.Listener() {
            @Override
            public void onPrices(String monthlyPrice, String lifetimePrice) {
                donateFragment.updatePrices(monthlyPrice, lifetimePrice);
            }

            @Override
            public void onPurchaseResult(boolean paid) {
                if (paid) {
                    donateFragment.setAlreadyHasPremium();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        premiumBilling.endConnection();
        super.onDestroy();
    }

    /**
     * 0 buys the monthly subscription, 1 the lifetime premium. Without the store's products the
     * purchase cannot start and an error is shown.
     */
    public void startPurchase(int premiumType) {
        if (!premiumBilling.startPurchase(premiumType)) {
            Toast.makeText(getApplicationContext(), getString(R.string.premium_unavailable), Toast.LENGTH_SHORT).show();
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
