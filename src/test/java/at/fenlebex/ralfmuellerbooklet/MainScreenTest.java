package at.fenlebex.ralfmuellerbooklet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.main.MainActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(v.isShown()?"":"(h)").append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
    static void click(ListView lv, int pos) {
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
    }
    @Test
    public void explore2() {
        AppDriver app = new AppDriver();
        app.start(null);
        app.agree();
        StartActivity start = app.runUntil(StartActivity.class, 20000);
        app.run(1000);
        start.findViewById(R.id.buttonAlgorithms).performClick();
        app.run(1500);
        Activity main = app.top();
        android.support.v7.widget.Toolbar tb = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        android.support.v4.widget.DrawerLayout dl = main.findViewById(R.id.drawer_layout);
        View dr = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < tb.getChildCount(); i++) if (tb.getChildAt(i) instanceof android.widget.ImageButton) tb.getChildAt(i).performClick();
        for (int k = 0; k < 3; k++) { app.run(300); System.out.println("open=" + dl.isDrawerOpen(dr) + " vis=" + dl.isDrawerVisible(dr)); }
        System.out.println("menu click: " + shadowOf(main).clickMenuItem(android.R.id.home));
        for (int k = 0; k < 3; k++) { app.run(300); System.out.println("open=" + dl.isDrawerOpen(dr) + " vis=" + dl.isDrawerVisible(dr)); }
        android.graphics.Canvas cv = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
        for (int k = 0; k < 40; k++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); main.getWindow().getDecorView().draw(cv); }
        System.out.println("drawn open=" + dl.isDrawerOpen(dr) + " vis=" + dl.isDrawerVisible(dr) + " title " + ((android.support.v7.app.AppCompatActivity) main).getSupportActionBar().getTitle());
        if (true) return;
        System.out.println("title " + ((android.support.v7.app.AppCompatActivity) main).getSupportActionBar().getTitle() + " " + texts(dr));
        ListView dlv = (ListView) dr;
        for (int pos : new int[]{12, 13, 14, 2, 1}) {
            for (int i = 0; i < tb.getChildCount(); i++) if (tb.getChildAt(i) instanceof android.widget.ImageButton) tb.getChildAt(i).performClick();
            app.run(1000);
            System.out.println("pos " + pos + " -> " + dlv.getAdapter().getItem(pos) + " first=" + dlv.getFirstVisiblePosition() + " n=" + dlv.getChildCount());
            dlv.setSelection(pos); app.run(200);
            click(dlv, pos);
            AppDriver.idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            System.out.println("  NEXT " + next + " mainFinishing=" + main.isFinishing());
            app.run(2000);
            System.out.println("  TOP " + app.top().getClass().getSimpleName() + " " + app.texts());
            if (app.top() != main && !main.isFinishing()) { app.top().finish(); }
            System.out.println("  drawer after: open=" + dl.isDrawerOpen(dr));
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void explore() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_use_tablet_layout", true).commit();
        AppDriver app = new AppDriver();
        app.start(null);
        app.agree();
        StartActivity start = app.runUntil(StartActivity.class, 20000);
        System.out.println("tablet=" + NotfallfibelApp.isTabletLayoutEnabled());
        app.run(1000);
        System.out.println("TOP " + app.top() + " " + app.texts());
        start.findViewById(R.id.buttonDrugindex).performClick();
        app.run(1500);
        Activity main = app.top();
        ListView lv = main.findViewById(android.R.id.list);
        click(lv, 5);
        AppDriver.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
        app.run(2000);
        System.out.println("TOP " + app.top() + " title=" + main.getTitle());
        System.out.println("master " + main.findViewById(R.id.master_frame).isShown() + " detail " + main.findViewById(R.id.detail_frame).isShown());
        System.out.println(texts(main.findViewById(R.id.detail_frame)));
        main.onBackPressed();
        app.run(500);
        System.out.println("after back: finishing=" + main.isFinishing() + " detail " + main.findViewById(R.id.detail_frame).isShown() + " " + texts(main.findViewById(R.id.detail_frame)));
    }
}
