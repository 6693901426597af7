/*
 * Tests the lists that the start screen's buttons, the drawer and special links open. The tests
 * read the rows laid out in a ListView, tap rows and nested entries, and check folding, toasts,
 * the fast-scroll alphabet and bookmarks. Row titles come from each row's first child, so only
 * rows currently laid out as children are seen. Each open call runs the looper and returns the
 * list of whatever activity is then on top.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The lists the start screen, the drawer and special links open. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private final AppDriver app = new AppDriver();

    private StartActivity start() {
        // startApp returns the start screen. A further 500 ms lets it settle before its buttons
        // are clicked.
        StartActivity start = app.startApp();
        app.run(500);
        return start;
    }

    private ListView open(StartActivity start, int button) {
        start.findViewById(button).performClick();
        // The list is looked up in the activity on top after 1000 ms.
        return app.run(1000).findViewById(android.R.id.list);
    }

    private ListView open(String link) {
        app.start(link);
        return app.run(3000).findViewById(android.R.id.list);
    }

    /** The titles of the rows on the screen. */
    private static List<String> titles(ListView list) {
        // getChildCount counts only the rows laid out on screen, not the whole adapter.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        return out;
    }

    private static ViewGroup row(ListView list, String title) {
        // The row's index among the children equals its index in titles(list).
        return (ViewGroup) list.getChildAt(titles(list).indexOf(title));
    }

    private static void tap(ListView list, String title) {
        int i = titles(list).indexOf(title);
        // performItemClick needs the adapter position, which is the first visible position plus
        // the child index.
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        AppDriver.idle();
    }

    @Test
    public void eachListShowsItsEntries() {
        StartActivity start = start();
        // The drug index mixes drugs, trade names, synonyms and groups in one alphabetical list.
        assertEquals(List.of("Adrenalin", "Benzodiazepine", "Dormicum®", "Epinephrin"),
                titles(open(start, R.id.buttonDrugindex)).subList(0, 4));
        assertEquals(List.of("Reanimation Erwachsene"), titles(open(start, R.id.buttonAlgorithms)));
        assertEquals(List.of("Agitation", "Allergische Reaktion"), titles(open(start, R.id.buttonIndications)).subList(0, 2));
        assertEquals(List.of("APGAR-Score", "Glasgow Coma Scale"), titles(open(start, R.id.buttonScores)));
        assertEquals(List.of("Adrenalin", "APGAR-Score", "Dormicum®"), titles(open(start, R.id.buttonChildren)).subList(0, 3));
        assertEquals(List.of("Atemwegsmanagement"), titles(open(start, R.id.buttonRespiration)));
        assertEquals(List.of("Anaphylaxie", "Asystolie", "Herz-Lungen-Wiederbelebung"),
                titles(open(start, R.id.buttonAbout)).subList(0, 3));
        // An empty list leaves no rows, and the empty text is shown instead.
        assertEquals(List.of(), titles(open(start, R.id.buttonBookmarks)));
        assertTrue(app.texts().contains("Noch keine Lesezeichen."));

        // drug types under their mapped group names; the last list opens the list shown last
        List<String> types = List.of("Benzodiazepine", "Katecholamine", "Sedativa", "Sympathomimetika");
        assertEquals(types, titles(open("notfallfibel://special/drugtypeslist")));
        // After the drug types list was shown, lastlist opens that same list.
        assertEquals(types, titles(open("notfallfibel://special/lastlist")));
    }

    @Test
    public void groupsFoldOpenAndLeadToTheirEntries() {
        StartActivity start = start();
        // Indications show their entries at once; a tap on the head only asks for an entry.
        ListView list = open(start, R.id.buttonIndications);
        // Child 2 of a group row holds its entries, and child 0 of that container is the first
        // entry.
        assertEquals("Midazolam", ((TextView) ((ViewGroup) row(list, "Agitation").getChildAt(2)).getChildAt(0)).getText());
        tap(list, "Agitation");
        // A tap on an indication's head shows a toast and opens nothing.
        assertEquals("Bitte einen Untereintrag wählen.", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) row(list, "Agitation").getChildAt(2)).getChildAt(0).performClick();
        assertEquals("Midazolam", app.runUntil(DetailActivity.class, 3000).getTitle().toString());

        // Drug groups are folded: "1 Eintrag" until a tap opens the group, a second tap folds it again.
        list = open(start, R.id.buttonDrugindex);
        View entries = row(list, "Benzodiazepine").getChildAt(2);
        // Child 1 of a group row is its count line.
        assertEquals("1 Eintrag in dieser Kategorie.", ((TextView) row(list, "Benzodiazepine").getChildAt(1)).getText());
        assertFalse(entries.isShown());
        tap(list, "Benzodiazepine");
        assertTrue(entries.isShown());
        tap(list, "Benzodiazepine");
        assertFalse(entries.isShown());

        // The fast-scroll alphabet of the unsearched list: "M" leads to Midazolam (row 5), "S" to Sedativa (row 6).
        SectionIndexer alphabet = (SectionIndexer) list.getAdapter();
        // Section indexes 13 and 19 lead to positions 5 and 6 of the adapter.
        assertEquals(5, alphabet.getPositionForSection(13));
        assertEquals(6, alphabet.getPositionForSection(19));

        // A bookmarked entry shows in the bookmarks list.
        tap(list, "Adrenalin");
        Activity entry = app.runUntil(DetailActivity.class, 3000);
        // Marks the entry as a bookmark through its action_fav menu item.
        shadowOf(entry).clickMenuItem(R.id.action_fav);
        // The entry is finished so the start screen is on top again for the next click.
        entry.finish();
        assertEquals(List.of("Adrenalin"), titles(open(start, R.id.buttonBookmarks)));
    }
}
