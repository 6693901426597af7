package at.fenlebex.ralfmuellerbooklet;

import android.os.AsyncTask;

import at.fenlebex.ralfmuellerbooklet.options.Topic;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.util.StringUtils;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Locale;

public class AppUtils {

	// same as R.string.app_urischeme
	public static final String uriScheme = "notfallfibel";
	// same as R.string.app_urischeme_version_specific
	public static final String uriSchemeVersioned = "notfallfibel2014";

	/**
	 * Id of the entry a calculator was opened from; part of the keys its values are stored under.
	 */
	public static String pendingLink;

	/**
	 * Search key of a text: lower case, diacritics and umlauts folded, everything but letters
	 * dropped, a few spellings of one sound folded, and double letters made single. For example
	 * "Phenylephrin" gives "fenilefrin" and "Glukose 10%" gives "glukose". A blank text gives "".
	 */
	public static String phoneticKey(String text) {
		if (StringUtils.isBlank(text)) {
			return "";
		}
		String key = text.toLowerCase(Locale.GERMAN).replace("\u00df", "ss");
		key = Normalizer.normalize(key, Normalizer.Form.NFD).replaceAll("[^a-z]", "");
		key = key.replace("ph", "f").replace("th", "t").replace("ck", "k").replace("c", "k")
				.replace("dt", "t").replace("y", "i");
		return key.replaceAll("(.)\\1+", "$1");
	}

	/**
	 * Runs the task on the thread pool. Generic, so the parameters arrive as an array of their own
	 * type.
	 */
	public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static int iconFor(Topic.TopicId topic, boolean favorite) {
		if (favorite) {
			return R.drawable.icon_bookmarks;
		}
		if (topic == null) {
			return R.drawable.icon_reference;
		}
		switch (topic) {
		case DRUGS:
			return R.drawable.icon_drugs;
		case CPR:
		case ALGORITHMS:
			return R.drawable.icon_algo;
		case CHILDREN:
			return R.drawable.icon_children;
		case RESPIRATION:
			return R.drawable.icon_respiration;
		case SCORE:
			return R.drawable.icon_score;
		case ABOUT:
		case GLOSSARY:
			return R.drawable.icon_about;
		default:
			return R.drawable.icon_reference;
		}
	}

	/**
	 * Usual body weight in kg of a child of the given age in years: (age + 4) * 2.
	 */
	public static BigDecimal childWeightForAge(BigDecimal age) {
		return age.add(new BigDecimal(4)).multiply(new BigDecimal(2));
	}
}
