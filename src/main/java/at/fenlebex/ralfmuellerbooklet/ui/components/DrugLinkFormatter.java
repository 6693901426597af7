package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.parser.SynonymDictionary;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.core.logic.TextStyles;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Formatter applying styling tags, clickable links and term links to the text of
 * {@link LinkTextView}s.
 * <p>
 * Term links: drug names and dictionary terms are loaded once from the database and each
 * view text is checked with contains() for each term.
 */
public class DrugLinkFormatter {
	/**
	 * Loaded lazily from the database and dictionary on the first linkTerms call, then kept for
	 * the life of the process.
	 */
	private static HashMap<String, Integer> drugIndexes;
	private static String[] drugNames;
	private static int drugCount;
	private static String[] termNames;
	private static int termCount;
	
	// cache of processed texts, to prevent additional HTML processing: map from HTML value to parsed result
	private static Map<String, Spanned> htmlCache = CollectionUtils.createLruMap(50);
	
	public static void highlightChar(char basis, LinkTextView... targets) {
		String charText = String.valueOf(basis);
		
		for (LinkTextView target : targets) {
			CharSequence seq = target.getText(); 
			String markup = seq.toString();

			// skip views without the character
			if (markup.indexOf(basis) < 0) continue;
			
			// replace whitespace, which HTML parsing would collapse
			markup = markup.replace("\n", "_");
			// Each whitespace character becomes exactly one underscore, and parsing removes the
			// tags. The parsed text therefore keeps the view's length, and spans can be copied at
			// the same offsets. For example, "A®\nB" (4 chars) parses to "A®_B" (4 chars).
			markup = markup.replace(" ", "_");
			markup = markup.replace("\t", "_");

			// wrap instances of the character in small superscript markup
			markup = markup.replace(charText, "<small><small><sup>" + charText + "</sup></small></small>");
			
			Spanned substituted;
			if (htmlCache.containsKey(markup)) 
				substituted = htmlCache.get(markup);
			else {
				substituted = Html.fromHtml(markup);
				htmlCache.put(markup, substituted);
			}
			
			// as we don't know whether target has an underlying "Spannable" object, create one
			//  (adjusting the following setText())
			Spannable spannable;
			if (seq instanceof Spannable) {
				spannable = (Spannable) seq;
			} else {
				spannable = SpannableStringBuilder.valueOf(seq);
			}
			
			int length = spannable.length();

			// When parsing changed the length, such as for text containing markup-like characters,
			// the view is left unchanged.
			if (length == substituted.length()) {
				TextUtils.copySpansFrom(substituted, 0, length, null, spannable, 0);
				target.setText(spannable);
			} 
		}
	}
	
	public static void applyFormatting(final Activity context, Element basis, LinkTextView... targets) {
		// bold
		applyTag("b", "bold", context, targets);
		// italic
		applyTag("i", "italic", context, targets);
		// drug cave
		applyTag("c", "drug_cave", context, targets);
		
		// link / toast span
		applyTag("a", "clickable", context, targets);
		
		// dosage calculator span
		applyTag("d", "clickable", context, targets);
		
		// subscript
		applyTag("sub", "subscript", context, targets);
		
		// The names of basis form the exclude set, so an element's own names are not linked.
		// highlightChar runs after all tags and term links are applied.
		if (basis != null) linkTerms(basis.getNames(true), "clickable", context, targets);
		// highlight just superscript ® everywhere
		highlightChar('®', targets);
	}
	
	public static void applyTag(String tag, String styleName, final Activity context, LinkTextView... targets) {
		LinkTextView.SpanStyle style = TextStyles.get(styleName);
		for (LinkTextView target : targets) {
			// Only b, i, c, sub, a and d are accepted. Any other tag throws AppException.
			if ("c".equals(tag) || "b".equals(tag) || "i".equals(tag) || "sub".equals(tag)) {
				target.highlightTag(tag, style, null); 
			} else if ("a".equals(tag)) {
				target.highlightTag(tag, style, new LinkSpan.LinkListener() {					
					public void onLinkClicked(String tag, Map<String, String> spanTags, String before, String after) {
						handleLinkTag(context, tag, spanTags, before, after);
					}
				});
				
			} else if ("d".equals(tag)) {
				target.highlightTag(tag, style, new LinkSpan.LinkListener() {					
					public void onLinkClicked(String tag, Map<String, String> spanTags, String before, String after) {
						handleDrugTag(context, tag, spanTags, before, after);
					}
				});
				
			} else {
				throw new AppException("Unexpected tag for formatting.");
			}
		}
	}
	
	public static void linkTerms(final Collection<String> exclude, String styleName, final Activity context, LinkTextView... targets) {
		LinkTextView.SpanStyle style = TextStyles.get(styleName);

		// initialize drug list from the database if necessary
		if (drugNames == null) {
			drugIndexes = EntityDatabase.getInstance().getEntityTitles(true, new String[] { "drug" });	
			drugNames = drugIndexes.keySet().toArray(new String[] {});
			drugCount = drugNames.length;
		}
		// initialize term list from the dictionary if necessary
		if (termNames == null) {
			// Dictionary terms are matched before drug names for every view.
			termNames = SynonymDictionary.getInstance().filteredSynonyms(null, null, null, true, null).toArray(new String[] {});
			termCount = termNames.length;
		}
		
		for (LinkTextView target : targets) {
			String text = target.getText().toString();
			
			// check whether current view contains an "entities" term 
			for (int i = 0; i < termCount; i++) {
				final String termName = termNames[i];
				
				// link only if not in exclude set and present in view text
				if (exclude == null || !exclude.contains(termName))
					if (text.contains(termName)) {
						target.highlightWord(termName, true, false, style, new LinkSpan.LinkListener() {
							public void onLinkClicked(String tag, Map<String, String> tags, String before, String after) {
								// The term is looked up when the link is clicked, not when it is
								// created.
								SynonymDictionary.Term term = SynonymDictionary.getInstance().getTerm(termName); 
								// prepare parameter bundle
								Bundle pBundle = new Bundle();
								
								// entity id
								pBundle.putString("xmlId", term.getId());
								
								// open entity scene
								SceneLauncher.startScene(context, "entity", pBundle);
							} 
						}, null);
					} // contains
				} // for local terms
			
			for (int i = 0; i < drugCount; i++) {
				final String drugName = drugNames[i];
				
				// link only if not in exclude set and present in view text
				if (exclude == null || !exclude.contains(drugName))
					if (text.contains(drugName)) {
						target.highlightWord(drugName, true, false, style, new LinkSpan.LinkListener() {
							public void onLinkClicked(String tag, Map<String, String> tags, String before, String after) {
								// prepare SearchParams for new entity
								SearchParams rd = new SearchParams("selecteditemtitle", drugName);
								// prepare parameter bundle
								Bundle pBundle = new Bundle();
								// drug entity: xmlIndex and SearchParams
								pBundle.putInt("xmlIndex", drugIndexes.get(drugName));
								pBundle.putParcelable("rd", rd);
								
								// open entity scene
								SceneLauncher.startScene(context, "entity", pBundle);
							} 
						}, null);
					} // contains
				} // for drugs
			} // foreach target
	}
	
	private static void handleDrugTag(Activity context, String tag, Map<String, String> tags, String before, String after) {
		if (tag != null) {
			try {
				// plain text of the line before and after the link
				before = StringUtils.stripTags(
						 before.substring(before.lastIndexOf('\n') + 1));
				// Keeps only the text up to the first newline, or all of it when there is none.
				int lineEnd = after.indexOf('\n');
				after = StringUtils.stripTags(
						after.substring(0,  lineEnd == -1 ? after.length() : lineEnd));
				
				if ("custom".equals(tags.get("type"))) {
					// launch custom formula calculator
					
					// load custom fields from tag

					// needed: function
					String function = tags.get("function");
					
					// optional: min, max, unit, vars
					// nullable
					BigDecimal min = null, max = null;
					String unit, minText = tags.get("min"), maxText = tags.get("max");
					// An unparsable number throws here. The catch below reports it, and no
					// calculator opens.
					if (minText != null) min = new BigDecimal(minText);
					if (maxText != null) max = new BigDecimal(maxText);
					
					unit = tags.get("unit");
					
					String title = tags.get("title");
					// a given title replaces the surrounding text
					if (title == null) 
						title = tag;
					else {
						// With an explicit title, the surrounding text is dropped so only the
						// title is shown.
						before = after = null;
					}
					
					if (unit == null) unit = "";
					
					SceneLauncher.displayCustomCalc(context, function, min, max, unit, before, title, after, tags.get("vars"), tags.get("resultinfo"), null);
				} else {
					// launch standard dosage calculator
					String dil = tags.get("dil");
					String override = tags.get("override");
					String bwscale = tags.get("bwscale");
					
					BigDecimal minml, maxml, maxmg;
					
					String minmlText = tags.get("minml");
					minml = minmlText != null ? new BigDecimal(minmlText) : null;
	
					String maxmlText = tags.get("maxml");
					maxml = maxmlText != null ? new BigDecimal(maxmlText) : null;
					
					String maxmgText = tags.get("maxmg");
					maxmg = maxmgText != null ? new BigDecimal(maxmgText) : null;
					
					SceneLauncher.displayDosageCalc(context, dil, before, tag, after, override, bwscale, minml, maxml, maxmg, tags.get("resultinfo"), null);
				}
			} catch (Exception e) {
				// Every failure while parsing or launching is reported here and never propagates
				// to the click handler.
				Logger.logException(e);
			}		
		}		
	}
	
	private static void handleLinkTag(Activity context, String tag, Map<String, String> tags, String before, String after) {
		if (tags != null) {
			try {
				// href takes precedence over toast. Tags with neither do nothing.
				if (tags.containsKey("href")) {
					
					SceneLauncher.displayUrlString(context, tags.get("href"));
					
				} else if (tags.containsKey("toast")) {

					Toast.makeText(context, tags.get("toast"), Toast.LENGTH_LONG).show();
					
				}
			} catch (Exception e) {
				Logger.logException(e);
			}		
		}		
	}

}
