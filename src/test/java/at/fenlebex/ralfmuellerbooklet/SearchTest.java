package at.fenlebex.ralfmuellerbooklet;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(v.isShown()?"":"(h)").append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
    static void rows(Activity a) {
        ListView lv = a.findViewById(android.R.id.list);
        ListAdapter ad = lv.getAdapter();
        System.out.println("  rows=" + ad.getCount() + " empty=" + (lv.getEmptyView()==null?null:lv.getEmptyView().isShown()));
        for (int i = 0; i < ad.getCount(); i++) System.out.println("   " + i + ": " + texts(ad.getView(i, null, lv)));
    }
    @Test
    public void explore() {
        AppDriver app = new AppDriver();
        app.start(null);
        app.agree();
        StartActivity start = app.runUntil(StartActivity.class, 20000);
        app.run(1000);
        start.findViewById(R.id.buttonSearch).performClick();
        app.run(1500);
        Activity main = app.top();
        View src = main.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        System.out.println("SRC " + src + " shown=" + (src != null && src.isShown()));
        for (String q : new String[]{"Midaz", "Dormikum", "Krampf", "Benzo", "Adrennalin", "Epinephrin", "xyzxyz", "Ad"}) {
            ((TextView) src).setText(q);
            app.run(800);
            System.out.println("Q " + q + " top=" + app.top().getClass().getSimpleName());
            rows(app.top());
        }
        ((TextView) src).setText("Midaz");
        app.run(800);
        ListView lv = main.findViewById(android.R.id.list);
        TextView t = (TextView) ((ViewGroup) lv.getChildAt(0)).getChildAt(0);
        CharSequence cs = t.getText();
        if (cs instanceof Spanned) for (StyleSpan sp : ((Spanned) cs).getSpans(0, cs.length(), StyleSpan.class)) System.out.println("SPAN " + sp.getStyle() + " " + ((Spanned) cs).getSpanStart(sp) + "-" + ((Spanned) cs).getSpanEnd(sp));
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        app.run(1500);
        System.out.println("OPEN " + app.top() + " " + app.top().getTitle());
    }
}
