/*
 * Before each test, starts a StandInServer on a free local port, points "pref_server_url" at it
 * and marks the changelog as shown; then serves JSON files under the names the app requests.
 * Results are read in three places: the start screen's update bar through banner, the latest
 * dialog through ShadowAlertDialog, and the intent the bar starts. Writing AN_HOUR_AGO under
 * "rckp_lu_" plus a file name makes the kept answer for that file count as old, so the next check
 * fetches it again. The server is stopped after every test.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AgreementActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import server.StandInServer;

/** The version, lock and info files, fetched from the stand-in server, cached, and shown. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    // the app's encoded URLs (VersionDialogs), under which the stand-in server serves the files
    private static final String VERSION = "aHR0cDovL2FnbnNob3AuYXQvYXBwL3ZlcnNpb24uanNvbg==";
    private static final String LOCK = "aHR0cDovL2FnbnNob3AuYXQvYXBwL2xvY2suanNvbg==";
    private static final String INFO_SECOND = "aHR0cDovL25vdGZhbGxmaWJlbC5taWNrYml0c29mdHdhcmUuY29tL2luZm8uanNvbg==";
    private static final String AN_HOUR_AGO = "01/01/2020 10:00:00";

    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the port that was taken.
        server = new StandInServer(0);
        PrefsApplication.putString("pref_server_url", server.url());
        PrefsApplication.putBoolean("ver_chlog_shown_1.0.0", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity launch(Class<? extends Activity> screen) {
        app.launch(new Intent(RuntimeEnvironment.getApplication(), screen));
        return app.run(1000);
    }

    /** The update bar's text on a new start screen, or null while it is hidden. */
    private String banner() {
        Activity start = launch(StartActivity.class);
        return start.findViewById(R.id.updateAvailableInner).getVisibility() == View.VISIBLE
                ? ((TextView) start.findViewById(R.id.versionInfoText)).getText().toString() : null;
    }

    @Test
    public void startScreenShowsTheUpdateBarAndTheInfoNotice() {
        // The installed version is 1.0.0; the bar shows the pro entry 1.2.0, not the std entry.
        server.serve(VERSION, "{\"std\":\"1.0.0\",\"pro\":\"1.2.0\"}");
        // The info notice applies because the installed 1.0.0 is not above its le of 1.0.0.
        server.serve(INFO_SECOND, "{\"pro\":{\"le\":\"1.0.0\",\"message\":\"Wartung am Sonntag.\"}}");
        app.start(null);
        app.agree();
        StartActivity start = app.runUntil(StartActivity.class, 20000);
        assertNotNull(start);
        app.run(1000);
        assertEquals("Neue Version verfügbar (installiert: 1.0.0, neu: 1.2.0). Hier tippen zum Aktualisieren.",
                ((TextView) start.findViewById(R.id.versionInfoText)).getText().toString());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wartung am Sonntag.", shadowOf(notice).getMessage().toString());
        assertTrue(shadowOf(notice).isCancelable());
        // Unlike the lock dialog, the info notice can be cancelled, and its neutral button leaves
        // the start screen open.
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertFalse(start.isFinishing());
        start.findViewById(R.id.updateAvailableInner).performClick();
        // Tapping the bar opens the market page for the app's own package id.
        assertEquals("market://details?id=at.fenlebex.ralfmuellerbooklet.v2014",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void lockAndBarFollowTheChannelAndTheVersions() {
        // std 2.0.0 is newer but ignored; pro 1.0.0 equals the installed version, so no bar
        // appears.
        server.serve(VERSION, "{\"std\":\"2.0.0\",\"pro\":\"1.0.0\"}");
        // le 0.9.9 is below the installed 1.0.0, so no lock dialog appears.
        server.serve(LOCK, "{\"pro\":{\"le\":\"0.9.9\",\"message\":\"Gesperrt.\"}}");
        assertNull("only the pro channel counts, and it is not newer", banner());
        assertNull("versions above le are not locked", ShadowAlertDialog.getLatestAlertDialog());

        // Ages the kept lock answer so the next check fetches the new file, whose le of 1.0.0 now
        // covers the installed version.
        PrefsApplication.putString("rckp_lu_" + LOCK, AN_HOUR_AGO);
        server.serve(LOCK, "{\"pro\":{\"le\":\"1.0.0\",\"message\":\"Gesperrt.\"}}");
        // AgreementActivity runs the lock check too; its dialog cannot be cancelled, and its
        // button finishes the screen.
        Activity screen = launch(AgreementActivity.class);
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gesperrt.", shadowOf(lock).getMessage().toString());
        assertFalse(shadowOf(lock).isCancelable());
        lock.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answersAreKeptForAnHourAndUsedWhileTheServerIsGone() {
        server.serve(VERSION, "{\"pro\":\"1.2.0\"}");
        assertTrue(banner().contains("neu: 1.2.0"));
        server.serve(VERSION, "{\"pro\":\"1.3.0\"}");
        assertTrue("within the hour the kept answer counts", banner().contains("neu: 1.2.0"));
        // Aging the kept answer makes the next start fetch again and see 1.3.0.
        PrefsApplication.putString("rckp_lu_" + VERSION, AN_HOUR_AGO);
        assertTrue(banner().contains("neu: 1.3.0"));
        server.stop();
        // With the server stopped the fetch fails, and the kept 1.3.0 answer is still shown even
        // though it is marked old.
        PrefsApplication.putString("rckp_lu_" + VERSION, AN_HOUR_AGO);
        assertTrue("offline, an old answer still counts", banner().contains("neu: 1.3.0"));
    }
}
