package at.fenlebex.ralfmuellerbooklet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    @Test
    public void explore() {
        AppDriver app = DosageCalcTest.open("notfallfibel://entity/score_apgar");
        for (String o : new String[] {"Ganz rosig", "Über 100/min", "Grimassieren", "Geringe Beugung"}) {
            DosageCalcTest.tap(app, o);
            System.out.println("A " + app.texts());
        }
        DosageCalcTest.tap(app, "Keine");
        System.out.println("A " + app.texts());
        app = DosageCalcTest.open("notfallfibel://entity/score_gcs");
        DosageCalcTest.tap(app, "Kleinkind");
        System.out.println("G " + app.texts());
        for (String o : new String[] {"Auf Schmerzreiz", "Schreien, untröstbar", "Beugesynergismen"}) {
            DosageCalcTest.tap(app, o);
            System.out.println("G " + app.texts());
        }
    }
}
