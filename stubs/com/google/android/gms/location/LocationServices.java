// Stand-in for Google Play Services location (LocationServices.FusedLocationApi); it hands on to
// the framework's android.location.LocationManager, using its best enabled provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager getManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = getManager(client);
            // Reads one provider chosen by getBestProvider from the enabled ones with an empty
            // Criteria, unlike the fused Play Services API, which combines sources; with none
            // enabled, this gives null and a request is dropped.
            String provider = manager.getBestProvider(new Criteria(), true);
            return provider == null ? null : manager.getLastKnownLocation(provider);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager manager = getManager(client);
            String provider = manager.getBestProvider(new Criteria(), true);
            if (provider == null) {
                return;
            }
            // a second request for the same listener replaces the first, as with the fused API
            android.location.LocationListener forwarder = listeners.get(listener);
            if (forwarder == null) {
                forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                listeners.put(listener, forwarder);
            }
            manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = listeners.remove(listener);
            if (forwarder != null) {
                getManager(client).removeUpdates(forwarder);
            }
        }
    }
}
