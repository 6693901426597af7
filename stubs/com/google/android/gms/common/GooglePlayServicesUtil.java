// Stand-in for Google Play Services location (GooglePlayServicesUtil); the stand-in client hands on
// to the framework's android.location.LocationManager, which is always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
