package at.fenlebex.ralfmuellerbooklet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): runs the app from its launcher (or a notfallfibel:// link), accepts the agreement
 * as a user would, lets the app go its own way (then presses Back -Dback=N times), saves a screenshot and prints
 * the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        String link = System.getProperty("link");
        app.start(link == null || link.isEmpty() ? null : link);
        app.agree();
        app.run(Long.getLong("seconds", 8) * 1000);
        app.agree();
        app.run(2000);
        for (int i = Integer.getInteger("back", 0); i > 0; i--) app.back();
        String file = System.getProperty("screenshot", "screenshot.png");
        app.screenshot(file);
        System.out.println("Screen: " + app.top().getClass().getName() + " (screenshot: " + file + ")");
        for (String t : app.texts()) System.out.println("  " + t);
    }
}
