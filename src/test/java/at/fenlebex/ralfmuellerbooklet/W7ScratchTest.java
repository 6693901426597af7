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

    static String bg(View v) {
        android.graphics.drawable.Drawable d = v.getBackground();
        return d == null ? "-" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getCreatedFromResId() == 0 ? d : v.getResources().getResourceEntryName(org.robolectric.Shadows.shadowOf(d).getCreatedFromResId()));
    }
    void dumpAlgo(Activity a) {
        ViewGroup w = a.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.algoWrapper);
        dump(w, "");
    }
    void dump(View v, String ind) {
        String t = v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("DBGW7 " + ind + v.getClass().getSimpleName() + " " + t.replace("\n", "|") + " bg=" + bg(v) + (v.hasOnClickListeners() ? " CLICK" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void links() throws Exception {
        open("glos_sht");
        System.out.println("DBGW7 sht " + app.texts());
        String[] links = {"notfallfibel://ind/Anaphylaxie", "notfallfibel://search/Midazolam", "notfallfibel://customcalc?function=0.1*x&min=1&max=10&unit=mg&title=Test&vars=Gewicht|kg|5|60",
            "notfallfibel://special/bookmarkslist", "notfallfibel2014://entity/drug_midazolam", "notfallfibel://start", "notfallfibel://foo/bar", "notfallfibel://run?next=notfallfibel%3A%2F%2Fentity%2Fglos_asystolie", "notfallfibel://entity/nonexistent"};
        for (String l : links) {
            app.start(l);
            app.run(3000);
            System.out.println("DBGW7 " + l + " -> " + app.top().getClass().getSimpleName() + " " + app.top().getTitle() + " " + app.texts());
        }
    }

    @Test
    public void menu() throws Exception {
        Activity d = open("drug_adrenalin");
        View fav = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_fav);
        View pin = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_pin_to_start);
        View com = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_comment);
        System.out.println("DBGW7 menu " + fav + " " + pin + " " + com);
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(d);
        android.view.Menu m = sa.getOptionsMenu();
        System.out.println("DBGW7 optionsmenu " + m);
        fav.performClick(); app.run(300);
        System.out.println("DBGW7 toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.view.Menu m2 = sa.getOptionsMenu();
        System.out.println("DBGW7 pin title " + m2.findItem(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_pin_to_start).getTitle() + " fav? " + (m == m2));
        m2.performIdentifierAction(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_pin_to_start, 0); app.run(300);
        System.out.println("DBGW7 pin title " + sa.getOptionsMenu().findItem(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_pin_to_start).getTitle());
        System.out.println("DBGW7 toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " pinned=" + NotfallfibelApp.getInstance().getPendingId());
        sa.getOptionsMenu().performIdentifierAction(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_comment, 0);
        app.run(500);
        System.out.println("DBGW7 after comment " + app.top() + " " + app.texts());
        Activity c = app.top();
        ((android.widget.EditText) c.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.editTextComment)).setText("Nur mit Monitor");
        c.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.buttonSaveComment).performClick();
        org.robolectric.shadows.ShadowActivity sc = org.robolectric.Shadows.shadowOf(c);
        System.out.println("DBGW7 comment finished " + c.isFinishing() + " " + sc.getResultCode());
        sa.receiveResult(c.getIntent(), sc.getResultCode(), sc.getResultIntent());
        app.run(300);
        System.out.println("DBGW7 stored " + at.fenlebex.ralfmuellerbooklet.database.EntityDatabase.getInstance().getComment("drug_adrenalin"));
        sa.getOptionsMenu().performIdentifierAction(at.fenlebex.ralfmuellerbooklet.v2014.R.id.action_comment, 0);
        app.run(500);
        System.out.println("DBGW7 again " + app.top() + " " + app.texts());
        app.start(null); app.run(3000);
        System.out.println("DBGW7 start " + app.top() + " " + app.texts());
        app.top().findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.buttonBookmarks).performClick(); app.run(2000);
        System.out.println("DBGW7 bookmarks " + app.top() + " " + app.texts());
    }

    @Test
    public void doc() throws Exception {
        Activity d = open("doc_atemweg");
        android.support.v4.view.ViewPager vp = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.viewPagerWebView);
        System.out.println("DBGW7 doc " + vp.getCurrentItem() + " n=" + vp.getAdapter().getCount() + " texts " + app.texts() + " children=" + vp.getChildCount());
        for (int i = 0; i < vp.getChildCount(); i++) {
            View c = vp.getChildAt(i);
            System.out.println("DBGW7 child " + c);
            if (c instanceof android.webkit.WebView) {
                org.robolectric.shadows.ShadowWebView sw = org.robolectric.Shadows.shadowOf((android.webkit.WebView) c);
                System.out.println("DBGW7   data " + sw.getLastLoadDataWithBaseURL().baseUrl + " " + sw.getLastLoadDataWithBaseURL().data.replace("\n", " ").substring(0, 150));
            }
        }
        android.webkit.WebView wv = null;
        for (int i = 0; i < vp.getChildCount(); i++) if (vp.getChildAt(i) instanceof android.webkit.WebView && org.robolectric.Shadows.shadowOf((android.webkit.WebView) vp.getChildAt(i)).getLastLoadDataWithBaseURL().data.contains("notfallfibel://")) wv = (android.webkit.WebView) vp.getChildAt(i);
        boolean r = org.robolectric.Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "notfallfibel://entity/algo_reanimation");
        android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        System.out.println("DBGW7 override " + r + " " + next);
        app.run(2000);
        System.out.println("DBGW7 after link " + app.top() + " " + app.top().getTitle() + " " + app.texts());
    }

    @Test
    public void glos() throws Exception {
        Activity d = open("glos_reanimation");
        System.out.println("DBGW7 glos " + app.texts());
        find("Indikationen anzeigen").performClick();
        app.run(2000);
        System.out.println("DBGW7 inds " + app.top() + " " + app.texts());
        app.start("notfallfibel://entity/glos_anaphylaxie"); app.run(2000);
        d = app.top();
        android.webkit.WebView wv = d.findViewById(at.fenlebex.ralfmuellerbooklet.v2014.R.id.webViewDefinition);
        System.out.println("DBGW7 anaph " + app.texts() + " wv shown " + wv.isShown() + " " + org.robolectric.Shadows.shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl + " " + org.robolectric.Shadows.shadowOf(wv).getLastLoadDataWithBaseURL().data.replace("\n", " "));
        find("Adrenalin").performClick();
        app.run(2000);
        System.out.println("DBGW7 see " + app.top() + " " + app.top().getTitle());
    }

    @Test
    public void algo() throws Exception {
        Activity d = open("algo_reanimation");
        dumpAlgo(d);
        java.util.List<View> l = new java.util.ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) l, "Berühren, um hier fortzusetzen", View.FIND_VIEWS_WITH_TEXT);
        l.get(0).performClick();
        app.run(500);
        System.out.println("DBGW7 ---- after choice 0");
        dumpAlgo(d);
        d.onBackPressed(); app.run(500);
        System.out.println("DBGW7 ---- after back " + d.isFinishing());
        dumpAlgo(d);
        d.onBackPressed(); app.run(500);
        System.out.println("DBGW7 ---- after back2 " + d.isFinishing());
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
