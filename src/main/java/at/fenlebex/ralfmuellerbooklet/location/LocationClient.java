package at.fenlebex.ralfmuellerbooklet.location;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.galmerel.lib.Logger;

/**
 * Wraps a GoogleApiClient for fused location. Each fix is sent to the callback with location and
 * coordinate text only; address and country code stay null for a later merge.
 */
public class LocationClient
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private LocationCallback listener;
    GoogleApiClient client;
    LocationRequest locationRequest;

    /**
     * Set only in onConnected and cleared on suspension, failure or disconnect. startUpdates and
     * stopUpdates check it because the fused API needs a connected client.
     */
    boolean connected = false;
    Location lastLocation;

    private Activity activity;

    public LocationClient(Activity activity, LocationCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The client is built only when Play services reports available. Otherwise it stays null and
     * connectIfNeeded tries again on its next call.
     */
    private synchronized void buildClient() {
        // check if services is available before creating the client
        if(CountryCodes.isPlayServicesAvailable(activity)) {
            client = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            client.connect();
        }
    }

    /*
     * Set the update interval
     */
    private void createLocationRequest() {
        // Interval 5000 ms, and fastest interval 5000 / 5 = 1000 ms, so updates come at most once
        // per second.
        locationRequest = new LocationRequest();

        // Set the update interval
        locationRequest.setInterval(CountryCodes.UPDATE_INTERVAL_MS);

        // Set the interval ceiling
        locationRequest.setFastestInterval(CountryCodes.FASTEST_UPDATE_INTERVAL_MS);

        // Use high accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Does nothing while any client object exists, whether connected or not.
     */
    public void connectIfNeeded(){
        if(client == null) {
            buildClient();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
        Logger.logInfo("GooglePlayServicesClient: Connection suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logInfo("GooglePlayServicesClient: LocationChanged");
        this.lastLocation = location;

        if (listener != null) {
            LocationInfo info = new LocationInfo(location, CountryCodes.formatLocation(activity, location, false), null, null);
            listener.onLocationChanged(info);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logInfo("GooglePlayServicesClient: Connected");
        connected = true;
        // get the last known location
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(client);
        this.lastLocation = currentLocation;

        if (listener != null) {
            LocationInfo info = new LocationInfo(currentLocation, CountryCodes.formatLocation(activity, currentLocation, false), null, null);
            listener.onLocationChanged(info);
        }


        if (client != null) {
            /*
             * We need to start a callback and add the current class as Listener
             * Sets the location request
             */
            createLocationRequest();

            startUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
        // After a failure getLastLocation returns null until a new fix arrives.
        lastLocation = null;
        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(activity, CountryCodes.RESOLUTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // Thrown if Google Play services canceled the original
                // PendingIntent
                e.printStackTrace();
            }
        } else {
            /*
             * If no resolution is available, show the
             * user a toast with the error code.
             */
            Logger.logInfo("GooglePlayServicesClient: Connection failed");
            Toast.makeText(activity, "Konnte nicht zum Location-Service verbinden. Fehlercode: " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
        }
    }

    public void disconnect(){
        if (CountryCodes.isPlayServicesAvailable(activity)) {
            if(client != null) {
                client.disconnect();
                // The client is cleared only after a disconnect, so connectIfNeeded builds a fresh
                // one next time.
                client = null;
                connected = false;
            }
        }
    }

    /*********************************************************************************************
     * Request location updates
     *********************************************************************************************/
    public void startUpdates() {
        if (client != null && connected) {
            // Fixes then arrive in onLocationChanged on this object.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this);
        }
    }

    public void stopUpdates() {
        if (client != null && connected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
