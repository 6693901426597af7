package at.fenlebex.ralfmuellerbooklet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersTest {
    @Test
    public void explore() {
        android.app.Application ctx = RuntimeEnvironment.getApplication();
        AppDriver app = new AppDriver();
        app.start(null);
        app.agree();
        StartActivity start = app.runUntil(StartActivity.class, 20000);
        app.run(1000);
        System.out.println("TOP " + app.top() + " " + app.texts());
        System.out.println("FEAT " + ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) + ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(48.2082); loc.setLongitude(16.3738); loc.setAccuracy(10); loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        android.location.Address a = new android.location.Address(java.util.Locale.GERMANY);
        a.setAddressLine(0, "Bahnhofplatz 1");
        a.setLocality("Zürich"); a.setCountryName("Schweiz"); a.setCountryCode("CH");
        shadowOf(new android.location.Geocoder(ctx)).setFromLocation(java.util.Collections.singletonList(a));
        start.findViewById(R.id.buttonCall).performClick();
        app.run(2000);
        System.out.println("TOP2 " + app.top() + " " + app.texts());
        Location loc2 = new Location(LocationManager.GPS_PROVIDER);
        loc2.setLatitude(47.37); loc2.setLongitude(8.54); loc2.setAccuracy(5); loc2.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc2);
        app.run(1000);
        System.out.println("TOP3 " + app.top() + " " + app.texts());
        Activity d = app.top();
        ListView list = (ListView) d.findViewById(R.id.phoneList);
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, 0);
            System.out.println("CLICK " + i + " " + shadowOf(ctx).getNextStartedActivity());
        }
        d.findViewById(R.id.location).performClick();
        System.out.println("MAP " + shadowOf(ctx).getNextStartedActivity());
        d.findViewById(R.id.share_location).performClick();
        android.content.Intent sh = shadowOf(ctx).getNextStartedActivity();
        System.out.println("SHARE " + sh + " " + ((android.content.Intent) sh.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getExtras());
        System.out.println("SHARE2 " + ((android.content.Intent) sh.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT));
    }
}
