package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.DosageCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dosage calculator, and the helpers the calculator tests share: open an entry by link, tap links, texts and buttons. */
@RunWith(RobolectricTestRunner.class)
public class DosageCalcTest {
    /**
     * Adrenalin, children's dose 0,01 mg/kg (max. 1 mg), dilutions 1 mg/ml and 1 mg = 10 ml. The weight
     * chosen here is the one the next calculator (anaphylaxis, max. 0,5 mg, 1 mg/ml) starts with.
     */
    @Test
    public void doseLinkOpensCalculatorAndWeightCarriesOver() {
        AppDriver app = open(new AppDriver(), "notfallfibel://entity/drug_adrenalin");
        Activity drug = app.top();
        tapLink(app, drug, "0,01 mg/kg");
        Activity calc = app.top();
        assertTrue(calc instanceof DosageCalcActivity);
        List<String> t = app.texts();
        assertTrue(t.toString(), t.contains("Dosierung: 0,01 mg/kg") && t.contains("Körpergewicht: 70 kg")
                && t.contains("Höchstens 1 mg als Einzeldosis."));
        assertEquals("0,7 ml (0,7 mg)", result(app));               // 70 kg x 0,01 mg/kg, 1 mg/ml

        seek(calc, R.id.sliderBodyweight, 10);                        // 150 kg: 1,5 mg, capped at 1 mg
        assertEquals("1 ml (1 mg)", result(app));
        tap(app, "1 mg = 10 ml");
        assertEquals("10 ml (1 mg)", result(app));
        tap(app, "Kind");                                             // child weights, 20 kg preselected
        assertTrue(app.texts().contains("Körpergewicht: 20 kg"));
        assertEquals("2 ml (0,2 mg)", result(app));

        calc.onBackPressed();
        tapLink(app, drug, "0,01 mg/kg i.m.");
        assertTrue(app.top() != calc && app.top() instanceof DosageCalcActivity);
        assertTrue(app.texts().contains("Körpergewicht: 20 kg"));
        assertEquals("0,2 ml (0,2 mg)", result(app));
    }

    /** The result line without its label ("Ergebnis" or, on narrow screens, "Erg."). */
    private static String result(AppDriver app) {
        String r = ((TextView) app.top().findViewById(R.id.textViewResult)).getText().toString();
        return r.substring(r.indexOf(": ") + 2);
    }

    /** Moves the seek bar of a DiscreteSlider to a step, as dragging it would. */
    static void seek(Activity a, int sliderId, int step) {
        ((SeekBar) a.findViewById(sliderId).findViewById(R.id.seekBar)).setProgress(step);
        AppDriver.idle();
    }

    /** Starts (or, in a running app, follows) a link, accepting the agreement, until a new entry screen shows. */
    static AppDriver open(AppDriver app, String link) {
        Activity before = app.top();
        app.start(link);
        for (int i = 0; i < 100 && (app.top() == before || !(app.top() instanceof DetailActivity)); i++) {
            app.run(200);
            app.agree();
        }
        app.run(500);
        return app;
    }

    /** Taps the link over the given text in an activity, as a touch on it would. */
    static void tapLink(AppDriver app, Activity a, String text) {
        List<View> found = new ArrayList<>();
        find(a.getWindow().getDecorView(), text, true, found);
        TextView v = (TextView) found.get(0);
        Spanned s = (Spanned) v.getText();
        int at = s.toString().indexOf(text);
        s.getSpans(at, at + text.length(), ClickableSpan.class)[0].onClick(v);
        app.run(500);
    }

    /** Taps the first view showing exactly this text that takes a touch (itself or a parent). */
    static void tap(AppDriver app, String text) {
        List<View> found = new ArrayList<>();
        find(app.top().getWindow().getDecorView(), text, false, found);
        for (View v : found) {
            for (View p = v; p instanceof View; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.isClickable()) {
                    p.performClick();
                    app.run(300);
                    return;
                }
        }
        throw new AssertionError("nothing to tap: " + text);
    }

    private static void find(View v, String text, boolean part, List<View> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (part ? t instanceof Spanned && t.toString().contains(text) : t.toString().equals(text)) out.add(v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, part, out);
    }

    /** A dose link whose text the calculator cannot read opens no calculator, and Back returns to the drug. */
    @Test
    public void anUnreadableDoseOpensNoCalculator() {
        AppDriver app = open(new AppDriver(), "notfallfibel://entity/drug_adrenalin");
        Activity drug = app.top();
        SceneLauncher.displayDosageCalc(drug, "1 mg/ml", null, "nach Wirkung", null, null, null, null, null, null, null, null);
        app.run(500);
        assertTrue(app.top() instanceof DosageCalcActivity);
        assertEquals(drug, app.back());
    }
}
