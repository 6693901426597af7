/*
 * Drives the app under Robolectric from the start screen to the achievements screen. It checks the
 * level name, the count of open tips and the tip rows against counters raised through the UI or
 * directly through recordSuccess. One test follows a tip link into the drug list and expects the
 * opened drug to lower the count. The other raises counters level by level up to the top level,
 * then checks the share button's toast and intent and the list of achieved tips.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The achievements screen from the start screen, its levels, tips and their links, and the share button. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    private final AppDriver app = new AppDriver();
    /**
     * Kept between calls, so openAchievements starts the app only once per test.
     */
    private StartActivity start;

    @Test
    public void tipLinkLeadsToTheDrugsAndAnOpenedDrugCounts() {
        Activity screen = openAchievements();
        assertEquals("Notfallfibel-Neuling", text(screen, R.id.achievementLevelName));
        // Two open tips means level 1 still needs drugopened and searchused.
        assertEquals("Noch 2 Aufgaben bis zur Stufe Notfallfibel-Anfänger", text(screen, R.id.achievementPoints));
        ListView list = screen.findViewById(R.id.listViewOpenAchievements);
        // Row 0 of the open list is a header, so tips start at row 1.
        assertEquals("Offene Aufgaben", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Stufe 1: Öffnen Sie 3 Medikamente (noch 3).", tipText(list, 1));

        // The tip's action follows its link to the drug list.
        list.getChildAt(1).findViewById(R.id.openAchievementAction).performClick();
        Activity drugs = app.run(2000);
        assertTrue(drugs instanceof MainActivity);
        assertTrue(app.texts().contains("Adrenalin"));
        ListView drugList = (ListView) drugs.findViewById(android.R.id.list);
        // Opening the first drug is expected to raise drugopened to 1, so the tip then reads 2
        // left.
        drugList.performItemClick(null, 0, 0);
        app.run(1500);

        screen = openAchievements();
        assertEquals("Stufe 1: Öffnen Sie 3 Medikamente (noch 2).", tipText((ListView) screen.findViewById(R.id.listViewOpenAchievements), 1));
    }

    /** Levels count only when every lower level is done; the top level shows no tips but one share button. */
    @Test
    public void levelsAndTheFinishedState() {
        // indopened 2 and favadded 1 clear level 2, but level 1 still has open tips, so the name
        // stays at level 0.
        record("indopened", 2); // level 2 done, level 1 open
        record("favadded", 1);
        Activity screen = openAchievements();
        assertEquals("Notfallfibel-Neuling", text(screen, R.id.achievementLevelName));

        record("drugopened", 3);
        record("searchused", 1);
        record("calcopened", 2);
        record("algoopened", 1);
        record("commentadded", 1);
        record("pinnedtostart", 1);
        record("appusedxtimes", 3); // the first start counted one day
        screen = openAchievements();
        // appusedxtimes stands at 4 of 5, which leaves one open tip at level 4, so the level is 3.
        assertEquals("Notfallfibel-Erfahrener", text(screen, R.id.achievementLevelName));
        assertEquals("Noch 1 Aufgabe bis zur Stufe Notfallfibel-Experte", text(screen, R.id.achievementPoints));

        record("appusedxtimes", 1);
        screen = openAchievements();
        assertEquals("Notfallfibel-Experte", text(screen, R.id.achievementLevelName));
        assertEquals("Sie haben die höchste Stufe erreicht.", text(screen, R.id.achievementPoints));
        assertTrue(app.texts().contains("Alle Aufgaben erledigt!"));
        TextView share = screen.findViewById(R.id.fb_share_button);
        assertEquals("Teilen", share.getText().toString());
        share.performClick();
        assertEquals("Öffne Facebook - bitte warten...", ShadowToast.getTextOfLatestToast());
        // The share opens a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("http://www.booklet-app.example", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Switches to the achieved tips; there, row 0 is already the first tip, with 0 left.
        screen.findViewById(R.id.showList).performClick();
        AppDriver.idle();
        assertEquals("Erledigt: Stufe 1: Öffnen Sie 3 Medikamente (noch 0).", tipText((ListView) screen.findViewById(R.id.listViewOpenAchievements), 0));
    }

    private static void record(String success, int times) {
        // A times of 0 records nothing.
        for (int i = 0; i < times; i++) AchievementTracker.recordSuccess(success);
    }

    /** From the app's start to the start screen, then its achievements button. */
    private Activity openAchievements() {
        if (start == null) {
            start = app.startApp();
            app.run(1000);
        }
        start.findViewById(R.id.buttonAchievements).performClick();
        return app.run(1000);
    }

    private static String text(Activity screen, int id) {
        // Trimmed so whitespace around the layout text does not fail the comparisons.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    private static String tipText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.openAchievementText)).getText().toString().trim();
    }
}
