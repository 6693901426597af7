/*
 * Exercises the search field in the main screen's action bar. It covers what a query matches, how
 * the match is marked, the empty text, searching within one topic, closing the old cursor on a new
 * query, and a bookmark made in the tablet detail pane. start() and open() go from the start
 * screen to a MainActivity. type() sets the field's text, waits 300 ms and returns the titles of
 * the laid-out rows.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The search field in the action bar of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final AppDriver app = new AppDriver();

    private StartActivity start() {
        StartActivity start = app.startApp();
        app.run(500);
        return start;
    }

    /**
     * The cast fails with a ClassCastException if the screen on top after 1000 ms is not a
     * MainActivity.
     */
    private MainActivity open(StartActivity start, int button) {
        start.findViewById(button).performClick();
        return (MainActivity) app.run(1000);
    }

    private static TextView field(Activity a) {
        return a.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    /** Types into the search field and returns the titles of the rows shown. */
    private List<String> type(MainActivity main, String text) {
        field(main).setText(text);
        app.run(300);
        ListView list = main.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read. Each row is a group whose first child is the title
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        return rows;
    }

    @Test
    public void typingFindsAnEntryAndATapOpensIt() {
        MainActivity main = open(start(), R.id.buttonSearch);
        assertTrue(field(main).isShown());
        // The lowercase query finds Midazolam.
        assertEquals(List.of("Midazolam"), type(main, "midaz"));

        ListView list = main.findViewById(android.R.id.list);
        Spanned title = (Spanned) ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText();
        StyleSpan bold = title.getSpans(0, title.length(), StyleSpan.class)[0];
        // The bold span covers "Midaz" with the title's capital letter, so the marked text comes
        // from the title, not from the typed query.
        assertEquals("Midaz", title.subSequence(title.getSpanStart(bold), title.getSpanEnd(bold)).toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity entry = app.runUntil(DetailActivity.class, 3000);
        assertEquals("Midazolam", entry.getTitle().toString());
    }

    @Test
    public void searchRules() {
        StartActivity start = start();
        MainActivity main = open(start, R.id.buttonSearch);
        // another name of the drug; the phonetic form of a trade name; an indication; a drug group
        assertEquals(List.of("Adrenalin"), type(main, "Epinephrin"));
        assertEquals(List.of("Midazolam"), type(main, "Dormikum"));
        assertEquals("Krampfanfall", type(main, "Krampf").get(0));
        assertEquals(List.of("Benzodiazepine", "Midazolam"), type(main, "Benzo"));

        // nothing found: the list shows its empty text
        assertEquals(List.of(), type(main, "xyz"));
        // With no match the list has no rows, and its empty text shows instead.
        assertTrue(app.texts().contains("Keine Einträge gefunden."));

        // a list of one topic searches only that topic: the algorithm names the drug, the drug itself is left out
        main = open(start, R.id.buttonAlgorithms);
        // action_search opens the search field on this one-topic list.
        main.findViewById(R.id.action_search).performClick();
        assertEquals(List.of("Reanimation Erwachsene"), type(main, "Adrenalin"));
    }

    @Test
    public void aNewSearchClosesTheResultsOfTheLastOne() {
        MainActivity main = open(start(), R.id.buttonSearch);
        type(main, "midaz");
        ListView list = main.findViewById(android.R.id.list);
        // Keeps the first query's cursor so its state can be checked after the next query.
        Cursor first = ((CursorAdapter) list.getAdapter()).getCursor();
        assertEquals(List.of("Benzodiazepine", "Midazolam"), type(main, "Benzo"));
        // The earlier cursor is closed once the next query's results are shown.
        assertTrue(first.isClosed());
    }

    /** On a tablet the entry opens beside the list, so the list's next search shows its new bookmark. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void aGroupShowsABookmarkMadeBesideIt() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_use_tablet_layout", true).commit();
        MainActivity main = open(start(), R.id.buttonSearch);
        assertEquals(List.of("Benzodiazepine", "Midazolam"), type(main, "Benzo"));
        ListView list = main.findViewById(android.R.id.list);
        // Row 1 is Midazolam. On the tablet layout the tap sends a single-top intent, which is
        // delivered to onNewIntent by hand.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
        app.run(1000);
        // action_fav bookmarks the entry shown in the detail pane.
        main.findViewById(R.id.action_fav).performClick();
        app.run(500);
        main.findViewById(R.id.action_search).performClick();
        app.run(500);
        assertEquals(List.of("Benzodiazepine", "Midazolam"), type(main, "Benzod"));
        list = main.findViewById(android.R.id.list);
        // Here the first row holds the group's members. Its third child is a group whose first
        // child is Midazolam's TextView.
        TextView midazolam = (TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(2)).getChildAt(0);
        assertEquals("Midazolam", midazolam.getText().toString());
        // The left compound drawable was created from the bookmarks icon, which shows the new
        // bookmark.
        assertEquals(R.drawable.icon_bookmarks, shadowOf(midazolam.getCompoundDrawables()[0]).getCreatedFromResId());
    }
}
