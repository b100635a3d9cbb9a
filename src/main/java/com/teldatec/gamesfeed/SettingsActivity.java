package com.teldatec.gamesfeed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.teldatec.gamesfeed.tasks.RefreshWatchlistTask;

/**
 * Hosts SettingsFragment and runs the Google sign-in and sign-out that it asks for. The
 * "isGoogleSignedIn" preference records the last known sign-in state.
 */
public class SettingsActivity extends GamesFeedActivity {
    private static final int RC_SIGN_IN = 20007;
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamedetailscontainer);
        if (savedInstanceState != null) {
            settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.gamedetails_container);
            return;
        }
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.gamedetails_container, settingsFragment).commit();
    }

    /**
     * With a client that is not connected this does nothing; with no client it shows the error.
     */
    public void signInWithGoogle() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }
    }

    /**
     * On success stores the flag and syncs the watchlist with the account's token.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            setSignedIn(true);
            settingsFragment.setSigninText(true);
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_positive), Toast.LENGTH_SHORT).show();
            new RefreshWatchlistTask(this, result.getSignInAccount().getIdToken(), false, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            settingsFragment.setSigninText(false);
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The stored flag is cleared only when the client is connected.
     */
    public void signOutWithGoogle() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                setSignedIn(false);
                settingsFragment.setSigninText(false);
                Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_negative), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void setSignedIn(boolean signedIn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("isGoogleSignedIn", signedIn);
        editor.commit();
    }
}
