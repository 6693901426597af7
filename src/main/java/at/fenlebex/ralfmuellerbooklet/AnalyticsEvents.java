/*
 * Holds string constants that other code references by field name instead of repeating the
 * literal. Only the values count to anything that records or matches them. Most values are
 * camelCase, but some are lowercase words with spaces, so a value can't be derived from its field
 * name. Renaming a field is safe, but changing a value changes the exact string produced.
 */
package at.fenlebex.ralfmuellerbooklet;

public class AnalyticsEvents {

	/**
	 * Paired values for the two pin actions. Code that reads recorded data must tell them apart by
	 * these exact strings.
	 */
	public static final String unpinFromStartEvent = "unpinFromStart";
	public static final String pinToStartEvent = "pinToStart";
	/**
	 * One value per section of the app, all plain lowercase words.
	 */
	public static final String drugsEvent = "drugs";
	public static final String indicationsEvent = "indications";
	public static final String childrenEvent = "children";
	public static final String respirationEvent = "respiration";
	public static final String algorithmsEvent = "algorithms";
	public static final String scoresEvent = "scores";
	public static final String phonenumbersEvent = "phonenumbers";
	public static final String searchAllEvent = "searchAll";
	public static final String bookmarksEvent = "bookmarks";
	public static final String glossaryEvent = "glossary";
	public static final String achievementsEvent = "achievements";

	/**
	 * These two values contain spaces, unlike the camelCase values further down.
	 */
	public static final String firstStartupLoadingEvent = "first startup loading";
	public static final String loadEntitiesEvent = "load entities";

	/**
	 * These three lowercase values name a way of getting somewhere, not an action.
	 */
	public static final String viaDrawerEvent = "via drawer";
	public static final String viaStartScreenEvent = "via start screen";
	public static final String menuEvent = "menu";

	public static final String drawerEvent = "drawer";

	public static final String openDrawerEvent = "openDrawer";
	public static final String addToBookmarksEvent = "addToBookmarks";
	public static final String removeFromBookmarksEvent = "removeFromBookmarks";
	public static final String openCommentsEvent = "openComments";
	public static final String appStartedEvent = "appStarted";
	public static final String upgradeOpenUrlEvent = "upgradeOpenUrl";
	public static final String appInitializedEvent = "appInitialized";
	public static final String searchEvent = "search";
	public static final String calledNumberEvent = "calledNumber";
	
	// ///// RESTRICTIONS / UPGRADE
	public static final String openedLockedPageEvent = "openedLockedPage";
	public static final String openedUpgradeWindowEvent = "openedUpgradeWindow";
	public static final String upgradeButtonClickedEvent = "upgradeButtonClicked";
	public static final String upgradeLinkClickedEvent = "upgradeLinkClicked";
	/**
	 * Three separate values split purchase failures by stage, and one value marks success.
	 */
	public static final String purchaseErrorBeforeEvent = "purchaseErrorBefore";
	public static final String purchaseErrorDuringEvent = "purchaseErrorDuring";
	public static final String purchaseErrorAfterEvent = "purchaseErrorAfter";
	public static final String purchaseOkEvent = "purchaseOk";

	// ///// LICENSING
	public static final String licensedEvent = "licensed";
	public static final String notLicensedEvent = "notLicensed";
	public static final String licenseErrorEvent = "licenseError";
	/**
	 * The value is not spelled like the field name, so anything matching it must use the value
	 * exactly as written here.
	 */
	public static final String continueWithoutLicenseEvent = "continueWithouLicense";
	public static final String goToShopEvent = "goToShop";

	public static final String homescreenShortcutEvent = "homescreenShortcut";
	public static final String homescreenShortcutFailedEvent = "homescreenShortcutFailed";
}
