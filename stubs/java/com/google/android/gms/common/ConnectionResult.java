// Stand-in for Google Play services' ConnectionResult (not on this machine); only what the app uses.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
