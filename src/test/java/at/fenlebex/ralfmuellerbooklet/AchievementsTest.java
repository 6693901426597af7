package at.fenlebex.ralfmuellerbooklet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    @Test
    public void explore() {
        AppDriver app = new AppDriver();
        app.start(null);
        app.agree();
        StartActivity start = app.runUntil(StartActivity.class, 20000);
        app.run(1000);
        start.findViewById(R.id.buttonAchievements).performClick();
        app.run(1000);
        Activity a = app.top();
        System.out.println("TOP " + a + " " + app.texts());
        ListView l = (ListView) a.findViewById(R.id.listViewOpenAchievements);
        System.out.println("N " + l.getCount() + " " + l.getChildCount());
        l.getChildAt(1).findViewById(R.id.openAchievementAction).performClick();
        app.run(2000);
        System.out.println("TOP2 " + app.top() + " " + app.texts());
        for (String k : new String[]{"drugopened","drugopened","drugopened","searchused","indopened","indopened","favadded","calcopened","calcopened","algoopened","commentadded","pinnedtostart","appusedxtimes","appusedxtimes","appusedxtimes","appusedxtimes","appusedxtimes"}) AchievementTracker.recordSuccess(k);
        start.findViewById(R.id.buttonAchievements).performClick();
        app.run(1000);
        System.out.println("TOP3 " + app.top() + " " + app.texts());
    }
}
