/*
 * Hosts the TV screens and handles Google sign-in for them. onCreate builds a GoogleApiClient only
 * when Play Services report success, and if the stored "isGoogleSignedIn" flag is set it tries a
 * silent sign-in, whose result only updates the flag and the ID token. Interactive sign-in and
 * sign-out go through signInWithGoogle and signOutWithGoogle; their outcome is saved to the same
 * flag, shown in a toast and passed to the MainTVFragment registered with setMainTVFragment. A
 * successful interactive sign-in also starts a watchlist refresh with the new token.
 */
package com.teldatec.gamesfeed.forTV;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.RefreshWatchlistTask;

public class GamesFeedTVActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code matched in onActivityResult to pick out the sign-in activity's result.
     */
    private static final int RC_SIGN_IN = 20007;
    /**
     * Stays null when Play Services are not available; onCreate, signInWithGoogle and
     * signOutWithGoogle check for that.
     */
    GoogleApiClient mGoogleApiClient;
    private MainTVFragment mMainTVFragment;
    /**
     * Set once the client reports a connection failure.
     */
    private boolean blockAllGoogleAPI = false;
    /**
     * ID token from a successful silent or interactive sign-in, or from setIdToken. It stays null
     * until then.
     */
    private String mIdToken;



    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        initSigninOptions();

        //Check whether already signed in
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag comes from an earlier successful sign-in; without it no silent attempt is made
        // and the token stays null.
        if ((preferences.getBoolean("isGoogleSignedIn", false)) && (mGoogleApiClient != null)) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            // A result that is already available is handled at once; otherwise the same handler
            // runs later from the callback.
            if (opr.isDone()) {
                GoogleSignInResult result = opr.get();
                processSilentSigninResult(result);
            } else {
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        processSilentSigninResult(result);
                    }
                });
            }
        }
    }

    private void initSigninOptions() {

        //Init Google Signin
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

            // The options ask for an ID token; the client is built with enableAutoManage, which
            // ties connecting and disconnecting to this activity's lifecycle and reports failures
            // to onConnectionFailed.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

        }

    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        //Something went wrong.
        blockAllGoogleAPI = true;
    }

    private void processSilentSigninResult(GoogleSignInResult result) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // A failed silent sign-in clears the flag, so later launches make no silent attempt until
        // a sign-in succeeds again.
        if (result.isSuccess()) {
            //Signed in ok
            editor.putBoolean("isGoogleSignedIn", true);
            setIdToken(result.getSignInAccount().getIdToken());
        } else {
            //Not signed in
            editor.putBoolean("isGoogleSignedIn", false);
        }

        editor.commit();
    }

    public void setIdToken(String idToken) {
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public void signInWithGoogle() {
        if (mGoogleApiClient != null) {
            // If the client has not connected yet, the call does nothing and shows no message.
            if (mGoogleApiClient.isConnected()) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        } else {
            Toast.makeText(this.getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The returned data may hold a success or a failure; handleSignInResult branches on
            // it.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            setIdToken(acct.getIdToken());

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isGoogleSignedIn", true);
            editor.commit();

            if (mMainTVFragment != null) mMainTVFragment.processSigninResponse(true);
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_positive), Toast.LENGTH_SHORT).show();

            DatabaseHandler db = new DatabaseHandler(this);
            // Only constructed; no reference to the DataLoader is kept.
            new DataLoader(this, db);

            //Let's try synching the watchlist
            RefreshWatchlistTask rWT = new RefreshWatchlistTask(this, acct.getIdToken(), false, null);
            // Runs the watchlist refresh on the thread-pool executor, passing the token from this
            // result.
            rWT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // Signed out, show unauthenticated UI.
            if (mMainTVFragment != null) mMainTVFragment.processSigninResponse(false);
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }

    }

    public void signOutWithGoogle() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                // The sign-out result is not awaited, and the stored ID token is left as it is;
                // the flag, toast and fragment update follow at once.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                //Save the answer
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isGoogleSignedIn", false);
                editor.commit();
                Toast.makeText(this.getApplicationContext(), getString(R.string.pref_other_googlesignin_response_negative), Toast.LENGTH_SHORT).show();
                if (mMainTVFragment != null) mMainTVFragment.processSigninResponse(false);
            }
        } else {
            Toast.makeText(this.getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Until this is called, sign-in outcomes update preferences and show toasts but reach no
     * fragment.
     */
    public void setMainTVFragment(MainTVFragment mtvF) {
        mMainTVFragment = mtvF;
    }

}
