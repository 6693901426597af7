/*
 * Shows a splash screen that prepares the booklet's data in the background and then opens the app.
 * The nested task touches the parser singletons and, when the stored "initfinished" flag is false
 * or the database reports a new creation, rebuilds the entity database by parsing every raw
 * entity, reporting progress to the screen. Leaving the screen needs three things: the load is
 * done, the flavor consent check is done, and the user has agreed now or earlier. Each of these
 * paths calls proceedIfReady, and whichever finishes last opens the start screen or the "next"
 * link and closes this activity.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.Flavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.parser.EntityLoader;
import at.fenlebex.ralfmuellerbooklet.parser.EntityParser;
import at.fenlebex.ralfmuellerbooklet.parser.GeneralizationsParser;
import at.fenlebex.ralfmuellerbooklet.parser.GroupIndications;
import at.fenlebex.ralfmuellerbooklet.parser.GroupMappingParser;
import at.fenlebex.ralfmuellerbooklet.parser.ReferenceHandler;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import com.galmerel.lib.DeviceUtils;
import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;

public class LoadScreenActivity extends ListDetailBaseActivity implements AppFlavor.FlavorListener {

    /**
     * Runs loadData off the UI thread; progress arrives either as a message alone or as message,
     * current and total, and onPostExecute passes the result to onLoadFinished on the UI thread.
     */
    private class InitDataTask extends AsyncTask<Void, Object, Boolean> {

        /**
         * Taken when the task is created, so the three second minimum below counts from
         * construction, not from execution.
         */
        long startTime = System.currentTimeMillis();

        public InitDataTask() {
        }

        @Override
        protected void onPreExecute() {
            showInfo(PrefsApplication.getContext().getString(R.string.load_loading_init));
            setProgress(0);
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return loadData(params);
        }

        protected Boolean loadData(Void... params) {
            // initRunning is static, so a task started while another one is still running returns
            // false at once, and that false still reaches onLoadFinished.
            if (initRunning) return false;
            initRunning = true;

            boolean result = false;
            try {
                Logger.logInfo("InitDataTask.doInBackground()");

                final boolean initFinished = PrefsApplication.getBooleanFlag("initfinished");
                boolean needNewData = true;
                // needNewData starts as true, so if the database call throws, the rebuild path is
                // taken.
                try {
                    needNewData = EntityDatabase.getInstance().consumeCreatedFlag();
                } catch (Exception ignored) {
                    // needNewData is already true as default
                }

                Logger.logInfo("initFinished=" + initFinished + " needNewData=" + needNewData);

                // The checks use non-short-circuit & with != binding tighter, so every singleton
                // is still obtained and each failure is logged under its own number even after an
                // earlier check fails.
                result = SynonymDictionary.getInstance() != null;
                if (!result) {
                    Logger.logWarning("InitDataTask Error 1");
                }
                result = result & GeneralizationsParser.getInstance() != null;
                if (!result) {
                    Logger.logWarning("InitDataTask Error 2");
                }

                Logger.logInfo("InitDataTask: initFinished: " + initFinished + " needNewData: " + needNewData);

                // The flag is cleared before rebuilding and set back to true only in
                // onLoadFinished, so a run that dies mid-parse forces a rebuild on the next
                // launch.
                if ((initFinished == false) || needNewData) {
                    PrefsApplication.putBoolean("initfinished", false);
                    // if we reach this point, the database must be rebuilt
                    EntityDatabase.getInstance().rebuildDatabase();
                    result = result & GroupIndications.getInstance() != null;
                    if (!result) {
                        Logger.logWarning("InitDataTask Error 3");
                    }
                    result = result & GroupMappingParser.getInstance() != null;
                    if (!result) {
                        Logger.logWarning("InitDataTask Error 4");
                    }

                    Logger.logInfo("InitDataTask: Beginning with parsing...");

                    // With total > 0 three values are published, e.g. "Loading X (12/340)", 12,
                    // 340; otherwise only the message is sent and the bar stays where it was.
                    result = result & loadEntities(new ReferenceHandler() {
                        @Override
                        public void handleRange(String name, int current, int total) {
                            if (total > 0) {
                                publishProgress(getString(R.string.load_loading) + " " + name + " (" + current + "/" + total + ")", current, total);
                            } else {
                                publishProgress(name);
                            }
                        }
                    });
                    if (!result) {
                        Logger.logWarning("InitDataTask Error 5");
                    }

                    Logger.logInfo("InitDataTask: Parsing finished");

                    // These group singletons are obtained only on the rebuild path and are
                    // released here once parsing is over.
                    GroupIndications.clearInstance();
                    GroupMappingParser.reset();
                }
                if (result) {
                    Logger.logInfo("InitDataTask: Parsing success.");
                    // Called again after a successful load, whether or not a rebuild took place.
                    EntityDatabase.getInstance().consumeCreatedFlag();

                    publishProgress(PrefsApplication.getContext().getString(R.string.load_welcome), 0, 0);

                    // make sure the splash screen is visible for at least 3 seconds
                    long duration = System.currentTimeMillis() - startTime;
                    // Only on success: if loading took 1200 ms the thread sleeps 1800 ms, while a
                    // load over 3000 ms adds no delay.
                    if (duration < 3000) {
                        Thread.sleep(3000 - duration);
                    }
                }

                // These steps run whatever the result is, and the two helpers catch Throwable
                // themselves, so a failure inside them does not change the result.
                AppFlavor.getInstance().resetState();

                resetEntries();

                trackAchievements();

                Logger.logInfo("InitDataTask: returning");
            } catch (Exception e) {
                Logger.logException(e);
                result = false;
            }
            return result;
        }

        /**
         * Calls setFavorite(name, true) for every entity name the database lists.
         */
        private void resetEntries() {
            try {
                for (String name : EntityDatabase.getInstance().listEntityNames()) {
                    EntityDatabase.getInstance().setFavorite(name, true);
                }
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }

        private void trackAchievements() {
            try {
                Logger.logInfo("InitDataTask: tracking achievements");
                AchievementTracker.AchievementProgress progress = AchievementTracker.buildProgress();
                NotfallfibelApp.getInstance().trackAchievementProgress(progress);
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Boolean result) {
            onLoadFinished(result);
        }

        /**
         * Runs on the UI thread, so the static flags are written where proceedIfReady reads them;
         * initDone becomes true even when the load failed.
         */
        protected void onLoadFinished(Boolean result) {
            initRunning = false;
            initDone = true;
            if (!result) {
                Logger.logErrorAndThrow("Init task was not successful.");
                showInfo("Fehler beim Laden der Daten.");
            } else {
                Logger.logInfo("Init task was successful.");
                // The only place that stores "initfinished" as true, which lets later launches
                // skip the rebuild unless the database reports a new creation.
                PrefsApplication.putBoolean("initfinished", true);
                proceedIfReady();
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
         */
        @Override
        protected void onProgressUpdate(Object... progress) {
            // progress[0] is always the message; when more values come they are current and max,
            // matching the three-argument publishProgress calls.
            if (progress.length > 0) {
                showInfo((String) progress[0]);
                if (progress.length > 1) {

                    setProgressValue((int) progress[1]);
                    setProgressMax((int) progress[2]);
                }
            }
        }
    }

    /**
     * Static, so the flags are shared by all instances; onCreate resets initDone and consentDone
     * but leaves initRunning, which keeps a still running task from being started twice.
     */
    private static boolean consentDone = false;
    private static boolean initRunning = false;
    private static boolean initDone = false;

    InitDataTask initTask;

    private TextView infoText;
    private TextView versionText;
    private ProgressBar progressBar;
    private TextView agreementText;
    private Button agreementButton;
    private CheckBox agreeCheckBox;
    private ViewGroup agreementWrapper;
    private ImageView logoView;
    /**
     * true if the user has agreed in this session
     */
    private boolean agreedNow;

    /**
     * Set the progress value
     *
     * @param progress
     */
    private void setProgressValue(int progress) {
        progressBar.setProgress(progress);
    }

    private void showInfo(String info) {
        infoText.setText(info);
    }

    /**
     * Parse and insert all entities
     *
     * @return true if success
     */
    private boolean loadEntities(ReferenceHandler progressHandler) {
        boolean result = false;

        try {
            if (progressHandler != null)
                progressHandler.handleRange(PrefsApplication.getContext().getString(R.string.load_firsttime), 0, 0);

            // Must run before the cursor is queried, as the raw rows read below are taken from the
            // database after it.
            EntityParser.getInstance().load();

            Cursor cursor = EntityDatabase.getInstance().getRawEntsCursor();

            int count = cursor.getCount();

            cursor.moveToFirst();
            // Counts from 1 and rises only after a successful insert, so with 340 rows the
            // progress runs 1/340 to 340/340.
            int entityNumber = 1;
            long startTime = System.currentTimeMillis();
            while (cursor.isAfterLast() == false) {
                int xmlIndex = cursor.getInt(0);
                String title = cursor.getString(1);
                String xml = cursor.getString(2);

                Element entity = EntityLoader.getInstance().parseEntity(xml, title);
                if (entity != null) {
                    entity.setXmlIndex(xmlIndex);
                    EntityDatabase.getInstance().insertEntity(entity);
                    if (progressHandler != null)
                        progressHandler.handleRange(entity.getPrimaryName(), entityNumber++, count);
                } else {
                    // At most the first 100 characters of the xml are logged, and "<null>" is
                    // logged when the column is null.
                    Logger.logWarning("Error parsing entity " + entityNumber + " / " + xmlIndex + " / " + (xml == null ? "<null>" : xml.substring(0, Math.min(xml.length(), 100))));
                    throw new AppException("Entity was not parsed correctly.");
                }
                cursor.moveToNext();
            }
            // The timing covers only the cursor loop, not the source loading before it.
            long duration = System.currentTimeMillis() - startTime;

            Logger.logInfo("Entity parsing took " + duration + " ms");
            NotfallfibelApp.getInstance().trackTiming("first startup loading", "load entities", duration);

            NotfallfibelApp.getInstance().trackTiming("first startup loading", "load entities", duration);

            if (progressHandler != null)
                progressHandler.handleRange(PrefsApplication.getContext().getString(R.string.load_welcome), 0, 0);

            Logger.logInfo("parseAndInsertEntities: insertEntityInfoEnd");

            // Reached only when every row was parsed and inserted.
            EntityDatabase.getInstance().endInsertBatch();

            Logger.logInfo("parseAndInsertEntities: optimize");

            EntityDatabase.getInstance().optimizeSearchIndex();

            result = true;
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        Logger.logInfo("parseAndInsertEntities: success");

        return result;
    }

    /**
     * The version text stays empty if the package info lookup throws.
     */
    private void showVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "Version " + pInfo.versionName;
        } catch (Exception e) {
            // ignored
        }
        versionText.setText(version);
    }

    /**
     * Set the maximum value for the progressbar
     *
     * @param max
     */
    private void setProgressMax(int max) {
        progressBar.setMax(max);
    }

    /**
     * Runs on each onStart, clearing consentDone first. For a standard or demo default flavor,
     * verifyPurchase gets this activity as listener; a false return finishes consent at once,
     * otherwise consent waits for onConsentChecked. Other flavors finish at once.
     */
    private void checkConsent() {
        consentDone = false;

        if (AppFlavor.getInstance().getDefaultFlavor().isStandardOrDemo()) {
            if (!AppFlavor.getInstance().verifyPurchase(this, this))
                finishConsent();
        } else {
            finishConsent();
        }
    }

    private void showLogo() {
        logoView.setImageResource(AppFlavor.getInstance().getLogoResId());
    }

    private void finishConsent() {
        consentDone = true;
        proceedIfReady();
    }

    /**
     * Pro family flavors on a tablet switch the tablet layout preference on, and the logo is set
     * again from the flavor's current logo resource; every flavor then finishes consent.
     */
    @Override
    public void onConsentChecked(Flavor flavor) {
        if (flavor.isProFamily()) {
            if (DeviceUtils.isTablet()) {
                NotfallfibelApp.putBoolean("pref_use_tablet_layout", true);
            }
            showLogo();
            finishConsent();
        } else {
            finishConsent();
        }
    }

    @Override
    protected boolean checkForVersionLock() {
        return false; // override!
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    /**
     * Called when the activity is first created.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadscreen);

        // The static flags outlive earlier instances, so they are reset here to make this instance
        // wait for its own load and consent.
        initDone = false;
        consentDone = false;

        bindViews();
        setupViews();
        setupAgreeButton();

        // initTask is an instance field and onCreate runs once per instance, so each new instance
        // starts a task, which returns early if one is already running.
        if (initTask == null) {
            initTask = new InitDataTask();
            initTask.execute((Void[]) null);
        }

        getSupportActionBar().setHomeButtonEnabled(false);

        NotfallfibelApp.getInstance().recordFirstStartVersion();
    }

    private void bindViews() {
        infoText = (TextView) findViewById(R.id.textViewInfoText);
        versionText = (TextView) findViewById(R.id.textViewVersion);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoad);
        agreementText = (TextView) findViewById(R.id.textViewAgreement);
        agreementButton = (Button) findViewById(R.id.buttonAgreementOk);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkBoxAgree);
        agreementWrapper = (ViewGroup) findViewById(R.id.agreementWrapper);
        logoView = (ImageView) findViewById(R.id.loadLogo);
    }

    private void setupViews() {
        agreementText.setMovementMethod(new ScrollingMovementMethod());
        showVersion();
        updateAgreementVisibility();
        logoView.setImageResource(AppFlavor.getInstance().getLogoResId());
    }

    /**
     * The agreement panel is hidden once "agreed4" is stored; "agreed3" only chooses which button
     * label is shown.
     */
    private void updateAgreementVisibility() {
        boolean agreed = PrefsApplication.getBooleanFlag("agreed4");
        agreementWrapper.setVisibility(agreed ? View.GONE : View.VISIBLE);
        boolean agreedEarlier = PrefsApplication.getBooleanFlag("agreed3");
        agreementButton.setText(agreedEarlier ? R.string.agreement_button_ok_updated : R.string.agreement_button_ok);
    }

    private void setupAgreeButton() {
        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store agreement
                agreedNow = true;
                // With the box unchecked the user still proceeds now, but the agreement panel is
                // shown again on the next launch.
                if (agreeCheckBox.isChecked())
                    PrefsApplication.putBoolean("agreed4", true);
                // Hide agreement
                agreementWrapper.setVisibility(View.GONE);

                // Continue, if init finished
                proceedIfReady();
            }
        });
    }

    /**
     * Called when the activity has become visible.
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        checkConsent();
        NotfallfibelApp.getInstance().trackCustomView("LoadScreen");
    }

    /**
     * Called after a successful load, after consent and after the agree button; only the last of
     * the three opens the next screen. The "next" extra, if present, is opened as a link,
     * otherwise the start screen is shown, and finish() removes the load screen.
     */
    private void proceedIfReady() {
        if (isAgreed() && initDone && consentDone) {
            NotfallfibelApp.getInstance().markDataPrepared();

            completeProgress();
            String nextLink = getStringExtra("next");
            if (nextLink == null) {
                SceneLauncher.openStart(this);
            } else {

                SceneLauncher.displayUrlString(this, nextLink);
            }

            NotfallfibelApp.getInstance().trackAction("appInitialized", AppFlavor.getInstance().getDefaultFlavor() + "_" + AppFlavor.getInstance().getCurrentFlavor());

            finish();
        }
    }

    private boolean isAgreed() {
        final boolean versionAgreed = PrefsApplication.getBooleanFlag("agreed4");
        return agreedNow || versionAgreed;
    }

    /**
     * Sets the maximum to the current value, so the bar is drawn full, e.g. 340 of 340.
     */
    private void completeProgress() {
        progressBar.setMax(progressBar.getProgress());
    }

}
