/*
 * Turns the usage counters kept in preferences into tips and a level. recordSuccess raises one
 * counter, and buildProgress reads them all back through tip, which sets each tip's remaining
 * count. buildProgress then climbs from level 0 for as long as the next level has no open,
 * non-skippable tip. The AchievementProgress it returns holds the tips in a fixed order, the
 * current level, the next level and that level's open tips.
 */
package at.fenlebex.ralfmuellerbooklet;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.PrefsApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts what the user has done and turns the counts into tips and levels 0 to 4. A level is
 * reached when every tip of it and of the levels below is achieved; pro-only tips may be skipped
 * in other editions.
 */
public class AchievementTracker {

	public static class AchievementEvent {
	}

	public static class AchievementTip extends AchievementEvent {
		public boolean achieved;
		public boolean skippable;
		public int tipResId;
		public int level;
		public int target;
		public int remaining;
		public String entityUrl;
		public String helpUrl;
	}

	public static class AchievementProgress {
		public List<AchievementEvent> events = new ArrayList<AchievementEvent>();
		public int currentLevel;
		// -1 when the highest level is reached
		public int nextLevel;
		// open tips of the next level
		public int stepsRemaining;

		public boolean isComplete() {
			return currentLevel == MAX_LEVEL;
		}

		/**
		 * Counts achieved tips across all levels; whether a tip is skippable plays no part.
		 */
		public int getAchievedCount() {
			int count = 0;
			for (AchievementEvent event : events) {
				if (event instanceof AchievementTip && ((AchievementTip) event).achieved) {
					count++;
				}
			}
			return count;
		}
	}

	private static final int MAX_LEVEL = 4;
	private static final String PREF_PREFIX = "achievement_";
	private static final String SPECIAL = AppUtils.uriScheme + "://special/";
	private static final String HELP = AppUtils.uriScheme + "://entity/help";

	public static void recordSuccess(String key) {
		// Reads and writes the same key, e.g. achievement_drugopened, which tip reads back when
		// the progress is built.
		PrefsApplication.putInt(PREF_PREFIX + key, PrefsApplication.getInt(PREF_PREFIX + key) + 1);
	}

	public static AchievementProgress buildProgress() {
		AchievementProgress progress = new AchievementProgress();
		progress.events.add(tip("drugopened", 1, 3, R.string.achievement_tip_drugopened, SPECIAL + "druglist", null, false));
		progress.events.add(tip("searchused", 1, 1, R.string.achievement_tip_searchused, SPECIAL + "search", null, false));
		progress.events.add(tip("indopened", 2, 2, R.string.achievement_tip_indopened, SPECIAL + "indicationslist", null, false));
		progress.events.add(tip("favadded", 2, 1, R.string.achievement_tip_favadded, null, HELP, false));
		progress.events.add(tip("calcopened", 3, 2, R.string.achievement_tip_calcopened, SPECIAL + "druglist", HELP, false));
		progress.events.add(tip("algoopened", 3, 1, R.string.achievement_tip_algoopened, SPECIAL + "algorithmslist", null, false));
		progress.events.add(tip("commentadded", 4, 1, R.string.achievement_tip_commentadded, null, HELP, false));
		progress.events.add(tip("pinnedtostart", 4, 1, R.string.achievement_tip_pinnedtostart, null, HELP, true));
		progress.events.add(tip("appusedxtimes", 4, 5, R.string.achievement_tip_appusedxtimes, null, null, false));

		// Indexed by level 1 to 4; slot 0 stays unused because no tip has level 0.
		int[] open = new int[MAX_LEVEL + 1];
		for (AchievementEvent event : progress.events) {
			// Every event added above is a tip, so the cast holds; a plain AchievementEvent in the
			// list would throw ClassCastException.
			AchievementTip tip = (AchievementTip) event;
			if (!tip.achieved && !tip.skippable) {
				open[tip.level]++;
			}
		}
		int level = 0;
		// Stops at the first level that still has an open tip. Example: indopened 2 and favadded 1
		// clear level 2, but level 1 keeps two open tips, so the level stays 0, nextLevel is 1 and
		// stepsRemaining is 2.
		while (level < MAX_LEVEL && open[level + 1] == 0) {
			level++;
		}
		progress.currentLevel = level;
		progress.nextLevel = level < MAX_LEVEL ? level + 1 : -1;
		progress.stepsRemaining = level < MAX_LEVEL ? open[level + 1] : 0;
		return progress;
	}

	private static AchievementTip tip(String key, int level, int target, int tipResId, String entityUrl, String helpUrl,
			boolean proOnly) {
		AchievementTip tip = new AchievementTip();
		tip.level = level;
		tip.target = target;
		// Counts above the target clip to 0: drugopened with target 3 and a count of 1 gives 2,
		// and a count of 5 gives 0.
		tip.remaining = Math.max(0, target - PrefsApplication.getInt(PREF_PREFIX + key));
		tip.achieved = tip.remaining == 0;
		// AppFlavor always reports PRO here, so this is false and pinnedtostart counts like any
		// other tip.
		tip.skippable = proOnly && !AppFlavor.getInstance().getCurrentFlavor().isPro();
		tip.tipResId = tipResId;
		tip.entityUrl = entityUrl;
		tip.helpUrl = helpUrl;
		return tip;
	}
}
