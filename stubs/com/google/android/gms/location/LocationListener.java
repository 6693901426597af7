// Stand-in for Google Play Services location (LocationListener); fixes come from the framework's
// android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
