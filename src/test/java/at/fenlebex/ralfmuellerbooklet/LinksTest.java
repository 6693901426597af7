package at.fenlebex.ralfmuellerbooklet;

import static at.fenlebex.ralfmuellerbooklet.EntryScreensTest.find;
import static at.fenlebex.ralfmuellerbooklet.EntryScreensTest.followLink;
import static at.fenlebex.ralfmuellerbooklet.EntryScreensTest.open;
import static at.fenlebex.ralfmuellerbooklet.EntryScreensTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import at.fenlebex.ralfmuellerbooklet.model.Dosage;
import at.fenlebex.ralfmuellerbooklet.ui.activities.CustomCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.DosageCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextViewItemSelectionActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Term and drug links in texts, the pick-one-link popup and the notfallfibel:// deep links. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private final AppDriver app = new AppDriver();

    @Test
    public void termAndDrugLinksAndThePopupForATapBesideTheLinks() {
        // A tap beside the only link of a text follows that link: the term opens its glossary entry.
        open(app, "notfallfibel://entity/algo_reanimation");
        // (1, 1) is the top-left corner of the text view, beside its only link, so the tap follows
        // that link.
        touch(find(app, "Nicht schockbarer Rhythmus (PEA/Asystolie)"), 1, 1);
        app.run(2000);
        assertEquals("Asystolie", app.top().getTitle().toString());

        // A drug name opens the drug.
        app.start("notfallfibel://entity/algo_reanimation");
        app.run(2000);
        // The shockable branch contains the "Adrenalin" drug link.
        EntryScreensTest.continueAt(app, 0);
        followLink(app, "Adrenalin");
        Activity drug = app.top();
        assertEquals("Adrenalin", drug.getTitle().toString());

        // A tap beside two links lists them with their lines; a tap outside the list closes it.
        touch(find(drug.getWindow().getDecorView(), "Erwachsene: 1 mg"), 1, 1);
        app.run(500);
        Activity popup = app.top();
        assertTrue(popup instanceof LinkTextViewItemSelectionActivity);
        // The popup lists each link's full line.
        assertEquals(List.of("Erwachsene: 1 mg i.v./i.o. alle 3–5 min", "Kinder: 0,01 mg/kg i.v./i.o. alle 3–5 min"), app.texts());
        // A click on the popup's root, outside the list, closes it without following a link.
        popup.findViewById(R.id.root).performClick();
        assertTrue(popup.isFinishing());

        touch(find(drug.getWindow().getDecorView(), "Erwachsene: 1 mg"), 1, 1);
        app.run(500);
        popup = app.top();
        find(app, "Kinder: 0,01 mg/kg").performClick();
        app.run(1000);
        assertTrue(popup.isFinishing());
        assertTrue(app.top() instanceof DosageCalcActivity);
        // The chosen line's link opens the calculator with that dose.
        assertEquals("0,01 mg/kg", ((Dosage) app.top().getIntent().getParcelableExtra("data")).dosage);
    }

    @Test
    public void deepLinksOfEachKindOpenTheirScreen() {
        open(app, "notfallfibel://entity/glos_sht");
        assertEquals(MainActivity.class, follow("notfallfibel://ind/Anaphylaxie").getClass());
        assertTrue(app.texts().containsAll(List.of("Anaphylaxie", "Adrenalin")));
        assertEquals(MainActivity.class, follow("notfallfibel://search/Midazolam").getClass());
        assertTrue(app.texts().contains("Midazolam"));
        assertEquals(MainActivity.class, follow("notfallfibel://special/bookmarkslist").getClass());
        assertTrue(app.texts().contains("Noch keine Lesezeichen."));
        // The customcalc query gives the formula, unit, title and a variable written as
        // name|unit|min|max.
        assertEquals(CustomCalcActivity.class, follow("notfallfibel://customcalc?function=0.1*x&unit=mg&title=Test&vars=Gewicht|kg|5|60").getClass());
        assertEquals("Test", app.texts().get(0));
        // The versioned scheme notfallfibel2014 opens entries too.
        assertEquals("Midazolam", follow("notfallfibel2014://entity/drug_midazolam").getTitle().toString());
        assertEquals(StartActivity.class.getName(), started("notfallfibel://start"));
        // An unknown target falls back to the start screen.
        assertEquals(StartActivity.class.getName(), started("notfallfibel://foo/bar"));
    }

    /** The activity that a link's receiver starts. */
    private String started(String link) {
        app.start(link);
        // No looper is run, so the next queued intent is the one the link's receiver started.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName();
    }

    private Activity follow(String link) {
        app.start(link);
        // run returns the activity on top after 2000 ms.
        return app.run(2000);
    }

    /** A link that arrives before the data is loaded waits for the load screen; its query reaches the screen as written. */
    @Test
    public void aLinkBeforeTheLoadKeepsItsEncodedQuery() {
        // %20 and %25 encode a space and a percent sign, so the title must arrive as "Glucose 5%".
        app.start("notfallfibel://customcalc?function=0.1*x&unit=mg&title=Glucose%205%25&vars=Gewicht|kg|5|60");
        // The load screen comes first, and the agreement is accepted there before the link goes
        // on.
        app.runUntil(LoadScreenActivity.class, 5000);
        app.agree();
        assertEquals(CustomCalcActivity.class, app.runUntil(CustomCalcActivity.class, 20000).getClass());
        assertEquals("Glucose 5%", app.texts().get(0));
    }
}
