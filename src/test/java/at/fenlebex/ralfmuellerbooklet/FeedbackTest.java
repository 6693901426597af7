/*
 * Tests the feedback form against a StandInServer started fresh before each test and stopped after
 * it. Its URL is stored in pref_server_url, and the preference ver_chlog_shown_1.0.0 is set before
 * any screen opens. Each test opens the form from the start screen's options menu and fills the
 * text and reporter fields. It presses Send and reads the latest AlertDialog. The posted form
 * fields are then read from server.received, one map per post.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import at.fenlebex.ralfmuellerbooklet.ui.activities.FeedbackActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.PrefsApplication;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import server.StandInServer;

/** Feedback is written, checked, posted to the stand-in server, and its answer shown. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final AppDriver app = new AppDriver();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        PrefsApplication.putString("pref_server_url", server.url());
        PrefsApplication.putBoolean("ver_chlog_shown_1.0.0", true);
    }

    @After
    public void stopServer() {
        // Stopping after each test lets the next test start its own server.
        server.stop();
    }

    /** Opens the feedback screen from the start screen's options menu. */
    private FeedbackActivity openFeedback() {
        // StartActivity is launched only when it is not already on top, so a second call in the
        // same test reuses the start screen.
        if (!(app.top() instanceof StartActivity)) app.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // The PopupMenu only supplies an empty Menu. Its null anchor is never shown.
        Menu menu = new PopupMenu(app.top(), null).getMenu();
        // Fills the menu the same way the options panel would, through the activity's own menu
        // callback.
        app.top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        app.top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_feedback));
        // run returns the top activity after 300 ms. The cast fails with ClassCastException if the
        // feedback screen is not on top.
        return (FeedbackActivity) app.run(300);
    }

    private String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Types text and reporter, presses Send and returns the dialog that follows. */
    private AlertDialog send(Activity a, String text, String reporter) {
        ((EditText) a.findViewById(R.id.editTextFeedback)).setText(text);
        ((EditText) a.findViewById(R.id.editTextReporter)).setText(reporter);
        a.findViewById(R.id.buttonSendFeedback).performClick();
        app.run(1000);
        // The dialog returned is the one shown most recently, which is the one the send just
        // raised.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void feedbackIsPostedAndTheAnswerShown() {
        app.startApp();
        FeedbackActivity feedback = openFeedback();
        AlertDialog answer = send(feedback, "Dosis 0,5 mg → 1 mg prüfen", "Max Muster");
        assertEquals("Vielen Dank, Ihr Feedback wurde gesendet.", message(answer));
        Map<String, String> form = server.received.get(0);
        assertEquals("Dosis 0,5 mg → 1 mg prüfen", form.get("text"));
        assertEquals("Max Muster", form.get("reporter"));
        // pageid names the screen the feedback was opened from, with "n/a" for the last viewed
        // page.
        assertEquals("StartActivity (last viewed page: n/a)", form.get("pageid"));
        assertEquals("1.0.0 (1) PRO", form.get("appver"));
        // The neutral button closes the answer and finishes the feedback screen once the looper is
        // idle.
        answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertTrue(feedback.isFinishing());
        // the reporter is kept for the next feedback, the sent text is not
        feedback = openFeedback();
        assertEquals("Max Muster", field(feedback, R.id.editTextReporter));
        assertEquals("", field(feedback, R.id.editTextFeedback));
    }

    @Test
    public void anEmptyTextIsRefusedAndAMissingReporterAskedFor() {
        FeedbackActivity feedback = openFeedback();
        // A text of blanks counts as empty, so the dialog refuses it and nothing is posted.
        assertEquals("Bitte geben Sie eine Nachricht ein.", message(send(feedback, "  ", "Max")));
        assertTrue(server.received.isEmpty());
        // With an empty reporter, the app asks before posting anything.
        AlertDialog ask = send(feedback, "Gut", "");
        assertEquals("Ohne E-Mail-Adresse können wir nicht antworten. Möchten Sie eine E-Mail-Adresse angeben?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Ja": back to the address field
        AppDriver.idle();
        assertTrue(feedback.findViewById(R.id.editTextReporter).isFocused());
        assertTrue(server.received.isEmpty());
        send(feedback, "Gut", "").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Nein": sent without
        app.run(1000);
        assertEquals("Gut", server.received.get(0).get("text"));
        // When no reporter is given, the form has no reporter field, not an empty one.
        assertFalse(server.received.get(0).containsKey("reporter"));
    }

    @Test
    public void anUnsentTextIsKeptOnTheDevice() {
        // With the server stopped before the send, the post fails.
        server.stop();
        FeedbackActivity feedback = openFeedback();
        assertTrue(message(send(feedback, "Bitte Glossar erweitern", "Max")).startsWith("Ihr Feedback konnte nicht gesendet werden und wurde vorerst auf ihrem Gerät gespeichert."));
        // When the screen is closed and opened again, the unsent text is still in the field.
        feedback.finish();
        assertEquals("Bitte Glossar erweitern", field(openFeedback(), R.id.editTextFeedback));
    }

    @Test
    public void aFeedbackLinkWithoutReferenceOpensTheForm() {
        app.start("notfallfibel://special/feedback");
        // A link arriving at a cold start goes through the load screen. The agreement is accepted
        // there before the form opens, and the form is given up to 20 s.
        app.runUntil(LoadScreenActivity.class, 2000);
        app.agree();
        FeedbackActivity feedback = app.runUntil(FeedbackActivity.class, 20000);
        assertNotNull(feedback);
        send(feedback, "Link geht", "Max");
        // Without a ref, the link sends "???" as its pageid.
        assertEquals("???", server.received.get(0).get("pageid"));
    }
}
