package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertTrue;

import at.fenlebex.ralfmuellerbooklet.ui.activities.CustomCalcActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formula calculator: Midazolam nasal, formula 0.2*x over a weight slider of 5-60 kg, result limited to 1-10 mg. */
@RunWith(RobolectricTestRunner.class)
public class CustomCalcTest {
    @Test
    public void formulaLinkOpensCalculator() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/drug_midazolam");
        DosageCalcTest.tapLink(app, app.top(), "0,2 mg/kg");
        assertTrue(app.top() instanceof CustomCalcActivity);
        List<String> t = app.texts();
        // midpoint 32,5 kg x 0,2 = 6,5 mg; the reference shows under the result
        assertTrue(t.toString(), t.contains("Midazolam nasal 0,2 mg/kg") && t.contains("Körpergewicht: 32,5 kg")
                && t.contains("Ergebnis: 6,5 mg") && t.contains("Höchstens 10 mg, auf beide Nasenlöcher verteilen."));
        DosageCalcTest.tap(app, "60 kg");                            // 12 mg, limited to 10 mg
        t = app.texts();
        assertTrue(t.toString(), t.contains("Körpergewicht: 60 kg") && t.contains("Ergebnis: 10 mg"));
    }
}
