/*
 * Opens the gestation calculator by its link and sets the expected date 10 days ahead. It checks
 * the week shown, then opens the calculator again to see the date kept. 40+0 is 280 days, and 280
 * − 10 = 270 days, which is 38 weeks and 4 days, so 38+4.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gestation week calculator: week of pregnancy = 40+0 + (today - expected date), the dates kept for the next visit. */
@RunWith(RobolectricTestRunner.class)
public class GestationCalcTest {
    @Test
    public void expectedDateGivesWeekAndIsKept() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/calc_gestation");
        // With no date set yet, the calculator shows 40+0.
        assertTrue(app.texts().toString(), app.texts().contains("Gestationsalter:\n40+0 SSW"));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 10);                           // 10 days before term: 38+4
        ((DatePicker) app.top().findViewById(R.id.datePickerExpected))
                .updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        // The date picker change reaches the result after 500 ms of looper time.
        app.run(500);
        List<String> t = app.texts();
        // The text right after the result is the note for pregnancies beyond 24+0.
        assertTrue(t.toString(), t.contains("Gestationsalter:\n38+4 SSW") && t.get(t.indexOf("Gestationsalter:\n38+4 SSW") + 1)
                .startsWith("> 24+0 SSW:\n\nDas Kind kann außerhalb des Mutterleibs lebensfähig sein."));

        // A fresh open of the same link shows the stored date's result.
        DosageCalcTest.open(app, "notfallfibel://entity/calc_gestation");
        assertTrue(app.texts().contains("Gestationsalter:\n38+4 SSW"));
    }
}
