/*
 * Receives LocationInfo results, whose fields may be null, from GeocodeTask and LocationClient.
 */
package at.fenlebex.ralfmuellerbooklet.location;

public interface LocationCallback {
    void onLocationChanged(LocationInfo result);
}
