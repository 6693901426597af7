package at.fenlebex.ralfmuellerbooklet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.CustomChildGuidelinesSelectionActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChildGuidelinesTest {
    @Test
    public void explore() {
        AppDriver app = DosageCalcTest.open("notfallfibel://entity/child_guidelines");
        Activity table = app.top();
        ActivityController<?> tc = ReflectionHelpers.getField(shadowOf(table), "controller");
        DosageCalcTest.tap(app, "Verstanden");
        System.out.println("C0 " + app.texts());
        table.findViewById(R.id.buttonChangeSelection).performClick();
        Intent request = shadowOf(table).peekNextStartedActivityForResult().intent;
        app.run(300);
        Activity sel = app.top();
        System.out.println("S " + sel + " " + app.texts());
        tc.pause().stop();
        DosageCalcTest.tap(app, "Sgl.");
        System.out.println("S2 " + app.texts());
        DosageCalcTest.tap(app, "OK");
        System.out.println("S3 " + sel.isFinishing() + " " + shadowOf(sel).getResultCode());
        tc.restart();
        shadowOf(table).receiveResult(request, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        tc.resume().postResume();
        app.run(1000);
        System.out.println("C1 " + DosageCalcTest.texts(table));
    }
}
