/*
 * Builds a calculator screen from a Section passed as an intent extra. Each element becomes a
 * header plus either a fixed value or an input: a continuous slider with min/mid/max buttons, a
 * discrete slider, or a grid of buttons. Every input writes into the shared values array that the
 * formula reads, persists its value in SessionStore and recomputes the clamped result. Age and
 * bodyweight inputs are stored under the element's leading key, so calculators using the same key
 * share them; other inputs are stored per calculator and index. onCreate must load the data before
 * setUpViews builds the inputs, and storeValue persists nothing until that build has finished.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.model.Section;
import at.fenlebex.ralfmuellerbooklet.model.SessionStore;
import at.fenlebex.ralfmuellerbooklet.core.logic.FormulaFactory;
import at.fenlebex.ralfmuellerbooklet.core.logic.StepsGroupLookup;
import at.fenlebex.ralfmuellerbooklet.core.logic.TextStyles;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.components.ButtonArray;
import at.fenlebex.ralfmuellerbooklet.ui.components.DiscreteSlider;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseList;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.ui.components.MinNonNullSlider;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.ui.views.FontFitTextView;
import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.lib.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Implements Resettable so reset() can move every input back to its starting selection without
 * rebuilding the views.
 */
public class CustomCalcActivity extends ListDetailBaseActivity implements Resettable {

    /**
     * Looked up inside the SearchParams extra rather than in the intent itself; the title found
     * there prefixes the window title and the tracking label.
     */
    public static final String TITLE_EXTRA_KEY = "rdtitle";
    /**
	 * The extra key for the received data.
	 */
	public static final String DATA_EXTRA_KEY = "data";

    /**
     * Bundle key for the values array saved as plain strings, with null kept for unset inputs;
     * onCreate parses it back.
     */
    private static final String SELECTED_VALUES_KEY = "selvals";

    /** The received data */
	private Section calcData = null;
	/**
	 * Filled by setUpViews with one header per element and, except for fixed values, one input
	 * view below it.
	 */
	LinearLayout slidersWrapper;
	/** Displays the result */
	LinkTextView resultView;
	/**
	 * Shows the calculator's purpose, assembled from textBefore, title and textAfter in
	 * setUpViews.
	 */
	LinkTextView selectedTextView;
    /**
     * Formula inputs, one slot per element in element order; a null slot means not yet chosen and
     * stops updateResult from computing.
     */
    BigDecimal[] values;
    /**
     * Input view per element, parallel to values; fixed values leave null here, and reset() skips
     * those slots.
     */
    View[] sliderViews;

	/**
	 * Built lazily by updateResult from calcData.function the first time every value is set, then
	 * reused.
	 */
	FormulaFactory.Formula calculator;
	/**
	 * Attached to the warning text by updateWarningVisibility, so tapping the warning opens the
	 * agreement scene.
	 */
	private OnClickListener agreementListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			SceneLauncher.openScene(CustomCalcActivity.this, "agreement");
		}
	};
	/**
	 * Holds calcData.toString(), computed on the first getCacheKey call and reused after that.
	 */
	private String keyPrefix = null;
	/**
	 * False while setUpViews builds the inputs, so storeValue ignores the selections applied
	 * during construction instead of writing them back to SessionStore.
	 */
	private boolean ready = false;
	/**
	 * Builds the input for one element and wires its listener to update values[index], persist the
	 * value, rewrite the header text and recompute. It then restores an earlier selection. Returns
	 * null for fixed values and throws AppException for an unknown element type.
	 */
	private View createValueView(final int index, Section.Element element, final TextView textView) {
        View view = null;
        if (element instanceof Section.Value) {
            Section.Value value = (Section.Value) element;
            // A fixed value needs no input: its amount becomes the formula input directly, and the
            // header shows the label and unit.
            textView.setText(Html.fromHtml(value.label + ": <b>" + value.unit + "</b>"));
            values[index] = value.amount;
            sliderViews[index] = null;
        } else if (element instanceof Section.Range) {
            final Section.Range range = (Section.Range) element;
            final MinNonNullSlider slider = new MinNonNullSlider(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            slider.setLayoutParams(lp);
            slider.setRange(range.minimum, range.maximum);

            // Each change to the slider writes the new value, rewrites the header as label,
            // formatted value and unit, and then recomputes.
            slider.setOnValueChangedListener(new MinNonNullSlider.ValueChangedListener() {
                @Override
                public void onValueChanged(BigDecimal picked) {
                    values[index] = picked;
                    storeValue(index, picked, ValueSource.Generic, null);
                    String info = DecimalFormatter.formatBigDecimal(picked);
                    textView.setText(Html.fromHtml(range.label + ": <b>" + info  + " " + range.unit + "</b>"));
                    updateResult();
                }
            });

            // if you create the ui from scratch, use the default text
            final BigDecimal midpoint = getMidpoint(range);

            // and if the value was switched to and fro, use the last saved
            // value
            BigDecimal defaultValue = SessionStore.getInstance().getDecimal(getCacheKey(index));
            // A SessionStore value takes precedence and is pushed through notifyValueChanged, so
            // the listener refreshes the header. Without one, the value from instance state is
            // used, and failing that the midpoint.
            if (defaultValue != null) {
                slider.setValue(defaultValue);
                values[index] = defaultValue;
                slider.notifyValueChanged();
            } else {
                if (values[index] != null) {
                    slider.setValue(values[index]);
                } else {
                    slider.setValue(midpoint);
                }
            }

            TextView minLabel =  new TextView(this);
            minLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            minLabel.setText(DecimalFormatter.formatBigDecimal(range.minimum) + " " + range.unit);
            TextView maxLabel =  new TextView(this);
            // Shares the MATCH_PARENT params and uses right gravity, so it fills the rest of the
            // row and its text sits at the right edge, opposite minLabel.
            maxLabel.setLayoutParams(lp);
            maxLabel.setGravity(Gravity.RIGHT);
            maxLabel.setText(DecimalFormatter.formatBigDecimal(range.maximum) + " " + range.unit);

            LinearLayout labels = new LinearLayout(this);
            labels.setLayoutParams(lp);
            labels.setOrientation(LinearLayout.HORIZONTAL);
            labels.addView(minLabel);
            labels.addView(maxLabel);

            // Zero width with weight 1 on each of the three buttons splits the row into equal
            // thirds.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.weight = 1.f;
            Button buttonMin = new Button(this);
            buttonMin.setLayoutParams(buttonParams);
            buttonMin.setText(DecimalFormatter.formatBigDecimal(range.minimum) + " " + range.unit);
            buttonMin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    slider.setValue(range.minimum);
                }
            });

            Button buttonMid = new Button(this);
            buttonMid.setLayoutParams(buttonParams);
            buttonMid.setText(DecimalFormatter.formatBigDecimal(midpoint) + " " + range.unit);
            buttonMid.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    slider.setValue(midpoint);
                }
            });

            Button buttonMax = new Button(this);
            buttonMax.setLayoutParams(buttonParams);
            buttonMax.setText(DecimalFormatter.formatBigDecimal(range.maximum) + " " + range.unit);
            buttonMax.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    slider.setValue(range.maximum);
                }
            });

            // add the buttons in a horizontal row
            LinearLayout buttons = new LinearLayout(this);
            buttons.setLayoutParams(lp);
            buttons.setOrientation(LinearLayout.HORIZONTAL);

            buttons.addView(buttonMin);
            buttons.addView(buttonMid);
            buttons.addView(buttonMax);

            // combine slider and buttons in a vertical layout
            LinearLayout verticalLayout = new LinearLayout(this);
            verticalLayout.setLayoutParams(lp);
            verticalLayout.setOrientation(LinearLayout.VERTICAL);

            // Stacked as the min/max labels, then the slider, then the buttons; the whole stack is
            // the value view returned for a range.
            verticalLayout.addView(labels);
            verticalLayout.addView(slider);
            verticalLayout.addView(buttons);

            view = verticalLayout;
            sliderViews[index] = slider;
        } else if (element instanceof Section.Text) {
            final Section.Text text = (Section.Text) element;
            final DiscreteSlider slider = new DiscreteSlider(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            slider.setLayoutParams(lp);

            // on change values
            final ValueSource source;
            // The leading prefix decides where the value is kept: age_ keys go to the shared
            // secondary map, bodyweight_ keys to the shared primary map, and anything else,
            // including a null leading, to the per-calculator cache.
            if (text.leading == null) {
                source = ValueSource.Generic;
            } else if (text.leading.startsWith("age_")) {
                source = ValueSource.Age;
            } else if (text.leading.startsWith("bodyweight_")) {
                // A bodyweight key listed in StepsGroupLookup.BODYWEIGHT_KEYS also records the
                // calcopenedchild achievement.
                if (Arrays.asList(StepsGroupLookup.BODYWEIGHT_KEYS).contains(text.leading)) {
                    AchievementTracker.recordSuccess("calcopenedchild");
                }
                source = ValueSource.Bodyweight;
            } else {
                source = ValueSource.Generic;
            }

            slider.setOnChangedListener(new DiscreteSlider.OnChangedListener() {
                @Override
                public void onChanged(int position, DoseValues.DoseValue value) {
                    BigDecimal val = value.getValue();
                    values[index] = val;
                    storeValue(index, val, source, text.leading);
                    String info = value.getLabel();
                    // Named steps show only their label; numeric steps get the trailing unit
                    // appended.
                    if (value.isNamed()) {
                        textView.setText(Html.fromHtml(text.label + ": <b>" + info  + "</b>"));
                    } else {
                        textView.setText(Html.fromHtml(text.label + ": <b>" + info  + " " + text.trailing + "</b>"));
                    }
                    updateResult();
                }
            });
            // The steps offered by the slider come from the element's leading key.
            slider.setStepsGroup(StepsGroupLookup.getStepsGroup(text.leading));

            // finally, maybe select the previous value
            BigDecimal saved;
            // Only the Generic branch also writes values[index] directly. Age and bodyweight
            // values are read from the shared maps by leading key, and the instance-state value is
            // the last fallback.
            if (source.equals(ValueSource.Generic) && (saved = SessionStore.getInstance().getDecimal(getCacheKey(index))) != null) {
                slider.selectClosest(saved);
                values[index] = saved;
            } else if (source.equals(ValueSource.Age) && (saved = SessionStore.getInstance().getDecimals().getSecondary(text.leading)) != null) {
                slider.selectClosest(saved);
            } else if (source.equals(ValueSource.Bodyweight) && (saved = SessionStore.getInstance().getDecimals().getPrimary(text.leading)) != null) {
                slider.selectClosest(saved);
            } else if (values[index] != null) {
                slider.selectClosest(values[index]);
            }

            view = slider;
            sliderViews[index] = slider;
        } else if (element instanceof Section.Table) {
            final Section.Table table = (Section.Table) element;
            ButtonArray buttonArray = new ButtonArray(this);
            // Landscape places rowCount buttons per line, portrait places columns buttons per
            // line.
            buttonArray.setButtonsPerLine(UiUtils.isLandscape() ? table.rowCount : table.columns);
            ButtonArray.Item[] items = new ButtonArray.Item[table.rows.size()];
            for (int i = 0 ; i < items.length ; i++) {
                Section.Table.Row row = table.rows.get(i);
                // Each button's tag is the row's amount, which the selection listener casts back
                // to BigDecimal.
                items[i] = new ButtonArray.Item(row.label, row.amount);
            }
            buttonArray.setValues(items);
            final String caption = table.label;
            buttonArray.setOnSelectedListener(new ButtonArray.OnSelectedListener() {
                @Override
                public void onSelected(int position, String text, Object tag) {
                    values[index] = (BigDecimal) tag;
                    storeValue(index, (BigDecimal) tag, ValueSource.Generic, null);
                    textView.setText(Html.fromHtml(caption + ": <b>" + text  + "</b>"));
                    updateResult();
                }
            });
            // finally, maybe select the previous value
            BigDecimal saved = SessionStore.getInstance().getDecimal(getCacheKey(index));
            // The stored value selects the button with the matching tag. Without one, the
            // instance-state value is used, and otherwise the first button is activated.
            if (saved != null) {
                buttonArray.activateByTag(saved);
                values[index] = saved;
            } else if (values[index] != null) {
                buttonArray.activateByTag(values[index]);
            } else {
                buttonArray.activate(0);
            }
            view = buttonArray;
            sliderViews[index] = buttonArray;
        } else {
            throw new AppException("Unknown variable type.");
        }
        return view;
    }

    /**
     * Header for one element, fitted with FontFitTextView's MODE_SCALE_X, with margins and size
     * taken from dimension resources. The input's listener later replaces its text with the chosen
     * value.
     */
    private TextView createHeaderView(Section.Element element) {
        FontFitTextView textView = new FontFitTextView(this);
        textView.setFitMode(FontFitTextView.MODE_SCALE_X, false);
        textView.setInitialTextScale(1f);
        // give it some space
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.customcalc_header_margin_top);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.customcalc_header_margin_bottom);
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.customcalc_header_size));
        textView.setText(element.label);
        return textView;
    }

    /**
     * Tries the SearchParams extra under "refdata", then under "rd". Returns the TITLE_EXTRA_KEY
     * entry, or null when no extra or no such entry exists.
     */
    private String getRefDataTitle() {
        SearchParams searchParams = (SearchParams) getParcelableExtra("refdata");
        if (searchParams == null) {
            searchParams = (SearchParams) getParcelableExtra("rd");
        }
        String refDataTitle = null;
        if (searchParams != null && searchParams.containsKey(TITLE_EXTRA_KEY)) {
            refDataTitle = searchParams.getValue(TITLE_EXTRA_KEY);
        }
        return refDataTitle;
    }

    /**
     * With pendingLink null and index 2, the key is calcData.toString() + "2". A pending link is
     * inserted between the prefix and the index, so the same calculator reached through different
     * links keeps separate values.
     */
    private String getCacheKey(int index) {
		if (keyPrefix == null) {
			keyPrefix = calcData.toString();
		}

		String key = keyPrefix;
		if (AppUtils.pendingLink != null) {
			key = key + AppUtils.pendingLink;
		}
		return key + String.valueOf(index);
	}

	/**
	 * Example: minimum 1 and maximum 4 give 5 / 2 = 2.5 at scale 14, rounding half up. This value
	 * is the slider's default, the middle button's value and the target of reset().
	 */
	private BigDecimal getMidpoint(Section.Range range) {
		return range.minimum.add(range.maximum).divide(new BigDecimal(2), 14, RoundingMode.HALF_UP);
	}

	/**
	 * Drops null values and any call made before ready is set. Age values are written to the
	 * shared secondary map and bodyweight values to the shared primary map, both keyed by leading;
	 * all other values go under the per-calculator cache key.
	 */
	private void storeValue(int index, BigDecimal value, ValueSource source, String leading) {
		if (ready && value != null) {
            if (source != null && source.equals(ValueSource.Age)) {
                SessionStore.getInstance().getDecimals().putSecondary(leading, value);
            } else if (source != null && source.equals(ValueSource.Bodyweight)) {
                SessionStore.getInstance().getDecimals().putPrimary(leading, value);
            } else {
                String key = getCacheKey(index);
                SessionStore.getInstance().putDecimal(key, value);
            }
		}
	}

	/**
	 * Does nothing when the layout has no result-info view.
	 */
	private void showResultInfo(String reference) {
		TextView textViewResultInfo = (TextView) this.findViewById(R.id.textViewResultInfo);
		if (textViewResultInfo != null) {
			// A null reference hides the result info view.
			if (reference == null) {
				textViewResultInfo.setVisibility(View.GONE);
			} else {
				textViewResultInfo.setText(reference);
				textViewResultInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * savedValues from instance state becomes the values array itself, so createValueView can fall
	 * back to those entries when SessionStore has nothing.
	 */
	private void setUpViews(BigDecimal[] savedValues) {
		// find the views
		selectedTextView = (LinkTextView) findViewById(R.id.textViewSelectedText);
		selectedTextView.setFitMode(FontFitTextView.MODE_SCALE_X, false);
		selectedTextView.setInitialTextScale(1f);
		slidersWrapper = (LinearLayout) findViewById(R.id.slidersWrapper);
		resultView = (LinkTextView) findViewById(R.id.textViewResult);
		// apply text sizes
		if (UiUtils.isLandscape()) {
			selectedTextView.setTextSize(14);
			resultView.setTextSize(20);
		} else {
			selectedTextView.setTextSize(18);
			resultView.setTextSize(23);
		}

		// set the calculator's purpose as text
		String title = (calcData.title == null ? "" : calcData.title);
		// With textBefore and textAfter both null, only the title is wrapped in <i>. Otherwise the
		// title is also wrapped in <d>, between the two texts. highlightTag then applies the
		// italic and selectedtext styles to those tags.
		String selectedText = (calcData.textBefore == null && calcData.textAfter == null ? "<i>" + title  + "</i>" :
				"<i>" + (calcData.textBefore == null ? "" : calcData.textBefore) + "<d>" + title + "</d> " + (calcData.textAfter == null ? "" : calcData.textAfter) + "</i>");
		selectedTextView.setText(selectedText);
        LinkTextView.SpanStyle italic = TextStyles.get("italic");
		selectedTextView.highlightTag("i", italic, null);
		LinkTextView.SpanStyle warningStyle = TextStyles.get("selectedtext");
		selectedTextView.highlightTag("d", warningStyle, null);

		// add the sliders
        int paddingScaled;
        final int len = calcData.elements.size();
        sliderViews = new View[len];
        if (savedValues == null) {
            values = new BigDecimal[len];
        } else {
            values = savedValues;
        }
		for (int i = 0 ; i < len ; i++ ) {
            Section.Element element = calcData.elements.get(i);
            TextView textView = createHeaderView(element);
            // 5 dp of padding, used on the header on all sides and on the input everywhere except
            // its top.
            paddingScaled = UiUtils.dpToPx(5);
            slidersWrapper.addView(textView);
            View valueView = createValueView(i, element, textView);
            // simple styling
            if (valueView != null) {
                textView.setBackgroundColor(Color.WHITE);
                // The last block gets a white background and the others get the region drawable.
                // When there is no input view, the header itself takes that background.
                if (i == len - 1) {
                    valueView.setBackgroundColor(Color.WHITE);
                } else {
                    valueView.setBackgroundResource(R.drawable.bg_dosagecalc_region);
                }
                valueView.setPadding(paddingScaled, 0, paddingScaled, paddingScaled);
                slidersWrapper.addView(valueView);
            } else {
                if (i == len - 1) {
                    textView.setBackgroundColor(Color.WHITE);
                } else {
                    textView.setBackgroundResource(R.drawable.bg_dosagecalc_region);
                }
            }
            textView.setPadding(paddingScaled, paddingScaled, paddingScaled, paddingScaled);
        }
        // Set only after every input exists and has restored its selection, so only changes made
        // from here on are persisted.
        ready = true;
	}

	/**
	 * Shows the warning text unless the agreement has been accepted.
	 */
	private void updateWarningVisibility() {
		// The warning stays visible until the agreed4 flag is set.
		boolean agreed = PrefsApplication.getBooleanFlag("agreed4");
		View textViewWarning = findViewById(R.id.textViewWarning);
		if (textViewWarning != null) {
			textViewWarning.setVisibility(agreed ? View.GONE : View.VISIBLE);
			textViewWarning.setOnClickListener(agreementListener);
		}
	}

	private void loadData() {
		this.calcData = (Section) getParcelableExtra(DATA_EXTRA_KEY);

		if (this.calcData == null) {
			throw new AppException("CustomCalcActivity: No data could be loaded.");
		}
	}

	/**
	 * Clamping example: with maximum 10 and a computed 12, 10 is shown. The minimum is checked
	 * only when the maximum did not apply.
	 */
	private void updateResult() {
        // return early if at least one value hasn't been set yet
		for (BigDecimal val : values) {
			if (val == null) {
				return;
			}
		}
		if (calculator == null) {
			calculator = FormulaFactory.create(calcData.function);
		}
		BigDecimal result = calculator.compute(values);
		if (calcData.maximum != null && result.compareTo(calcData.maximum) > 0) {
			result = calcData.maximum;
		} else if (calcData.minimum != null && result.compareTo(calcData.minimum) < 0) {
			result = calcData.minimum;
		}
		// The number and unit are wrapped in <r> so highlightTag can apply the calcresult style.
		resultView.setText(getString(R.string.lbl_result) + ": <r>" + DecimalFormatter.formatBigDecimal(result) + " " + calcData.unit + "</r>");
		LinkTextView.SpanStyle resultStyle = TextStyles.get("calcresult");
		resultView.highlightTag("r", resultStyle, null);
		// Shows the calculator's reference once a result is displayed, or hides the result info
		// view when there is none.
		showResultInfo(calcData.resultInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customcalc);
		// Must run before setUpViews, which reads calcData for every element; loadData throws if
		// the extra is missing.
		loadData();
		AchievementTracker.recordSuccess("calcopened");
		if (this.calcData != null && this.calcData.title != null) {
			Logger.logWarning("Loading custom calc: " + this.calcData.title);
		}

        BigDecimal[] savedValues = null;
		if (savedInstanceState != null) {
            String[] valuesAsStrings = savedInstanceState.getStringArray(SELECTED_VALUES_KEY);
            if (valuesAsStrings != null) {
                savedValues = new BigDecimal[valuesAsStrings.length];
                for (int i = 0; i < valuesAsStrings.length; i++) {
                    // Restores each value from its plain-string form; null entries stay null, so
                    // those inputs count as unset.
                    savedValues[i] = valuesAsStrings[i] == null ? null : new BigDecimal(valuesAsStrings[i]);
                }
            }
		}
        setUpViews(savedValues);

        // Shows a result right away when every value was restored or fixed; otherwise the call
        // returns without computing.
        updateResult();

		// update the window title
		String refDataTitle = getRefDataTitle();
		if (refDataTitle != null) {
			setTitle(refDataTitle + " - " + getString(R.string.title_customcalc));
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// recalculate the padding based on the screen's width
		final View root = findViewById(R.id.root);
		final ViewTreeObserver observer = root.getViewTreeObserver();
		if (observer.isAlive()) {
			ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
                @Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the padding is applied once; the
					// removal method has a different name before JELLY_BEAN.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					int pb = root.getPaddingBottom();
					int pt = root.getPaddingTop();
					int pl = root.getPaddingLeft();
					int pr = root.getPaddingRight();

					int screenDp = UiUtils.pxToDp(root.getWidth());
					int newPaddingDp = -1;
					// Example: width 800 dp with left and right padding 16 gives remaining 300,
					// then 150 + 16 = 166, which is set on both sides.
					if (screenDp > 500) {
						int remaining = screenDp - 500;
						newPaddingDp = remaining / 2 + (pl + pr) / 2;
					}
					// At 500 dp or less, newPaddingDp stays -1 and the existing left and right
					// padding are kept.
					root.setPadding(newPaddingDp != -1 ? newPaddingDp : pl, pt, newPaddingDp == -1 ? pr : newPaddingDp, pb);
				}
			};
			observer.addOnGlobalLayoutListener(listener);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the warning hides once the agreement flag has
        // been set elsewhere.
        updateWarningVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores each value with toPlainString so onCreate can rebuild it with new BigDecimal.
        String[] valuesAsStrings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            valuesAsStrings[i] = values[i] == null ? null : values[i].toPlainString();
        }
        outState.putStringArray(SELECTED_VALUES_KEY, valuesAsStrings);
    }

    @Override
	public void onStart() {
		super.onStart();

		if (calcData != null) {
			String refData = "";
			String refDataTitle = getRefDataTitle();
			if (refDataTitle != null) {
				refData = refDataTitle + ": ";
			}
			// Example: a reference title "A", textBefore "B", title "C" and a blank textAfter give
			// "A: B C".
			String eventLabel = refData
					+ (StringUtils.isBlank(calcData.textBefore) ? "" : calcData.textBefore + " ")
					+ (calcData.title == null ? "" : calcData.title)
					+ (StringUtils.isBlank(calcData.textAfter) ? "" : " " + calcData.textAfter);
			NotfallfibelApp.getInstance().trackCalculatorOpened(eventLabel);
		}
	}

	@Override
	public void reset() {
		// Runs only after setUpViews has created sliderViews and only when sliderViews still lines
		// up with the elements.
		if (calcData != null && calcData.elements != null && sliderViews != null) {
			int size = calcData.elements.size();
				if (sliderViews.length == size) {
				// refresh all elements
				for (int i = 0; i < size; i++) {
                    Section.Element element = calcData.elements.get(i);
                    View view = sliderViews[i];
					if (view != null) {
						if (element instanceof Section.Range) {
                            if (view != null && view instanceof MinNonNullSlider) {
                                ((MinNonNullSlider) view).setValue(getMidpoint((Section.Range) element));
                            }
                        } else if (element instanceof Section.Text) {
                            if (view != null && view instanceof DiscreteSlider) {
                                DiscreteSlider slider = ((DiscreteSlider) view);
                                // Setting the slider's current steps group on it again is how a
                                // discrete slider is reset; it is skipped when the slider has no
                                // steps group.
                                DoseList steps = slider.getStepsGroup();
                                if (steps != null) {
                                    slider.setStepsGroup(steps);
                                }
                            }
                        } else if (element instanceof Section.Table) {
                            // Tables go back to their first button, as on a first build with
                            // nothing stored.
                            if (view != null && view instanceof ButtonArray) {
                                ((ButtonArray) view).activate(0);
                            }
                        }
					}
				}
			}
		}
	}

    /**
     * Chooses where storeValue and the Text restore logic keep a value: the per-calculator cache,
     * the shared primary map, or the shared secondary map.
     */
    enum ValueSource {
        Generic,
        Bodyweight,
        Age
    }
}
