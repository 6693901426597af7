package at.fenlebex.ralfmuellerbooklet;

import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCalcTest {
    @Test
    public void explore() throws Exception {
        for (String id : new String[] {"drug_midazolam", "score_apgar", "score_gcs", "calc_gestation", "calc_skinburn", "child_guidelines"}) {
        AppDriver app = new AppDriver();
        app.start("notfallfibel://entity/" + id);
        for (int i = 0; i < 100 && !(app.top() instanceof DetailActivity); i++) { app.run(200); app.agree(); }
        app.run(2000);
        System.out.println("TOP " + id + " " + app.top() + " " + app.texts());
        if (id.equals("drug_midazolam")) {
            DosageCalcTest.clickLink(app.top().getWindow().getDecorView(), "0,2 mg/kg");
            app.run(1000);
            System.out.println("TOP2 " + app.top() + " " + app.texts());
        }
        }
    }
}
