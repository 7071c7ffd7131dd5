package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionResult, which isn't served here: the codes that
 * GoogleApiAvailability's stand-in answers.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
