/*
 * Shows the user's training progress: a level name, a hint about the steps to the next level, and
 * a list of open and finished tips built from AchievementTracker.buildProgress(). setupList
 * creates the adapter over the items list and wires the show-list text. showState sorts the
 * events, refills items, notifies the adapter and updates the level texts. It runs again from
 * onStart, so the screen reflects progress recorded elsewhere. When progress is complete and the
 * full list was not requested, the list stays empty and a share button is added instead, while tip
 * rows with URLs open them through SceneLauncher.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.license.DecodeException;
import at.fenlebex.ralfmuellerbooklet.license.StringCodec;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.galmerel.lib.Logger;
import com.galmerel.lib.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AchievementsActivity extends ListDetailBaseActivity {


	/**
	 * Maps a level index to its display title, picking the female or male wording from the
	 * pref_gender_female flag (level 0 has one form). Any index outside 0 to 4 returns null, which
	 * showState uses to detect that no next level exists.
	 */
	private String levelName(int level) {
		String name = null;
		boolean female = NotfallfibelApp.getBooleanFlag("pref_gender_female");

		switch (level) {
		case 0:
			name = "Notfallfibel-Neuling";
			break;
		case 1:
			name = female ? "Notfallfibel-Anfängerin" : "Notfallfibel-Anfänger";
			break;
		case 2:
			name = female ? "Fortgeschrittene" : "Fortgeschrittener";
			break;
		case 3:
			name = female ? "Notfallfibel-Erfahrene" : "Notfallfibel-Erfahrener";
			break;
		case 4:
			name = female ? "Notfallfibel-Expertin" : "Notfallfibel-Experte";
			break;
		}

		return name;
	}


	/**
	 * Marker row with no data of its own; an instance placed at the top of the list makes the
	 * adapter inflate the header layout.
	 */
	public static class HeaderItem extends AchievementTracker.AchievementEvent {
	}

	/**
	 * Binds AchievementTip events to tip rows and HeaderItem events to header rows.
	 */
	public static class AchievementsAdapter extends ArrayAdapter<AchievementTracker.AchievementEvent> {

		private static final int TYPE_ACHIEVEMENT = 0;
		private static final int TYPE_HEADER = 1;

		/**
		 * Prefix prepended to the text of achieved tips, read once when the adapter is built.
		 */
		CharSequence doneLabel;

		public AchievementsAdapter(AchievementsActivity activity, List<AchievementTracker.AchievementEvent> items) {
			super(activity, R.layout.list_item_open_achievement, items);
			doneLabel = activity.getText(R.string.open_achievement_done);
		}

		/**
		 * Shared by the action and help buttons of every row: each button's tag holds its URL, set
		 * in getView, so one listener serves all rows; a null tag is not a String and the click is
		 * ignored.
		 */
		private View.OnClickListener tagClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof String) {
					String url = (String) tag;
					SceneLauncher.displayUrlString((AchievementsActivity) getContext(), url);
				}
			}
		};



		static class BaseViewHolder {
		}

		/**
		 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
		 */
		static class ViewHolder extends BaseViewHolder {

			public ViewHolder(View rowRoot, TextView textView, Button actionButton, Button helpButton, ImageView iconView) {
				super();
				this.rowRoot = rowRoot;
				this.textView = textView;
				this.actionButton = actionButton;
				this.helpButton = helpButton;
				this.iconView = iconView;
			}

			public final View rowRoot;
			public final TextView textView;
			public final Button actionButton;
			public final Button helpButton;
			public final ImageView iconView;
		}

		/**
		 * Two types, so the ListView only hands getView a recycled row of the same kind: a header
		 * row, which has no holder, is never reused for a tip.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Throws for any event that is neither a tip nor a header, so the adapter's list must hold
		 * only those two kinds.
		 */
		@Override
		public int getItemViewType(int position) {
			AchievementTracker.AchievementEvent item = getItem(position);
			if (item instanceof AchievementTracker.AchievementTip) {
				return TYPE_ACHIEVEMENT;
			} else if (item instanceof HeaderItem) {
				return TYPE_HEADER;
			} else {
				throw new IllegalArgumentException("AchievementsAdapter: Unsupported menu item type");
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View rowView = null;
			BaseViewHolder holder = null;
			AchievementTracker.AchievementEvent event = getItem(position);

			// A fresh row is inflated per type; only tip rows get a ViewHolder, so a header row's
			// tag stays null.
			if (convertView == null) {
				if (event instanceof AchievementTracker.AchievementTip) {
					rowView = inflater.inflate(R.layout.list_item_open_achievement, null);

					final View rowRoot = rowView.findViewById(R.id.oa_root);
					final TextView textView = (TextView) rowView.findViewById(R.id.openAchievementText);
					final Button actionButton = (Button) rowView.findViewById(R.id.openAchievementAction);
					final Button helpButton = (Button) rowView.findViewById(R.id.openAchievementHelp);
					final ImageView iconView = (ImageView) rowView.findViewById(R.id.imgTaskItem);

					// Listeners are attached once at inflation; the URLs they open change per
					// position through the button tags set below.
					actionButton.setOnClickListener(tagClickListener);
					helpButton.setOnClickListener(tagClickListener);

					holder = new ViewHolder(rowRoot, textView, actionButton, helpButton, iconView);
					rowView.setTag(holder);

				} else if (event instanceof HeaderItem) {
					rowView = inflater.inflate(R.layout.list_item_header_open_achievement, null);
				}
			} else {
				// Reused row: its holder is whatever was stored at inflation, which is null for
				// header rows.
				holder = (BaseViewHolder) convertView.getTag();
				rowView = convertView;
			}

			// The holder check keeps header rows, whose holder is null, out of the tip binding.
			if (event instanceof AchievementTracker.AchievementTip && holder instanceof ViewHolder) {
				AchievementTracker.AchievementTip achievement = (AchievementTracker.AchievementTip) event;

				ViewHolder viewHolder = (ViewHolder) holder;

				// Backgrounds alternate by position parity: position 4 uses the _1 colors and
				// position 5 the _2 colors, then the achieved flag picks the done color over the
				// open one.
				final int bgDoneId = (position % 2 == 0 ? R.color.open_achievement_item_bg_done_1
						: R.color.open_achievement_item_bg_done_2);

				final int bgOpenId = (position % 2 == 0 ? R.color.open_achievement_item_bg_open_1
						: R.color.open_achievement_item_bg_open_2);

				viewHolder.rowRoot.setBackgroundColor(getContext().getResources().getColor(achievement.achieved ? bgDoneId
						: bgOpenId));

				// Tip text is an HTML string resource filled with the tip's level, target and
				// remaining values.
				CharSequence text = StringUtils.formatHtmlString(getContext(), achievement.tipResId, achievement.level,
						achievement.target, achievement.remaining);

				if (achievement.achieved) {
					StringBuilder builder = new StringBuilder(doneLabel).append(text);
					viewHolder.textView.setText(builder);

				} else {
					viewHolder.textView.setText(text);
				}
				viewHolder.textView.setTextColor(getContext().getResources().getColor(
						achievement.achieved ? R.color.text_common_disabled : R.color.text_common));

				// Each button is hidden when its URL is null; tags are reset every time so a
				// recycled row never keeps the previous item's URL.
				viewHolder.actionButton.setVisibility(achievement.entityUrl != null ? View.VISIBLE : View.GONE);
				viewHolder.actionButton.setTag(achievement.entityUrl);

				viewHolder.helpButton.setVisibility(achievement.helpUrl != null ? View.VISIBLE : View.GONE);
				viewHolder.helpButton.setTag(achievement.helpUrl);

				// Icon precedence: achieved wins, then skippable selects the pro icon, otherwise
				// the plain task icon.
				viewHolder.iconView.setImageResource(achievement.achieved ? R.drawable.task_item_done
						: (achievement.skippable ? R.drawable.task_item_pro : R.drawable.task_item));
			}
			return rowView;
		}
	}

	ImageView cupImage, completeCupImage;
	ListView achievementList;
	TextView levelNameText, pointsText, showListText;
	View emptyView;

	/**
	 * Backing list of the adapter; showState refills it in place and then notifies the adapter.
	 */
	private List<AchievementTracker.AchievementEvent> items;

	private void bindViews() {
		cupImage = (ImageView) findViewById(R.id.imgCup);
		completeCupImage = (ImageView) findViewById(R.id.imgCupComplete);
		achievementList = (ListView) findViewById(R.id.listViewOpenAchievements);
		levelNameText = (TextView) findViewById(R.id.achievementLevelName);
		pointsText = (TextView) findViewById(R.id.achievementPoints);
		emptyView = findViewById(R.id.empty);
		showListText = (TextView) findViewById(R.id.showList);
	}

	/**
	 * False until the user taps the show-list text; while false, complete progress shows the share
	 * button instead of the list and incomplete progress gets a header row. setupList resets it,
	 * onStart does not.
	 */
	private boolean showAll;

	/**
	 * Null progress means rebuild it from the tracker, as the show-list click does.
	 */
	private void showState(AchievementTracker.AchievementProgress progress) {
		if (progress == null) {
			progress = AchievementTracker.buildProgress();
		}

		// Sort achieved events to the end of the list
		Collections.sort(progress.events, new Comparator<AchievementTracker.AchievementEvent>() {

			// Only orders two tips by achieved state, unachieved first; every other pair compares
			// equal, and Collections.sort is stable, so equal items keep their original order.
			public int compareEvents(AchievementTracker.AchievementEvent t1, AchievementTracker.AchievementEvent t2) {
				if (t1 instanceof AchievementTracker.AchievementTip && t2 instanceof AchievementTracker.AchievementTip) {
					AchievementTracker.AchievementTip left = (AchievementTracker.AchievementTip) t1;
					AchievementTracker.AchievementTip right = (AchievementTracker.AchievementTip) t2;

					if (!left.achieved && right.achieved) {
						return -1;
					} else if (left.achieved && !right.achieved) {
						return 1;
					}

				}
				return 0;
			}

			@Override
			public int compare(AchievementTracker.AchievementEvent t1, AchievementTracker.AchievementEvent t2) {
				return compareEvents(t1, t2);
			}

		});

		items.clear();
		// Complete and not expanded: items stays empty, so the ListView shows its empty view, and
		// the share button is added.
		if (progress.isComplete() && !showAll) {
			progress.events.clear();
			addShareButton();
		} else {
			if (!showAll) {
				// The header is inserted at index 0 after sorting so it stays on top; it is left
				// out of the full list.
				progress.events.add(0, new HeaderItem());
			}
			items.addAll(progress.events);
		}

		levelNameText.setText(levelName(progress.currentLevel));

		((AchievementsAdapter) achievementList.getAdapter()).notifyDataSetChanged();

		// A null name means nextLevel has no title (outside 0 to 4), so the highest-level text is
		// shown instead.
		String nextName = levelName(progress.nextLevel);

		if (nextName != null) {
			// A stepsRemaining of 1 picks the singular string with only the level name; any other
			// count, e.g. 3, picks the plural string filled with 3 and the name.
			final CharSequence nextLevelText = progress.stepsRemaining == 1 ? StringUtils.formatHtmlString(this,
					R.string.next_level_text_one, nextName) : StringUtils.formatHtmlString(this, R.string.next_level_text_many,
					progress.stepsRemaining, nextName);

			pointsText.setText(nextLevelText);
		} else {
			pointsText.setText(getText(R.string.next_level_highest));

		}
		pointsText.setSelected(true);

		// The cup image is hidden at level 4, the last level that levelName names.
		cupImage.setVisibility(progress.currentLevel == 4 ? View.GONE : View.VISIBLE);

	}

	private void addShareButton() {
		// Only runs on API level 15 (ICE_CREAM_SANDWICH_MR1) or higher; below that nothing is
		// added.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {

			final ViewGroup shareButtonWrapper = (ViewGroup) findViewById(R.id.fb_share_button_wrapper);

			// showState runs on every onStart, so the share layout is inflated into the wrapper
			// only while the wrapper is still empty, avoiding duplicate buttons.
			if (shareButtonWrapper.getChildCount() == 0) {
				getLayoutInflater().inflate(R.layout.fb_share_button, shareButtonWrapper);
			}

			final ShareButton shareButton = (ShareButton) findViewById(R.id.fb_share_button);
			if (shareButton != null) {

				boolean female = NotfallfibelApp.getBooleanFlag("pref_gender_female");

				final String expertText = female ? "AGN Notfallfibel-Expertin" : "AGN Notfallfibel-Experte";

				// The image URL comes from StringCodec; a decode failure is logged and leaves it
				// null, which leads to logErrorAndThrow below instead of setting share content.
				String imgUrl = null;
				try {
					byte[] url = StringCodec.decode("aHR0cDovL25vdGZhbGxmaWJlbC5taWNrYml0c29mdHdhcmUuY29tL2ltYWdlcy9hZ24tbm90ZmFsbGZpYmVsLWV4cGVydC1jdXAtaW1hZ2UucG5n");
					imgUrl = new String(url);
				} catch (DecodeException e) {
					Logger.logException(e);
				}

				if (imgUrl != null) {
					shareButton.setShareContent(new ShareLinkContent.Builder().setImageUrl(Uri.parse(imgUrl))
							.setContentDescription("Ich bin jetzt " + expertText + "!\n" + "Medikamente und Richtwerte in der Notfallmedizin:\n"
									+ "Die App auf Google Play: https://shortlink.example/play\n" + "oder bei Amazon: http://shortlink.example/amazon").setContentTitle(expertText)
									.setContentUrl(Uri.parse("http://www.booklet-app.example")).build());
					// The button is made visible only once its share content is set.
					shareButton.setVisibility(View.VISIBLE);
				} else {
					Logger.logErrorAndThrow("FB share imgUrl is null.");
				}


				// The click listener shows a toast and records a share action when online, or a
				// no-connection toast otherwise.
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NotfallfibelApp.isOnline()) {
							Toast.makeText(AchievementsActivity.this, "Öffne Facebook - bitte warten...", Toast.LENGTH_LONG).show();
							NotfallfibelApp.getInstance().trackAction("share", "expert");
						} else {
							Toast.makeText(AchievementsActivity.this, "Keine Internetverbindung", Toast.LENGTH_LONG).show();
						}

					}
				});
			}
		}
	}

	/**
	 * Must run after bindViews, since it uses the list, the empty view and the show-list text.
	 */
	private void setupList() {

		showAll = false;

		AchievementTracker.AchievementProgress achievementState = AchievementTracker.buildProgress();

		// items is this progress object's own event list, so the adapter and showState work on the
		// same list.
		items = achievementState.events;

		AchievementsAdapter adapter = new AchievementsAdapter(this, items);

		achievementList.setAdapter(adapter);
		achievementList.setEmptyView(emptyView);

		// Tapping the show-list text switches to the full list, rebuilt from the tracker.
		showListText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAll = true;
				showState(null);
			}
		});

		showState(achievementState);
	}

	private Menu menu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievements);
		// getSupportActionBar() returns null when there is no action bar; the resulting
		// NullPointerException is swallowed.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException e) {
			// no action bar available
		}

		this.setTitle("Notfallfibel-Training");

		NotfallfibelApp.getInstance().trackCustomView("TrainingScreen");

		// bindViews must come after setContentView and before setupList.
		bindViews();

		setupList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the upgrade items through AppFlavor, then the start page and cheat entries, each
		// only if the inflated menu contains it.
		getMenuInflater().inflate(R.menu.main_wo_search, menu);
		AppFlavor.getInstance().hideUpgradeItems(menu);

		MenuItem start = menu.findItem(R.id.action_startpage);
		if (start != null) {
			start.setVisible(false);
		}

		final MenuItem cheat = menu.findItem(R.id.action_cheat_finish_achievements);
		if (cheat != null) {
			cheat.setVisible(false);
		}

		this.menu = menu;
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection is tracked; OptionsMenuActions gets the first chance to handle it,
		// then the base class.
		NotfallfibelApp.getInstance().trackCustomView("menu");

		// noinspection SimplifiableIfStatement
		if (OptionsMenuActions.handleMenuItem(item, this)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds progress each time the screen starts, so achievements recorded on other screens
		// appear on return; on first launch this follows the showState call from setupList.
		showState(AchievementTracker.buildProgress());
	}


}
