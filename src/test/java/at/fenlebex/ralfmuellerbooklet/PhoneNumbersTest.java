/*
 * Tests the emergency-number screen opened from the start screen's call button, with a faked
 * device location. placePhone turns on the location features and puts a last known GPS fix into
 * the shadow LocationManager. The first test also installs ZurichGeocoder so the address lookup
 * returns one address. The second test runs with no active network. Each test answers the screen's
 * permission request itself through onRequestPermissionsResult. It then checks the location text,
 * the order of the number list and the intents started by rows and views, which next() reads one
 * at a time.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.CustomPhoneNumbersFragment.PhonebookEntry;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The emergency numbers from the start screen's call button, sorted and dialled by the location's country. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersTest {
    /**
     * Application context whose shadow holds the granted permissions, the system features and the
     * queue of started activities.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final AppDriver app = new AppDriver();
    /**
     * Set by the first openPhoneNumbers call and reused, so a second visit clicks the call button
     * of the same start screen.
     */
    private StartActivity start;

    /** The address service of the phone: one single-line street address in Zürich. */
    @Implements(Geocoder.class)
    public static class ZurichGeocoder {
        /**
         * Under this shadow, Geocoder.isPresent() reports true.
         */
        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.GERMANY);
            a.setAddressLine(0, "Bahnhofplatz 1");
            a.setLocality("Zürich");
            a.setCountryName("Schweiz");
            a.setCountryCode("CH");
            return Collections.singletonList(a);
        }
    }

    @Test
    @Config(shadows = ZurichGeocoder.class)
    public void numbersOfTheCountryWhereThePhoneIsComeFirst() {
        // Coordinates in Zürich, matching the address the shadow geocoder returns.
        placePhone(47.377, 8.54);
        Activity screen = openPhoneNumbers();
        // the screen asks for the location permission; the user allows it
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);
        // The permission is granted on the shadow application before the callback, so permission
        // checks made after it succeed.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        app.run(1500);

        // The coordinates have six decimals, the accuracy of 10 set in placePhone gives "± 10 m",
        // and the address lines are joined with commas.
        assertEquals("Breite: 47.377000, Länge: 8.540000 (± 10 m) Bahnhofplatz 1, Zürich, Schweiz",
                ((TextView) screen.findViewById(R.id.location)).getText().toString());
        // Euronotruf comes first, the Swiss entries follow ahead of the Austrian and German ones,
        // and the contacts row is last.
        assertEquals("[Euronotruf, Sanitätsnotruf, Tox Info Suisse, Rettung, Vergiftungsinformationszentrale, "
                + "Rettungsdienst und Feuerwehr, Giftnotruf Berlin, Kontakte öffnen]", titles(screen).toString());
        // Rows count from 0 as in the titles list, so row 2 is Tox Info Suisse and row 3 is
        // Rettung.
        assertEquals("tel:145", tap(screen, 2).getData().toString());
        assertEquals("tel:112", tap(screen, 3).getData().toString()); // Austrian 144 from abroad
        // Row 7, the contacts row, starts a contacts content URI instead of a tel: URI.
        assertEquals("content://contacts/people/", tap(screen, 7).getData().toString());

        screen.findViewById(R.id.location).performClick();
        // The geo URI carries the coordinates, a label and zoom level 16. The comma and the space
        // inside the query are percent-encoded.
        assertEquals("geo:47.377,8.54?q=47.377%2C8.54(Ihr%20Standort)&z=16", next().getDataString());
        screen.findViewById(R.id.share_location).performClick();
        // Sharing starts a chooser, and the text to share is in the intent inside its
        // EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mein Standort: Breite 47.377000, Länge 8.540000 (± 10 m)\n"
                + "http://maps.google.com/maps?t=m&q=loc:47.37700000,8.54000000\n\nBahnhofplatz 1, Zürich, Schweiz",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The screen's view is built anew, as on a return through the back stack: its location is shown and leads to the map.
        FragmentManager fm = ((FragmentActivity) screen).getSupportFragmentManager();
        // The numbers fragment sits in detail_frame.
        Fragment numbers = fm.findFragmentById(R.id.detail_frame);
        // Detach and attach with commitNow destroy and rebuild the fragment's view at once. The
        // location text and its click have to come back from state the fragment keeps, not from
        // the old view.
        fm.beginTransaction().detach(numbers).commitNow();
        fm.beginTransaction().attach(numbers).commitNow();
        app.run(500);
        assertEquals("Breite: 47.377000, Länge: 8.540000 (± 10 m) Bahnhofplatz 1, Zürich, Schweiz",
                ((TextView) screen.findViewById(R.id.location)).getText().toString());
        screen.findViewById(R.id.location).performClick();
        assertEquals("geo:47.377,8.54?q=47.377%2C8.54(Ihr%20Standort)&z=16", next().getDataString());
    }

    /** Without permission the screen says so and leads to the settings; once allowed, offline, the country comes from the coordinates. */
    @Test
    public void refusedPermissionThenCountryFromCoordinatesOffline() {
        placePhone(48.137, 11.575); // Munich
        // A null active network makes the device offline, and this test installs no geocoder
        // shadow.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity screen = openPhoneNumbers();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        // The user refuses, so the location text switches to the no-permission message.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        TextView location = screen.findViewById(R.id.location);
        assertEquals("Keine Berechtigung für den Standort. Hier tippen für die Einstellungen.", location.getText().toString());
        location.performClick();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, next().getAction());

        // The permission is granted and the screen finished. The next visit then builds a new
        // screen whose permission check already succeeds, with no request to answer.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.finish();
        screen = openPhoneNumbers();
        // Only the coordinate part is compared.
        assertTrue(((TextView) screen.findViewById(R.id.location)).getText().toString().startsWith("Breite: 48.137000, Länge: 11.575000"));
        // The German entries now follow Euronotruf, and the Austrian and Swiss entries come after
        // them.
        assertEquals("[Euronotruf, Rettungsdienst und Feuerwehr, Giftnotruf Berlin, Rettung, Vergiftungsinformationszentrale, "
                + "Sanitätsnotruf, Tox Info Suisse, Kontakte öffnen]", titles(screen).toString());
        assertEquals("tel:03019240", tap(screen, 2).getData().toString());
        assertEquals("tel:+4314064343", tap(screen, 4).getData().toString());
    }

    /** A phone with GPS whose location manager knows where it is. */
    private void placePhone(double lat, double lng) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Accuracy 10 is what the location texts show as "± 10 m".
        loc.setAccuracy(10);
        // The fix is stored only for GPS_PROVIDER, which is also the only provider switched on
        // above.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** From the app's start to the start screen, then its call button. */
    private Activity openPhoneNumbers() {
        // Only the first call starts the app and waits 1000 ms for the start screen.
        if (start == null) {
            start = app.startApp();
            app.run(1000);
        }
        start.findViewById(R.id.buttonCall).performClick();
        // Returns the activity on top after 1500 ms, the numbers screen.
        return app.run(1500);
    }

    private static List<String> titles(Activity screen) {
        ListView list = screen.findViewById(R.id.phoneList);
        List<String> out = new ArrayList<>();
        // Reads every adapter item, not only laid-out rows, and takes the title field of each
        // PhonebookEntry.
        for (int i = 0; i < list.getCount(); i++) out.add(((PhonebookEntry) list.getItemAtPosition(i)).title);
        return out;
    }

    /**
     * Clicks with a null view and passes row as both position and id, then returns the intent the
     * click started.
     */
    private Intent tap(Activity screen, int row) {
        ((ListView) screen.findViewById(R.id.phoneList)).performItemClick(null, row, row);
        return next();
    }

    private Intent next() {
        // getNextStartedActivity removes the intent from the queue, so successive calls return
        // successive intents.
        return shadowOf(ctx).getNextStartedActivity();
    }
}
