package com.teldatec.gamesfeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;

import com.teldatec.gamesfeed.forTV.FilterSettingsFragment;
import com.teldatec.gamesfeed.forTV.TVGuidedStep3Fragment;
import com.teldatec.gamesfeed.forTV.TVPremiumFragment;
import com.teldatec.gamesfeed.util.PremiumBilling;


/**
 * TV settings screen: the extra "region" shows the region step, "filter" the platform filter, and
 * neither the premium step, whose purchases go through the Play billing library.
 */
public class TVSettingsActivity extends Activity {
    private TVPremiumFragment mTVPremiumFragment;
    private PremiumBilling premiumBilling;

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
            premiumBilling = new PremiumBilling(this, new PremiumBilling.Listener() {
                @Override
                public void onPrices(String monthlyPrice, String lifetimePrice) {
                    mTVPremiumFragment.updatePrices(monthlyPrice, lifetimePrice);
                }

                @Override
                public void onPurchaseResult(boolean paid) {
                    mTVPremiumFragment.processPurchaseResult(paid);
                }
            });
        }
        // addAsRoot does nothing when a restart has already restored the step.
        GuidedStepFragment.addAsRoot(this, fragment, R.id.tvgamedetails_container);
    }

    /**
     * 1 buys lifetime premium, 0 the monthly subscription. Without the store's details of the
     * product the purchase ends unpaid.
     */
    public void startPurchase(int type) {
        if (!premiumBilling.startPurchase(type)) {
            mTVPremiumFragment.processPurchaseResult(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (premiumBilling != null) premiumBilling.endConnection();
        super.onDestroy();
    }
}
