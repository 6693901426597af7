package at.fenlebex.ralfmuellerbooklet.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Expects exactly one Location as the first parameter and hands a LocationInfo to the callback on
 * the UI thread.
 */
public class GeocodeTask extends AsyncTask {
    LocationCallback listener;
    Context context;

    public GeocodeTask(Context context, LocationCallback listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return geocode((Location) params[0]);
    }

    /**
     * Fills only what this lookup found, so callers merge the result. Location is set only on
     * geocoder failure, and coordinates are never set. An empty parameter array throws at index 0.
     */
    protected LocationInfo geocode(Location...locationParam) {
        LocationInfo result = null;
        Location location = locationParam[0];

        // Check for network connectivity
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts, so the online geocoder can be tried and
        // then fail with an IOException.
        boolean isConnected = ((networkInfo != null) && networkInfo.isConnectedOrConnecting());

        // return country code even if there is no Internet connection
        if (isConnected) {

            // Find the City, State and Country of the current location
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;
            try {
                // Geocoder - get a list with at most one result address
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (IOException e1) {
                Logger.logWarning("IOException_getFromLocation: " + e1.getMessage());
                // There was a problem geocoding the input location
                String errMsg = context.getString(R.string.address_error);
                // On I/O failure the address field carries the error text and the country code
                // stays null.
                return new LocationInfo(location, null, errMsg, null);
            } catch (IllegalArgumentException e2) {
                Logger.logErrorAndThrow("IllegalArgumentException_getFromLocation"
                        + location.getLatitude() + ", " + location.getLongitude());
                String errMsg = context.getString(R.string.address_error);
                return new LocationInfo(location, null, errMsg, null);
            }

            // A null or empty list is not treated as an error; it yields the "no address found"
            // text.
            if (addresses != null && addresses.size() > 0) {
                // If an address is found, read it
                Address address = addresses.get(0);
                // Get the address for display

                // Sometimes the address output doesn't include a thoroughfare (street)
                // or a locality (city) or country name. If the thoroughfare exists,
                // get it, else, make it an empty string.
                String thoroughfare = address.getMaxAddressLineIndex() >= 0 &&
                        address.getAddressLine(0) != null ?
                        address.getAddressLine(0) : "";

                // If there's a locality (city) its value is returned, otherwise an empty string is returned.
                String city = address.getLocality() != null ?
                        address.getLocality() : "";

                // If there's a country name, its value is returned, otherwise an empty string is returned.
                String countryName = address.getCountryName() != null ?
                        address.getCountryName() : "";

                // Format the address using a string resource
                String addressText = context.getString(R.string.address_output_string, thoroughfare, city, countryName);

                // This code may be null; the LocationInfo constructor lower-cases it when present.
                String countryCode = address.getCountryCode();
                Logger.logInfo("Country Code found with Geocoder: " + countryCode);
                result = new LocationInfo(null, null, addressText, countryCode);
            } else {
                result = new LocationInfo(null, null, context.getString(R.string.no_address_found), null);
            }

        } else {
            // No Internet detected -> get country code from GPS coords and return result
            String countryCode = CountryCodes.getCountryCode(location, context);
            Logger.logInfo("Country Code found without Internet: " + countryCode);
            // Offline only the country code is filled, taken from the nearest reference point in
            // CountryCodes.
            result = new LocationInfo(null, null, null, countryCode);
        }
        return result;
    }

    protected void notifyListener(LocationInfo result) {
        listener.onLocationChanged(result);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast holds because geocode returns a LocationInfo on every path that does not throw.
        notifyListener((LocationInfo) o);
    }
}
