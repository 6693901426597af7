/*
 * Lets the user pick a child's age and body weight on two discrete sliders and hands both back to
 * the caller as DoseValue extras with RESULT_OK. Start values come from the saved instance state
 * when both keys are present, and otherwise from the launching intent's extras. Each age choice
 * swaps the body weight slider's steps group and, unless a weight is supplied, moves it to an
 * age-based default. The OK button, the back key and the home arrow all leave through
 * setResultAndFinish, so each of them returns the current pair.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.core.logic.StepsGroupLookup;
import at.fenlebex.ralfmuellerbooklet.ui.activities.OptionsMenuActions;
import at.fenlebex.ralfmuellerbooklet.ui.activities.Resettable;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.ui.components.DiscreteSlider;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseList;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;

import java.math.BigDecimal;

public class CustomChildGuidelinesSelectionActivity extends ListDetailBaseActivity implements Resettable {
	/**
	 * Intent extra keys used both for the incoming start values and for the returned result.
	 */
	public static final String			EXTRA_AGE = "age";
	public static final String			EXTRA_BODYWEIGHT = "bodyweight";
	
	/**
	 * Bundle keys for the saved slider values; a restore is used only when both are present.
	 */
	private static final String			INSTANCESTATE_AGE = "chldsel_age";
	private static final String			INSTANCESTATE_BW = "chldsel_bw";
	
	DiscreteSlider						sliderAge;
	DiscreteSlider						sliderBodyweight;
	
	TextView							textViewAge;
	TextView							textViewBodyweight;
	
	Button								buttonOk;
	Button								buttonSelectFg;
	Button								buttonSelectNg;
	Button								buttonSelectSgl;
	Button								buttonSelect18;

	private void initViews(Bundle savedInstanceState) {
		DoseValues.DoseValue ageDv = null;
		DoseValues.DoseValue bwDv = null;

		// Saved state takes precedence over the intent, so a recreated activity keeps the user's
		// last choice instead of the caller's original values. A bundle holding only one of the
		// keys falls back to the extras.
		if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCESTATE_AGE) && savedInstanceState.containsKey(INSTANCESTATE_BW)) {
			ageDv = savedInstanceState.getParcelable(INSTANCESTATE_AGE);
			bwDv = savedInstanceState.getParcelable(INSTANCESTATE_BW);
			Logger.logWarning("RESTORING: " + ageDv.getValue());
		}
		else {
			ageDv = (DoseValues.DoseValue)this.getParcelableExtra(EXTRA_AGE);
			bwDv = (DoseValues.DoseValue)this.getParcelableExtra(EXTRA_BODYWEIGHT);
			Logger.logWarning("LOADING: " + ageDv.getValue());
		}
		
		// The age steps group has to be set before selectClosest, which chooses among that group's
		// steps.
		sliderAge.setStepsGroup(StepsGroupLookup.getStepsGroup("age_fg2child"));

		// With no age value, the slider is left at the step it starts on.
		if (ageDv != null) {
			sliderAge.selectClosest(ageDv.getValue());
		}
		
		setAgeSliderCaption(sliderAge.getValue());
		// The stored or passed weight is used here instead of the age default, so a body weight
		// value has to be present.
		setSliderBodyweightValues(sliderAge.getValue().getValue(), bwDv.getValue());
	}
	
	
	private void loadViews() {
		sliderAge = (DiscreteSlider) findViewById(R.id.sliderAge);
		sliderBodyweight = (DiscreteSlider) findViewById(R.id.sliderBodyweight);
		
		textViewAge = (TextView) findViewById(R.id.textViewAge);
		textViewBodyweight = (TextView) findViewById(R.id.textViewBodyweight);
		
		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonSelectFg = (Button) findViewById(R.id.buttonSelectFg);
		buttonSelectNg = (Button) findViewById(R.id.buttonSelectNg);
		buttonSelectSgl = (Button) findViewById(R.id.buttonSelectSgl);
		buttonSelect18 = (Button) findViewById(R.id.buttonSelect18);
	}
	
	
	/**
	 * Only unnamed steps get the year suffix, and a named step shows its label unchanged. The
	 * singular is chosen by compareTo, so an unnamed value of 1 or 1.0 gets lbl_year and a value
	 * of 4 gets lbl_years.
	 */
	private void setAgeSliderCaption(DoseValues.DoseValue dv) {
		// Text fuer Babys oder Kleinkinder bearbeiten...
		BigDecimal val = dv.getValue();
		String valDisplayInfo = dv.getLabel();
		if (!dv.isNamed()) {
			if (val.compareTo(new BigDecimal(1)) == 0) {
				// Ein Jahr wird in der Einzahl angezeigt... 
				valDisplayInfo = valDisplayInfo + " " + getString(R.string.lbl_year);
			}
			else {
				valDisplayInfo = valDisplayInfo + " " + getString(R.string.lbl_years);
			}
		}

		textViewAge.setText(Html.fromHtml(getString(R.string.lbl_ageofchild) + ": <b>" + valDisplayInfo + "</b>"));
	}
	
	
	private void setBodyweightSliderCaption(DoseValues.DoseValue dv) {
		textViewBodyweight.setText(Html.fromHtml(getString(R.string.lbl_bodyweight) + ": <b>" + dv.getLabel() + " " + getString(R.string.lbl_kg) + "</b>"));
	}
	
	
	private void setEventHandlers() {
		sliderAge.setOnChangedListener(new DiscreteSlider.OnChangedListener() {
			@Override
			public void onChanged(int index, DoseValues.DoseValue newValue) {
				// Neue Werte setzen... 
				setAgeSliderCaption(newValue);
				// Passing null drops the current weight and selects the default for the new age,
				// because the new steps group may not contain the old weight.
				setSliderBodyweightValues(newValue.getValue(), null);	
			}
		});
		
		sliderBodyweight.setOnChangedListener(new DiscreteSlider.OnChangedListener() {
			@Override
			public void onChanged(int index, DoseValues.DoseValue newValue) {
				setBodyweightSliderCaption(newValue);
			}
		});
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResultAndFinish();
			}
		});
		
		buttonSelectFg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These buttons jump to a fixed step position of the age slider rather than to a
				// value.
				sliderAge.setStepIndex(0);
			}
		});

		buttonSelectNg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sliderAge.setStepIndex(1);
			}
		});

		buttonSelectSgl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sliderAge.setStepIndex(2);
			}
		});

		buttonSelect18.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Selects by value, so the step nearest to 18 is used even if the group has no
				// exact 18.
				sliderAge.selectClosest(new BigDecimal(18));
			}
		});
	}
	
	
	/**
	 * Disabling OK first keeps a second tap from setting the result again while finish is pending.
	 */
	private void setResultAndFinish() {
		buttonOk.setEnabled(false);
		buttonOk.setText("Berechnung läuft...");
		
		Intent intent = new Intent();
		intent.putExtra(EXTRA_AGE, sliderAge.getValue());
		intent.putExtra(EXTRA_BODYWEIGHT, sliderBodyweight.getValue());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	

	/**
	 * Picks the weight steps group by age. Ages -2, -1 and 0 each have their own group, values
	 * above 0 up to 5 and above 5 up to 10 form ranges, and anything else, including values below
	 * -2, uses the 11 to 18 group. For example, age 7 selects bodyweight_child6to10, while age 5
	 * still selects child1to5.
	 */
	private void setSliderBodyweightValues(BigDecimal ageValue, BigDecimal bodyweightToSet) {
		DoseList stepsGroup = null;
		
		if (ageValue.compareTo(new BigDecimal(-2)) == 0) {
			stepsGroup = StepsGroupLookup.getStepsGroup("bodyweight_fg");
		}
		else if (ageValue.compareTo(new BigDecimal(-1)) == 0) {
			stepsGroup = StepsGroupLookup.getStepsGroup("bodyweight_ng");
		}
		else if (ageValue.compareTo(new BigDecimal(0)) == 0) {
			stepsGroup = StepsGroupLookup.getStepsGroup("bodyweight_sgl");
		}
		else if (ageValue.compareTo(new BigDecimal(0)) > 0 && ageValue.compareTo(new BigDecimal(5)) <= 0) {
			stepsGroup = StepsGroupLookup.getStepsGroup("bodyweight_child1to5");
		}
		else if (ageValue.compareTo(new BigDecimal(5)) > 0 && ageValue.compareTo(new BigDecimal(10)) <= 0) {
			stepsGroup = StepsGroupLookup.getStepsGroup("bodyweight_child6to10");
		}
		else {
			stepsGroup = StepsGroupLookup.getStepsGroup("bodyweight_child11to18");
		}
		
		this.sliderBodyweight.setStepsGroup(stepsGroup);
		
		// Bodyweight setzen - zuerst nach dem uebergebenen Wert, alternativ nach Standardwerten auf Basis des Alters...
		if (bodyweightToSet == null) {
			if (ageValue.equals(new BigDecimal(-2))) {
				this.sliderBodyweight.selectClosest(new BigDecimal(1.5));
			}
			else if (ageValue.equals(new BigDecimal(-1))) {
				this.sliderBodyweight.selectClosest(new BigDecimal(3.5));
			}
			else if (ageValue.equals(new BigDecimal(0))) {
				this.sliderBodyweight.selectClosest(new BigDecimal(7));
			}
			else {
				// For positive ages, the default weight is derived from the age by
				// AppUtils.childWeightForAge.
				BigDecimal bw = AppUtils.childWeightForAge(ageValue);
				this.sliderBodyweight.selectClosest(bw);
			}
		}
		else {
			this.sliderBodyweight.selectClosest(bodyweightToSet);
		}
		
		// The caption is taken from the step the slider actually landed on, not from the requested
		// weight.
		setBodyweightSliderCaption(sliderBodyweight.getValue());
	}

	
	/**
	 * Back is turned into a normal OK result, so backing out also returns the current selection.
	 */
	@Override
	public void onBackPressed() {
		// Alle war gut. Infos an den Aufrufer uebergeben und Kontrolle zurueckgeben...
		setResultAndFinish();
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entity_custom_chgdltbl_selection);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views must be looked up before initViews uses them. Listeners are attached only
        // afterwards, so setting the start values cannot reach the age listener, which would
        // replace the passed weight with the age default.
        loadViews();
		initViews(savedInstanceState);
		setEventHandlers();
		
		AchievementTracker.recordSuccess("chdlgdlagechanged");
	}
	
	
	/**
	 * Menuentries of the options menu are handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		NotfallfibelApp.getInstance().trackCustomView("menu");
		
		// Home returns the selection like OK does. Other items go to OptionsMenuActions first and
		// reach the superclass only if they are unhandled.
		switch(item.getItemId())	{
		case android.R.id.home:
			setResultAndFinish();
			break;
		default:
			handled = OptionsMenuActions.handleMenuItem(item, this);
			
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
	
	
	/**
	 * Instanzen werden in initViews wiederhergestellt
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}


	/**
	 * Instanzene speichern
	 */
	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		DoseValues.DoseValue ageDv = sliderAge.getValue();
		DoseValues.DoseValue bwDv = sliderBodyweight.getValue();

		// Both values are written so that initViews, which needs both keys, restores from the
		// bundle.
		instanceState.putParcelable(INSTANCESTATE_AGE, ageDv);
		instanceState.putParcelable(INSTANCESTATE_BW, bwDv);
		
		Logger.logWarning("SAVING: " + ageDv.getValue());
		
		super.onSaveInstanceState(instanceState);
	}


	@Override
	public void reset() {
		// Does nothing unless both fragment defaults exist. Otherwise it follows the age
		// listener's path: the age snaps to the default age and the weight is chosen by that age.
		if (CustomChildGuidelinesFragment.defaultAge != null && CustomChildGuidelinesFragment.defaultWeight != null) {
			sliderAge.selectClosest(CustomChildGuidelinesFragment.defaultAge.getValue());
			setAgeSliderCaption(sliderAge.getValue());
			setSliderBodyweightValues(sliderAge.getValue().getValue(), null);
		}
	}
}
