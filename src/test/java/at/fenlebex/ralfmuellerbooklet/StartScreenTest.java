/*
 * Drives the start screen through AppDriver and checks which screen opens and which texts it
 * shows. tap clicks a view; pick fills a blank Menu through the activity's own onCreatePanelMenu
 * and selects an item. Each returns the activity on top afterwards. Before starting, tests set
 * preferences such as "ver_chlog_shown_1.0.0" or the last viewed entry's id, title and
 * description. The tests cover the button row, the last viewed and pinned entry, the rating
 * overlay when the licence is refused, and how the last viewed description is shown.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AchievementsActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.FeedbackActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen, its buttons, the last viewed and pinned entry, the changelog and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final AppDriver app = new AppDriver();

    private StartActivity startApp() {
        StartActivity start = app.startApp();
        return start;
    }

    /** Picks an item of the screen's options menu, as a tap on it would. */
    private Activity pick(int itemId) {
        Activity a = app.top();
        // A PopupMenu's Menu serves as the empty menu that the framework would otherwise hand in.
        Menu menu = new PopupMenu(a, null).getMenu();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Fails if the screen hides the item; an id the screen never adds makes findItem return
        // null, which throws here.
        assertTrue(menu.findItem(itemId).isVisible());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        return app.run(500);
    }

    /**
     * The return value is the screen the tap led to, read after 1500 ms of running.
     */
    private Activity tap(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        return app.run(1500);
    }

    @Test
    public void buttonsOpenTheirListsAndTheLastViewedEntryReopens() {
        startApp();
        // first start of this version: the changelog opens on its own, and the info entry becomes the last viewed
        assertNotNull(app.runUntil(DetailActivity.class, 5000));
        app.run(1000);
        assertTrue(app.texts().contains("Änderungen"));
        // back on the start page the changelog does not open again
        StartActivity start = (StartActivity) pick(R.id.action_startpage);
        assertEquals("Info", ((TextView) start.findViewById(R.id.textViewEntityTitle)).getText().toString());
        // Nothing is pinned yet, so the pin icon stays gone and the card shows the last viewed
        // entry.
        assertEquals(View.GONE, start.findViewById(R.id.pinnedIcon).getVisibility());
        assertTrue(tap(start, R.id.lastViewedInner) instanceof DetailActivity);
        assertTrue(app.texts().contains("Änderungen"));

        // Each row holds a button id, the screen class that button must open and a text that
        // screen must show.
        Object[][] buttons = {
            {R.id.buttonDrugindex, MainActivity.class, "Dormicum®"},
            {R.id.buttonAlgorithms, MainActivity.class, "Reanimation Erwachsene"},
            {R.id.buttonIndications, MainActivity.class, "Allergische Reaktion"},
            {R.id.buttonScores, MainActivity.class, "Glasgow Coma Scale"},
            {R.id.buttonChildren, MainActivity.class, "Kindernotfall-Tabelle"},
            {R.id.buttonRespiration, MainActivity.class, "Atemwegsmanagement"},
            {R.id.buttonCall, DetailActivity.class, "Euronotruf"},
            {R.id.buttonSearch, MainActivity.class, "Anaphylaktischer Schock"},
            {R.id.buttonBookmarks, MainActivity.class, "Noch keine Lesezeichen."},
            {R.id.buttonAbout, MainActivity.class, "Asystolie"},
            {R.id.buttonAchievements, AchievementsActivity.class, "Notfallfibel-Neuling"},
        };
        for (Object[] b : buttons) {
            // Every button is tapped on the same start screen object found above, not on the
            // screen that the previous tap opened.
            Activity opened = tap(start, (Integer) b[0]);
            assertEquals(b[1], opened.getClass());
            assertTrue(b[2] + " in " + app.texts(), app.texts().contains(b[2]));
        }
    }

    @Test
    public void aPinnedEntryOutranksTheLastViewedOne() {
        // Marks the changelog as shown, so the DetailActivity waited for is the linked Adrenalin
        // entry and not the changelog.
        PrefsApplication.putBoolean("ver_chlog_shown_1.0.0", true);
        app.start("notfallfibel://entity/drug_adrenalin");
        app.runUntil(LoadScreenActivity.class, 2000);
        app.agree();
        assertNotNull(app.runUntil(DetailActivity.class, 20000));
        app.run(1000);
        pick(R.id.action_pin_to_start);
        // Viewing a second entry makes it the last viewed; the pinned Adrenalin must still win on
        // the start screen.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("notfallfibel://entity/glos_sht")));
        app.run(1500);
        StartActivity start = (StartActivity) pick(R.id.action_startpage);
        assertEquals("Adrenalin", ((TextView) start.findViewById(R.id.textViewEntityTitle)).getText().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.pinnedIcon).getVisibility());
        tap(start, R.id.lastViewedInner);
        assertTrue(app.texts().contains("Adrenalin"));
    }

    @Test
    public void ratingPromptNeedsALicenceSoTheRefusedAppNeverAsks() {
        PrefsApplication.putBoolean("ver_chlog_shown_1.0.0", true);
        // 31 days in ms is 31 × 24 × 60 × 60 × 1000 = 2,678,400,000, which is above int's
        // 2,147,483,647, hence the long literal 31L.
        PrefsApplication.putLong("firststart", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        PrefsApplication.putInt("userGroupRatingOverlay", 0);
        StartActivity start = startApp();
        // one start in five would show the prompt to a licensed user; the licensing stand-in refuses
        for (int i = 0; i < 20; i++) {
            assertEquals(View.GONE, start.findViewById(R.id.rating_overlay).getVisibility());
            // Each pass launches a new StartActivity, and the next pass checks the overlay on it.
            start = (StartActivity) app.launch(new Intent(start, StartActivity.class));
        }
        // The stored count stays 0 across all twenty starts.
        assertEquals(0, PrefsApplication.getInt("rating_dlg_show_count"));
    }

    @Test
    public void theLastViewedDescriptionKeepsTheTextAfterAnAmpersand() {
        PrefsApplication.putBoolean("ver_chlog_shown_1.0.0", true);
        PrefsApplication.putString("lastviewed_id", "drug_adrenalin");
        PrefsApplication.putString("lastviewed_title", "Adrenalin");
        PrefsApplication.putString("lastviewed_desc", "Katecholamin & Sympathomimetikum; bei Anaphylaxie i.m.");
        StartActivity start = startApp();
        // The whole string, ampersand and semicolon included, must come back unchanged in the
        // description view.
        assertEquals("Katecholamin & Sympathomimetikum; bei Anaphylaxie i.m.",
                ((TextView) start.findViewById(R.id.textViewEntityDesc)).getText().toString());
    }
}
