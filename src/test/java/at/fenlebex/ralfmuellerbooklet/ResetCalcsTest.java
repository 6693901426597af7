/*
 * Puts values into two calculators, follows the reset link on the help page, and checks that both
 * show their starting values again. All screens are opened through DosageCalcTest's static helpers
 * with notfallfibel entity URIs, sharing one AppDriver. The tap on the link is simulated by
 * calling the help WebView's client shouldOverrideUrlLoading, after checking that the loaded HTML
 * contains the link.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help page's link notfallfibel://run/resetcalcs clears the session and the calculators' kept values. */
@RunWith(RobolectricTestRunner.class)
public class ResetCalcsTest {
    @Test
    public void helpLinkResetsCalculators() {
        AppDriver app = DosageCalcTest.open(new AppDriver(), "notfallfibel://entity/drug_adrenalin");
        DosageCalcTest.tapLink(app, app.top(), "0,01 mg/kg");
        // Kind sets the body weight to 20 kg, which differs from the 70 kg expected after the
        // reset.
        DosageCalcTest.tap(app, "Kind");
        assertTrue(app.texts().contains("Körpergewicht: 20 kg"));
        DosageCalcTest.open(app, "notfallfibel://entity/calc_gestation");
        // A due date 10 days ahead gives 280 − 10 = 270 days, so the age reads 38+4 weeks instead
        // of the 40+0 expected after the reset.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 10);
        ((DatePicker) app.top().findViewById(R.id.datePickerExpected))
                .updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        app.run(500);
        assertTrue(app.texts().contains("Gestationsalter:\n38+4 SSW"));

        DosageCalcTest.open(app, "notfallfibel://entity/help");
        // The help page's WebView is found by searching the whole window's view tree.
        WebView help = webView(app.top().getWindow().getDecorView());
        String link = "notfallfibel://run/resetcalcs";
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("<a href=\"" + link + "\">Alle Rechner zurücksetzen</a>"));
        shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, link);   // the tap on the link
        app.run(500);

        DosageCalcTest.open(app, "notfallfibel://entity/calc_gestation");
        assertTrue(app.texts().toString(), app.texts().contains("Gestationsalter:\n40+0 SSW"));
        DosageCalcTest.open(app, "notfallfibel://entity/drug_adrenalin");
        DosageCalcTest.tapLink(app, app.top(), "0,01 mg/kg");
        assertTrue(app.texts().toString(), app.texts().contains("Körpergewicht: 70 kg"));
    }

    /**
     * A depth-first search that returns the first WebView in child order, or null when the tree
     * has none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
