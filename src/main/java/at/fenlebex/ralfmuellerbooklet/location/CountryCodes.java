/*
 * Maps a device position to a lowercase two-letter country code and formats positions for display.
 * With a Location, getCountryCode picks the country of the nearest hard-coded reference point.
 * Without one, it falls back to the phone's network country or the configured locale. The
 * reference table is built lazily on the first lookup and then shared by all later calls. The
 * interval and request-code constants feed LocationClient's fused location request and its error
 * resolution, and isPlayServicesAvailable gates that client's setup and teardown.
 */
package at.fenlebex.ralfmuellerbooklet.location;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galmerel.lib.Logger;

import java.util.Locale;

/**
 * Holds only static members and constants; the one piece of mutable state is the lazily built
 * reference table.
 */
public final class CountryCodes {
    public final static int SINGLE = 1;
    public final static int UPDATE_COUNT = 5;
    public final static int FIX_TIMEOUT_MS = 1 * 1000;
    /**
     * Passed to startResolutionForResult in LocationClient.onConnectionFailed, so the activity's
     * result callback can recognise the Play services resolution by this code.
     */
    public final static int RESOLUTION_REQUEST_CODE = 9000;

    /**
     * Codes are kept lowercase to match getCountryCode's lowercased fallback result and
     * LocationInfo, which lowercases every code it stores.
     */
    public static final String AUSTRIA = "at";
    public static final String GERMANY = "de";
    public static final String SWITZERLAND = "ch";
    public static final String FRANCE = "fr";
    public static final String EUROPE = "eu";
    public static final String ITALY = "it";

    public static final String PREFERENCES_NAME = "com.example.app.SHARED_PREFERENCES";
    public static final String UPDATES_REQUESTED_KEY = "com.example.app.KEY_UPDATES_REQUESTED";

    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_MS = 5000;
    // A fast frequency ceiling in milliseconds
    public static final long FASTEST_UPDATE_INTERVAL_MS =
            UPDATE_INTERVAL_MS / 5;

    /**
     * Stays null until the first getCountryCode call with a non-null location. After that the same
     * array is reused, because initCountryRegions builds it only while the field is null.
     */
    private static CountryRegion[] COUNTRY_REGIONS = null; //init in static method below

    /**
     * Each entry is a point paired with a country code. Lookups do not test borders; they take the
     * closest point, so adding points along a border shifts where the switch from one code to the
     * next happens.
     */
    private static void initCountryRegions(){
        if(COUNTRY_REGIONS == null) {
            // reference points with the country code around them; the nearest one decides
            COUNTRY_REGIONS = new CountryRegion[]{
                    new CountryRegion(48.596592, 13.928833, AUSTRIA),
                    new CountryRegion(48.255770, 13.507233, AUSTRIA),

                    new CountryRegion(48.094592, 12.984238, AUSTRIA),

                    new CountryRegion(47.815921, 13.002090, AUSTRIA),

                    new CountryRegion(47.840814, 12.936172, GERMANY),

                    new CountryRegion(48.643798, 13.309021, GERMANY),
                    new CountryRegion(49.019859, 13.254089, GERMANY),

                    new CountryRegion(47.572820, 12.177429, AUSTRIA),
                    new CountryRegion(47.726392, 12.128677, GERMANY),
                    new CountryRegion(47.613570, 12.938690, GERMANY),
                    new CountryRegion(47.687579, 13.108978, AUSTRIA),
                    new CountryRegion(47.461523, 13.070526, AUSTRIA),
                    new CountryRegion(47.498648, 12.054291, AUSTRIA),
                    new CountryRegion(47.273639, 11.488495, AUSTRIA),
                    new CountryRegion(47.163575, 10.590362, AUSTRIA),
                    new CountryRegion(47.128082, 10.230560, AUSTRIA),
                    new CountryRegion(47.241949,  9.596100, AUSTRIA),
                    new CountryRegion(47.487513,  9.738922, AUSTRIA),

                    new CountryRegion(46.833892, 12.806854, AUSTRIA),
                    new CountryRegion(46.628693, 13.902740, AUSTRIA),
                    new CountryRegion(46.619261, 14.311981, AUSTRIA),

                    new CountryRegion(47.000861, 15.435333, AUSTRIA),
                    new CountryRegion(46.818858, 15.542450, AUSTRIA),
                    new CountryRegion(47.070122, 16.105499, AUSTRIA),
                    new CountryRegion(47.504214, 16.470795, AUSTRIA),
                    new CountryRegion(47.757791, 16.399383, AUSTRIA),
                    new CountryRegion(47.848188, 16.770172, AUSTRIA),
                    new CountryRegion(48.259427, 16.717987, AUSTRIA),
                    new CountryRegion(48.199049, 16.358185, AUSTRIA),
                    new CountryRegion(48.580241, 16.569672, AUSTRIA),
                    new CountryRegion(48.618385, 16.031341, AUSTRIA),
                    new CountryRegion(48.779723, 15.223846, AUSTRIA),
                    new CountryRegion(48.498408, 14.506988, AUSTRIA),
                    new CountryRegion(48.365374, 13.556671, AUSTRIA),
                    new CountryRegion(48.283193, 14.298248, AUSTRIA),
                    new CountryRegion(47.672786, 14.719848, AUSTRIA),

                    new CountryRegion(47.779943,  9.590149, GERMANY),
                    new CountryRegion(47.997274,  8.585358, GERMANY),
                    new CountryRegion(47.626529,  7.728424, GERMANY),
                    new CountryRegion(48.004625,  7.747650, GERMANY),
                    new CountryRegion(47.659838,  9.472504, GERMANY),

                    new CountryRegion(47.563554,  8.719940, SWITZERLAND),
                    new CountryRegion(47.363013,  8.516693, SWITZERLAND),
                    new CountryRegion(47.554287,  7.587318, SWITZERLAND),
                    new CountryRegion(47.385334,  7.430649, SWITZERLAND),
                    new CountryRegion(47.382544,  7.146378, SWITZERLAND),
                    new CountryRegion(47.017716,  6.893005, SWITZERLAND),
                    new CountryRegion(47.122476,  7.244568, SWITZERLAND),
                    new CountryRegion(46.524855,  6.612854, SWITZERLAND),
                    new CountryRegion(46.210250,  6.162414, SWITZERLAND),
                    new CountryRegion(46.282428,  6.519470, FRANCE),
                    new CountryRegion(46.449212,  6.898498, SWITZERLAND),
                    new CountryRegion(46.118942,  7.090759, SWITZERLAND),
                    new CountryRegion(46.195042,  7.738953, SWITZERLAND),
                    new CountryRegion(46.758680,  8.420105, SWITZERLAND),
                    new CountryRegion(47.051411,  8.288269, SWITZERLAND),
                    new CountryRegion(46.115134,  8.321228, ITALY),
                    new CountryRegion(45.417732,  8.096008, ITALY),
                    new CountryRegion(45.077400,  7.673035, ITALY),
                    new CountryRegion(45.506347,  9.156189, ITALY),
                    new CountryRegion(46.464349,  8.849029, SWITZERLAND),
                    new CountryRegion(46.528635,  9.799347, SWITZERLAND),
                    new CountryRegion(46.769968, 10.249786, SWITZERLAND),
                    new CountryRegion(46.957761, 10.134430, AUSTRIA),
                    new CountryRegion(46.886477, 10.505218, AUSTRIA),
                    new CountryRegion(46.798179, 10.54367, ITALY),
                    new CountryRegion(46.907122,  9.563141, SWITZERLAND),
                    new CountryRegion(46.987747, 10.991363, AUSTRIA),

                    new CountryRegion(49.332282, 12.533569, GERMANY),
                    new CountryRegion(48.122101, 11.577759, GERMANY),
                    new CountryRegion(49.446700, 11.105346, GERMANY),
                    new CountryRegion(48.785152,  9.160766, GERMANY),
                    new CountryRegion(49.023461,  8.391723, GERMANY),
                    new CountryRegion(49.880478, 12.094116, GERMANY),
                    new CountryRegion(50.366489, 11.852417, GERMANY),
                    new CountryRegion(50.694718, 12.511596, GERMANY),
                    new CountryRegion(50.847573, 12.962036, GERMANY),
                    new CountryRegion(51.027576, 13.786011, GERMANY),
                    new CountryRegion(51.144894, 14.719848, GERMANY),
                    new CountryRegion(51.781436, 14.346313, GERMANY),
                    new CountryRegion(52.529590, 14.291382, GERMANY),
                    new CountryRegion(52.502848, 13.379516, GERMANY),
                    new CountryRegion(53.219191, 14.049682, GERMANY),
                    new CountryRegion(53.871963, 13.709106, GERMANY),
                    new CountryRegion(54.085173, 12.105102, GERMANY),
                    new CountryRegion(54.335744, 10.116577, GERMANY),

                    new CountryRegion(54.788017,  9.435425, GERMANY),

                    new CountryRegion(53.546836,  9.995727, GERMANY),
                    new CountryRegion(54.489187,  9.050903, GERMANY),

                    new CountryRegion(53.100621,  8.776245, GERMANY),
                    new CountryRegion(53.311186,  7.534790, GERMANY),
                    new CountryRegion(52.382306,  7.490845, GERMANY),
                    new CountryRegion(51.583897,  6.600952, GERMANY),
                    new CountryRegion(51.426614,  6.436157, GERMANY),
                    new CountryRegion(51.426614,  6.436157, GERMANY),
                    new CountryRegion(50.896104,  6.337280, GERMANY),
                    new CountryRegion(51.385495,  7.139282, GERMANY),
                    new CountryRegion(50.534380,  6.567993, GERMANY),
                    new CountryRegion(50.057139,  6.502075, GERMANY),
                    new CountryRegion(49.745781,  6.666870, GERMANY),
                    new CountryRegion(49.246293,  6.996460, GERMANY),
                    new CountryRegion(52.375599,  9.686279, GERMANY),
                    new CountryRegion(50.666872, 10.037841, GERMANY),

                    new CountryRegion(46.942762, 7.442322, SWITZERLAND)
            };
        }
    }

    /**
     * One reference point in the table, with coordinates in decimal degrees as
     * Location.distanceBetween expects them.
     */
    private static class CountryRegion{
        public double longitude;
        public double latitude;
        public String countryCode;

        /**
         * Arguments come latitude first, then longitude, although the fields are declared in the
         * other order. Every table entry follows this argument order, so (47.840814, 12.936172)
         * means latitude 47.84, longitude 12.94.
         */
        public CountryRegion(double latitude, double longitude, String code){
            this.longitude = longitude;
            this.latitude = latitude;
            this.countryCode = code;
        }
    }

    /**
     * Returns null for a null location. Otherwise it fills one of two string resources with the
     * accuracy rounded to whole meters, the latitude and the longitude. Only when
     * createGoogleMapsUrl is true does it pass a maps link as the fourth argument.
     */
    public static String formatLocation(Context context, Location location, boolean createGoogleMapsUrl) {
        String output = null;
        if(location != null){
            int googleMapsMessageId = (createGoogleMapsUrl) ? R.string.latitude_longitude_message : R.string.latitude_longitude;
            output = context.getString(googleMapsMessageId,
                    Math.round(location.getAccuracy()),
                    location.getLatitude(),
                    location.getLongitude(),
                    createGoogleMapsUrl? buildMapsUrl(location) : null);
        }
        return output;
    }

    /**
     * Locale.ENGLISH forces a dot as the decimal separator; under a German default locale %.8f
     * would print a comma and break the query. Latitude 48.2 and longitude 16.37 give
     * q=loc:48.20000000,16.37000000.
     */
    private static String buildMapsUrl(Location location){
        return String.format(Locale.ENGLISH, "http://maps.google.com/maps?t=m&q=loc:%.8f,%.8f",
                location.getLatitude(), location.getLongitude());
    }


    /**
     * Takes one of two paths. With a location, it does a nearest-reference-point lookup that needs
     * no network, which is why GeocodeTask uses it when offline. With a null location, it uses the
     * TelephonyManager and locale fallback, which can return an empty string if neither yields a
     * country.
     */
    public static String getCountryCode(Location location, Context context){
        String code = null;
        if(location != null) {
            initCountryRegions();
            // Starting at Float.MAX_VALUE lets the first region always win the first comparison,
            // so code ends non-null for any non-null location.
            float distance = Float.MAX_VALUE;
            for (CountryRegion region : COUNTRY_REGIONS) {
                // A fresh one-element array per region; distanceBetween writes the distance in
                // meters into index 0.
                float[] results = new float[1];
                Location.distanceBetween(region.latitude, region.longitude, location.getLatitude(), location.getLongitude(), results);
                // Strict less-than keeps the earlier entry on ties. A position exactly on
                // (47.840814, 12.936172) gets distance 0 there, which no later entry can undercut,
                // so the result is "de".
                if(results[0] < distance){
                    distance = results[0]; code = region.countryCode;
                }
            }
        } else {
            // Reached only for a null location, so callers can get a country without any position.
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int nPhoneType = telephonyManager.getPhoneType();
            // Every phone type except CDMA, including PHONE_TYPE_NONE, reads the network country
            // below.
            boolean bGsmLocation = (nPhoneType != TelephonyManager.PHONE_TYPE_CDMA);
            String countryIso = null;

            // ok, we're gsm
            if (bGsmLocation) {
                // ISO code of the network the phone is registered on. It can be empty, for example
                // without network service, and then the locale fallback runs.
                countryIso = telephonyManager.getNetworkCountryIso();
            }

            // we don't know yet, fall back to the country of the configured locale
            if (countryIso == null || countryIso.length() == 0) {
                // Locale.getCountry returns an empty string rather than null when the locale has
                // no country, so an empty string can reach the return.
                countryIso = context.getResources().getConfiguration().locale.getCountry();
            }

            if (countryIso != null && countryIso.length() > 0) {
                // Locale.US keeps the lowercasing independent of the device language; under a
                // Turkish locale "IT" would otherwise become a dotless-i code.
                countryIso = countryIso.toLowerCase(Locale.US);
            }

            // Returns directly from this branch; code stays null here and serves only the location
            // branch.
            return countryIso;
        }
        return code;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. LocationClient builds its API client, and
     * disconnects it, only when this returns true.
     */
    public static boolean isPlayServicesAvailable(Context context){
        //Check if Google Play Services Are available
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (errorCode == ConnectionResult.SUCCESS) {
            Logger.logInfo("Google Play services is available.");
            return true;
        } else {
            // Every non-success code takes this branch, including ones Play services could
            // resolve, and the code is reported through the logger and a toast.
            Logger.logErrorAndThrow("Google Play services is not available. Error code: " + errorCode);
            Toast.makeText(context, R.string.toast_play_services_na, Toast.LENGTH_SHORT).show();
        }
        return false;
    }
}
