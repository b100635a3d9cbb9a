/*
 * Base activity that sets up a Google Sign-In client when Play services are available and keeps an
 * id token for fragments to read through getIdToken. On creation, a silent sign-in is attempted
 * only if an earlier run stored the isGoogleSignedIn flag. Its result, whether returned at once or
 * through a callback, updates that flag and the token. When Play services are unavailable, the
 * client stays null and no sign-in is attempted.
 */
package com.teldatec.gamesfeed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

public class GamesFeedActivity extends ActionBarActivity implements
		GoogleApiClient.OnConnectionFailedListener {
	private boolean blockAllGoogleAPI = false;

	private String mIdToken;

	GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSigninOptions();

		// Requires both the stored flag and a built client; if either is missing, mIdToken stays
		// null.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"isGoogleSignedIn", false)
				&& mGoogleApiClient != null) {
			OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi
					.silentSignIn(mGoogleApiClient);
			// The result may already be available or arrive later; both paths are handled by
			// processSilentSigninResult.
			if (pendingResult.isDone()) {
				processSilentSigninResult(pendingResult.get());
			} else {
				pendingResult
						.setResultCallback(new ResultCallback<GoogleSignInResult>() {
							@Override
							public void onResult(
									@NonNull GoogleSignInResult result) {
								processSilentSigninResult(result);
							}
						});
			}
		}
	}

	private void initSigninOptions() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
					GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(
							"YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
					.build();

			// enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
			// sends connection failures to onConnectionFailed.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.enableAutoManage(this, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
		}
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		blockAllGoogleAPI = true;
	}

	private void processSilentSigninResult(GoogleSignInResult result) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		// Success stores the flag and the account's id token. Failure clears the flag so the next
		// onCreate skips silent sign-in, and leaves any previously set token in place.
		if (result.isSuccess()) {
			editor.putBoolean("isGoogleSignedIn", true);
			this.setIdToken(result.getSignInAccount().getIdToken());
		} else {
			editor.putBoolean("isGoogleSignedIn", false);
		}

		// commit writes the preferences synchronously before this method returns.
		editor.commit();
	}

	public void setIdToken(String idToken) {
		this.mIdToken = idToken;
	}

	public String getIdToken() {
		return this.mIdToken;
	}

}
