/*
 * Runs the app's start screen: it inflates the layout, caches its views and routes most clicks
 * through its own onClick switch to SceneLauncher scenes. Each onStart runs these steps in order:
 * version notices, a once-per-version changelog, a license check, the rating prompt, and a refresh
 * of the last-viewed card and the achievements button. The license check reports back through
 * onResult, which logs the outcome and stores a token on success. It then shows or hides the
 * not-licensed overlay on the main thread. Counters and flags are read and written through
 * NotfallfibelApp's get and put methods, and the resumed flag gates the delayed startup dialog.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AppEdition;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.LicenseChecker;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.license.LicenseTokenStore;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;
import at.fenlebex.ralfmuellerbooklet.versioncheck.VersionDialogs;

import com.galmerel.lib.DeviceUtils;
import com.galmerel.lib.Logger;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.ui.dialog.AlertDialogs;
import com.galmerel.lib.ui.dialog.AlertDialogs.DialogButtonListener;

import java.util.Date;
import java.util.Random;

/**
 * Serves as click listener for the navigation, rating, last-viewed and update views and as the
 * callback target of LicenseChecker.
 */
public class StartActivity extends ListDetailBaseActivity implements OnClickListener, LicenseChecker.LicenseCallback {
	/**
	 * Keys for how often the rating overlay was shown and whether it was answered; the changelog
	 * key is a prefix that gets the version name appended.
	 */
	private static final String		RATING_SHOW_COUNT_KEY	= "rating_dlg_show_count";
	private static final String		RATING_ANSWERED_KEY		= "rating_dlg_answered";
	private static final String		CHANGELOG_SHOWN_KEY		= "ver_chlog_shown";
	//  main navigation buttons
	RelativeLayout					drugIndexButton;
	RelativeLayout					algorithmsButton;
	RelativeLayout					indicationsButton;
	RelativeLayout					scoresButton;
	RelativeLayout					respirationButton;
	RelativeLayout					childrenButton;
	//  top buttons
	ImageButton						callButton;
	ImageButton						searchButton;
	ImageButton						bookmarksButton;
	ImageButton						aboutButton;
	ImageButton						achievementsButton;
	//  rating dialog
	ImageButton						ratingBadButton;
	ImageButton						ratingMediumButton;
	ImageButton						ratingGoodButton;
	ImageButton						ratingHideButton;
	Button							goToShopButton;
	Button							continueButton;
	View							notLicensedOverlay;
	View							ratingOverlay;
	View							ratingOverlayContent;
	ViewGroup						updateAvailableContainer;

	View lastViewedLayout;
	View							lastViewedInner;
	View lastViewedPro;
	ImageView lastViewedProImage;
	TextView entityTitle;
	TextView entityDesc;
	ImageView pinnedIcon;
	private Menu					optionsMenu;
	/**
	 * Used both for the one-time rating user-group draw and for the 20% roll made on each eligible
	 * start.
	 */
	Random							random	= new Random();
	/**
	 * True between onResume and onPause; the delayed startup dialog reads it so it does not open
	 * over a screen that has been left.
	 */
	private boolean					resumed;
	/**
	 * Created only when checkLicense finds no valid token; released in onStop.
	 */
	private LicenseChecker		licenseChecker;

	/**
	 * Shared by the medium and bad rating dialogs: "Ja" opens the feedback scene with pageid
	 * ratingDialog, "Nein" only logs the answer.
	 */
	private final	DialogButtonListener	feedbackCallback	= new DialogButtonListener() {
			@Override
			public void onPositive(DialogInterface di) {
				NotfallfibelApp.getInstance().trackEvent("ratingFeedback", "yes");
				Bundle args = new Bundle();
				SearchParams referrerData = new SearchParams();
				referrerData.putValue("pageid", "ratingDialog");
				args.putParcelable("rd", referrerData);
				SceneLauncher.startScene(StartActivity.this, "feedback", args);
			}

			@Override
			public void onNegative(DialogInterface di) {
				NotfallfibelApp.getInstance().trackEvent("ratingFeedback", "no");
			}
		};

	/**
	 * Used by the good-rating dialog: "Ja" opens the store listing through openStoreListing.
	 */
	private final DialogButtonListener storeCallback = new DialogButtonListener() {
		@Override
		public void onPositive(DialogInterface di) {
			NotfallfibelApp.getInstance().trackEvent("ratingStore", "yes");
			openStoreListing();
		}

		@Override
		public void onNegative(DialogInterface di) {
			NotfallfibelApp.getInstance().trackEvent("ratingStore", "no");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		findViews();
		bindClickListeners();

		// The start screen offers no home action in the action bar.
		getSupportActionBar().setHomeButtonEnabled(false);

		// make the links clickable
		TextView facebookView = (TextView) findViewById(R.id.textViewFacebook);
		if (facebookView != null) {
			facebookView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Waits 800 ms and shows the edition's startup dialog only if the activity is still
		// resumed, so leaving the screen quickly skips it. Any throwable is swallowed so the
		// dialog cannot take the screen down.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (resumed) {
						AppEdition.getInstance().showStartupDialog(StartActivity.this);
					}
				} catch (Throwable t) {
				}
			}
		}, 800);
	}

	private void showChangelogIfNeeded() {
		// The key is ver_chlog_shown_ followed by the version name, so each new version name shows
		// its changelog once.
		final String CHANGELOG_SHOWN_FULL_KEY = CHANGELOG_SHOWN_KEY + "_"
				+ NotfallfibelApp.getInstance().getVersionName();
		if (DeviceUtils.isTablet()) {
			// do not show, just mark as shown
			NotfallfibelApp.putBoolean(CHANGELOG_SHOWN_FULL_KEY, true);
		} else {
			// The flag is set before launching, so the changelog is not shown again even if its
			// scene is closed at once.
			if (!NotfallfibelApp.getBooleanFlag(CHANGELOG_SHOWN_FULL_KEY)) {
				NotfallfibelApp.putBoolean(CHANGELOG_SHOWN_FULL_KEY, true);
				SearchParams referrerData = new SearchParams("cat", "info_changelog.html");
				Bundle args = new Bundle();
				args.putString("xmlId", "info");
				args.putParcelable("rd", referrerData);
				SceneLauncher.startScene(this, "entity_window", args);
			}
		}
	}

	/**
	 * True only when more than the given number of days have passed since the recorded first
	 * start; with no first-start date it returns false, so time-gated prompts stay off.
	 */
	private boolean isOlderThan(int days) {
		Date firstStart = NotfallfibelApp.getInstance().getFirstStartDate();
		if (firstStart == null) {
			return false;
		}

		Date now = new Date();
		// One day is 86,400,000 ms; for days = 30 the limit is first start plus 2,592,000,000 ms.
		// The int days is widened to long in the multiplication, so it does not overflow.
		long oneDayInMillis = 60 * 60 * 24 * 1000;
		long dateOfTolerance = firstStart.getTime() + days * oneDayInMillis;
		if (now.getTime() > dateOfTolerance) {
			return true;
		}
		return false;
	}

	private void checkLicense() {
		// A stored token that is still valid hides the overlay without a new check; otherwise the
		// checker reports its answer to onResult.
		if (AppEdition.getInstance().getAppType().requiresLicenseCheck()) {
			if (LicenseTokenStore.isLicenseTokenValid()) {
				// we still have a valid token
				notLicensedOverlay.setVisibility(View.GONE);
			} else {
				licenseChecker = new LicenseChecker(this, this);
				licenseChecker.checkLicense();
			}
		}
	}

	private void updateAchievementsEntry() {
		boolean show = NotfallfibelApp.getBoolean(
				"pref_show_achievements_menu_entry", true);
		if (achievementsButton != null) {
			achievementsButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	private void updateLastViewed() {
		// Returns early when the layout lacks any of these views, so layouts without the
		// last-viewed card are tolerated.
		if ((lastViewedLayout == null) || (lastViewedInner == null) || (lastViewedPro == null)) {
			return;
		}
		if ((entityTitle == null) || (entityDesc == null)) {
			return;
		}
		// Non-pro editions see a teaser image instead of the card; a click on it is handled by the
		// lastViewedPro case in onClick.
		if (!AppEdition.getInstance().getAppType().isPro()) {
			lastViewedInner.setVisibility(View.GONE);
			lastViewedPro.setVisibility(View.VISIBLE);

			lastViewedProImage.setImageDrawable(getResources().getDrawable(AppEdition.getInstance().getProTeaserImage(false)));
			return;
		} else {
			lastViewedPro.setVisibility(View.GONE);
		}
		
		String id = NotfallfibelApp.getInstance().getLastViewedId();
		String title = NotfallfibelApp.getInstance().getLastViewedTitle();
		// Both id and title are required; if either is missing the card is hidden.
		if ((id == null) || (title == null)) {
			lastViewedInner.setVisibility(View.GONE);
			return;
		}

		String desc = NotfallfibelApp.getInstance().getLastViewedDescription();
		Topic.TopicId topic = NotfallfibelApp.getInstance().getLastViewedTopic();
		entityTitle.setText(Element.stripStars(title));
		entityDesc.setText(StringUtils.htmlToPlainText(desc));
		if (topic != null) {
			int iconResId = AppUtils.iconFor(topic, false);
			entityTitle.setCompoundDrawablesWithIntrinsicBounds(
					iconResId, 0, 0, 0);
			entityTitle.setCompoundDrawablePadding(UiUtils.dpToPx(5));
		}
		pinnedIcon.setVisibility(NotfallfibelApp.getInstance().isLastViewedPinned() ? View.VISIBLE : View.GONE);
		// The id is kept as the view tag so onClick can open that entity directly.
		lastViewedInner.setTag(id);
		lastViewedInner.setVisibility(View.VISIBLE);
	}

	private void maybeShowRatingDialog() {
		// The overlay appears only if every gate passes: rating enabled for the edition, device in
		// the 70% group, overlay present, valid license token, active network, not answered, shown
		// fewer than two times, install older than 30 days, and a 20% roll.
		if (AppEdition.getInstance().getAppType().isRatingDisabled()) {
			return;
		}

		try {
			if (!NotfallfibelApp.containsKey("userGroupRatingOverlay")) {
				// The 0–99 draw is stored once and reused on later starts, so a device stays in or
				// out of the rating group; values 0–69 qualify.
				int random100 = random.nextInt(100);
				NotfallfibelApp.putInt("userGroupRatingOverlay", random100);
			}
			boolean hasToRate = NotfallfibelApp.getInt("userGroupRatingOverlay") < 70;
			if (hasToRate) {
				if (ratingOverlay == null) {
					return;
				}
				if (!LicenseTokenStore.isLicenseTokenValid()) {
					return;
				}
				ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
				if (!isConnected) {
					return; // no Internet connection
				}

				boolean answered = NotfallfibelApp.getBooleanFlag(RATING_ANSWERED_KEY);
				int showCounter = NotfallfibelApp.getInt(RATING_SHOW_COUNT_KEY);
				// Example: with showCounter 1, an install older than 30 days and a roll of 12, the
				// overlay shows and 2 is stored; after that showCounter < 2 fails and it never
				// shows again.
				if (!answered && showCounter < 2 && isOlderThan(30)) {
					int roll = random.nextInt(100);
					if (roll < 20) {
						ratingOverlay.setVisibility(View.VISIBLE);
						NotfallfibelApp.putInt(RATING_SHOW_COUNT_KEY,
								showCounter + 1);
					}
				}
			}
		} catch (Throwable t) {
			// Any failure is logged and the start screen continues without the prompt.
			Logger.logException(t);
		}
	}

	private boolean shouldShowLicenseOverlay() {
		return true;
	}

	/**
	 * Views bound here without a null check must exist in R.layout.start, since findViewById
	 * yields null for ids it cannot find; the last-viewed and rating views are guarded.
	 */
	private void bindClickListeners() {
		drugIndexButton.setOnClickListener(this);

		bookmarksButton.setOnClickListener(this);

		childrenButton.setOnClickListener(this);

		indicationsButton.setOnClickListener(this);
		algorithmsButton.setOnClickListener(this);
		respirationButton.setOnClickListener(this);
	
		scoresButton.setOnClickListener(this);

		searchButton.setOnClickListener(this);
		if (lastViewedInner != null) {
			lastViewedInner.setOnClickListener(this);
		}
		if (lastViewedPro != null) {
			lastViewedPro.setOnClickListener(this);
		}

		if (ratingOverlay != null) {
			ratingGoodButton.setOnClickListener(this);
			ratingMediumButton.setOnClickListener(this);
			ratingBadButton.setOnClickListener(this);
			ratingHideButton.setOnClickListener(this);

			ratingOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// a click outside the content hides the overlay
					NotfallfibelApp.getInstance().trackEvent("rated", "notRated");
					ratingOverlay.setVisibility(View.GONE);
				}
			});
			ratingOverlayContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// do NOT allow click-through to outer ratingOverlay view
				}
			});
		}
		
		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NotfallfibelApp.getInstance().trackNavigation("phonenumbers", "via start screen");
				Bundle phoneNumbersArgs = new Bundle();
				phoneNumbersArgs.putString("xmlId", "phonenumbers");
				SceneLauncher.startScene(StartActivity.this, "entity_window", phoneNumbersArgs);
			}
		});

		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NotfallfibelApp.getInstance().trackNavigation("glossary", "via start screen");
				SceneLauncher.openScene(StartActivity.this, "glossarylist");
			}
		});

		achievementsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NotfallfibelApp.getInstance().trackNavigation("achievements", "via start screen");
				SceneLauncher.openScene(StartActivity.this, "achievements");
			}
		});

		goToShopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NotfallfibelApp.getInstance().trackLicenseEvent("goToShop", null);
				openStoreListing();
			}
		});
		// Hides the not-licensed overlay for now; a later onResult can show it again.
		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NotfallfibelApp.getInstance().trackLicenseEvent("continueWithouLicense", null);
				if (notLicensedOverlay != null) {
					notLicensedOverlay.setVisibility(View.GONE);
				}
			}
		});
	}

	private void openStoreListing() {
		if (AppEdition.getInstance().getStore().isProAmazon()) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www."
							+ "amazon."
							+ "de/gp/product/B00I6BX74Q")));
		} else {
			String appPackageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
		}
	}

	/**
	 * Must run after setContentView; views missing from the inflated layout are left null.
	 */
	private void findViews() {
		drugIndexButton = (RelativeLayout) findViewById(R.id.buttonDrugindex);
		algorithmsButton = (RelativeLayout) findViewById(R.id.buttonAlgorithms);
		indicationsButton = (RelativeLayout) findViewById(R.id.buttonIndications);
		scoresButton = (RelativeLayout) findViewById(R.id.buttonScores);
		childrenButton = (RelativeLayout) findViewById(R.id.buttonChildren);
		respirationButton = (RelativeLayout) findViewById(R.id.buttonRespiration);
		
		callButton = (ImageButton) findViewById(R.id.buttonCall);
		searchButton = (ImageButton) findViewById(R.id.buttonSearch);
		bookmarksButton = (ImageButton) findViewById(R.id.buttonBookmarks);
		aboutButton = (ImageButton) findViewById(R.id.buttonAbout);
		achievementsButton = (ImageButton) findViewById(R.id.buttonAchievements);

		notLicensedOverlay = findViewById(R.id.not_licensed_overlay);
		goToShopButton = (Button) findViewById(R.id.button_go_to_shop);
		continueButton = (Button) findViewById(R.id.button_continue_using);

		ratingOverlay = findViewById(R.id.rating_overlay);
		ratingOverlayContent = findViewById(R.id.rating_overlay_content);
		ratingBadButton = (ImageButton) findViewById(R.id.rating_bad);
		ratingMediumButton = (ImageButton) findViewById(R.id.rating_medium);
		ratingGoodButton = (ImageButton) findViewById(R.id.rating_good);
		ratingHideButton = (ImageButton) findViewById(R.id.rating_hide);
		updateAvailableContainer = (ViewGroup) findViewById(R.id.updateAvailableInner);
		lastViewedLayout = findViewById(R.id.lastViewed);
		lastViewedInner = findViewById(R.id.lastViewedInner);
		lastViewedPro = findViewById(R.id.lastViewedPro);
		lastViewedProImage = (ImageView) findViewById(R.id.lastViewedProImg);
		entityTitle = (TextView) findViewById(R.id.textViewEntityTitle);
		entityDesc = (TextView) findViewById(R.id.textViewEntityDesc);
		pinnedIcon = (ImageView) findViewById(R.id.pinnedIcon);
	}

	@Override
	public void onResult(final int response, int code) {
		// Only a licensed answer stores a token, which lets checkLicense skip the check while that
		// token stays valid.
		if (response == 1) {
			LicenseTokenStore.storeLicenseToken();
		}
		// reported_licensing counts licensed and not-licensed answers, and errors leave it
		// unchanged. Example: a stored 1 followed by NOT_LICENSED reports secondTime and stores 2.
		final int receivedTimes = NotfallfibelApp.getInt("reported_licensing");

		switch (response) {
		case 1 /* LICENSED */:
			// The licensed event is tracked only when no answer has been counted before.
			if (receivedTimes == 0) {
				NotfallfibelApp.getInstance().trackLicenseEvent("licensed", null);
			}
			NotfallfibelApp.putInt("reported_licensing", receivedTimes + 1);
			break;
		case 0 /* LICENSE_ERROR */:
			NotfallfibelApp.getInstance().trackLicenseEvent("licenseError", "error " + code);
			break;
		case 2 /* NOT_LICENSED */:
			String reportAction;
			if (receivedTimes == 0) {
				reportAction = "firstTime";
			} else if (receivedTimes == 1) {
				reportAction = "secondTime";
			} else {
				reportAction = "thirdTimePlus";
			}
			NotfallfibelApp.getInstance().trackLicenseEvent("notLicensed", reportAction);
			NotfallfibelApp.putInt("reported_licensing", receivedTimes + 1);
			break;
		}

		// must be executed from main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Within the first 40 days the overlay keeps its current visibility; after that it
				// shows for NOT_LICENSED and hides for any other answer.
				if (notLicensedOverlay != null) {
					if (isOlderThan(40)) {
						if (shouldShowLicenseOverlay()) {
							notLicensedOverlay
									.setVisibility(response == 2 ? View.VISIBLE
											: View.GONE);
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Handles each view that registered this activity as its listener; ids without a case are
		// ignored.
		switch (v.getId()) {
		// Hiding without choosing does not set the answered flag, so the prompt can return until
		// the show limit is reached.
		case R.id.rating_hide:
			NotfallfibelApp.getInstance().trackEvent("rated", "notRated");
			ratingOverlay.setVisibility(View.GONE);
			break;
		case R.id.rating_good:
			NotfallfibelApp.getInstance().trackEvent("rated", "good");
			AlertDialogs.showYesNoDialog(
					"Vielen Dank",
					"Es freut uns zu hören, dass die App Ihren Erwartungen entspricht. "
							+ "Eine öffentliche Bewertung "
							+ (AppEdition.getInstance().getStore().isProAmazon() ? "auf Amazon"
									: "im Google Play Store")
							+ " würde uns sehr helfen. "
							+ "Möchten Sie "
							+ (AppEdition.getInstance().getStore().isProAmazon() ? "auf amazon.de wechseln, wo Sie dann Ihre Bewertung abgeben können?"
									: "nun zum Google Play Store wechseln, wo Sie dann Ihre Bewertung abgeben können?"),
					"Ja", "Nein", storeCallback, this);
			// The rating counts as answered as soon as it is tapped, before Ja or Nein is chosen,
			// so the overlay is not offered again.
			NotfallfibelApp.putBoolean(RATING_ANSWERED_KEY, true);
			ratingOverlay.setVisibility(View.GONE);
			break;
		case R.id.rating_medium:
			NotfallfibelApp.getInstance().trackEvent("rated", "medium");
			AlertDialogs.showYesNoDialog(
					"Vielen Dank",
					"Es tut uns leid, dass diese App nicht vollends Ihren Erwartungen entspricht. "
							+ "Für ein Feedback bzw. für Verbesserungsvorschläge wären wir sehr dankbar. "
							+ "Möchten Sie uns jetzt eine Nachricht senden?",
					"Ja", "Nein", feedbackCallback, this);
			NotfallfibelApp.putBoolean(RATING_ANSWERED_KEY, true);
			ratingOverlay.setVisibility(View.GONE);
			break;
		case R.id.rating_bad:
			NotfallfibelApp.getInstance().trackEvent("rated", "bad");
			AlertDialogs.showYesNoDialog(
					"Vielen Dank",
					"Es tut uns leid, dass diese App nicht Ihren Erwartungen entspricht. "
							+ "Für ein Feedback bzw. für Verbesserungsvorschläge wären wir sehr dankbar. "
							+ "Möchten Sie uns jetzt eine Nachricht senden?",
					"Ja", "Nein", feedbackCallback, this);
			NotfallfibelApp.putBoolean(RATING_ANSWERED_KEY, true);
			ratingOverlay.setVisibility(View.GONE);
			break;
		case R.id.updateAvailableInner:
			String appPackageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
			break;
		case R.id.buttonSearch:
			NotfallfibelApp.getInstance().trackNavigation("searchAll", "via start screen");
			SceneLauncher.openScene(StartActivity.this, "search");
			break;
		case R.id.buttonBookmarks:
			NotfallfibelApp.getInstance().trackNavigation("bookmarks", "via start screen");
			SceneLauncher.openScene(StartActivity.this, "bookmarkslist");
			break;
		case R.id.lastViewedInner:
			// The tag is the entity id set in updateLastViewed; without a String tag the click
			// does nothing.
			Object inTag = v.getTag();
			if (inTag instanceof String) {
				Bundle inArgs = new Bundle();
				inArgs.putString("xmlId", (String) inTag);
				SceneLauncher.startScene(this, "entity", inArgs);
			}
			break;
		case R.id.lastViewedPro:
			// The pro teaser starts the same upgrade flow as the upgrade menu item.
			AppFlavor.getInstance().initialize(this);
			break;
		case R.id.buttonDrugindex:
			NotfallfibelApp.getInstance().trackNavigation("drugs", "via start screen");
			SceneLauncher.openScene(this, "druglist");
			break;
		case R.id.buttonIndications:
			NotfallfibelApp.getInstance().trackNavigation("indications", "via start screen");
			SceneLauncher.openScene(this, "indicationslist");
			break;
		case R.id.buttonChildren:
			NotfallfibelApp.getInstance().trackNavigation("children", "via start screen");
			SceneLauncher.openScene(this, "childlist");
			break;
		case R.id.buttonRespiration:
			NotfallfibelApp.getInstance().trackNavigation("respiration", "via start screen");
			SceneLauncher.openScene(this, "respirationlist");
			break;
		case R.id.buttonAlgorithms:
			NotfallfibelApp.getInstance().trackNavigation("algorithms", "via start screen");
			SceneLauncher.openScene(this, "algorithmslist");
			break;
		case R.id.buttonScores:
			NotfallfibelApp.getInstance().trackNavigation("scores", "via start screen");
			SceneLauncher.openScene(this, "scoreslist");
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Removes the flavor's upgrade entries, the start-page item and the achievements cheat
		// item from the shared menu.
		getMenuInflater().inflate(R.menu.main_wo_search, menu);
		AppFlavor.getInstance().hideUpgradeItems(menu);
		MenuItem startPageItem = menu.findItem(R.id.action_startpage);
		if (startPageItem != null) {
			startPageItem.setVisible(false);
		}
		MenuItem cheat_finish_achievements = menu.findItem(R.id.action_cheat_finish_achievements);
		if (cheat_finish_achievements != null) {
			cheat_finish_achievements.setVisible(false);
		}
		this.optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NotfallfibelApp.getInstance().trackCustomView("menu");

		// Items the shared handler does not know go to the base class.
		if (OptionsMenuActions.handleMenuItem(item, this)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so that the delayed startup dialog from onCreate is skipped once the screen is
		// paused.
		resumed = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back from another screen refreshes the last-viewed card
		// and the achievements button visibility.
		NotfallfibelApp.getInstance().trackCustomView("StartScreen");

		VersionDialogs.showLockNotice(this, false);
		showChangelogIfNeeded();
		checkLicense();
		// This activity is passed as the listener, and its onClick handles the
		// updateAvailableInner id.
		VersionDialogs.showVersionInfo(this, updateAvailableContainer, this);
		maybeShowRatingDialog();
		updateLastViewed();
		updateAchievementsEntry();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases any checker that checkLicense created.
		if (licenseChecker != null) {
			licenseChecker.destroy();
		}
	}
}
