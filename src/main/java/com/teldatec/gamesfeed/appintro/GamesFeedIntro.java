/*
 * Runs the first-launch intro as three slides: a welcome page, a Google sign-in page and a region
 * choice page. initiateSignIn opens Google's sign-in screen through the client built in init. The
 * result comes back to onActivityResult under RC_SIGN_IN and is passed to handleSignInResult,
 * which stores a signed-in flag and switches the sign-in slide to its signed-in state. Pressing
 * Done opens the main activity and closes this one.
 */
package com.teldatec.gamesfeed.appintro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.main;

/**
 * Intro activity with welcome, Google sign-in and region preference slides.
 */
public class GamesFeedIntro extends AppIntro2 implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Kept so handleSignInResult can update the sign-in slide; it must be the same instance that
     * init adds as a slide.
     */
    private GamesFeedIntroSigninFragment mGamesFeedIntroSigninFragment;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that onActivityResult matches to recognise the sign-in result among other
     * activity results.
     */
    private static final int RC_SIGN_IN = 20007;

    private boolean blockAllGoogleAPI = false;

    @Override
    public void init(Bundle savedInstanceState) {

        getSupportActionBar().hide();

        // Set up Google sign-in
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();
        // enableAutoManage ties the client to this activity's lifecycle, connecting on start and
        // disconnecting on stop, and sends connection failures to onConnectionFailed below.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Welcome screen.
        addSlide(AppIntroFragment.newInstance(getString(R.string.title_activity_bootup),
                getString(R.string.bootup_welcome),
                R.drawable.splash_launcher,
                getResources().getColor(R.color.appthemecolor)));

        // "Sign-in" slide - must save reference to mGamesFeedIntroSigninFragment for updates
        // (eg if signed in already, shows signed in & hides signin data)
        mGamesFeedIntroSigninFragment = new GamesFeedIntroSigninFragment();
        addSlide(mGamesFeedIntroSigninFragment);

        // "Region Preference" slide
        addSlide(new GamesFeedIntroRegionFragment());

        setProgressButtonEnabled(true);

        // A limit of 10 is above the three slides, so the pager keeps every slide's fragment and
        // view alive rather than destroying off-screen ones.
        getPager().setOffscreenPageLimit(10);
    }

    @Override
    public void onDonePressed() {

        // Directs user to main activity
        Intent i = new Intent(this, main.class);
        startActivity(i);
        // Finishing removes the intro from the back stack, so Back from the main activity does not
        // return to it.
        this.finish();
    }

    @Override
    public void onSlideChanged() {

    }

    @Override
    public void onNextPressed() {

    }

    public void initiateSignIn() {
        // If the client has not connected yet, or its connection failed, the call does nothing and
        // no sign-in screen is shown.
        if (mGoogleApiClient.isConnected()) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call lets the base activity pass results on to its fragments before the
        // sign-in case is checked here.
        super.onActivityResult(requestCode, resultCode, data);

        // Result from a sign-in attempt
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isGoogleSignedIn", true);
            // commit writes synchronously, so the flag is stored before the slide is updated; on a
            // failed result the flag keeps whatever value it had before.
            editor.commit();

            mGamesFeedIntroSigninFragment.setSignedIn();
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.pref_other_googlesignin_response_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        blockAllGoogleAPI = true;
    }
}
