package at.fenlebex.ralfmuellerbooklet;

import static at.fenlebex.ralfmuellerbooklet.EntryScreensTest.find;
import static at.fenlebex.ralfmuellerbooklet.EntryScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AgreementActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.CommentActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The entry menu: bookmark, pin to the start screen, a note; the agreement bar and the help overlay. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver,
     * with app statics reset and the application's onCreate run again.
     */
    private final AppDriver app = new AppDriver();

    /** Taps an entry of the entry's menu (the overflow entries included). */
    private void menu(Activity entry, int id) {
        // performIdentifierAction fires the item whether it sits in the action bar or the
        // overflow. The run afterwards lets the driver launch any screen the item starts, so
        // app.top() is that screen.
        shadowOf(entry).getOptionsMenu().performIdentifierAction(id, 0);
        app.run(500);
    }

    /** Writes a note, leaves the note screen by Save or Up, and hands its result back to the entry as the system does. */
    private void writeNote(Activity entry, String text, boolean up) {
        menu(entry, R.id.action_comment);
        Activity note = app.top();
        ((EditText) note.findViewById(R.id.editTextComment)).setText(text);
        if (up) shadowOf(note).clickMenuItem(android.R.id.home);
        else note.findViewById(R.id.buttonSaveComment).performClick();
        // Save and Up must both finish the note screen, or there would be no result to deliver.
        assertTrue(note.isFinishing());
        // The note's own intent serves as the request, with its result code and data, so the entry
        // gets what onActivityResult would get from the system.
        shadowOf(entry).receiveResult(note.getIntent(), shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
    }

    private String noteShown(Activity entry) {
        // Reopening the comment screen shows whether the saved note comes back pre-filled. Each
        // call leaves another comment screen on the driver's stack.
        menu(entry, R.id.action_comment);
        assertTrue(app.top() instanceof CommentActivity);
        return ((EditText) app.top().findViewById(R.id.editTextComment)).getText().toString();
    }

    @Test
    public void bookmarkPinAndNoteShowOnTheStartScreenTheListAndAgain() {
        Activity drug = open(app, "notfallfibel://entity/drug_adrenalin");
        // The bookmark control is a view in the entry's layout, clicked directly rather than
        // through the options menu.
        drug.findViewById(R.id.action_fav).performClick();
        assertEquals("Diese Seite wurde den Lesezeichen hinzugefügt.", ShadowToast.getTextOfLatestToast());
        menu(drug, R.id.action_pin_to_start);
        assertEquals("Diese Seite wird nun dauerhaft am Startbildschirm angezeigt.", ShadowToast.getTextOfLatestToast());
        // After pinning, the same menu item offers to unpin.
        assertEquals("Von Startseite lösen", shadowOf(drug).getOptionsMenu().findItem(R.id.action_pin_to_start).getTitle().toString());
        writeNote(drug, "Nur mit Monitor", false);
        assertEquals("Nur mit Monitor", noteShown(drug));

        // Another entry viewed later does not replace the pinned one on the start screen.
        app.start("notfallfibel://entity/glos_sht");
        // A second entry is viewed, then the launcher start shows which entry the start screen
        // kept.
        app.run(2000);
        app.start(null);
        StartActivity start = app.runUntil(StartActivity.class, 10000);
        assertEquals("Adrenalin", ((android.widget.TextView) start.findViewById(R.id.textViewEntityTitle)).getText().toString());
        assertTrue(start.findViewById(R.id.pinnedIcon).isShown());
        start.findViewById(R.id.buttonBookmarks).performClick();
        // runUntil returns null when the list does not come up within 3 s.
        assertTrue(app.runUntil(MainActivity.class, 3000) != null);
        assertTrue(app.texts().contains("Adrenalin"));
    }

    @Test
    public void secondTapsUndoBookmarkAndPinAndUpKeepsTheNote() {
        Activity drug = open(app, "notfallfibel://entity/drug_adrenalin");
        drug.findViewById(R.id.action_fav).performClick();
        // The second tap undoes the bookmark, as the toast confirms.
        drug.findViewById(R.id.action_fav).performClick();
        assertEquals("Diese Seite wurde von den Lesezeichen entfernt.", ShadowToast.getTextOfLatestToast());
        menu(drug, R.id.action_pin_to_start);
        menu(drug, R.id.action_pin_to_start);
        assertEquals("Es wird nun wieder die zuletzt besuchte Seite am Startbildschirm angezeigt.", ShadowToast.getTextOfLatestToast());
        // With the pin undone, the app holds no pinned id.
        assertNull(NotfallfibelApp.getInstance().getPinnedId());
        writeNote(drug, "Ampullen prüfen", true);
        assertEquals("Ampullen prüfen", noteShown(drug));

        app.start("notfallfibel://special/bookmarkslist");
        app.run(2000);
        // With the bookmark removed above, the list is empty.
        assertTrue(app.texts().contains("Noch keine Lesezeichen."));
    }

    @Test
    public void agreementBarUntilAgreedAndHelpOverlayOnce() {
        // Agreeing without the tick box lasts for this session: entries then show the agreement bar.
        app.start("notfallfibel://entity/calc_skinburn");
        // OK is pressed here without ticking the box, unlike AppDriver.agree. If the load screen
        // never shows, runUntil returns null and the test fails on the click.
        app.runUntil(LoadScreenActivity.class, 10000).findViewById(R.id.buttonAgreementOk).performClick();
        Activity burns = app.runUntil(DetailActivity.class, 20000);
        app.run(500);
        assertTrue(find(app, "Nutzungsbedingungen noch nicht akzeptiert. Hier tippen.").isShown());
        burns.findViewById(R.id.closeAgreementInfo).performClick();
        assertFalse(burns.findViewById(R.id.acceptAgreement).isShown());

        // The help overlay shows on the first visit only.
        assertTrue(burns.findViewById(R.id.helpOverlay).isShown());
        burns.findViewById(R.id.helpOverlayClose).performClick();
        // Closing removes the overlay from the view tree, so findViewById finds nothing.
        assertNull(burns.findViewById(R.id.helpOverlay));
        app.start("notfallfibel://entity/calc_skinburn");
        app.run(2000);
        // On the second visit the overlay view exists but is not shown.
        assertFalse(app.top().findViewById(R.id.helpOverlay).isShown());

        app.top().findViewById(R.id.acceptAgreement).performClick();
        app.run(500);
        assertTrue(app.top() instanceof AgreementActivity);
    }
}
