package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the reason a GoogleApiClient could not
 * connect. The stand-in client never fails, so nothing creates one.
 */
public class ConnectionResult {
}
