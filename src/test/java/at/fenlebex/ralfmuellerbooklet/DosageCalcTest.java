package at.fenlebex.ralfmuellerbooklet;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.DosageCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DosageCalcTest {
    @Test
    public void explore() {
        AppDriver app = new AppDriver();
        app.start("notfallfibel://entity/drug_adrenalin");
        for (int i = 0; i < 100 && !(app.top() instanceof DetailActivity); i++) { app.run(200); app.agree(); }
        app.run(1000);
        System.out.println("TOP " + app.top() + " " + app.texts());
        clickLink(app.top().getWindow().getDecorView(), "0,01 mg/kg");
        app.run(1000);
        System.out.println("TOP2 " + app.top() + " " + app.texts());
    }

    static boolean clickLink(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned s = (Spanned) ((TextView) v).getText();
            int at = s.toString().indexOf(text);
            if (at >= 0) for (ClickableSpan c : s.getSpans(at, at + text.length(), ClickableSpan.class)) {
                c.onClick(v);
                return true;
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickLink(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
