package com.teldatec.gamesfeed;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Base of the phone screens: analytics hits, the connection check and the premium check.
 */
public class GamesFeedFragment extends Fragment {

    public void analyticsRegisterScreen(String screenName) {
        MApp.tracker().setScreenName(screenName);
        MApp.tracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void analyticsRegisterEvent(String category, String action, String label) {
        MApp.tracker().send(new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action).setLabel(label).build());
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Any one of the nine stored flags is enough: the six donation tiers, monthly, lifetime or
     * promo premium.
     */
    public boolean isPremiumUser() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return preferences.getBoolean(getString(R.string.pref_iap_donation0), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation1), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation2), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation3), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation4), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation5), false)
                || preferences.getBoolean(getString(R.string.pref_iap_monthlypremium), false)
                || preferences.getBoolean(getString(R.string.pref_iap_lifetimepremium), false)
                || preferences.getBoolean(getString(R.string.pref_promo_promopremium), false);
    }

    public boolean shouldReceiveAds() {
        return !isPremiumUser();
    }
}
