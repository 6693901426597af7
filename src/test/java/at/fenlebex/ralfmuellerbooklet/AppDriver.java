package at.fenlebex.ralfmuellerbooklet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app in Robolectric as a phone would: starts activities from the intents the app fires. */
public final class AppDriver {
    private Activity top;
    private final List<Activity> stack = new ArrayList<>();

    /**
     * Robolectric keeps the app's static state from one test to the next, while each test has a new
     * application with its own files: these statics go back to their state at process start.
     */
    private static final String[] STATICS = {
        "com.galmerel.lib.PrefsApplication#preferences",
        "at.fenlebex.ralfmuellerbooklet.database.EntityDatabase#instance",
        "at.fenlebex.ralfmuellerbooklet.database.EntityDatabase#pendingNames",
        "at.fenlebex.ralfmuellerbooklet.model.SessionStore#instance",
        "at.fenlebex.ralfmuellerbooklet.parser.EntityLoader#instance",
        "at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity#initRunning",
        "at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity#initDone",
        "at.fenlebex.ralfmuellerbooklet.ui.activities.LoadScreenActivity#consentDone",
    };

    public AppDriver() {
        drainBackgroundTasks();
        for (String s : STATICS) {
            try {
                java.lang.reflect.Field f = Class.forName(s.substring(0, s.indexOf('#'))).getDeclaredField(s.substring(s.indexOf('#') + 1));
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(s, e);
            }
        }
        // Robolectric ran the app's onCreate before this reset, against the previous test's
        // preferences: run it again, so the test begins as a freshly started app, first start recorded.
        RuntimeEnvironment.getApplication().onCreate();
    }

    public Activity top() { return top; }

    /** Starts the launcher activity that the manifest names, or the activity a VIEW link resolves to. */
    public Activity start(String link) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = link == null ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        return launch(intent);
    }

    /** Launches the activity an intent resolves to inside this app, or returns null for outside targets. */
    public Activity launch(Intent intent) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || !ri.activityInfo.packageName.equals(ctx.getPackageName())) return null;
            name = ri.activityInfo.name;
        }
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup();
            top = c.get();
            stack.add(top);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return top;
    }

    /** Lets the main looper and background tasks run for up to ms, following the activities the app starts. */
    public Activity run(long ms) {
        return run(ms, null);
    }

    private Activity run(long ms, Class<?> stopAt) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Activity a = launch(next);
                if (a == null) System.out.println("(outside intent: " + next + ")");
                if (stopAt != null && stopAt.isInstance(top)) break;
                continue;
            }
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end);
        return top;
    }

    /** Runs until an activity of the given class is on top, or ms pass. */
    public <T extends Activity> T runUntil(Class<T> cls, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cls.isInstance(top) && System.currentTimeMillis() < end) run(100, cls);
        if (!cls.isInstance(top)) System.out.println("Not reached: " + cls.getSimpleName() + "; on screen: " + top + " " + texts());
        return cls.isInstance(top) ? cls.cast(top) : null;
    }

    /** Waits for the tasks an earlier test left running (such as its data import) before statics are reset. */
    private static void drainBackgroundTasks() {
        java.util.concurrent.FutureTask<Void> serial = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(serial);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        try {
            serial.get(30, java.util.concurrent.TimeUnit.SECONDS);
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) Thread.sleep(20);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses Back, as a user would; where the screen closes, the one below it is on top again. */
    public Activity back() {
        top.onBackPressed();
        idle();
        stack.removeIf(Activity::isFinishing);
        if (!stack.isEmpty()) top = stack.get(stack.size() - 1);
        return top;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher, accepts the agreement and runs until the start screen is on top. */
    public at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity openStartScreen() {
        start(null);
        agree();
        at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity start =
                runUntil(at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity.class, 20000);
        if (start == null) throw new AssertionError("the start screen did not open");
        idle();
        return start;
    }

    /** As openStartScreen, for a freshly started app, whose start screen no licence overlay covers. */
    public at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity startApp() {
        at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity start = openStartScreen();
        if (start.findViewById(R.id.not_licensed_overlay).isShown()) throw new AssertionError("the start screen is under the licence overlay");
        return start;
    }

    /** Ticks the agreement box and presses its button, as a user would, where the screen shows it. */
    public void agree() {
        View box = top.findViewById(R.id.checkBoxAgree);
        if (box != null && box.isShown()) {
            ((CheckBox) box).setChecked(true);
            top.findViewById(R.id.buttonAgreementOk).performClick();
            idle();
        }
    }

    /** The texts on the screen, top to bottom. */
    public List<String> texts() {
        return texts(top);
    }

    /** The texts an activity shows, top to bottom. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public void screenshot(String file) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
