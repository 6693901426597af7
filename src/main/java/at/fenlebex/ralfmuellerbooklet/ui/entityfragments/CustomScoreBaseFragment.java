package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.IntParcel;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.ui.components.Accordion;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.parcel.ParcelableValues;
import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class CustomScoreBaseFragment extends BaseDisplayEntityFragment {
	SparseIntArray selections;
	protected ArrayList<OptionsBlock> optionBlocks;
	// List of subviews that hold the option captions (TextViews)
	private List<TextView> optionCaptionTextViewsCache;
	// List of subviews for all options blocks
	private List<Accordion> optionCaptionAccordionsCache;
	protected Bundle savedInstanceState;
	
	boolean inverseColors = false;
	
	boolean isNullBased = false;

	private void setAccordionEventHandlers(Accordion accordion) {
		accordion.setOnSelectionChangedListener(new Accordion.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(int index) {
				// Any change recalculates the score over all blocks.
				calcAndDisplayScore();
			}
		});
	}
	
	public abstract void calcAndDisplayScore();
	
	protected void createUiOptionBlocks(ViewGroup scrollViewGroup) {
		// Builds the views and caches only on the first call, so a repeated call adds no duplicate
		// blocks. Selections are still restored each time.
		if (scrollViewGroup.getChildCount() == 0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			optionCaptionTextViewsCache = new ArrayList<TextView>();
			optionCaptionAccordionsCache = new ArrayList<Accordion>();

			// Create option blocks
			int nOptionContainers = optionBlocks.size();
			for (int b = 0; b < nOptionContainers; b++) {
				OptionsBlock currOptionBlock = optionBlocks.get(b);
				// Create container view for options block
				ViewGroup viewGroupOptionBlock = (ViewGroup)inflater.inflate(R.layout.entity_custom_score_optionblock, null);
				// Accordion
				Accordion accordionOptions = (Accordion)viewGroupOptionBlock.findViewById(R.id.accordionOptions);
				// Title
				TextView tvOptionBlockTitle = (TextView)viewGroupOptionBlock.findViewById(R.id.textViewTitle);
				tvOptionBlockTitle.setText(currOptionBlock.title);
				// Options
				int nOptions = currOptionBlock.options.size();
				for (int o = 0; o < nOptions; o++) {
					Option currOption = currOptionBlock.options.get(o);
					ViewGroup viewGroupOption = (ViewGroup)inflater.inflate(R.layout.entity_custom_score_option, null);
					
					// Caption view of option; its text is set later by setOptionCaptions
					TextView tvOptionCaption = (TextView)viewGroupOption.findViewById(R.id.textViewCaption);
					// setOptionCaptions reads the option back from this tag to set the caption
					// text.
					tvOptionCaption.setTag(currOption);
					optionCaptionTextViewsCache.add(tvOptionCaption);
					
					// Set points string
					TextView textViewOptionPoints = (TextView)viewGroupOption.findViewById(R.id.textViewPoints);
					textViewOptionPoints.setText(currOption.points.toString());
					
					// Set color
					setOptionsColor(tvOptionCaption, textViewOptionPoints, (isNullBased ? 0 : 1), (isNullBased ? nOptions - 1 : nOptions), currOption.points.intValue());
					
					// Store points to option view in tags for later use
					viewGroupOption.setTag(currOption.points);
					
					// Add the view to the container view for all option-views in the current block
					accordionOptions.addView(viewGroupOption);
				}
				// Store accordion in cache list to access it later
				optionCaptionAccordionsCache.add(accordionOptions);
				// Assign event handlers to accordion
				setAccordionEventHandlers(accordionOptions);
				// Add this options block to the scrollView
				scrollViewGroup.addView(viewGroupOptionBlock);
			}
		}
		restoreSelections();
	}
	
	protected BigDecimal getScore() {
		BigDecimal score = new BigDecimal(0);
		for (Accordion accordionOptions : optionCaptionAccordionsCache) {
			// Get the index of the selected option
			int selectionIndex = accordionOptions.getSelection();
			if (selectionIndex >= 0) {
				// Get the selected option view
				View optionView = accordionOptions.getChildAt(selectionIndex);
				// Get tag
				BigDecimal optionPoints = (BigDecimal)optionView.getTag();
				// Add
				score = score.add(optionPoints);
			} else {
				// not all questions are filled, return null to indicate this
				score = null;
				break;
			}
		}
		return score;
	}

	protected void init(boolean inverseColors, boolean isNullBased) {
		this.inverseColors = inverseColors;
		this.isNullBased = isNullBased;
	}

	protected void loadOptions(Link link) {
		// Load option blocks, blocks and options are stored sequentially in optionsValues
		ContentValues optionsValues = link.getClassRef().values;
		optionBlocks = new ArrayList<OptionsBlock>();
		// Keys are numbered from 1, such as "1_title", "1_option1" and "1_points1". Loading stops
		// at the first missing number, so a gap hides everything after it.
		for (int b = 1; ; b++) {
			// Is there another block?
			if (!optionsValues.containsKey(b + "_title")) {
				// No, finished
				break;
			}
			// Create block object
			OptionsBlock optionBlock = new OptionsBlock();
			optionBlock.title = optionsValues.getAsString(b + "_title");
			optionBlock.options = new ArrayList<Option>();
			// Load options...
			for (int o = 1; ; o++) {
				// Has option?
				if (!optionsValues.containsKey(b + "_option" + o)) {
					// No, finished
					break;
				}
				// Create option object
				Option option = new Option();
				option.caption = optionsValues.getAsString(b + "_option" + o);
				// Each option needs a matching points key holding a decimal number, or the
				// BigDecimal constructor throws.
				String optionPointsStr = optionsValues.getAsString(b + "_points" + o);
				option.points = new BigDecimal(optionPointsStr);
				// Add option to block
				optionBlock.options.add(option);
			}
			// Add block to collection
			optionBlocks.add(optionBlock);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	public void onPause() {
		super.onPause();
		selections = new SparseIntArray();
		// Keeps selections in memory by block index, and restoreSelections prefers them over the
		// saved bundle.
		if (optionCaptionAccordionsCache != null) for (int i = 0; i < optionCaptionAccordionsCache.size(); i++) {
			selections.put(i, optionCaptionAccordionsCache.get(i).getSelection());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("x", "y");
		if (optionCaptionAccordionsCache != null) {
			ArrayList <IntParcel> parcels = new ArrayList<IntParcel>();
			for (Accordion accordionOptions : optionCaptionAccordionsCache) {
				parcels.add(new IntParcel(accordionOptions.getSelection()));
			}
			// One entry per accordion, in cache order. Restoring applies them only if the count
			// still matches.
			outState.putParcelableArrayList("selections", parcels);
		}
		super.onSaveInstanceState(outState);
	}

	public void restoreSelections() {
		if (selections != null) {
			for (int i = 0; i < optionCaptionAccordionsCache.size(); i++) {
				// A block with no stored entry gets -1.
				optionCaptionAccordionsCache.get(i).selectChild(selections.get(i, -1), false, true);
			}
		} else if (savedInstanceState != null && savedInstanceState.containsKey("selections")) {
			ArrayList <IntParcel> parcels = savedInstanceState.getParcelableArrayList("selections");
			if (parcels != null && optionCaptionAccordionsCache != null && parcels.size() == optionCaptionAccordionsCache.size()) {
				for (int i = 0; i < parcels.size(); i++) {
					final int selection = parcels.get(i).value;
					final Accordion accordion = optionCaptionAccordionsCache.get(i);
					// Queued on the accordion's message queue, so the selection is applied later
					// rather than during this call.
					accordion.post(new Runnable() {
						@Override
						public void run() {
							accordion.selectChild(selection, false, true);
						}
					});
				}
			}
		}

	}

	/**
	 * Sets the caption text according to the chosen caption variant
	 * @param variant Variant index
	 */
	protected void setOptionCaptions(int variant) {
		for (TextView textView : optionCaptionTextViewsCache) {
			Option option = (Option)textView.getTag();
			textView.setText(option.getCaption(variant));
		}
	}

	protected void setOptionsColor(TextView optionCaptionTextView, TextView optionPointsTextView, int statisticsMin, int statisticsMax, int points) {
		// Normalize
		float intensity = (float)(points - statisticsMin) / (statisticsMax - statisticsMin);
		// Inverse
		if (inverseColors) {
			intensity = 1f - intensity;
		}
		// Color ramp from green (intensity 0) to red (intensity 1)
		int r = (int)(68f + 187f * intensity);
		int g = (int)(204f + -136f * intensity);
		int b = (int)(intensity * -34f + 102f);
		int color = Color.rgb(r, g, b);
		if (optionCaptionTextView != null) optionCaptionTextView.setTextColor(color);
		if (optionPointsTextView != null) optionPointsTextView.setTextColor(color);
	}

	protected static class OptionsBlock extends ParcelableValues {
		public static final Parcelable.Creator<OptionsBlock> CREATOR = ParcelUtils.creatorFor(OptionsBlock.class);
		String title;
		List<Option> options;

		@SuppressWarnings("unchecked")
		public OptionsBlock(Parcel in) {
			super(in);
			title = in.readString();
			options = new ArrayList<Option>();
			in.readList(options, Option.class.getClassLoader());
		}

		public OptionsBlock() {}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in the same order the Parcel constructor reads them.
			dest.writeString(title);
			dest.writeList(options);
		}
	}

	protected static class Option extends ParcelableValues {
		public static final Parcelable.Creator<Option> CREATOR = ParcelUtils.creatorFor(Option.class);
		String caption;
		BigDecimal points;
		String[] captionCache;

		public Option(Parcel in) {
			super (in);
			caption = in.readString();
			points = new BigDecimal(in.readString());
		}

		public Option() {}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(caption);
			// The plain string has no exponent, and the Parcel constructor parses it back into the
			// same value.
			dest.writeString(points.toPlainString());
		}

		/**
		 * Returns the caption for the given variant index
		 * @param variant Variant index
		 * @return the caption, or the whole caption if it holds no '|'-separated variants
		 */
		public String getCaption(int variant) {
			if (caption.indexOf('|') == -1) {
				return caption;
			}
			// Example: "a|b|c" with variant 1 returns "b".
			captionCache = caption.split("\\|");
			return captionCache[variant];
		}

	}

}
