package at.fenlebex.ralfmuellerbooklet;

import android.app.Activity;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

/**
 * Edition facts for the start screen and the options menu. Purchases cannot be made here: every
 * upgrade answers that it is not available.
 */
public class AppEdition {

	private static final AppEdition instance = new AppEdition();

	public static AppEdition getInstance() {
		return instance;
	}

	public Flavor getAppType() {
		return AppFlavor.getInstance().getCurrentFlavor();
	}

	/**
	 * The store is told by the edition: PRO_AMAZON comes from Amazon, all others from Google Play.
	 */
	public Flavor getStore() {
		return AppFlavor.getInstance().getDefaultFlavor();
	}

	public int getProTeaserImage(boolean large) {
		return R.drawable.pro_teaser;
	}

	/**
	 * This edition has no notice to show at start.
	 */
	public void showStartupDialog(Activity activity) {
	}
}
