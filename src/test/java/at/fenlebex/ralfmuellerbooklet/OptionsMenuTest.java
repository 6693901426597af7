/*
 * Checks the options menu of whichever activity is on top: the titles of the visible items, the
 * screen each item opens, the effect of two settings on the start screen, and the upgrade items of
 * this edition. The menu is built outside the real action bar. menu() has the top activity fill an
 * empty PopupMenu menu through onCreatePanelMenu, and pick() passes an item to onMenuItemSelected,
 * so hidden items can be chosen too. Started intents are only peeked. app.run then waits and
 * returns the screen that came up.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import at.fenlebex.ralfmuellerbooklet.ui.activities.AgreementActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.preferences.PreferencesActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu and what each of its items does. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    /**
     * Each test instance has its own driver.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void changelogSeen() {
        // Runs before every test, so the flag is already stored when the first screen launches.
        PrefsApplication.putBoolean("ver_chlog_shown_1.0.0", true);
    }

    private Menu menu() {
        // The PopupMenu with a null anchor only supplies an empty Menu. Each call builds a fresh
        // menu, so visibility reflects the current top activity.
        Menu menu = new PopupMenu(app.top(), null).getMenu();
        app.top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Picks an item of the screen's options menu (visible or not) and returns the intent it sends, if any. */
    private Intent pick(int itemId) {
        // Selection goes straight to the activity's handler and skips the visibility check, which
        // is how hidden items are tried. peekNextStartedActivity leaves the intent queued. It
        // gives null when the item starts nothing, as with a dialog.
        app.top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private Activity open(int itemId) {
        // Asserting visibility first means open only uses items a user could actually reach.
        assertTrue(menu().findItem(itemId).isVisible());
        pick(itemId);
        return app.run(1000);
    }

    private StartActivity startScreen() {
        // Launches a fresh start screen directly by intent, so the next menu is the start screen's
        // menu.
        return (StartActivity) app.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        app.startApp();
        List<String> shown = new ArrayList<>();
        Menu menu = menu();
        // Keeps the visible items in menu order. The expected list is the start screen's six
        // items.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Feedback", "Hilfe", "Info", "Nutzungsbedingungen", "Einstellungen", "Weiterempfehlen"), shown);

        Activity help = open(R.id.action_help);
        assertEquals("Hilfe", help.getTitle().toString());
        // The start-page item is not among the start screen's six items, but it is visible on the
        // help screen, where open asserts it. Going back to the start screen finishes the help
        // screen.
        assertTrue(open(R.id.action_startpage) instanceof StartActivity);
        assertTrue(help.isFinishing());
        assertEquals("Info", open(R.id.action_info).getTitle().toString());
        assertTrue(app.texts().contains("Änderungen"));
        open(R.id.action_startpage);
        assertTrue(open(R.id.action_agreement) instanceof AgreementActivity);
        assertTrue(app.texts().contains("Sie haben den Nutzungsbedingungen zugestimmt."));
        startScreen();
        assertTrue(open(R.id.action_settings) instanceof PreferencesActivity);
        assertTrue(app.texts().containsAll(Arrays.asList("Bildschirm immer an", "Immer Hochformat", "Erfolge anzeigen")));
        startScreen();
        // Weiterempfehlen starts a chooser. The ACTION_SEND intent with the subject and text
        // travels inside the chooser's EXTRA_INTENT.
        Intent chooser = pick(R.id.action_recommend);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Notfallfibel-App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Ich empfehle die Notfallfibel-App: Medikamente und Richtwerte in der Notfallmedizin.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsChangeTheScreens() {
        // The visible achievements button is the baseline for the setting's effect.
        assertEquals(View.VISIBLE, startScreen().findViewById(R.id.buttonAchievements).getVisibility());
        ListView settings = ((PreferencesActivity) open(R.id.action_settings)).getListView();
        for (String title : new String[] {"Erfolge anzeigen", "Bildschirm immer an"}) {
            // getCount and getItemAtPosition cover all preferences, not just laid-out rows. The
            // row view is built from the adapter because performItemClick is given a view. Each
            // click flips its checkbox: achievements from shown to hidden, screen-on from off to
            // on, as the asserts below expect.
            for (int i = 0; i < settings.getCount(); i++) {
                if (title.equals(((android.preference.Preference) settings.getItemAtPosition(i)).getTitle())) {
                    settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
                }
            }
        }
        // A new start screen is launched so it reads the changed settings.
        StartActivity start = startScreen();
        assertEquals(View.GONE, start.findViewById(R.id.buttonAchievements).getVisibility());
        // Keep-screen-on is a bit in the window flags, so it is tested with a mask.
        assertTrue((start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void upgradeItemsStayHiddenInTheProEditionAndAnswerUnpaid() {
        startScreen();
        // All three upgrade items are hidden in this edition, yet pick can still select them.
        for (int id : new int[] {R.id.action_upgrade_pro, R.id.action_upgrade_pro_reset, R.id.action_manage_subscription}) {
            assertFalse(menu().findItem(id).isVisible());
        }
        pick(R.id.action_upgrade_pro);
        // The upgrade item answers with an alert whose message is the upgrade_not_available
        // string.
        assertEquals(app.top().getString(R.string.upgrade_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pick(R.id.action_upgrade_pro_reset);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("WARNUNG: Soll das Pro-Upgrade wirklich zurückgesetzt werden?"));
        // Confirming the reset is followed by an idle, then a check that the flavor still reports
        // Pro.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(AppFlavor.getInstance().getCurrentFlavor().isPro());
        // The subscription item starts an intent whose data string is the store's account page.
        assertEquals("https://play.google.com/store/account", pick(R.id.action_manage_subscription).getDataString());
    }
}
