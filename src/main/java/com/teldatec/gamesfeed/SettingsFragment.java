/*
 * Shows the app's preference screen from R.xml.preferences and reacts to a few of its entries. The
 * region entry's summary shows "EU" when the stored value parses to 1 and "US" for any other
 * number; it is set on creation and updated by the change listener. The listener is registered in
 * onResume and removed in onPause, so changes made while paused get no reaction. The clear-cache
 * row starts a CleanCacheTask. The Google sign-in row and the watchlist sync switch call sign-in
 * or sign-out on the hosting SettingsActivity. A change to the notification time reruns AlarmTask.
 */
package com.teldatec.gamesfeed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.CleanCacheTask;
import com.teldatec.gamesfeed.util.AlarmTask;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Preference region = findPreference("pref_region");
        // Integer.parseInt throws NumberFormatException if the stored region is not numeric.
        if (Integer.parseInt(preferences.getString("pref_region","1")) == 1) {
            region.setSummary("EU");
        }
        else {
            region.setSummary("US");
        }

        Preference clearCacheButton = findPreference("pref_other_clearcache");
        clearCacheButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click starts a new task with a new database handler.
                CleanCacheTask ccT = new CleanCacheTask(getActivity(),new DatabaseHandler(getActivity()), true);
                ccT.execute();
                return true;
            }
        });

        Preference googleSignIn = findPreference("pref_other_googlesignin");
        // The row's text comes from the stored isGoogleSignedIn flag, which is read again on every
        // click to choose between sign-in and sign-out.
        if (!preferences.getBoolean("isGoogleSignedIn",false)) {
            setSigninText(false);
        }
        else {
            setSigninText(true);
        }
        googleSignIn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                processGoogleSignInClick();
                return true;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void processGoogleSignInClick() {
        if (!getPreferenceManager().getSharedPreferences().getBoolean("isGoogleSignedIn",false)) {
            ((SettingsActivity)getActivity()).signInWithGoogle();
        }
        else {
            ((SettingsActivity)getActivity()).signOutWithGoogle();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Rerunning AlarmTask after a time change lets it use the new notification time.
        if (key.contentEquals("pref_notifications_time")) {
            AlarmTask aT = new AlarmTask(getActivity());
            aT.run();
        }

        if (key.contentEquals("pref_region")) {
            System.out.println(sharedPreferences.getString("pref_region","2"));
            Preference region = findPreference("pref_region");
            if (Integer.parseInt(sharedPreferences.getString("pref_region","1")) == 1) {
                region.setSummary("EU");
            }
            else {
                region.setSummary("US");
            }
        }

        // Turning sync on signs in and turning it off signs out, using the same host calls as the
        // sign-in row.
        if (key.contentEquals("pref_other_syncwatchlist")) {
            if (sharedPreferences.getBoolean("pref_other_syncwatchlist",false)) {
                ((SettingsActivity)getActivity()).signInWithGoogle();
            }
            else {
                ((SettingsActivity)getActivity()).signOutWithGoogle();
            }
        }

    }

    /**
     * Signed out shows the sign-in title and summary; signed in shows the opposite title with an
     * empty summary.
     */
    public void setSigninText(boolean signedIn) {
        Preference googleSignIn = findPreference("pref_other_googlesignin");
        if (!signedIn) {
            googleSignIn.setTitle(getResources().getString(R.string.pref_other_googlesignin));
            googleSignIn.setSummary(getResources().getString(R.string.pref_other_googlesignin_summ));
        }
        else {
            googleSignIn.setTitle(getResources().getString(R.string.pref_other_googlesignin_negative));
            googleSignIn.setSummary("");
        }
    }
}
