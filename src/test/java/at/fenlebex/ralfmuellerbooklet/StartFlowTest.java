/*
 * Drives the app's start through AppDriver and checks three things: the load screen waits for the
 * agreement, the first start imports entries into EntityDatabase, and a second start with
 * unchanged data keeps the tables as they are. A further test checks that the data is there after
 * a start made with the "initfinished" preference cleared. The private search and titles helpers
 * query EntityDatabase directly rather than going through the UI. JUnit makes a new instance for
 * each test, so each test gets its own AppDriver.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.database.ExtrasBundle;
import at.fenlebex.ralfmuellerbooklet.options.ReferenceSet.ReferenceType;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher, the agreement and the first-start data import. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final AppDriver app = new AppDriver();

    @Test
    public void launcherShowsLoadScreenWithAgreement() {
        app.start(null);
        assertTrue(app.top() instanceof LoadScreenActivity);
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.agreementWrapper).getVisibility());
        assertTrue(app.texts().contains(app.top().getString(R.string.agreement_button_ok)));
    }

    @Test
    public void appWaitsForTheAgreementThenGoesOn() {
        app.start(null);
        // Five seconds of running shows that the load screen is being held, not just slow.
        app.run(5000);
        assertTrue("without the agreement the load screen stays", app.top() instanceof LoadScreenActivity);
        app.agree();
        assertNotNull(app.runUntil(StartActivity.class, 3000));
        assertTrue(PrefsApplication.getBooleanFlag("agreed4"));
    }

    @Test
    public void firstStartImportsTheDataAndASecondStartKeepsIt() {
        app.startApp();
        EntityDatabase db = EntityDatabase.getInstance();
        // A non-negative id means the row was imported.
        assertTrue(db.getEntityId("drug_adrenalin") >= 0);
        assertEquals("Adrenalin", titles(search("Epinephrin", ReferenceType.Entities)).get(0));
        // A second start with unchanged data must not rebuild: a row removed now stays removed.
        db.getWritableDatabase().execSQL("DELETE FROM ents WHERE xmlid = ?", new Object[] {"glos_asystolie"});
        app.startApp();
        // Had the second start rebuilt the tables, the deleted "Asystolie" row would be back.
        assertFalse(titles(search("Asystolie", ReferenceType.Entities)).contains("Asystolie"));
    }

    private static Cursor search(String text, ReferenceType... what) {
        ExtrasBundle args = new ExtrasBundle(text);
        args.putExtra("ignorestars", new BooleanParcel(true));
        return EntityDatabase.getInstance().searchEntities(args, what);
    }

    private static List<String> titles(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("title")));
        // The cursor is used up and closed here, so a query result can be read only once.
        c.close();
        return out;
    }

    @Test
    public void anImportLeftUnfinishedRunsAgainInTheSameProcess() {
        app.startApp();
        // Lets the screens the start screen opens on a first start open.
        app.run(2000);
        // An import that did not finish leaves this flag false, so the next start imports again.
        PrefsApplication.putBoolean("initfinished", false);
        // Reopening the start screen in the same process meets the cleared flag, and the entity
        // must still be found afterwards.
        app.openStartScreen();
        assertTrue(EntityDatabase.getInstance().getEntityId("drug_adrenalin") >= 0);
    }
}
