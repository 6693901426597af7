package at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase;

import android.app.assist.AssistContent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.CrashReporter;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.EntityLink;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import at.fenlebex.ralfmuellerbooklet.versioncheck.VersionDialogs;

import com.galmerel.lib.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListDetailBaseActivity extends android.support.v7.app.AppCompatActivity {

    public static final String EXTRA_ENTITY = "entity";
    public static final String EXTRA_REFERRERDATA = "refdata";

    private EntityLink assistData;

    public interface Updatable {
        int RESULT_PERMISSIONS_GRANTED = 73;
        int RESULT_PERMISSIONS_DENIED = 74;

        public void update(int answer, int requestCode, Bundle extras);
    }

    private List<Updatable> updatables = new ArrayList<Updatable>();

    public void addUpdatable(Updatable updatable) {
        updatables.add(updatable);
    }

    protected boolean checkForVersionLock() {
        return true;
    }

    protected boolean getBooleanExtra(String key) {
        boolean toReturn = false;
        Bundle extras = getExtras();
        if (extras != null) {
            toReturn = extras.getBoolean(key);
        }
        return toReturn;
    }


    protected Bundle getExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getExtras();
        }

        return null;
    }

    protected int getIntExtra(String key) {
        int toReturn = 0;
        Bundle extras = getExtras();
        if (extras != null) {
            toReturn = extras.getInt(key);
        }
        return toReturn;
    }

    protected Parcelable getParcelableExtra(String key) {
        Parcelable toReturn = null;
        Bundle extras = getExtras();
        if (extras != null) {
            toReturn = extras.getParcelable(key);
        }
        return toReturn;
    }

    protected String getStringExtra(String key) {
        String toReturn = null;
        Bundle extras = getExtras();
        if (extras != null) {
            toReturn = extras.getString(key);
        }
        return toReturn;
    }

    protected boolean hasExtra(String key) {
        boolean toReturn = false;
        Bundle extras = getExtras();
        if (extras != null) {
            toReturn = extras.containsKey(key);
        }
        return toReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        boolean wasHandled = false;
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && fragment.isVisible()) {
                        if (fragment instanceof ListDetailBaseFragment) {
                            ListDetailBaseFragment baseFragment = (ListDetailBaseFragment) fragment;
                            if (baseFragment.onBackPressed()) {
                                wasHandled = true;
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable e) {
            Logger.logException(e);
        }
        if (!wasHandled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logInfo("Starting Activity " + getClass().getSimpleName());

        applyProTheme();

        try {
            if (!AppFlavor.getInstance().getCurrentFlavor().isPro()) {
                setAssistBlocked(findViewById(android.R.id.content), true);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    private void applyProTheme() {
        if (!AppFlavor.getInstance().getDefaultFlavor().isPro() && AppFlavor.getInstance().getCurrentFlavor().isPro()) {
            AppFlavor.getInstance().onActivityStarted(this);
            setTitle(AppFlavor.getInstance().getAppNameResId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        if (assistData != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotfallfibelApp.getInstance().trackAction("assist", assistData.uri);

            try {
                JSONObject item = new JSONObject();
                item.put("@id", assistData.uri);
                item.put("@type", "Drug");
                item.put("name", assistData.label);
                if (assistData.type != null) {
                    item.put("alternateName", assistData.type);
                }
                if (assistData.description != null) {
                    item.put("description", assistData.description);
                }
                outContent.setStructuredData(item.toString());
            } catch (JSONException e) {
                Logger.logErrorAndThrow("onProvideAssistContent: " + e.getMessage());
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
        super.onProvideAssistContent(outContent);
    }

    @Override
    public void onProvideAssistData(Bundle data) {
        super.onProvideAssistData(data);
    }

    private void setAssistBlocked(View view, boolean blocked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                Method m = View.class.getMethod("setAssistBlocked", boolean.class);
                m.invoke(view, blocked);
            } catch (NoSuchMethodException e) {
                Logger.logWarning("Assist error: NoSuchMethodException: " + e.getMessage());
                Logger.logException(e);
            } catch (InvocationTargetException e) {
                Logger.logWarning("Assist error: InvocationTargetException: " + e.getMessage());
                Logger.logException(e);
            } catch (IllegalAccessException e) {
                Logger.logWarning("Assist error: IllegalAccessException: " + e.getMessage());
                Logger.logException(e);
            } catch (Throwable e) {
                Logger.logWarning("Assist error: " + e.getMessage());
                Logger.logException(e);
            }
        }
    }

    private static final String BUNDLE_KEY_PERMISSIONS = "permissions";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = Updatable.RESULT_PERMISSIONS_DENIED;
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            result = Updatable.RESULT_PERMISSIONS_GRANTED;
        }

        Bundle extras = new Bundle();
        extras.putStringArray(BUNDLE_KEY_PERMISSIONS, permissions);

        updateFragments(result, requestCode, extras);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.logInfo("Starting BaseActivity " + getClass().getSimpleName());

        if(checkForVersionLock()) {
            VersionDialogs.showLockNotice(this, true);
        }

        if(NotfallfibelApp.getBooleanFlag("pref_screen_always_on")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if(NotfallfibelApp.getBooleanFlag("pref_always_portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        CrashReporter.sendPendingReport();

        trackAppUsedAchievement();
    }

    private void trackAppUsedAchievement() {
        try {
            Date lastUse = NotfallfibelApp.getInstance().getLastUsed();
            Date current = new Date();
            long diff = current.getTime() - lastUse.getTime();
            long hourInMillis = 3600000L;
            long diffInHours = diff / hourInMillis;
            if (diffInHours >= 9) {
                AchievementTracker.recordSuccess("appusedxtimes");
                NotfallfibelApp.getInstance().updateLastUsed();
            }
        }
        catch (Throwable e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.logInfo("Stopping BaseActivity " + getClass().getSimpleName());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void removeUpdatable(Updatable updatable) {
        if (updatables.remove(updatable)) {
            removeUpdatable(updatable);
        }
    }

    public void setAssistData(EntityLink assistData) {
        this.assistData = assistData;
    }

    @Override
    public void setTheme(int resid) {
        if (!AppFlavor.getInstance().getDefaultFlavor().isPro() && AppFlavor.getInstance().getCurrentFlavor().isPro()) {
            resid = R.style.ApplicationStylePro;
        }
        super.setTheme(resid);
    }

    @Override
    public void setTitle(CharSequence title) {
        if(title == null) {
            super.setTitle(AppFlavor.getInstance().getAppNameResId());
        }
        else {
            String titleString = title.toString();
            if (titleString.contains("\u00ae")) {
                super.setTitle(Html.fromHtml(titleString.replace("\u00ae", "<small><small><sup>\u00ae</sup></small></small>")));
            } else {
                super.setTitle(title);
            }
        }
    }

    public void showDetailFragment(int action, Bundle extras, boolean addToBackStack) {
        setAssistData(null);
        showFragmentInNewDetailActivity(action, extras);
    }

    protected void showFragmentInNewDetailActivity(int action, Bundle extras) {
        Intent targetIntent = new Intent(this, DetailActivity.class);
        Bundle destExtras = extras;
        if (destExtras == null) {
            destExtras = new Bundle();
        }
        destExtras.putInt(DetailActivity.ACTION_EXTRA, action);
        targetIntent.putExtras(destExtras);
        startActivity(targetIntent);
    }

    public void showMasterFragment(int action, Bundle extras) {
        showFragmentInNewDetailActivity(action, extras);
    }

    public void updateFragments(int answer, int requestCode, Bundle extras) {
        for (Updatable updatable : updatables) {
            if (updatable != null) {
                updatable.update(answer, requestCode, extras);
            }
        }
    }
}
