package at.fenlebex.ralfmuellerbooklet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class W5ScratchTest {
    @Test
    public void explore() throws Exception {
        final List<Activity> created = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); System.out.println("CREATED " + a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        AppDriver app = new AppDriver();
        long t0 = System.currentTimeMillis();
        app.start(null);
        app.agree();
        app.runUntil(at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.DetailActivity.class, 20000);
        System.out.println("TIME " + (System.currentTimeMillis() - t0) + " top " + app.top() + " " + app.texts());
        StartActivity start = null;
        for (Activity a : created) if (a instanceof StartActivity) start = (StartActivity) a;
        System.out.println("start texts: ");
        int[] ids = {R.id.buttonDrugindex, R.id.buttonAlgorithms, R.id.buttonIndications, R.id.buttonScores, R.id.buttonChildren, R.id.buttonRespiration, R.id.buttonCall, R.id.buttonSearch, R.id.buttonBookmarks, R.id.buttonAbout, R.id.buttonAchievements};
        for (int id : ids) {
            start.findViewById(id).performClick();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("CLICK " + start.getResources().getResourceEntryName(id) + " -> " + i + " " + (i == null ? "" : i.getExtras()));
        }
        System.out.println("LOG " + com.galmerel.lib.Logger.describeLogListener());
    }
}
