package at.fenlebex.ralfmuellerbooklet;

/**
 * The editions the app is sold in. DEMO is free, STANDARD and PRO are sold on Google Play,
 * PRO_AMAZON on Amazon.
 */
public enum Flavor {
	DEMO, STANDARD, PRO, PRO_AMAZON;

	public boolean isDemo() {
		return this == DEMO;
	}

	public boolean isStandard() {
		return this == STANDARD;
	}

	public boolean isStandardOrDemo() {
		return this == STANDARD || this == DEMO;
	}

	public boolean isProAmazon() {
		return this == PRO_AMAZON;
	}

	public boolean isProFamily() {
		return this == PRO || this == PRO_AMAZON;
	}

	/**
	 * Pro features are open in both pro editions.
	 */
	public boolean isPro() {
		return isProFamily();
	}

	public boolean isFullVersion() {
		return this != DEMO;
	}

	/**
	 * Pro features are locked: using one offers the upgrade instead.
	 */
	public boolean isLocked() {
		return !isProFamily();
	}

	public boolean hasAchievements() {
		return this != DEMO;
	}

	/**
	 * The drawer shows the upgrade item.
	 */
	public boolean showsFlavorItem() {
		return !isProFamily();
	}

	/**
	 * Editions sold on Google Play check their licence.
	 */
	public boolean requiresLicenseCheck() {
		return this == STANDARD || this == PRO;
	}

	public boolean isRatingDisabled() {
		return this == DEMO;
	}
}
