package at.fenlebex.ralfmuellerbooklet.location;

import android.location.Location;

import java.util.Locale;

/**
 * Contains a bunch of data that can also be null to indicate it is "not set" rather than a value was
 * explicitly passed (e.g. address is null -> no address passed, rather than address has value null)
 */
public class LocationInfo {
    public Location location;
    public String coordinates;
    public String address;
    public String countryCode;

    public LocationInfo(Location location, String coordinates, String address, String countryCode) {
        this.location = location;
        this.coordinates = coordinates;
        this.address = address;
        // Country codes are stored lower-case with Locale.US so they match constants like "at"
        // whatever the device locale; null stays null so merge can skip it.
        this.countryCode = countryCode == null ? null : countryCode.toLowerCase(Locale.US);
    }

    /**
     *
     * @param newInfo will only be incorporated if values are not null
     */
    public void merge(LocationInfo newInfo) {
        // Field by field, a null in newInfo keeps the current value, so partial results from
        // different sources combine. newInfo itself must not be null.
        if(newInfo.location != null) {
            this.location = newInfo.location;
        }
        if(newInfo.coordinates != null) {
            this.coordinates = newInfo.coordinates;
        }
        if(newInfo.address != null) {
            this.address = newInfo.address;
        }
        if(newInfo.countryCode != null) {
            this.countryCode = newInfo.countryCode;
        }
    }
}
