/*
 * Computes a gestational age in weeks plus days from an expected birth date and an actual date
 * chosen on two date pickers, and shows it with text taken from the loaded Link entity. onStart
 * restores both dates from PrefsApplication, falling back to today, loads the entity, and only
 * then calls initViews, which seeds the pickers, wires the listeners and runs a first refresh.
 * Every picker change calls refresh, which copies the picker values into a SelectedDates snapshot
 * and hands it to UpdateUITask. Its background step saves the dates and builds the strings and
 * styles, and onPostExecute writes them into the views. The static reset clears the stored dates,
 * so the next onStart begins from today.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.ui.components.DrugLinkFormatter;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView;
import at.fenlebex.ralfmuellerbooklet.ui.components.LinkTextView.SpanStyle;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.ui.UiUtils;
import com.galmerel.lib.ui.views.FontFitTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for both date pickers (onDateChanged) and for the two today buttons and the
 * portrait change button (onClick).
 */
public class CustomGestationCalcFragment extends BaseDisplayEntityFragment implements
		DatePicker.OnDateChangedListener, View.OnClickListener {

	/**
	 * ltvResult shows the weeks+days result, ltvAdditionalInfo shows the entity text for below or
	 * from 24 weeks, and ltvGestationDescription shows the entity description.
	 */
	LinkTextView ltvResult;
	LinkTextView ltvAdditionalInfo;
	LinkTextView ltvGestationDescription;

	FontFitTextView fftvExpectedDate;
	FontFitTextView fftvActualDate;

	DatePicker datePickerExpected;
	DatePicker datePickerActual;

	Button buttonExpectedToday;
	Button buttonActualToday;

	/**
	 * Assigned only when the portrait layout is used and left null otherwise, so every access sits
	 * behind usesPortraitLayout or behind a click on that button.
	 */
	Button buttonChangeActualDate;
	TextView textViewActualDateValue;

	/**
	 * In portrait, initViews shows actualDateWrapper and hides changeActualDateWrapper, and the
	 * change button swaps the two.
	 */
	RelativeLayout actualDateWrapper;
	LinearLayout changeActualDateWrapper;

	// bool var to find out if we are in portrait mode
	boolean usesPortraitLayout;

	/**
	 * Filled in onStart and read only by initViews to seed the pickers; after that the pickers
	 * themselves hold the current dates.
	 */
	Dates dates;

	/**
	 * Keys into PrefsApplication, shared by loadFromPrefs, saveDates and reset; months are stored
	 * zero-based, as DatePicker and Calendar use them.
	 */
	private static final String INSTANCESTATE_DATE_EXPECTED_YEAR = "gestation_date_expected_year";
	private static final String INSTANCESTATE_DATE_EXPECTED_MONTH = "gestation_date_expected_month";
	private static final String INSTANCESTATE_DATE_EXPECTED_DAY = "gestation_date_expected_day";
	private static final String INSTANCESTATE_DATE_ACTUAL_YEAR = "gestation_date_actual_year";
	private static final String INSTANCESTATE_DATE_ACTUAL_MONTH = "gestation_date_actual_month";
	private static final String INSTANCESTATE_DATE_ACTUAL_DAY = "gestation_date_actual_day";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Only finds the views here; they get their values in initViews, after the entity has
		// loaded.
		rootView = inflater.inflate(R.layout.entity_custom_gestationcalc, container, false);

		loadViews();
		return rootView;
	}

	/**
	 * Calculates the number of days between two calendars. Performed by
	 * subtracting milliseconds of each calendar and then converting to days.
	 */
	public static long daysBetween(Calendar start, Calendar end) {
		// Rounded to whole days: both calendars keep the time of day of their own
		// Calendar.getInstance(), and a daylight saving change adds or drops an hour.
		long timeDiff = end.getTimeInMillis() - start.getTimeInMillis();
		// Positive when end is later than start. refresh passes the expected date as start, so an
		// actual date 10 days before the due date gives -10.
		return Math.round(timeDiff / (double) TimeUnit.DAYS.toMillis(1));
	}

	public static Calendar getCalendarFromDatePicker(DatePicker datePicker) {
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();

		// The new Calendar keeps the current time of day and time zone, and only year, zero-based
		// month and day are replaced.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);

		return calendar;
	}

	private void loadViews() {
		ltvResult = (LinkTextView) rootView.findViewById(R.id.gestationResult);
		ltvAdditionalInfo = (LinkTextView) rootView.findViewById(R.id.gestationAdditionalInfo);
		ltvGestationDescription = (LinkTextView) rootView.findViewById(R.id.gestationDescription);


		datePickerExpected = (DatePicker) rootView.findViewById(R.id.datePickerExpected);
		datePickerActual = (DatePicker) rootView.findViewById(R.id.datePickerActual);

		buttonExpectedToday = (Button) rootView.findViewById(R.id.buttonExpectedToday);
		buttonActualToday = (Button) rootView.findViewById(R.id.buttonActualToday);

		fftvExpectedDate = (FontFitTextView) rootView.findViewById(R.id.fftvExpectedDate);
		fftvActualDate = (FontFitTextView) rootView.findViewById(R.id.fftvActualDate);

		// trying to find the change button, if it can't be found we're
		// having the landscape layout
		usesPortraitLayout = rootView.findViewById(R.id.buttonChangeActualDate) != null;


		// In landscape the four portrait-only fields stay null.
		if (usesPortraitLayout) {
			actualDateWrapper = (RelativeLayout) rootView.findViewById(R.id.actualDateWrapper);
			changeActualDateWrapper = (LinearLayout) rootView.findViewById(R.id.changeActualDateWrapper);
			buttonChangeActualDate = (Button) rootView.findViewById(R.id.buttonChangeActualDate);
			textViewActualDateValue = (TextView) rootView.findViewById(R.id.textViewActualDateValue);
		}
	}



	/**
	 * Needs dates to be set and the entity to be loaded, which is why it runs from the load
	 * callback in onStart.
	 */
	private void initViews() {

		// Puts the portrait view back to its collapsed state, with the actual date shown as text,
		// each time the views are set up.
		if (usesPortraitLayout) {
			actualDateWrapper.setVisibility(View.VISIBLE);
			changeActualDateWrapper.setVisibility(View.GONE);
		}
		fftvExpectedDate.setFitMode(FontFitTextView.MODE_SCALE_X, false);


		fftvActualDate.setFitMode(FontFitTextView.MODE_SCALE_X, false);
		// Seeds each picker with the restored or today's date and registers this fragment for its
		// change events.
		datePickerExpected.init(dates.expectedYear, dates.expectedMonth, dates.expectedDay, this);
		datePickerActual.init(dates.actualYear, dates.actualMonth, dates.actualDay, this);



		// setMinDate and setMaxDate exist only from API level 11, and both bounds are measured
		// from the moment this runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// selectable range: one year back to one year ahead
				Calendar min = Calendar.getInstance();
				min.add(Calendar.YEAR, -1);

				Calendar max = Calendar.getInstance();
				max.add(Calendar.YEAR, 1);

				datePickerExpected.setMinDate(min.getTimeInMillis());
				datePickerActual.setMinDate(min.getTimeInMillis());

				datePickerExpected.setMaxDate(max.getTimeInMillis());
				datePickerActual.setMaxDate(max.getTimeInMillis());
			}
			catch (Exception e) {

			}
		}


		// change btn parts for portrait
		if (usesPortraitLayout) {
			buttonChangeActualDate.setOnClickListener(this);

			Calendar c = Calendar.getInstance();
			// The label reads the "today" string when the actual picker shows today's year, month
			// and day, and a formatted date otherwise.
			if (c.get(Calendar.YEAR) == datePickerActual.getYear()
					&& c.get(Calendar.MONTH) == datePickerActual.getMonth()
					&& c.get(Calendar.DAY_OF_MONTH) == datePickerActual.getDayOfMonth()) {
				textViewActualDateValue.setText(getString(R.string.lbl_gestationcalc_today));
			}
			else {
				c.set(datePickerActual.getYear(), datePickerActual.getMonth(), datePickerActual.getDayOfMonth());

				// Pattern gives the day without a leading zero, the abbreviated month name in the
				// default locale and a four-digit year.
				SimpleDateFormat sdf = new SimpleDateFormat("d. MMM yyyy");
				textViewActualDateValue.setText(sdf.format(c.getTime()));
			}
		}

		Link link = (Link) getEntity();

		// The description text comes from the "description" value of the entity's class reference
		// and is then run through DrugLinkFormatter.
		ltvGestationDescription.setText(link.getClassRef().values.getAsString("description"));
		DrugLinkFormatter.applyFormatting(getActivity(), link, ltvGestationDescription);

		buttonExpectedToday.setOnClickListener(this);
		buttonActualToday.setOnClickListener(this);

		// Runs the first calculation, because init does not report the seeded dates through
		// onDateChanged.
		refresh();
	}

	@Override
	public void update(int answer, int requestCode, Bundle extras) {
	}

	/**
	 * A zero year marks that nothing is stored, which is what reset writes, so hasValidDates
	 * checks only the two years.
	 */
	private static class Dates {
		public int expectedYear;
		public int expectedMonth;
		public int expectedDay;
		public int actualYear;
		public int actualMonth;
		public int actualDay;

		public boolean hasValidDates() {
			return expectedYear > 0 && actualYear > 0;
		}
		public void loadFromPrefs() {
			expectedYear = PrefsApplication.getInt(INSTANCESTATE_DATE_EXPECTED_YEAR);
			expectedMonth = PrefsApplication.getInt(INSTANCESTATE_DATE_EXPECTED_MONTH);
			expectedDay = PrefsApplication.getInt(INSTANCESTATE_DATE_EXPECTED_DAY);
			actualYear = PrefsApplication.getInt(INSTANCESTATE_DATE_ACTUAL_YEAR);
			actualMonth = PrefsApplication.getInt(INSTANCESTATE_DATE_ACTUAL_MONTH);
			actualDay = PrefsApplication.getInt(INSTANCESTATE_DATE_ACTUAL_DAY);
		}

		/**
		 * Sets both dates to today, which gives a difference of 0 and so a result of 40+0.
		 */
		public void loadFromNow() {
			Calendar c = Calendar.getInstance();
			expectedYear = c.get(Calendar.YEAR);
			actualYear = expectedYear;
			expectedMonth = c.get(Calendar.MONTH);
			actualMonth = expectedMonth;
			expectedDay = c.get(Calendar.DAY_OF_MONTH);
			actualDay = expectedDay;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on each start, so the dates last saved by refresh are used when the fragment
		// comes back.
		dates = new Dates();
		dates.loadFromPrefs();
		if (!dates.hasValidDates()) {
			dates.loadFromNow();
		}
		// initViews reads entity values, so it is deferred until the entity load finishes.
		loadEntityFromExtras(new OnEntityLoadFinishedHandler(this) {

			@Override
			public void onEntityLoadFinished(Element element) {
				initViews();
			}
		});
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		refresh();
	}

	/**
	 * Snapshot of both pickers taken on the UI thread, so that the background step works from
	 * these values and does not read the pickers.
	 */
	private class SelectedDates {
		long daysBetween;
		int selectedDayExpected;
		int selectedMonthExpected;
		int selectedYearExpected;
		int selectedDayActual;
		int selectedMonthActual;
		int selectedYearActual;
	}

	private synchronized void refresh() {
		SelectedDates selectedDates = new SelectedDates();

		// Expected date as start and actual date as end, so an actual date after the due date
		// gives a positive count.
		selectedDates.daysBetween = daysBetween(getCalendarFromDatePicker(datePickerExpected),
				getCalendarFromDatePicker(datePickerActual));
		selectedDates.selectedDayExpected = datePickerExpected.getDayOfMonth();
		selectedDates.selectedMonthExpected = datePickerExpected.getMonth();
		selectedDates.selectedYearExpected = datePickerExpected.getYear();

		selectedDates.selectedDayActual = datePickerActual.getDayOfMonth();
		selectedDates.selectedMonthActual = datePickerActual.getMonth();
		selectedDates.selectedYearActual = datePickerActual.getYear();

		UpdateUITask task = new UpdateUITask();
		task.execute(selectedDates);
	}

	/**
	 * Runs the calculation and the saving of the dates off the UI thread, then applies the text
	 * and styles in onPostExecute.
	 */
	private class UpdateUITask extends AsyncTask<SelectedDates, Void, UpdateUITask.TaskResult> {


		public class TaskResult {


			long gestationWeeks;

			CharSequence week;
			CharSequence gestationAge;
			String gestationString;
			String additionalInfo;

			SpanStyle ltvResultTextStyle;
			SpanStyle ltvResultHeaderTextStyle;
			SpanStyle ltvAdditionalInfoTextStyle;
			
			Link entity;
		}

		@Override
		protected TaskResult doInBackground(SelectedDates... params) {
			// The dates are stored on every refresh, so a later onStart restores the last picked
			// values.
			saveDates(params[0]);

			long rawDiff = params[0].daysBetween;
			// Java division truncates toward zero, so a negative rawDiff also gives a negative
			// remainder, which is handled below.
			long rawDiffWeeks = rawDiff / 7;
			long rawDiffDays = rawDiff % 7;

			// The expected date counts as 40+0, and the difference in weeks shifts that up or
			// down.
			long gestationWeeks = rawDiffWeeks + 40;
			long gestationDays = -1;

			// Example: rawDiff -10 gives -1 weeks and -3 days, so weeks start at 39; days become 4
			// and weeks 38, and 38+4 is 270 days, which is 280 minus 10.
			if (rawDiffDays < 0) {
				gestationDays = (rawDiffDays + 7) % 7;
				gestationWeeks--;
			}
			else {
				gestationDays = rawDiffDays;
			}

			SpanStyle ltvAdditionalInfoTextStyle = new SpanStyle();
			ltvAdditionalInfoTextStyle.sizeRatio = 1.2f;
			ltvAdditionalInfoTextStyle.bold = true;
			// The additional-info header turns red below 24 weeks.
			if (gestationWeeks < 24) {
				
				ltvAdditionalInfoTextStyle.color = getResources().getColor(R.color.text_warning_red);
			}
			else {
				
				ltvAdditionalInfoTextStyle.color = getResources().getColor(R.color.text_common);
			}

			SpanStyle ltvResultHeaderTextStyle = new SpanStyle();
			ltvResultHeaderTextStyle.sizeRatio = 0.75f;
			ltvResultHeaderTextStyle.bold = true;
			SpanStyle ltvResultTextStyle = new SpanStyle();
			ltvResultTextStyle.bold = true;

			// The result turns red below 24 or above 42 weeks.
			if (gestationWeeks < 24 || gestationWeeks > 42) {
				// Not in a recommended phase => red
				ltvResultTextStyle.color = getResources().getColor(R.color.text_warning_red);
			}
			else if (gestationWeeks == 40 && gestationDays == 0) {
				// Expected birth day
				ltvResultTextStyle.color = getResources().getColor(R.color.text_common);
			}
			else {
				// Normal display
				ltvResultTextStyle.color = getResources().getColor(R.color.text_common);
			}

			CharSequence gestationAge = CustomGestationCalcFragment.this.getText(R.string.lbl_gestationcalc_gestation_age);
			CharSequence week = CustomGestationCalcFragment.this.getText(R.string.lbl_gestationcalc_week);
			String gestationString = "---";
			// Outside 0 to 50 weeks the result shows "---". For example, rawDiff -300 gives -42
			// weeks and -6 days, which becomes -3+1.
			if (gestationWeeks >= 0 && gestationWeeks <= 50) {
				gestationString = "<b>" + gestationWeeks + "+" + gestationDays + "</b>";
			}

			Link entity = (Link) getEntity();
			// Header such as "< 24+0 " or "> 24+0 " followed by the week label, inside an h tag
			// that onPostExecute styles; the body text comes from the entity's "lt24" or "ge24"
			// value.
			String additionalInfo = "<h>" + (gestationWeeks < 24 ? "<" : ">") + " 24+0 " + week + ":</h>\n\n";
			additionalInfo += entity.getClassRef().values.getAsString(gestationWeeks < 24 ? "lt24" : "ge24");

			TaskResult result = new TaskResult();
			result.gestationAge = gestationAge;
			result.gestationString = gestationString;
			result.week = week;
			result.ltvResultTextStyle = ltvResultTextStyle;
			result.ltvResultHeaderTextStyle = ltvResultHeaderTextStyle;
			result.ltvAdditionalInfoTextStyle = ltvAdditionalInfoTextStyle;
			result.gestationWeeks = gestationWeeks;
			result.additionalInfo = additionalInfo;
			result.entity = entity;

			return result;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// The s and b tags mark the header and the weeks+days value for the highlightTag calls
			// below; landscape puts both on one line, portrait breaks the line after the header.
			ltvResult.setText("<s>" + result.gestationAge + "</s>" + (UiUtils.isLandscape() ? " " : "\n") + result.gestationString + " " + result.week);
			ltvResult.highlightTag("b", result.ltvResultTextStyle, null);
			ltvResult.highlightTag("s", result.ltvResultHeaderTextStyle, null);

			// The additional info is filled only for a non-negative week count, and the next line
			// hides it otherwise.
			if (result.gestationWeeks >= 0) {
				ltvAdditionalInfo.setText(result.additionalInfo);
				ltvAdditionalInfo.highlightTag("h", result.ltvAdditionalInfoTextStyle, null);
				DrugLinkFormatter.applyFormatting(getActivity(), result.entity, ltvAdditionalInfo);
			}

			ltvAdditionalInfo.setVisibility(result.gestationWeeks >= 0 ? View.VISIBLE : View.GONE);

			// Each today button gets the selected background while its picker shows today's date.
			buttonExpectedToday.setBackgroundResource(isSelectedDateToday(datePickerExpected) ? R.drawable.button_selected
					: R.drawable.button_normal);
			buttonActualToday.setBackgroundResource(isSelectedDateToday(datePickerActual) ? R.drawable.button_selected
					: R.drawable.button_normal);
		}
	}

	/**
	 * Compares only year, month and day with now, so the time of day plays no part.
	 */
	private boolean isSelectedDateToday(DatePicker datePicker) {
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();

		Calendar today = Calendar.getInstance();
		int thisYear = today.get(Calendar.YEAR);
		int thisMonth = today.get(Calendar.MONTH);

		return day == today.get(Calendar.DAY_OF_MONTH) && month == thisMonth && year == thisYear;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonActualToday) {
			setTodayDate(datePickerActual);
		}
		else if (v.getId() == R.id.buttonExpectedToday) {
			setTodayDate(datePickerExpected);
		}
		else if (v.getId() == R.id.buttonChangeActualDate) {
			// Only the portrait layout has this button, so both wrappers are set here; this
			// reveals the part that initViews hid.
			actualDateWrapper.setVisibility(View.GONE);
			changeActualDateWrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writing 0 makes hasValidDates false, so the next onStart falls back to loadFromNow.
	 */
	public static void reset() {
		PrefsApplication.putInt(INSTANCESTATE_DATE_EXPECTED_YEAR, 0);
		PrefsApplication.putInt(INSTANCESTATE_DATE_EXPECTED_MONTH, 0);
		PrefsApplication.putInt(INSTANCESTATE_DATE_EXPECTED_DAY, 0);
		PrefsApplication.putInt(INSTANCESTATE_DATE_ACTUAL_YEAR, 0);
		PrefsApplication.putInt(INSTANCESTATE_DATE_ACTUAL_MONTH, 0);
		PrefsApplication.putInt(INSTANCESTATE_DATE_ACTUAL_DAY, 0);
	}

	private void saveDates(SelectedDates dates) {
		PrefsApplication.putInt(INSTANCESTATE_DATE_EXPECTED_YEAR, dates.selectedYearExpected);
		PrefsApplication.putInt(INSTANCESTATE_DATE_EXPECTED_MONTH, dates.selectedMonthExpected);
		PrefsApplication.putInt(INSTANCESTATE_DATE_EXPECTED_DAY, dates.selectedDayExpected);

		PrefsApplication.putInt(INSTANCESTATE_DATE_ACTUAL_YEAR, dates.selectedYearActual);
		PrefsApplication.putInt(INSTANCESTATE_DATE_ACTUAL_MONTH, dates.selectedMonthActual);
		PrefsApplication.putInt(INSTANCESTATE_DATE_ACTUAL_DAY, dates.selectedDayActual);
	}

	/**
	 * Moves the picker to today's year, month and day.
	 */
	private void setTodayDate(DatePicker datePicker) {
		Calendar c = Calendar.getInstance();
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("x", "y");
		super.onSaveInstanceState(outState);
	}
}
