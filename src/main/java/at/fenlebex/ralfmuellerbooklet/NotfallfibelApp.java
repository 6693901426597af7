/*
 * Holds the app-wide stored values: first start time and version, last use, a per-installation id,
 * and the last viewed and pinned entries, all kept through the inherited static preference
 * helpers. The track methods format their arguments and hand them to one shared Tracker, which
 * only writes lines to the log. The last viewed and pinned entries each take four keys under their
 * own prefix, and the getters read the pinned set whenever a pinned id is stored.
 */
package at.fenlebex.ralfmuellerbooklet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.model.Version;
import at.fenlebex.ralfmuellerbooklet.options.Topic;

import com.galmerel.lib.DeviceUtils;
import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;

import java.util.Date;
import java.util.UUID;

/**
 * The application. Preferences are read and written through the statics of PrefsApplication.
 * Tracking only writes to the log; nothing is sent anywhere.
 */
public class NotfallfibelApp extends PrefsApplication {

	/**
	 * Usage events, written to the log.
	 */
	public static class Tracker {

		public void logEvent(String category, String action) {
			Logger.logInfo("Event: " + category + " / " + action);
		}

		public void logScreen(String screen) {
			Logger.logInfo("Screen: " + screen);
		}

		public void logSelection(String what, String via) {
			Logger.logInfo("Selection: " + what + " " + via);
		}
	}

	private static final String FIRST_START_KEY = "firststart";
	private static final String FIRST_START_VERSION_KEY = "firststartversion";
	private static final String LAST_USED_KEY = "lastused";
	private static final String INSTALL_ID_KEY = "installid";
	// last viewed entry; the pinned one is stored under the same names with "pinned_" in front
	private static final String LAST_VIEWED_PREFIX = "lastviewed_";
	private static final String PINNED_PREFIX = "pinned_";

	private static final Tracker tracker = new Tracker();

	// set once the load screen has prepared the data in this process
	private boolean dataPrepared;

	/**
	 * Casts the context held by PrefsApplication, so this throws ClassCastException if that
	 * context is not this application.
	 */
	public static NotfallfibelApp getInstance() {
		return (NotfallfibelApp) getContext();
	}

	public static Tracker getTracker() {
		return tracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// From here on, log lines go to a LogBuffer.
		Logger.setLogListener(new LogBuffer());
		// Written only on the very first start, so later starts keep the original time.
		if (!containsKey(FIRST_START_KEY)) {
			putLong(FIRST_START_KEY, new Date().getTime());
		}
	}

	/**
	 * The tablet layout is used on tablets where the setting is on.
	 */
	public static boolean isTabletLayoutEnabled() {
		return DeviceUtils.isTablet() && getBoolean("pref_use_tablet_layout", false);
	}

	public static boolean isOnline() {
		// getActiveNetworkInfo yields null when there is no network, which counts as offline.
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// Returns an empty name instead of an exception when the package lookup fails.
			return "";
		}
	}

	public Date getFirstStartDate() {
		return new Date(getLong(FIRST_START_KEY));
	}

	public void recordFirstStartVersion() {
		// Keeps the version of the first start; later calls with a newer version change nothing.
		if (!containsKey(FIRST_START_VERSION_KEY)) {
			putString(FIRST_START_VERSION_KEY, getVersionName());
		}
	}

	/**
	 * The epoch when the app was never used.
	 */
	public Date getLastUsed() {
		return new Date(getLong(LAST_USED_KEY));
	}

	public void updateLastUsed() {
		putLong(LAST_USED_KEY, new Date().getTime());
	}

	/**
	 * A random id, made once per installation.
	 */
	public String getInstallId() {
		// Created on the first request and reused afterwards, so later calls return the same id.
		if (!containsKey(INSTALL_ID_KEY)) {
			putString(INSTALL_ID_KEY, UUID.randomUUID().toString());
		}
		return getString(INSTALL_ID_KEY);
	}

	public void markDataPrepared() {
		// A plain field, not a preference: a new process starts with false.
		dataPrepared = true;
	}

	public boolean isDataPrepared() {
		return dataPrepared;
	}

	public void setLastViewedEntry(Element entry) {
		storeEntry(LAST_VIEWED_PREFIX, entry);
	}

	/**
	 * Pins the entry: the start screen shows it instead of the last viewed one.
	 */
	public void setPinnedEntry(Element entry) {
		storeEntry(PINNED_PREFIX, entry);
	}

	public void clearPinnedEntry() {
		// Only the id key is written. shownPrefix looks at the id alone, so once getPinnedId
		// returns null, the pinned title, description and topic left behind are no longer read.
		putString(PINNED_PREFIX + "id", null);
	}

	public String getPinnedId() {
		return getString(PINNED_PREFIX + "id");
	}

	public boolean isLastViewedPinned() {
		return getPinnedId() != null;
	}

	public String getLastViewedId() {
		// All four last-viewed getters go through shownPrefix, so while an entry is pinned they
		// return the pinned entry instead of the last viewed one.
		return getString(shownPrefix() + "id");
	}

	public String getLastViewedTitle() {
		return getString(shownPrefix() + "title");
	}

	public String getLastViewedDescription() {
		return getString(shownPrefix() + "desc");
	}

	public Topic.TopicId getLastViewedTopic() {
		String topic = getString(shownPrefix() + "topic");
		// The stored name comes from getValueType().name() in storeEntry; a name that is no longer
		// in TopicId makes valueOf throw IllegalArgumentException.
		return topic != null ? Topic.TopicId.valueOf(topic) : null;
	}

	private String shownPrefix() {
		return isLastViewedPinned() ? PINNED_PREFIX : LAST_VIEWED_PREFIX;
	}

	/**
	 * Keys are the prefix plus title, desc, topic or id, e.g. pinned_title; the getters above read
	 * the same suffixes.
	 */
	private void storeEntry(String prefix, Element entry) {
		putString(prefix + "title", entry.getPrimaryName());
		putString(prefix + "desc", entry.getRole());
		putString(prefix + "topic", entry.getValueType().name());
		putString(prefix + "id", entry.getXmlId());
	}

	public void trackEvent(String category, String action) {
		tracker.logEvent(category, action);
	}

	public void trackAction(String action, String label) {
		// Action and label are joined with a space under the category action.
		tracker.logEvent("action", action + " " + label);
	}

	public void trackNavigation(String what, String via) {
		tracker.logSelection(what, via);
	}

	public void trackLicenseEvent(String action, String label) {
		tracker.logEvent("license", action + " " + label);
	}

	public void trackCustomView(String screen) {
		tracker.logScreen(screen);
	}

	public void trackPageView(String xmlId) {
		tracker.logScreen("entity " + xmlId);
	}

	public void trackMenuAction(String item) {
		tracker.logEvent("menu", item);
	}

	public void trackCalculatorOpened(String label) {
		tracker.logEvent("calculator", label);
	}

	public void trackTiming(String category, String variable, long millis) {
		// The duration is appended to the variable: variable load with 120 gives "load 120 ms".
		tracker.logEvent(category, variable + " " + millis + " ms");
	}

	public void trackAchievementProgress(AchievementTracker.AchievementProgress progress) {
		tracker.logEvent("achievements", "level " + progress.currentLevel);
	}

	public void trackUpgradeAvailable(Version installed, Version remote) {
		tracker.logEvent("version", "upgrade available " + installed.getValue() + " -> " + remote.getValue());
	}

	public void trackVersionLocked(Version installed, Version remote) {
		tracker.logEvent("version", "locked " + installed.getValue() + " -> " + remote.getValue());
	}

	public void trackCampaignStart(Intent intent) {
		// String.valueOf writes "null" when the intent carries no data URI.
		tracker.logEvent("campaign", String.valueOf(intent.getData()));
	}
}
