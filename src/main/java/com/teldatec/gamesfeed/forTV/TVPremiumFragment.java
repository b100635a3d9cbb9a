/*
 * Premium purchase screen hosted by TVSettingsActivity. isPremiumUser checks nine boolean
 * preference flags, and its result sets both the guidance text and whether the lifetime and
 * monthly actions are enabled. Clicking a purchase action sends an analytics event and hands off
 * to the activity's startPurchase; Cancel returns to TVActivity. The activity calls back into
 * updatePrices and processPurchaseResult, and both use the action fields created in
 * onCreateActions, so they only work after that has run. A successful purchase swaps the container
 * for the thanks fragment.
 */
package com.teldatec.gamesfeed.forTV;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.teldatec.gamesfeed.MApp;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.TVActivity;
import com.teldatec.gamesfeed.TVSettingsActivity;

import java.util.List;

public class TVPremiumFragment extends GuidedStepFragment {
    private static final int ACTION_LIFETIME = 0;
    private static final int ACTION_MONTHLY = 1;
    private static final int ACTION_CANCEL = 2;
    private SharedPreferences preferences;
    /**
     * Filled in onCreateActions by casting the host; clicks call startPurchase on it.
     */
    private TVSettingsActivity mTVSettingsActivity;
    /**
     * The actions are kept as fields so later callbacks can retitle or disable these same
     * instances.
     */
    private GuidedAction lifetimeGuidedAction;
    private GuidedAction monthlyGuidedAction;
    private GuidedAction cancelGuidedAction;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.title_fragment_donate);
        String breadcrumb = null;
        String description;
        if (isPremiumUser()) {
            description = getString(R.string.premium_thanks);
        } else {
            description = getString(R.string.premium_explanation_tv);
        }
        Drawable icon = getActivity().getResources().getDrawable(
                R.drawable.guidedstepicon5);
        return new GuidanceStylist.Guidance(title, description, breadcrumb,
                icon);
    }

    @Override
    public void onCreateActions(List actions, Bundle savedInstanceState) {
        // The cast requires TVSettingsActivity as the host activity.
        mTVSettingsActivity = (TVSettingsActivity) getActivity();
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        MApp.tracker().setScreenName("TV premium");
        // Send a screen view.
        MApp.tracker().send(new HitBuilders.ScreenViewBuilder().build());

        lifetimeGuidedAction = new GuidedAction.Builder().id(ACTION_LIFETIME)
                .title(getString(R.string.premium_lifetime)).hasNext(true).build();
        monthlyGuidedAction = new GuidedAction.Builder().id(ACTION_MONTHLY)
                .title(getString(R.string.premium_monthly)).hasNext(true).build();
        cancelGuidedAction = new GuidedAction.Builder().id(ACTION_CANCEL)
                .title(getString(R.string.cancel)).build();


        // Existing premium users still see both options, but they are disabled.
        if (isPremiumUser()){
            lifetimeGuidedAction.setEnabled(false);
            monthlyGuidedAction.setEnabled(false);
        }

        actions.add(lifetimeGuidedAction);
        actions.add(monthlyGuidedAction);
        actions.add(cancelGuidedAction);

    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        switch ((int) action.getId()) {
            case ACTION_LIFETIME:
                MApp.tracker().send(
                        new HitBuilders.EventBuilder().setCategory("Premium")
                                .setAction("Initiated purchase").setLabel("Lifetime")
                                .build());
                // The int argument tells the activity which product to buy: lifetime uses 1 and
                // monthly uses 0.
                mTVSettingsActivity.startPurchase(1);
                break;
            case ACTION_MONTHLY:
                MApp.tracker().send(
                        new HitBuilders.EventBuilder().setCategory("Premium")
                                .setAction("Initiated purchase").setLabel("Monthly")
                                .build());
                mTVSettingsActivity.startPurchase(0);
                break;
            case ACTION_CANCEL:
                // Cancel returns to the main TV screen and finishes the settings activity.
                Intent intent = new Intent(getActivity(), TVActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    public void updatePrices(String monthlyPremiumPrice, String lifetimePremiumPrice){
        // With a price of "$2.99", the title becomes the monthly label, then " - $2.99/", then the
        // monthly addendum string.
        monthlyGuidedAction.setTitle(getString(R.string.premium_monthly) + " - " + monthlyPremiumPrice + "/" + getString(R.string.premium_monthly_addendum));
        lifetimeGuidedAction.setTitle(getString(R.string.premium_lifetime) + " - " + lifetimePremiumPrice);
        // notifyActionChanged takes a list position. These ids match positions only because the
        // actions are added in the order lifetime, monthly, cancel.
        notifyActionChanged(ACTION_LIFETIME);
        notifyActionChanged(ACTION_MONTHLY);
    }

    public void processPurchaseResult(boolean success) {
        // In both outcomes the purchase actions end up disabled. Only success moves on to the
        // thanks screen.
        if (success){
            // disable the purchase buttons.
            monthlyGuidedAction.setEnabled(false);
            lifetimeGuidedAction.setEnabled(false);
            notifyActionChanged(ACTION_LIFETIME);
            notifyActionChanged(ACTION_MONTHLY);

            // show thank you screen
            getFragmentManager().beginTransaction()
                    .replace(R.id.tvgamedetails_container, new TVPremiumThanksFragment())
                    .commit();
        } else {
            // On failure the user sees the error toast, and both purchase actions are disabled for
            // the rest of this screen.
            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
            monthlyGuidedAction.setEnabled(false);
            lifetimeGuidedAction.setEnabled(false);
            notifyActionChanged(ACTION_LIFETIME);
            notifyActionChanged(ACTION_MONTHLY);

        }
    }

    public boolean isPremiumUser() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // The user counts as premium if any of these nine flags is true; a missing key counts as
        // false.
        if (preferences.getBoolean(getString(R.string.pref_iap_donation0), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation1), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation2), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation3), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation4), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation5), false)
                || preferences.getBoolean(getString(R.string.pref_iap_monthlypremium), false)
                || preferences.getBoolean(getString(R.string.pref_iap_lifetimepremium), false)
                || preferences.getBoolean(getString(R.string.pref_promo_promopremium), false)) {
            return true;
        } else {
            return false;
        }
    }
}
