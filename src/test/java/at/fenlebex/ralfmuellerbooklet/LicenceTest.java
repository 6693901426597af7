package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import at.fenlebex.ralfmuellerbooklet.license.LicenseTokenStore;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence check on the start screen, through LicenseChecker and the licensing stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private StartActivity startWithFirstStartDaysAgo(int days) {
        AppDriver app = new AppDriver();
        // days is widened to long by the multiplication with DAY, so 41 days, 3,542,400,000 ms,
        // does not overflow int.
        PrefsApplication.putLong("firststart", System.currentTimeMillis() - days * DAY);
        return app.openStartScreen();
    }

    @Test
    public void refusalStoresNoTokenAndShowsTheOverlayAfter40Days() {
        // 41 days is past the 40-day limit.
        StartActivity start = startWithFirstStartDaysAgo(41);
        assertFalse(LicenseTokenStore.isLicenseTokenValid());
        View overlay = start.findViewById(R.id.not_licensed_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The continue button only hides the overlay for now. The licence stays invalid.
        start.findViewById(R.id.button_continue_using).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void refusalWithinTheFirst40DaysLeavesTheOverlayHidden() {
        // At 10 days, the refusal leaves the overlay hidden.
        StartActivity start = startWithFirstStartDaysAgo(10);
        assertFalse(LicenseTokenStore.isLicenseTokenValid());
        assertEquals(View.GONE, start.findViewById(R.id.not_licensed_overlay).getVisibility());
    }
}
