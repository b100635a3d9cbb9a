// Stand-in for Google Play services' GoogleSignInAccount: the account's name is its id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getIdToken() {
        return name;
    }
}
