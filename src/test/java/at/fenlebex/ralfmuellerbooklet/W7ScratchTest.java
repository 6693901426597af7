package at.fenlebex.ralfmuellerbooklet;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class W7ScratchTest {
    AppDriver app = new AppDriver();

    Activity open(String id) {
        long t0 = System.currentTimeMillis();
        app.start("notfallfibel://entity/" + id);
        for (int i = 0; i < 100 && !(app.top() instanceof DetailActivity); i++) { app.run(200); app.agree(); }
        app.run(500);
        System.out.println("DBGW7 open " + id + " " + (System.currentTimeMillis() - t0));
        return app.top();
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tapText(TextView tv, String part) {
        int off = tv.getText().toString().indexOf(part) + part.length() / 2;
        Layout l = tv.getLayout();
        int line = l.getLineForOffset(off);
        touch(tv, l.getPrimaryHorizontal(off) + tv.getTotalPaddingLeft(), (l.getLineTop(line) + l.getLineBottom(line)) / 2f + tv.getTotalPaddingTop());
    }

    static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    TextView find(String text) { return find(app.top().getWindow().getDecorView(), text); }

    static android.text.style.ClickableSpan span(TextView tv, String part) {
        android.text.Spanned s = (android.text.Spanned) tv.getText();
        int at = s.toString().indexOf(part);
        return s.getSpans(at, at + part.length(), android.text.style.ClickableSpan.class)[0];
    }

    @Test
    public void explore() throws Exception {
        Activity d = open("drug_adrenalin");
        android.support.v4.view.ViewPager vp = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.viewPagerIndosSection);
        View strip = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.pagerTitleStrip);
        System.out.println("DBGW7 vp " + vp.getCurrentItem() + " strip " + strip.getWidth() + "x" + strip.getHeight() + " shown=" + strip.isShown() + " texts " + app.texts());
        touch(strip, strip.getWidth() - 5, strip.getHeight() / 2f);
        app.run(500);
        System.out.println("DBGW7 vp after " + vp.getCurrentItem() + " texts " + app.texts());
        TextView dos = find("Erwachsene: 0,5 mg");
        span(dos, "0,5 mg").onClick(dos);
        app.run(1000);
        Activity calc = app.top();
        at.fenlebex.ralfmuellerbooklet.model.Dosage data = calc.getIntent().getParcelableExtra("data");
        System.out.println("DBGW7 calc " + calc + " " + data + " / " + data.frequency + " / " + data.form + " / " + data.route + " / " + data.duration + " / " + data.dose);
        System.out.println("DBGW7 calc texts " + app.texts());
        // popup
        d.onBackPressed(); app.run(300);
        app.start("notfallfibel://entity/drug_adrenalin"); app.run(2000);
        d = app.top();
        dos = find("Erwachsene: 1 mg");
        touch(dos, 5, 5);
        app.run(1000);
        System.out.println("DBGW7 popup " + app.top() + " " + app.texts());
        TextView item = find("0,01 mg/kg");
        item.performClick();
        app.run(1000);
        data = app.top().getIntent().getParcelableExtra("data");
        System.out.println("DBGW7 popup->" + app.top() + " " + (data == null ? null : data.frequency));
    }
}
