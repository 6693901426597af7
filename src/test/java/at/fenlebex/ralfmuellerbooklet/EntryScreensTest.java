package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.model.Dosage;
import at.fenlebex.ralfmuellerbooklet.ui.activities.CustomCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.DosageCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The entry screens (drug, document, algorithm, glossary term), opened by their links. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    /**
     * JUnit builds a new test instance for every test method, so each test drives its own
     * AppDriver.
     */
    private final AppDriver app = new AppDriver();

    /** Starts the app with a link as a home-screen shortcut would, accepts the agreement and runs until the entry is shown. */
    static Activity open(AppDriver app, String link) {
        app.start(link);
        // Runs at most 150 rounds of 200 ms of simulated time, calling agree() in each round. The
        // loop stops as soon as a DetailActivity is on top. If none appears, whatever activity is
        // on top after the last round is returned.
        for (int i = 0; i < 150 && !(app.top() instanceof DetailActivity); i++) { app.run(200); app.agree(); }
        // Gives the entry a further 500 ms after it comes on top, before the tests read it.
        app.run(500);
        return app.top();
    }

    /** The shown text view whose text contains the given text. */
    static TextView find(View v, String text) {
        // isShown is false if this view or any ancestor is not visible, so a whole hidden subtree
        // is skipped at once.
        if (!v.isShown()) return null;
        // This is a contains match, and the search is depth-first, so the first matching view in
        // tree order wins. A short text such as "Keine Reaktion" can therefore match a longer
        // line.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Searches the whole decor view of the activity currently on top.
     */
    static TextView find(AppDriver app, String text) {
        return find(app.top().getWindow().getDecorView(), text);
    }

    /** Follows the link on the given text of a view, as a tap on it does (LinkMovementMethod calls onClick). */
    static void followLink(AppDriver app, String text) {
        // Finds the first ClickableSpan covering the first occurrence of the text and calls its
        // onClick directly, the same call LinkMovementMethod makes on a tap. The 1500 ms run
        // afterwards lets any started activity come on top.
        TextView v = find(app, text);
        Spanned s = (Spanned) v.getText();
        int at = s.toString().indexOf(text);
        s.getSpans(at, at + text.length(), ClickableSpan.class)[0].onClick(v);
        app.run(1500);
    }

    /**
     * The coordinates are relative to the view. A DOWN at time t and an UP at t+50 ms at the same
     * point make a single tap.
     */
    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Collects every WebView in the tree depth-first into out, including hidden ones (unlike
     * find), so the pages of all tabs are counted.
     */
    static List<WebView> webViews(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call, as recorded by Robolectric's WebView
     * shadow.
     */
    static String html(WebView wv) {
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void drugShowsOnePagePerIndicationGroupAndADoseOpensTheCalculator() {
        // The title and texts come from the drug_adrenalin entry. The first indication group is on
        // page 1 of 2.
        Activity drug = open(app, "notfallfibel://entity/drug_adrenalin");
        assertEquals("Adrenalin", drug.getTitle().toString());
        List<String> texts = app.texts();
        assertTrue(texts.contains("Adrenalin\nEpinephrin\nSuprarenin®\n\nKatecholamin\nAmpulle 1 mg/1 ml\n1 mg auf 10 ml NaCl 0,9 % verdünnt"));
        assertTrue(texts.contains("Indikationen Seite 1/2"));
        assertTrue(texts.contains("Reanimation\nKreislaufstillstand (VF/pVT, PEA, Asystolie)"));
        assertTrue(texts.contains("Erwachsene: 1 mg i.v./i.o. alle 3–5 min\nKinder: 0,01 mg/kg i.v./i.o. alle 3–5 min"));
        assertTrue(texts.contains("Bei vitaler Indikation keine absoluten Kontraindikationen\nVorsicht bei Tachykardie und koronarer Herzkrankheit"));
        assertTrue(texts.contains("Nicht mit Natriumbicarbonat über denselben Zugang geben (Inaktivierung).\nLichtempfindlich: Ampullen im Karton lagern."));
        // The "more" hint stands beside the first page only.
        assertEquals(1, texts.stream().filter("›"::equals).count());

        // A tap on the right of the tab strip turns to the second indication group.
        ViewPager pager = drug.findViewById(R.id.viewPagerIndosSection);
        View strip = drug.findViewById(R.id.pagerTitleStrip);
        // Taps 5 px in from the strip's right edge, at half its height.
        touch(strip, strip.getWidth() - 5, strip.getHeight() / 2f);
        app.run(300);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(app.texts().contains("Anaphylaxie"));

        // "0,5 mg" is a dose on the second page, which is only shown once the pager has turned.
        followLink(app, "0,5 mg");
        assertTrue(app.top() instanceof DosageCalcActivity);
        // The dosage calculator receives the dose as a Dosage parcelable under the extra "data".
        Dosage dose = app.top().getIntent().getParcelableExtra("data");
        assertEquals("0,5 mg", dose.dosage);
        assertEquals("1 mg/ml", dose.dilutions);
    }

    @Test
    public void documentShowsOneTabPerSourceAndItsLinksLeaveAsViewIntents() {
        // The document has two sources, and each gets its own tab and WebView in viewPagerWebView.
        Activity doc = open(app, "notfallfibel://entity/doc_atemweg");
        assertEquals("Atemwegsmanagement", doc.getTitle().toString());
        assertTrue(app.texts().containsAll(List.of("Übersicht", "Checkliste")));
        List<WebView> pages = webViews(doc.findViewById(R.id.viewPagerWebView), new ArrayList<>());
        assertEquals(2, pages.size());
        // This base URL lets relative references in the HTML resolve under assets/docs/.
        assertEquals("file:///android_asset/docs/", shadowOf(pages.get(0)).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html(pages.get(0)).contains("<h2>Atemwegsmanagement</h2>"));
        assertTrue(html(pages.get(1)).contains("<h2>Checkliste Atemwegsverlegung</h2>"));

        // The document's link goes out under the version's own scheme and comes back in to the algorithm.
        assertTrue(shadowOf(pages.get(0)).getWebViewClient().shouldOverrideUrlLoading(pages.get(0), "notfallfibel://entity/algo_reanimation"));
        // peekNextStartedActivity reads the intent the client started without removing it from the
        // queue.
        assertEquals("notfallfibel2014://entity/algo_reanimation",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getDataString());
        // After 2000 ms the intent has been handled and the algorithm screen is on top.
        app.run(2000);
        assertEquals("Reanimation Erwachsene", app.top().getTitle().toString());
    }

    @Test
    public void algorithmStepsThroughAChoiceAndBack() {
        Activity algo = open(app, "notfallfibel://entity/algo_reanimation");
        // Each step's colour is checked through the name of the drawable resource its background
        // came from.
        assertEquals("algobg_red", background(find(app, "Keine Reaktion, keine normale Atmung")));
        assertEquals("algobg_blue", background(find(app, "Notruf absetzen")));
        assertEquals("algobg_red", background(find(app, "Schockbarer Rhythmus (VF/pVT)")));
        assertEquals("algobg_blue", background(find(app, "Nicht schockbarer Rhythmus")));
        // Steps below a choice are not shown until that choice is made.
        assertNull(find(app, "1 Schock"));

        // Index 0 is the first prompt in tree order, the branch under "Schockbarer Rhythmus". This
        // choice hides the earlier steps and the other branch.
        continueAt(app, 0);
        assertNull(find(app, "Keine Reaktion"));
        assertNull(find(app, "Nicht schockbarer Rhythmus"));
        assertTrue(app.texts().containsAll(List.of("Berühren, um zum Beginn zurückzukehren", "Schockbarer Rhythmus (VF/pVT)")));
        assertEquals("algobg_yellow", background(find(app, "1 Schock, danach sofort CPR für 2 min\nAdrenalin 1 mg nach dem 3. Schock")));
        assertEquals("algobg_green", background(find(app, "Reversible Ursachen (4 H, HITS) suchen und behandeln")));

        // Tapping the return prompt restores the first screen, and the chosen branch's steps
        // disappear again.
        find(app, "Berühren, um zum Beginn zurückzukehren").performClick();
        assertTrue(app.texts().contains("Keine Reaktion, keine normale Atmung"));
        assertNull(find(app, "1 Schock"));

        // Back goes back one step, and at the start it leaves the algorithm.
        continueAt(app, 1);
        assertTrue(app.texts().contains("CPR für 2 min\nAdrenalin 1 mg so früh wie möglich"));
        // The first back press undoes only the choice, so the activity stays open.
        algo.onBackPressed();
        assertTrue(app.texts().contains("Keine Reaktion, keine normale Atmung"));
        assertFalse(algo.isFinishing());
        algo.onBackPressed();
        assertTrue(algo.isFinishing());
    }

    /**
     * findViewsWithText collects the views whose text contains the prompt, in view-tree order.
     * choice then selects the branch by that order.
     */
    static void continueAt(AppDriver app, int choice) {
        ArrayList<View> prompts = new ArrayList<>();
        app.top().getWindow().getDecorView().findViewsWithText(prompts, "Berühren, um hier fortzusetzen", View.FIND_VIEWS_WITH_TEXT);
        prompts.get(choice).performClick();
    }

    /**
     * Maps the background drawable back to the id of the resource it was created from, then to the
     * entry name, for example "algobg_red".
     */
    private static String background(View v) {
        return v.getResources().getResourceEntryName(shadowOf(v.getBackground()).getCreatedFromResId());
    }

    @Test
    public void glossaryTermShowsSynonymsDefinitionAndReferences() {
        open(app, "notfallfibel://entity/glos_reanimation");
        List<String> texts = app.texts();
        // Several synonyms are shown under the "Synonyme" heading, one per line.
        assertTrue(texts.contains("Synonyme\nReanimation\nHerz-Lungen-Wiederbelebung"));
        // CPR is an index abbreviation and not listed.
        assertTrue(texts.contains("Abk.: HLW"));
        assertTrue(texts.contains("Maßnahmen zur Wiederherstellung des Kreislaufs bei Kreislaufstillstand: Thoraxkompressionen, Beatmung und, wenn angezeigt, Defibrillation."));
        // Highlighted references stand on top with the indications link, the others below "Siehe auch".
        assertEquals(List.of("Indikationen anzeigen", "Algorithmus Reanimation"), texts.subList(texts.indexOf("Indikationen anzeigen"), texts.indexOf("Indikationen anzeigen") + 2));
        assertEquals(List.of("Siehe auch", "Adrenalin"), texts.subList(texts.indexOf("Siehe auch"), texts.indexOf("Siehe auch") + 2));

        // A reference row opens its own entry.
        find(app, "Adrenalin").performClick();
        app.run(2000);
        assertEquals("Adrenalin", app.top().getTitle().toString());

        // The entry is opened again by its link because the Adrenalin screen is now on top.
        app.start("notfallfibel://entity/glos_reanimation");
        app.run(2000);
        find(app, "Indikationen anzeigen").performClick();
        app.run(2000);
        // "Indikationen anzeigen" leads to MainActivity, and its first text is the term's
        // indication.
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("Reanimation", app.texts().get(0));
    }

    @Test
    public void referrerPicksThePageAndTheDefinitionComesFromTextOrAsset() {
        // The ref query names an indication group by title. The drug opens on that group's page,
        // index 1.
        open(app, "notfallfibel://entity/drug_adrenalin?ref={grouptype:indication}{cattitle:Anaphylaxie}");
        assertEquals(1, ((ViewPager) app.top().findViewById(R.id.viewPagerIndosSection)).getCurrentItem());
        // For a document, the same indication ref selects the second tab.
        app.start("notfallfibel://entity/doc_atemweg?ref={grouptype:indication}{cattitle:Atemwegsverlegung}");
        app.run(2000);
        assertEquals(1, ((ViewPager) app.top().findViewById(R.id.viewPagerWebView)).getCurrentItem());
        // A {cat:…} ref names the source file directly and selects the same tab.
        app.start("notfallfibel://entity/doc_atemweg?ref={cat:atemweg_checkliste.html}");
        app.run(2000);
        assertEquals(1, ((ViewPager) app.top().findViewById(R.id.viewPagerWebView)).getCurrentItem());

        // A custom dose opens the formula calculator instead of the dosage calculator.
        app.start("notfallfibel://entity/drug_midazolam");
        app.run(2000);
        // "0,2 mg/kg" is a custom dose of midazolam.
        followLink(app, "0,2 mg/kg");
        assertTrue(app.top() instanceof CustomCalcActivity);

        // One synonym stands alone, without heading and without abbreviations.
        app.start("notfallfibel://entity/glos_asystolie");
        app.run(2000);
        // A single synonym is the whole text of textViewSynonyms.
        assertEquals("Asystolie", ((TextView) app.top().findViewById(R.id.textViewSynonyms)).getText().toString());
        assertFalse(app.top().findViewById(R.id.textViewAbbrevs).isShown());
        // A definition from assets/defs/ is shown as HTML in the web view.
        app.start("notfallfibel://entity/glos_anaphylaxie");
        app.run(2000);
        // This entry's definition is the asset file, so the web view is shown and the text view is
        // hidden.
        WebView definition = app.top().findViewById(R.id.webViewDefinition);
        assertTrue(definition.isShown());
        assertFalse(app.top().findViewById(R.id.textViewDefinition).isShown());
        assertEquals("file:///android_asset/defs/", shadowOf(definition).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html(definition).contains("<p>Wichtigstes Medikament ist Adrenalin i.m.</p>"));
        // A link in it that no app on the phone opens is not followed, and the entry stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Still returns true, so the failed start neither loads the link in the web view nor
        // finishes the activity.
        assertTrue(shadowOf(definition).getWebViewClient().shouldOverrideUrlLoading(definition, "mailto:info@example.org"));
        assertFalse(app.top().isFinishing());
    }

    /** Recreated from its saved state, the algorithm keeps the steps taken since when it is left and opened again. */
    @Test
    public void algorithmKeepsLaterStepsAfterRecreation() {
        Activity algo = open(app, "notfallfibel://entity/algo_reanimation");
        continueAt(app, 0);
        // Reads the shadow's private controller field so the test can drive this activity's
        // lifecycle itself.
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(algo), "controller");
        // recreate() builds a new activity from the saved state. get() returns that new activity,
        // and from here on the test reads its decor view.
        View screen = c.recreate().get().getWindow().getDecorView();
        app.run(500);
        // The branch chosen before recreation is shown again.
        assertTrue(find(screen, "1 Schock, danach sofort CPR für 2 min") != null);
        find(screen, "Berühren, um zum Beginn zurückzukehren").performClick();
        assertNull(find(screen, "Berühren, um zum Beginn zurückzukehren"));

        // Leaving and returning runs pause, stop, restart and resume without another recreation.
        c.pause().stop().restart().resume();
        app.run(500);
        // The step back to the start, taken after recreation, survives the return instead of the
        // saved branch coming back.
        assertTrue(find(screen, "Keine Reaktion, keine normale Atmung") != null);
        assertNull(find(screen, "Berühren, um zum Beginn zurückzukehren"));
    }
}
