/*
 * Drives the main screen from the start screen onward, on the default phone-sized configuration
 * and on an xlarge landscape screen with the tablet layout preference switched on. Each test goes
 * through open, which starts the app, clicks one start-screen button and waits for the
 * MainActivity. Helpers then do the interaction. pressUp clicks the action bar's ImageButton and
 * draws frames so the drawer animation can run. titles and tap read and click rows by their text.
 * deliverToSelf takes the single-top intent the screen sends to itself from the shadow
 * application's list of started activities and hands it to onNewIntent.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AchievementsActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The main screen with its drawer, the list pane and the entry (detail) pane. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    /**
     * The 500 ms wait comes before the click, so the start screen has settled when its button is
     * pressed. runUntil then gives up to 3000 ms for a MainActivity to come to the top.
     * startButton picks the list the screen opens with: buttonDrugindex gives the drug list,
     * buttonSearch the search field.
     */
    private MainActivity open(int startButton) {
        StartActivity start = app.startApp();
        app.run(500);
        start.findViewById(startButton).performClick();
        return app.runUntil(MainActivity.class, 3000);
    }

    /** The MainActivity is singleTop: an intent it sends to itself arrives through onNewIntent. */
    private static void deliverToSelf(MainActivity main) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each self-sent intent
        // is delivered once. The two asserts check that it targets MainActivity with
        // FLAG_ACTIVITY_SINGLE_TOP, which is what makes handing it to the running instance
        // correct.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // onNewIntent is protected, so it is called by reflection, with Intent given as the
        // parameter type.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
    }

    /** Draws frames, so the drawer slides in or out. */
    private static void frames(Activity a) {
        // The pixels are never read, so a 1x1 bitmap is enough; only the draw calls matter.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 30 steps of 20 ms give 600 ms of main-looper time, with a draw of the whole window after
        // each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static ImageButton upButton(Activity a) {
        // The action bar must contain an ImageButton, because the loop has no end condition. The
        // first one in child order is taken as the navigation (Up) button.
        ViewGroup toolbar = a.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; ; i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
    }

    private static void pressUp(Activity a) {
        upButton(a).performClick();
        // The frames after the click let the drawer finish opening or closing before the caller
        // checks isDrawerOpen.
        frames(a);
    }

    /**
     * Reads only the rows laid out as children, not the whole adapter, so a scrolled list yields
     * just its visible window. A row is either a TextView itself or a group whose first child
     * holds the title.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0))).getText().toString());
        }
        return out;
    }

    private static void tap(ListView list, String title) {
        // i counts from the first laid-out row, so the adapter position passed on is
        // getFirstVisiblePosition() + i. For example, if the first visible position is 12, child 2
        // is position 14.
        int i = titles(list).indexOf(title);
        // The message lists the visible titles, so a failed lookup shows what was on screen.
        assertTrue(title + " in " + titles(list), i >= 0);
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        AppDriver.idle();
    }

    private static boolean searchFieldOpen(Activity a) {
        View field = a.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // null means the action bar has no search view, which counts as closed. isShown also needs
        // every parent to be visible.
        return field != null && field.isShown();
    }

    @Test
    public void drawerAndPanesOnAPhone() {
        MainActivity main = open(R.id.buttonDrugindex);
        ListView list = main.findViewById(android.R.id.list);
        assertEquals("Adrenalin", titles(list).get(0));
        // On this configuration only the list pane shows, so the detail frame is hidden.
        assertFalse(main.findViewById(R.id.detail_frame).isShown());

        // Up opens the drawer with its items.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView drawerList = main.findViewById(R.id.left_drawer);
        pressUp(main);
        assertTrue(drawer.isDrawerOpen(drawerList));
        // While the drawer is open, the Up button's content description switches to the close
        // wording.
        assertEquals("Menü schließen", upButton(main).getContentDescription().toString());
        // Only the first seven drawer titles are compared; later items are not checked here.
        assertEquals(List.of("Start", "Startseite", "Suche", "Lesezeichen", "Inhalte", "Medikamente", "Algorithmen"),
                titles(drawerList).subList(0, 7));

        // "Suche" closes the drawer and swaps the list pane of this same screen for the search list.
        tap(drawerList, "Suche");
        // Choosing Suche sends an intent to MainActivity itself. It has to be delivered before the
        // list is read, and the frames let the drawer slide shut.
        deliverToSelf(main);
        frames(main);
        assertFalse(drawer.isDrawerOpen(drawerList));
        // The list is looked up again because the search list replaces the old list view.
        list = main.findViewById(android.R.id.list);
        assertEquals(List.of("Adrenalin", "Agitation"), titles(list).subList(0, 2));

        // On a phone an entry opens in its own window; Up closes it again.
        tap(list, "Adrenalin");
        Activity detail = app.runUntil(DetailActivity.class, 3000);
        assertEquals("Adrenalin", detail.getTitle().toString());
        // The home item is the Up action of the detail window, and the detail window finishes on
        // it.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());

        // "Notrufnummern" opens that entry, "Erfolge" the achievements.
        pressUp(main);
        // Notrufnummern lies further down the drawer. The list is scrolled to item 12 and idled so
        // that row is laid out when tap reads the visible titles.
        drawerList.setSelection(12);
        AppDriver.idle();
        tap(drawerList, "Notrufnummern");
        // app.run returns the activity on top after 1000 ms, here the entry that was opened.
        assertEquals("Notrufnummern", app.run(1000).getTitle().toString());
        pressUp(main);
        tap(drawerList, "Erfolge");
        assertTrue(app.run(1000) instanceof AchievementsActivity);

        // "Startseite" goes back to the start screen and closes this one.
        pressUp(main);
        // Scrolls back to the top so Startseite is among the laid-out rows again.
        drawerList.setSelection(0);
        AppDriver.idle();
        tap(drawerList, "Startseite");
        assertTrue(main.isFinishing());
        assertTrue(app.runUntil(StartActivity.class, 2000) != null);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsListAndEntrySideBySide() {
        // commit writes the preference synchronously, before the app is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_use_tablet_layout", true).commit();
        // buttonSearch opens the main screen with its search field already expanded, which the
        // next assert checks.
        MainActivity main = open(R.id.buttonSearch);
        assertTrue(searchFieldOpen(main));
        ((TextView) main.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText("Midaz");
        // Gives the typed text 500 ms to produce its result list.
        app.run(500);
        ListView list = main.findViewById(android.R.id.list);

        // A tap closes the search field, keeps the found list and shows the entry in the detail pane.
        tap(list, "Midazolam");
        // On the tablet layout the tap also sends the single-top intent, which is delivered by
        // hand.
        deliverToSelf(main);
        app.run(1000);
        assertFalse(searchFieldOpen(main));
        // titles reads the list reference taken before the tap, so the same list view still shows
        // its single result.
        assertEquals(List.of("Midazolam"), titles(list));
        assertTrue(main.findViewById(R.id.master_frame).isShown());
        assertTrue(main.findViewById(R.id.detail_frame).isShown());
        assertEquals("Midazolam", main.getTitle().toString());
        assertTrue(app.texts().contains("Krampfanfall\nStatus epilepticus"));

        // Back takes the entry off the detail pane and stays on this screen.
        main.onBackPressed();
        AppDriver.idle();
        assertFalse(main.isFinishing());
        // An empty detail frame, together with the screen not finishing, shows that Back removed
        // only the entry.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.detail_frame)).getChildCount());
    }
}
