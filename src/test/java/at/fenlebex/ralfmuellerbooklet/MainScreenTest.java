package at.fenlebex.ralfmuellerbooklet;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(v.getVisibility()==0?"":"(h)").append(" | ");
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
        for (String s : new String[]{"druglist","indicationslist","drugtypeslist","childlist","respirationlist","algorithmslist","scoreslist","glossarylist","bookmarkslist","lastlist","search"}) {
            SceneLauncher.openScene(start, s);
            app.run(1500);
            System.out.println("SCENE " + s + " -> " + app.top().getClass().getSimpleName() + " title=" + app.top().getTitle());
            rows(app.top());
        }
    }
}
