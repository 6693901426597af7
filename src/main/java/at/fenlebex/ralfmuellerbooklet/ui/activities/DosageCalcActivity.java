/*
 * Shows a dose calculator for one parcelled dosage entry. The intent's data is parsed into a
 * DosageCalculator that holds the parsed dose, the dilution series and, for weight-based doses, a
 * bodyweight amount. onCreate runs a fixed order: loadData builds the calculator, findViews and
 * setupViews bind and configure the controls, applyInitialValues restores earlier choices,
 * listeners are attached, and refreshResults draws the first result. Every later change of
 * dilution button, dose slider or bodyweight slider calls refreshResults again, which feeds the
 * control values into the calculator, writes the texts and stores the selections in the
 * process-wide SessionStore. Session entries are keyed per dosage entry, but the bodyweight is
 * keyed per bodyweight scale and so is shared by calculators that use the same scale.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.Dosage;
import at.fenlebex.ralfmuellerbooklet.model.Quantity;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.model.SessionStore;
import at.fenlebex.ralfmuellerbooklet.dosage.Amount;
import at.fenlebex.ralfmuellerbooklet.dosage.DilutionSeries;
import at.fenlebex.ralfmuellerbooklet.dosage.DosageCalculator;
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
import com.galmerel.lib.ui.dialog.AlertDialogs;
import com.galmerel.lib.ui.views.FontFitTextView;
import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.lib.util.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class DosageCalcActivity extends ListDetailBaseActivity implements Resettable {

    /**
     * Intent extra key under which loadData reads the parcelable Dosage.
     */
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_RDTITLE = "rdtitle";
    /**
     * KEY_DILUTION_INDEX is used as a Bundle key and, through prefixKey, as a SessionStore key.
     * KEY_SELECTED_DOSAGE is only a session key. KEY_SELECTED_BODYWEIGHT is only a Bundle key,
     * because the session keeps the bodyweight under bodyweightGroupKey.
     */
    private static final String KEY_DILUTION_INDEX = "baidil";
    private static final String KEY_SELECTED_DOSAGE = "seldos";
    private static final String KEY_SELECTED_BODYWEIGHT = "selbw";
    ButtonArray dilutionButtons;
    MinNonNullSlider dosageSlider;
    /**
     * Parcelled model read from the intent. Its toString is the basis of the session key prefix,
     * and its texts, volume limits and maxAmount feed refreshResults.
     */
    Dosage calcData;
    /**
     * Dilution groups filled by setupViews. Button position i shows group i, and refreshResults
     * uses the activated position to pick the text shown from this list.
     */
    List<DilutionSeries.DilutionGroup> dilutions;
    DiscreteSlider bodyweightSlider;
    FontFitTextView dilutionTextView;
    FontFitTextView dosageTextView;
    FontFitTextView bodyweightTextView;
    TextView dosageLowerTextView;
    TextView dosageUpperTextView;
    Button dosageLowerButton;
    Button dosageDefaultButton;
    Button dosageUpperButton;
    private LinkTextView selectedDosageTextView;
    private LinkTextView resultTextView;
    private LinearLayout bodyweightLayout;
    private LinearLayout dosageControlsWrapper;
    private DosageCalculator calculator;
    private DoseList stepsGroup;
    /**
     * One listener instance, reattached on each resume; tapping the warning opens the "agreement"
     * scene.
     */
    private View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SceneLauncher.openScene(DosageCalcActivity.this, "agreement");
        }
    };
    /**
     * Stays null unless the dose has a weight denominator. Then it is "bodyweight_" plus the
     * scale, e.g. "bodyweight_child2adult" when no scale is given, and it names both the steps
     * group and the shared session bodyweight.
     */
    String bodyweightGroupKey = null;
    /**
     * Filled lazily from calcData.toString() by prefixKey and then kept for the activity's
     * lifetime.
     */
    private String keyPrefix = null;

    /**
     * Returns the value stored under EXTRA_RDTITLE in the SearchParams extra, looking under
     * "refdata" first and then "rd". Returns null when neither extra exists or the found one lacks
     * that key.
     */
    private String readReferenceTitle() {
        SearchParams refParams = (SearchParams) getParcelableExtra("refdata");
        if (refParams == null) {
            refParams = (SearchParams) getParcelableExtra("rd");
        }

        if (refParams == null) {
            return null;
        }

        return refParams.containsKey(EXTRA_RDTITLE) ? refParams.getValue(EXTRA_RDTITLE) : null;
    }

    /**
     * Chooses the argument passed to the formatter by magnitude: 0.0005 passes 4, 0.005 passes 3,
     * 0.5 passes 2, and 1 or more uses the formatter's default call. compareTo ignores scale, so
     * 0.010 equals 0.01 and falls into the third branch.
     */
    private String formatDose(BigDecimal dose) {
        if (dose.compareTo(new BigDecimal("0.001")) < 0) {
            return DecimalFormatter.formatBigDecimal(dose, 4);
        } else if (dose.compareTo(BigDecimal.valueOf(0.01)) < 0) {
            return DecimalFormatter.formatBigDecimal(dose, 3);
        } else if (dose.compareTo(BigDecimal.ONE) < 0) {
            return DecimalFormatter.formatBigDecimal(dose, 2);
        } else {
            return DecimalFormatter.formatBigDecimal(dose);
        }
    }

    /**
     * Restores the controls after setupViews in order of precedence: a session value wins, then
     * the value from the saved Bundle, then the default that loadData set. Listeners are attached
     * only after this runs, and onCreate then calls refreshResults once.
     */
    private void applyInitialValues(int dilutionIndex, BigDecimal initialBodyweight) {
        if (calculator.getDosage().hasWeightDenominator()) {
            // The session bodyweight is keyed by bodyweightGroupKey alone, so a weight chosen in
            // another calculator with the same scale is reused here.
            BigDecimal sessionSelectedWeight = SessionStore.getInstance().getDecimals().getPrimary(bodyweightGroupKey);
            if (sessionSelectedWeight != null) {
                calculator.getAmount().setFirst(sessionSelectedWeight, "kg");
            } else if (initialBodyweight != null) {
                calculator.getAmount().setFirst(initialBodyweight, "kg");
            }

            // The first quantity holds the chosen weight; if it is absent, the slider falls back
            // to the second, default weight from the steps group.
            Quantity bodyweight = calculator.getAmount().getFirst();
            if (bodyweight != null) {
                bodyweightSlider.selectClosest(bodyweight.getValue());
            } else {
                bodyweightSlider.selectClosest(calculator.getAmount().getSecond().getValue());
            }
        } else {
            // Without a weight denominator, setupViews hides the bodyweight section and the dosage
            // section gets a white background instead.
            LinearLayout dosageLayout = (LinearLayout) findViewById(R.id.linearLayoutDosage);
            if (dosageLayout != null)
                dosageLayout.setBackgroundColor(Color.WHITE);
        }

        // With a single group the buttons are hidden and nothing is activated, so refreshResults
        // falls back to group 0.
        if (dilutions.size() > 1) {
            Integer sessionSavedIndex = SessionStore.getInstance().getInt(prefixKey(KEY_DILUTION_INDEX));
            if (sessionSavedIndex != null) {
                dilutionButtons.activate(sessionSavedIndex);
            } else {
                dilutionButtons.activate(dilutionIndex);
            }
        }

        // Only doses with a range have a slider. A fixed dose is pinned to the upper amount
        // together with its unit.
        if (calculator.getDosage().hasMinAndMax()) {
            BigDecimal sessionSavedDose = SessionStore.getInstance().getDecimal(prefixKey(KEY_SELECTED_DOSAGE));
            if (sessionSavedDose != null) {
                dosageSlider.setValue(sessionSavedDose);
            } else {
                dosageSlider.setValue(calculator.getDosage().getDose().getValue());
            }
        } else {
            calculator.getDosage().setDose(calculator.getDosage().getUpperAmount().getValue(),
                    calculator.getDosage().getUpperAmount().getUnit());
        }
    }

    /**
     * Shows the given text below the result, or hides the view when the text is null.
     */
    private void setResultInfo(String info) {
        TextView infoTextView = (TextView) findViewById(R.id.textViewResultInfo);
        if (infoTextView != null) {
            if (info == null) {
                infoTextView.setVisibility(TextView.GONE);
            } else {
                infoTextView.setText(info);
                infoTextView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Builds session keys per dosage entry from three parts: the cached calcData.toString(), then
     * AppUtils.pendingLink if it is set, then the key, e.g. prefix + pendingLink + "seldos".
     * pendingLink is read on every call and is not cached, so entries with different toString
     * values do not share saved values.
     */
    private String prefixKey(String key) {
        if (keyPrefix == null) {
            keyPrefix = calcData.toString();
        }
        String prefix = keyPrefix;
        if (AppUtils.pendingLink != null) {
            prefix = prefix + AppUtils.pendingLink;
        }
        return prefix + key;
    }

    /**
     * Called from onResume, so the warning's visibility is recomputed from the current "agreed4"
     * flag every time the activity resumes.
     */
    private void updateWarning() {
        final boolean agreed = PrefsApplication.getBooleanFlag("agreed4");
        View warning = findViewById(R.id.textViewWarning);
        if (warning != null) {
            warning.setVisibility(agreed ? View.GONE : View.VISIBLE);
            warning.setOnClickListener(warningClickListener);
        }
    }

    /**
     * Builds the calculator from the intent's Dosage. Any Throwable is logged and not rethrown, and
     * drops the calculator; onCreate stops when no calculator with dilutions was built.
     */
    private void loadData() {
        try {
            calcData = (Dosage) getParcelableExtra(EXTRA_DATA);
            if (calcData == null) {
                Logger.logErrorAndThrow("DosageCalcActivity: loadData: data is null");
            }

            if (calcData != null && calcData.dosage != null) {
                Logger.logInfo("Loading DosageCalcActivity: " + calcData.dosage);
            }

            // A non-blank override replaces the dosage text as the string to parse, e.g. dosage
            // "A" with override "B" parses "B". The Dosage parsed here is the one from the dosage
            // package, named in full to keep it apart from the model class.
            String fixedFrequency = calcData.dosage;
            if (!StringUtils.isBlank(calcData.dosageOverride))
                fixedFrequency = calcData.dosageOverride;

            calculator = new DosageCalculator();
            if (!StringUtils.isBlank(fixedFrequency))
                calculator.setDosage(at.fenlebex.ralfmuellerbooklet.dosage.Dosage.parse(fixedFrequency));


            if (!StringUtils.isBlank(calcData.dilutions)) {
                calculator.setDilutions(DilutionSeries.parse(calcData.dilutions));

                if (calculator.getDosage().hasWeightDenominator()) {
                    calculator.setAmount(new Amount());

                    // A missing scale defaults to "child2adult". Keys listed in
                    // StepsGroupLookup.BODYWEIGHT_KEYS also record the "calcopenedchild"
                    // achievement.
                    bodyweightGroupKey = "bodyweight_" + ((calcData.bodyweightScale == null) ? "child2adult" : calcData.bodyweightScale);
                    if (Arrays.asList(StepsGroupLookup.BODYWEIGHT_KEYS).contains(bodyweightGroupKey)) {
                        AchievementTracker.recordSuccess("calcopenedchild");
                    }

                    stepsGroup = StepsGroupLookup.getStepsGroup(bodyweightGroupKey);
                    // The default weight is the value at index precision in the selected entry's
                    // steps. It is stored as the amount's second quantity, and both reset and
                    // applyInitialValues fall back to it.
                    DoseList.DoseListEntry item = stepsGroup.entries.get(stepsGroup.selectedIndex);
                    BigDecimal initialBw = item.steps.values[item.steps.precision].getValue();
                    calculator.getAmount().setSecond(initialBw, "kg");
                }

                // Sets the defaults for a fresh start: the dose begins at the upper amount, the
                // first dilution is active, and the default weight is copied into the first
                // quantity that the calculation reads.
                calculator.getDosage().copyUpperToDose();
                calculator.getDilutions().setIndex(0);

                if (calculator.getDosage().hasWeightDenominator()) {
                    calculator.getAmount().copySecondToFirst();
                }
            } else {
                // Without dilution data the activity shows an error dialog and finishes.
                AlertDialogs
                        .showDialog(
                                "Fehler",
                                "Es sind keine Informationen zu möglichen Verdünnungen vorhanden. " +
                                        "Der Rechner kann nicht angezeigt werden.",
                                0, this);
                finish();
            }
        } catch (Throwable e) {
            if (calcData != null && calcData.dosage != null) {
                Logger.logWarning("Error loading dosage calc: " + calcData.dosage);
            }
            Logger.logException(e);
            calculator = null;
        }
    }

    /**
     * Persists the dilution position, the dose slider value and the bodyweight for the session, so
     * that applyInitialValues restores them when the calculator is opened again within the
     * process. Null values are skipped.
     */
    private void saveSelections() {
        if (dilutionButtons != null) {
            int activated = dilutionButtons.getActivatedButtonIndex();
            String dilutionKey = prefixKey(KEY_DILUTION_INDEX);
            SessionStore.getInstance().putInt(dilutionKey, activated);
        }
        if (dosageSlider != null) {
            BigDecimal value = dosageSlider.getValue();
            if (value != null) {
                String dosageKey = prefixKey(KEY_SELECTED_DOSAGE);
                SessionStore.getInstance().putDecimal(dosageKey, value);
            }
        }
        if (bodyweightSlider != null) {
            if (bodyweightSlider.getValue() != null) {
                BigDecimal value = bodyweightSlider.getValue().getValue();
                if (value != null) {
                    SessionStore.getInstance().getDecimals().putPrimary(bodyweightGroupKey, value);
                }
            }
        }
    }

    /**
     * Recomputes everything from the current controls and redraws. onCreate calls it once, and it
     * runs again on every control change; it ends by saving the selections.
     */
    private void refreshResults() {
        int activated = dilutionButtons.getActivatedButtonIndex();
        int dilutionIndex = 0;
        // No active button means group 0. Otherwise the calculator gets the group's own index from
        // the button tag, while the displayed text uses the button's position in dilutions.
        if (activated < 0) {
            calculator.getDilutions().setIndex(dilutionIndex);
        } else {
            DilutionSeries.DilutionGroup group = (DilutionSeries.DilutionGroup) dilutionButtons.getActivatedButtonTag();
            dilutionIndex = activated;
            calculator.getDilutions().setIndex(group.index);
        }

        String dilution = dilutions.get(dilutionIndex).format(1, "b", "<br />");
        dilutionTextView.setText(Html.fromHtml(getString(R.string.lbl_dilation) + ": " + dilution));

        // The slider value replaces the dose only for ranged doses; the dose keeps its current
        // unit.
        if (calculator.getDosage().hasMinAndMax()) {
            calculator.getDosage().setDose(dosageSlider.getValue(), calculator.getDosage().getDose().getUnit());
        }

        String dosage = calculator.getDosage().toString();
        dosageTextView.setText(Html.fromHtml(getString(R.string.lbl_dosage) + ": <b>" + dosage + "</b>"));

        {
            // loadData sets an Amount only for weight-based doses, so no weight is pushed for
            // other doses.
            Amount amount = calculator.getAmount();
            if (amount != null) amount.setFirst(bodyweightSlider.getValue().getValue(), "kg");
        }

        if (calculator.getDosage().hasWeightDenominator()) {
            String bodyweight = calculator.getAmount().toString();
            bodyweightTextView.setText(Html.fromHtml(getString(R.string.lbl_bodyweight) + ": <b>" + bodyweight + "</b>"));
        }

        // The volume is clamped to the entry's limits, e.g. with maxVolume 10 a computed 12.5 is
        // shown as 10. A null volume leaves volumeText and actualDose null.
        BigDecimal volume = calculator.calculateVolume(calcData.maxAmount);

        String volumeText = null;
        String actualDose = null;

        if (volume != null) {
            if (calcData.maxVolume != null && volume.compareTo(calcData.maxVolume) > 0) {
                volume = calcData.maxVolume;
            } else if (calcData.minVolume != null && volume.compareTo(calcData.minVolume) < 0) {
                volume = calcData.minVolume;
            }
            // Rate doses, which have a unit denominator, get "/h" appended, e.g. "2.5 ml/h".
            // actualDose shows calculateDose's value with the upper amount's unit and the
            // denominator unit.
            volumeText = (calculator.getDosage().hasUnitDenominator() ? "/h" : "");
            volumeText = formatDose(volume) + " ml" + volumeText;

            BigDecimal calcDose = calculator.calculateDose(calcData.maxAmount);
            String perUnitText = (!calculator.getDosage().hasUnitDenominator())
                    ? ""
                    : "/" + calculator.getDosage().getUnitDenominator().getUnit();
            actualDose = formatDose(calcDose) + " " +
                    calculator.getDosage().getUpperAmount().getUnit()
                    + perUnitText;
        }

        setResultInfo(calcData.resultInfo);
        // The <i> and <d> tags are not HTML. They mark ranges that highlightTag styles by tag name
        // below.
        String selectedDosageText =
                "<i>" + calcData.textBefore + "<d>" + calcData.dosage + "</d> " + calcData.textAfter + "</i>";
        selectedDosageTextView.setText(selectedDosageText);
        LinkTextView.SpanStyle italicStyle = TextStyles.get("italic");
        selectedDosageTextView.highlightTag("i", italicStyle, null);
        LinkTextView.SpanStyle selectedStyle = TextStyles.get("selectedtext");
        selectedDosageTextView.highlightTag("d", selectedStyle, null);

        String lblResult = "";
        String whitespace = "";

        // The screen width in dp sets the label, the spacing and the horizontal text scale. 320 dp
        // gives 0.85 with the short label and one space, 375 dp gives 0.93 with two spaces, and
        // 411 dp gives full scale with three spaces.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float rawWidth = metrics.widthPixels / metrics.density;

        if (rawWidth > 0f && rawWidth < 355f) {
            resultTextView.setTextScaleX(0.85f);
            lblResult = getString(R.string.lbl_result_short);
            whitespace = " ";
        } else if (rawWidth > 0f && rawWidth < 400f) {
            resultTextView.setTextScaleX(0.93f);
            lblResult = getString(R.string.lbl_result);
            whitespace = "  ";
        } else {
            resultTextView.setTextScaleX(1f);
            lblResult = getString(R.string.lbl_result);
            whitespace = "   ";
        }
        // Like the tags above, <r> and <r2> are not HTML; highlightTag uses them to style the
        // volume and the actual dose separately.
        String resultText = lblResult + ": <r>" + volumeText + "</r>" + whitespace +
                "<r2>(" + actualDose + ")</r2>";

        resultTextView.setText(resultText);
        LinkTextView.SpanStyle resultStyle = TextStyles.get("calcresult");
        resultTextView.highlightTag("r", resultStyle, null);
        LinkTextView.SpanStyle secondResultStyle = TextStyles.get("calcresult2");
        resultTextView.highlightTag("r2", secondResultStyle, null);

        // Saving on every refresh keeps the session store in step with each change.
        saveSelections();
    }

    /**
     * Binds all controls from the dosagecalc layout. It must run after setContentView and before
     * setupViews, which uses these fields.
     */
    private void findViews() {
        LinearLayout dilutionLayout = (LinearLayout) findViewById(R.id.linearLayoutDilution);
        dilutionTextView = (FontFitTextView) dilutionLayout.findViewById(R.id.textViewDilution);
        dilutionTextView.setFitMode(FontFitTextView.MODE_SCALE_X, false);
        dilutionTextView.setInitialTextScale(1.0f);
        dilutionButtons = (ButtonArray) dilutionLayout.findViewById(R.id.buttonArrayDilution);

        LinearLayout dosageLayout = (LinearLayout) findViewById(R.id.linearLayoutDosage);
        dosageControlsWrapper = (LinearLayout) findViewById(R.id.linearLayoutDosageControlsWrapper);
        dosageTextView = (FontFitTextView) dosageLayout.findViewById(R.id.textViewDosage);
        dosageTextView.setFitMode(FontFitTextView.MODE_SCALE_X, false);
        dosageTextView.setInitialTextScale(1.0f);
        dosageSlider = (MinNonNullSlider) dosageLayout.findViewById(R.id.sliderDosage);
        dosageLowerTextView = (TextView) dosageLayout.findViewById(R.id.textViewDosageLower);
        dosageUpperTextView = (TextView) dosageLayout.findViewById(R.id.textViewDosageUpper);
        dosageLowerButton = (Button) dosageLayout.findViewById(R.id.buttonDosageLower);
        dosageDefaultButton = (Button) dosageLayout.findViewById(R.id.buttonDosageDefault);
        dosageUpperButton = (Button) dosageLayout.findViewById(R.id.buttonDosageUpper);

        bodyweightLayout = (LinearLayout) findViewById(R.id.linearLayoutBodyweight);
        bodyweightTextView = (FontFitTextView) bodyweightLayout.findViewById(R.id.textViewBodyweight);
        bodyweightTextView.setFitMode(FontFitTextView.MODE_SCALE_X, false);
        bodyweightTextView.setInitialTextScale(1.0f);
        bodyweightSlider = (DiscreteSlider) findViewById(R.id.sliderBodyweight);

        selectedDosageTextView = (LinkTextView) findViewById(R.id.textViewSelectedDosage);
        selectedDosageTextView.setFitMode(FontFitTextView.MODE_SCALE_X, false);
        selectedDosageTextView.setInitialTextScale(1.0f);

        resultTextView = (LinkTextView) findViewById(R.id.textViewResult);
    }

    /**
     * Configures the controls from the calculator: text sizes by orientation, one button per
     * dilution group, a dose range slider with quick-set buttons, and the bodyweight steps. Throws
     * AppException for zero dilution groups or for range units that differ; onCreate does not
     * catch these.
     */
    private void setupViews() {
        if (UiUtils.isLandscape()) {
            selectedDosageTextView.setTextSize(14);
            resultTextView.setTextSize(20);
        } else {
            selectedDosageTextView.setTextSize(18);
            resultTextView.setTextSize(23);
        }

        dilutions = calculator.getDilutions().groupSteps();
        int groupCount = dilutions.size();
        if (groupCount > 1) {
            if (UiUtils.isLandscape()) {
                dilutionButtons.setButtonsPerLine(3);
            } else {
                dilutionButtons.setButtonsPerLine(2);
            }
            dilutionButtons.setVisibility(View.VISIBLE);
            ButtonArray.Item[] items = new ButtonArray.Item[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                DilutionSeries.DilutionGroup group = dilutions.get(i);
                // Each button carries its group as its tag, and refreshResults reads that tag to
                // set the calculator's dilution index.
                items[i] = new ButtonArray.Item(group.format(3, null, "\n"), group);
            }
            dilutionButtons.setValues(items);
        } else if (groupCount == 1) {
            dilutionButtons.setVisibility(View.GONE);
        } else {
            throw new AppException("At least one dilution must be specified.");
        }

        if (calculator.getDosage().hasMinAndMax()) {
            final Quantity minAmount = calculator.getDosage().getMinAmount();
            final Quantity maxAmount = calculator.getDosage().getMaxAmount();
            // The slider range and its end labels assume one unit for both ends.
            if (!minAmount.getUnit().equals(maxAmount.getUnit())) {
                throw new AppException("Units don't match.");
            }

            dosageControlsWrapper.setVisibility(View.VISIBLE);

            dosageSlider.setRange(minAmount.getValue(), maxAmount.getValue());
            dosageLowerTextView.setText(minAmount.toString());
            dosageUpperTextView.setText(maxAmount.toString());

            final Quantity upperAmount = calculator.getDosage().getUpperAmount();
            dosageLowerButton.setText(minAmount.toString());
            dosageDefaultButton.setText(upperAmount.toString());
            dosageUpperButton.setText(maxAmount.toString());

            // The default button is hidden when the upper amount prints the same as the minimum or
            // the maximum, since it would duplicate that button.
            if (minAmount.toString().equals(upperAmount.toString())
                    || upperAmount.toString().equals(maxAmount.toString())) {
                dosageDefaultButton.setVisibility(View.GONE);
            }

            // The listeners capture the final quantities, so they set the values read at setup
            // time.
            dosageLowerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dosageSlider.setValue(minAmount.getValue());
                }
            });

            dosageDefaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dosageSlider.setValue(upperAmount.getValue());
                }
            });

            dosageUpperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dosageSlider.setValue(maxAmount.getValue());
                }
            });

        } else {
            dosageControlsWrapper.setVisibility(View.GONE);
        }

        // The slider takes the steps group that loadData looked up.
        if (calculator.getDosage().hasWeightDenominator()) {
            bodyweightSlider.setStepsGroup(stepsGroup);
            bodyweightLayout.setVisibility(View.VISIBLE);
        } else {
            bodyweightLayout.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {
        dilutionButtons.setOnSelectedListener(new ButtonArray.OnSelectedListener() {
            @Override
            public void onSelected(int index, String text, Object tag) {
                refreshResults();
            }
        });

        dosageSlider.setOnValueChangedListener(new MinNonNullSlider.ValueChangedListener() {
            @Override
            public void onValueChanged(BigDecimal value) {
                refreshResults();
            }
        });

        // Bodyweight changes are ignored when the calculator has no amount.
        bodyweightSlider.setOnChangedListener(new DiscreteSlider.OnChangedListener() {
            @Override
            public void onChanged(int index, DoseValues.DoseValue value) {
                if (calculator.getAmount() != null) {
                    refreshResults();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dosagecalc);
        loadData();
        // Without data or dilutions there is no calculator to show: loadData has reported it.
        if (calculator == null || calculator.getDilutions() == null) {
            return;
        }
        findViews();

        AchievementTracker.recordSuccess("calcopened");

        // Bundle values only seed applyInitialValues; session values still take precedence there.
        int dilutionIndex = 0;
        BigDecimal initialBodyweight = null;
        if (savedInstanceState != null) {
            dilutionIndex = savedInstanceState.getInt(KEY_DILUTION_INDEX);
            String initialBodyweightStr = savedInstanceState.getString(KEY_SELECTED_BODYWEIGHT);
            if (initialBodyweightStr != null) {
                initialBodyweight = new BigDecimal(initialBodyweightStr);
            }
        }

        // The order matters. setupViews fills dilutions and the slider range that
        // applyInitialValues needs, listeners are attached after the initial selections, and
        // refreshResults then draws once with all values in place.
        setupViews();
        applyInitialValues(dilutionIndex, initialBodyweight);
        setupListeners();

        refreshResults();

        String referenceTitle = readReferenceTitle();
        if (referenceTitle != null) {
            setTitle(referenceTitle + " - " + getString(R.string.title_customcalc));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // on wide screens: center views horizontally
        final View root = findViewById(R.id.root);
        ViewTreeObserver vto = root.getViewTreeObserver();
        if (vto.isAlive()) {
            // The listener removes itself first, so it runs only on the first layout. The removal
            // method was renamed in API 16, hence the version check.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        // noinspection deprecation
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    int paddingBottom = root.getPaddingBottom();
                    int paddingTop = root.getPaddingTop();

                    int paddingLeft = root.getPaddingLeft();
                    int paddingRight = root.getPaddingRight();

                    int newPaddingLeft = -1;
                    int width = root.getWidth();

                    int dpWidth = UiUtils.pxToDp(width);
                    // Above 500 dp, each side gets the average of the current paddings plus half
                    // the extra width. For example, 700 dp with paddings 16 and 16 gives 16 + 100
                    // = 116 per side; narrower roots keep their padding.
                    if (dpWidth > 500) {
                        int availableSpace = dpWidth - 500;
                        int halfAvailableSpace = availableSpace / 2;
                        int paddingHorizontal = (paddingLeft + paddingRight) / 2;
                        newPaddingLeft = paddingHorizontal + halfAvailableSpace;
                    }

                    // -1 marks that no new padding was computed.
                    root.setPadding(
                            newPaddingLeft != -1 ? newPaddingLeft : paddingLeft, paddingTop,
                            newPaddingLeft == -1 ? paddingRight : newPaddingLeft,
                            paddingBottom);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWarning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (dilutionButtons != null && outState != null) {
            int dilutionIndex = dilutionButtons.getActivatedButtonIndex();
            outState.putInt(KEY_DILUTION_INDEX, dilutionIndex);

            if (bodyweightSlider != null && bodyweightSlider.getValue() != null) {
                BigDecimal selectedBodyweight = bodyweightSlider.getValue().getValue();
                if (selectedBodyweight != null) {
                    outState.putString(KEY_SELECTED_BODYWEIGHT, selectedBodyweight.toPlainString());
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports the opened calculator with a label built from the reference title and the
        // entry's texts. For example, title "T", textBefore "a", dosage "d" and textAfter "b" give
        // "T: a d b"; blank parts are dropped along with their spaces.
        if (calcData != null) {
            String referenceData = readReferenceTitle();
            String referenceDataLabel = referenceData == null ? "" : referenceData + ": ";

            String tracking =
                    referenceDataLabel +
                    (StringUtils.isBlank(calcData.textBefore) ? "" : calcData.textBefore + " ") +
                    (calcData.dosage == null ? "" : calcData.dosage) +
                    (StringUtils.isBlank(calcData.textAfter) ? "" : " " + calcData.textAfter);

            NotfallfibelApp.getInstance().trackCalculatorOpened(tracking);
        }
    }

    @Override
    public void reset() {
        if (calculator == null)
            return;

        DilutionSeries dilutions = calculator.getDilutions();
        if (dilutions != null && dilutionButtons != null) {
            if (dilutions.size() > 1) {
                dilutionButtons.activate(0);
            }
        }

        at.fenlebex.ralfmuellerbooklet.dosage.Dosage dosage = calculator.getDosage();
        if (dosage != null && dosage.hasWeightDenominator()) {
            if (bodyweightSlider != null) {
                Quantity bodyweight = calculator.getAmount().getSecond();
                if (bodyweight != null)
                    bodyweightSlider.selectClosest(bodyweight.getValue());
            }
        }

        if (dosage != null) {
            if (dosageSlider != null) {
                Quantity defaultAmount = dosage.getUpperAmount();
                if (defaultAmount != null)
                    dosageSlider.setValue(defaultAmount.getValue());
            }
        }
    }
}
