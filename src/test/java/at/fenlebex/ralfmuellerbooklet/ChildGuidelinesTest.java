/*
 * One test opens the children's table entry and checks its rows for the preset age and weight. It
 * then picks an infant at 10 kg in the selection screen. The driver does not pass results back, so
 * the test uses the table's own activity controller to move the table through stop, restart,
 * result and resume by hand.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.CustomChildGuidelinesSelectionActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The children's dosage table, evaluated for the chosen age and weight, per category page. */
@RunWith(RobolectricTestRunner.class)
public class ChildGuidelinesTest {
    @Test
    public void chosenAgeAndWeightGiveRows() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/child_guidelines");
        Activity table = app.top();
        List<String> t = app.texts();
        // 10 years, 29 kg: 0,29 mg = 2,9 ml; 4 J/kg = 116 J; tube 10/4 + 3,5 = 6 mm; mask under 30 kg: 2,5
        assertTrue(t.toString(), t.contains("Gewähltes Alter: 10 Jahre\nGewähltes Gewicht: 29 kg")
                && t.contains("0,29 mg = 2,9 ml") && t.contains("116 J") && t.contains("6 mm") && t.contains("2,5"));

        table.findViewById(R.id.buttonChangeSelection).performClick();
        // peek reads the request intent for the later result without taking it from the queue.
        Intent request = shadowOf(table).peekNextStartedActivityForResult().intent;
        app.run(300);
        Activity picker = app.top();
        assertTrue(picker instanceof CustomChildGuidelinesSelectionActivity);
        ActivityController<?> behind = ReflectionHelpers.getField(shadowOf(table), "controller");
        // Pausing and stopping the table matches the picker covering it.
        behind.pause().stop();
        DosageCalcTest.tap(app, "Sgl.");                              // infant: weights 3-12 kg
        // Step 7 of the weight slider is 10 kg for an infant.
        DosageCalcTest.seek(picker, R.id.sliderBodyweight, 7);        // 10 kg
        assertTrue(app.texts().contains("Körpergewicht: 10 kg"));
        DosageCalcTest.tap(app, "OK");

        behind.restart();
        // The result arrives after restart and before resume, as on a device.
        shadowOf(table).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        behind.resume().postResume();
        app.run(500);
        // The driver's top is still the picker, so the table's texts are read from the table
        // directly.
        t = AppDriver.texts(table);
        // 0,1 mg = 1 ml; 40 J; under 1 year: tube 3,0 mm; mask 10 to 20 kg: 2
        assertTrue(t.toString(), t.contains("Gewähltes Alter: SGL\nGewähltes Gewicht: 10 kg")
                && t.contains("0,1 mg = 1 ml") && t.contains("40 J") && t.contains("3,0 mm") && t.contains("2")
                && !t.contains("6 mm"));
    }
}
