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
        AppDriver app = open("notfallfibel://entity/drug_adrenalin");
        tapLink(app, "0,01 mg/kg");
        System.out.println("TOP2 " + app.top() + " " + app.texts());
    }

    /** Starts the app with a link, accepts the agreement and runs until the entry is shown. */
    static AppDriver open(String link) {
        AppDriver app = new AppDriver();
        app.start(link);
        for (int i = 0; i < 100 && !(app.top() instanceof DetailActivity); i++) { app.run(200); app.agree(); }
        app.run(500);
        return app;
    }

    /** Taps the first link whose text holds the given text, as a touch on it would. */
    static void tapLink(AppDriver app, String text) {
        View v = find(app.top().getWindow().getDecorView(), text, true);
        Spanned s = (Spanned) ((TextView) v).getText();
        int at = s.toString().indexOf(text);
        s.getSpans(at, at + text.length(), ClickableSpan.class)[0].onClick(v);
        app.run(500);
    }

    /** Taps the view showing the given text (its first clickable ancestor takes the touch). */
    static void tap(AppDriver app, String text) {
        View v = find(app.top().getWindow().getDecorView(), text, false);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        app.run(300);
    }

    /** The texts an activity shows, top to bottom. */
    static java.util.List<String> texts(Activity a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, java.util.List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static View find(View v, String text, boolean part) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (part ? t.contains(text) && ((TextView) v).getText() instanceof Spanned : t.equals(text)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, part);
                if (f != null) return f;
            }
        return null;
    }
}
