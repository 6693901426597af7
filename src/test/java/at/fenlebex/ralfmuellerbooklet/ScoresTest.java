/*
 * Opens the APGAR and GCS score screens through DosageCalcTest's helpers, taps one option per
 * block by its label, and reads all screen texts through app.texts(). The points noted beside each
 * tap add up to the asserted sum: 2+2+1+1+0 = 6 for APGAR and 2+2+3 = 7 for GCS.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** APGAR and GCS: one option per block, the sum and its rating. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    @Test
    public void apgarSumAndRating() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/score_apgar");
        DosageCalcTest.tap(app, "Ganz rosig");                       // 2
        assertTrue(app.texts().contains("?"));                        // not every block answered
        DosageCalcTest.tap(app, "Über 100/min");                     // 2
        DosageCalcTest.tap(app, "Grimassieren");                     // 1
        DosageCalcTest.tap(app, "Geringe Beugung");                  // 1
        DosageCalcTest.tap(app, "Keine");                            // 0 (breathing)
        List<String> t = app.texts();
        // The sum and its rating are both looked for among the texts. The list is printed on
        // failure.
        assertTrue(t.toString(), t.contains("6") && t.contains("Leichte NG-Depression"));
    }

    @Test
    public void gcsChildWordingSumAndRating() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/score_gcs");
        assertTrue(app.texts().contains("Auf Ansprache"));            // adult wording without a children's list
        // Kleinkind swaps in the children's wording for eye opening and verbal response.
        DosageCalcTest.tap(app, "Kleinkind");
        List<String> t = app.texts();
        assertTrue(t.toString(), t.contains("Auf Schreien") && t.contains("Plappern, Brabbeln"));
        assertFalse(t.contains("Auf Ansprache"));
        DosageCalcTest.tap(app, "Auf Schmerzreiz");                  // 2
        DosageCalcTest.tap(app, "Stöhnen");                          // 2
        DosageCalcTest.tap(app, "Beugesynergismen");                 // 3
        t = app.texts();
        // All three GCS blocks are answered here, so a number is shown, and 7 comes with its
        // rating.
        assertTrue(t.toString(), t.contains("7") && t.contains("Intubation erwägen"));
    }
}
