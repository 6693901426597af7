package at.fenlebex.ralfmuellerbooklet;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.ui.dialog.AlertDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * The edition this build is sold as, and the resources that differ between editions. No upgrade
 * can be bought in the app, so the current flavor is always the default one.
 */
public class AppFlavor {

	public interface FlavorListener {
		public void onConsentChecked(Flavor flavor);
	}

	private static final AppFlavor instance = new AppFlavor();

	public static AppFlavor getInstance() {
		return instance;
	}

	public Flavor getDefaultFlavor() {
		return Flavor.PRO;
	}

	public Flavor getCurrentFlavor() {
		return getDefaultFlavor();
	}

	/**
	 * Also picks characters of the licence key literals (LicenseKeys.buildKey).
	 */
	public int getMaxBookmarks() {
		return 25;
	}

	public int getLogoResId() {
		return R.drawable.ic_launcher;
	}

	public int getAppNameResId() {
		return R.string.app_name;
	}

	/**
	 * Title of the upgrade item in the drawer.
	 */
	public int getSplashResId() {
		return R.string.menu_upgrade_pro;
	}

	/**
	 * Lock icon of an entry that needs the pro edition.
	 */
	public int getFeatureLimit(boolean disabled) {
		return disabled ? R.drawable.icon_lock_pro_disabled : R.drawable.icon_lock_pro;
	}

	/**
	 * Lock icon of an entry that needs the full (non-demo) edition.
	 */
	public int getBannerLimit(boolean disabled) {
		return disabled ? R.drawable.icon_lock_full_disabled : R.drawable.icon_lock_full;
	}

	/**
	 * Image of the PRO tag in search results.
	 */
	public int getMinVersionCode() {
		return R.drawable.label_pro;
	}

	public int getBannerResId() {
		return R.string.start_pro_teaser;
	}

	public int getListItemLayoutResId() {
		return R.layout.entity_custom_phonenumbers_listitem_opencontacts;
	}

	/**
	 * Search result row: title, description and lock image.
	 */
	public int getExtraResId() {
		return R.layout.listitem_single_locked;
	}

	public void hideUpgradeItems(Menu menu) {
		hideItem(menu, R.id.action_upgrade_pro, getCurrentFlavor().isPro());
		hideItem(menu, R.id.action_upgrade_pro_reset, getCurrentFlavor() == getDefaultFlavor());
		hideItem(menu, R.id.action_manage_subscription, true);
	}

	private void hideItem(Menu menu, int id, boolean hide) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(!hide);
		}
	}

	/**
	 * Offered where a locked feature is used. The upgrade cannot be bought here.
	 */
	public void initialize(Context ctx) {
		AlertDialogs.showDialog(ctx.getString(R.string.menu_upgrade_pro), ctx.getString(R.string.upgrade_not_available), 0, ctx);
	}

	/**
	 * There is no purchase to verify: returns false, so consent is done at once.
	 */
	public boolean verifyPurchase(Activity activity, FlavorListener listener) {
		return false;
	}

	/**
	 * Nothing to reset, as no upgrade can be bought.
	 */
	public void resetState() {
	}

	/**
	 * Only reached when the current flavor differs from the default one, which it never does.
	 */
	public void onActivityStarted(Activity activity) {
	}

	/**
	 * No entry needs edition-specific setup.
	 */
	public void configure(Context ctx, Element entry) {
	}

	/**
	 * Entries that come with the edition as bookmarks: none.
	 */
	public List<String> listExtraDatabases(SQLiteDatabase db) {
		return new ArrayList<String>();
	}
}
