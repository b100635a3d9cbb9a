// Stand-in for Google Play services' GoogleSignInApi. The sign-in Intent has an action nothing answers;
// a result Intent carrying the String extra "authAccount" signs that account in, its name serving as
// its id token. The account signed in last is kept for silentSignIn until signOut or the process ends.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final String EXTRA_ACCOUNT = "authAccount";

    private static GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null) {
            return new GoogleSignInResult(null);
        }
        lastAccount = new GoogleSignInAccount(name);
        return new GoogleSignInResult(lastAccount);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(lastAccount));
    }

    public void signOut(GoogleApiClient client) {
        lastAccount = null;
    }
}
