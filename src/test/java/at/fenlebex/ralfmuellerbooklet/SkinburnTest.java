/*
 * Opens the burns calculator, marks body parts by clicking its image buttons, then swipes its
 * ViewPager to the results page and checks the shown age, weight, fluid volume and score, first
 * for the default adult and again after switching to the child age class.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The burns calculator: rule of nines by age class, fluids = kg x 2 ml x %, score = age + %. */
@RunWith(RobolectricTestRunner.class)
public class SkinburnTest {
    @Test
    public void burnedPartsGivePercentageFluidsAndScore() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/calc_skinburn");
        Activity a = app.top();
        for (int id : new int[] {R.id.imageButtonHead, R.id.imageButtonBody, R.id.imageButtonBody, R.id.imageButtonRightleg})
            a.findViewById(id).performClick();                        // adult: 9 + 36 (front and back) + 18
        assertTrue(app.texts().contains("63 %"));
        swipeTo(app, 2);
        List<String> t = app.texts();
        // Adult trace: 70 kg × 2 ml × 63 = 8820 ml, and 40 + 63 = 103 points.
        assertTrue(t.toString(), t.contains("Alter: 40 Jahre") && t.contains("Körpergewicht: 70 kg")
                && t.contains("Ergebnis: 8820 ml") && t.contains("Baux-Index") && t.contains("Ergebnis: 103 Punkte")
                && t.contains("Berechnet für 63 Prozent verbrannte Fläche"));

        swipeTo(app, 1);
        DosageCalcTest.tap(app, "Kind\n1-9 Jahre");                  // child: 16 + 32 + 16, weights from 20 kg
        assertTrue(app.texts().contains("64 %"));
        swipeTo(app, 2);
        t = app.texts();
        // The age stays 40 in the child class, so 20 kg × 2 ml × 64 = 2560 ml and 40 + 64 = 104
        // points.
        assertTrue(t.toString(), t.contains("Körpergewicht: 20 kg") && t.contains("Ergebnis: 2560 ml")
                && t.contains("Ergebnis: 104 Punkte"));
    }

    private static void swipeTo(AppDriver app, int page) {
        ((ViewPager) app.top().findViewById(R.id.viewPagerSkinburn)).setCurrentItem(page);
        // setCurrentItem only starts the page change; running the app for 300 ms lets it finish
        // before texts are read.
        app.run(300);
    }
}
