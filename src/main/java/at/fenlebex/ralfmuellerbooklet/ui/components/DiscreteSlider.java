package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.ui.UiUtils;

import java.math.BigDecimal;

/**
 * A slider control with discrete values. It shows several tick marks on a slider; when a user drags the slider, the progress value will correspond to the nearest tick mark value.
 */
public class DiscreteSlider extends LinearLayout
{
	/**
	 * Each entry holds a set of steps. One entry's set is active at a time, chosen through
	 * stepsButtons.
	 */
	DoseList stepsGroup;
	DoseValues selectedSteps;

	/**
	 * The tick index that TickBar draws highlighted. It is kept in step with the seek bar here and
	 * in TickBar's touch handling.
	 */
	private int currentProgress;

	private SeekBar seekBar;
	private TickBar tickBar;
	private ButtonArray stepsButtons;
	private SeekBar.OnSeekBarChangeListener seekListener = null;
	private OnChangedListener changeListener;

	public DiscreteSlider(Context context)
	{
		this(context, null);
	}

	public DiscreteSlider(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DiscreteSlider(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view, then links TickBar to the seek bar and back to this slider so
		// it can draw and set progress.
		inflater.inflate(R.layout.discrete_slider, this, true);
		seekBar = ((SeekBar) findViewById(R.id.seekBar));
		tickBar = (TickBar) findViewById(R.id.tickBar);
		stepsButtons = (ButtonArray) findViewById(R.id.buttonArraySliderStepsSelection);
		tickBar.setSeekBar(seekBar);
		tickBar.setDiscreteSlider(this);
		seekListener = new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				currentProgress = progress;
				tickBar.invalidate();

				if (changeListener != null) {
					if (selectedSteps == null) {
						Logger.logErrorAndThrow("Set values first.");
						return;
					}
					// Progress indexes values directly. A max of values.length - 1 keeps it in
					// range.
					DoseValues.DoseValue dv = selectedSteps.values[progress];
					changeListener.onChanged(progress, dv);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
		seekBar.setOnSeekBarChangeListener(seekListener);
	}

	/**
	 * Max is length - 1, so 5 values give progress 0..4. The start position comes from precision,
	 * used as a step index.
	 */
	private void setCurrentSteps(DoseValues values)
	{
		selectedSteps = values;
		seekBar.setMax(values.values.length - 1);
		tickBar.setTicks(values.values);
		setStepIndex(values.precision);
	}

	public void hideTicks()
	{
		tickBar.setVisibility(GONE);
	}

	public void setStepIndex(int index)
	{
		seekBar.setProgress(index);
		currentProgress = index;
	}

	/**
	 * Returns true if the label is in any entry. In that case the entry's button is activated and
	 * the slider moves to the label. Otherwise nothing changes.
	 */
	public boolean selectByLabel(String label)
	{
		// find & select
		boolean found = false;
		{
			int i = 0;
			boolean matched = false;
			final int count = stepsGroup.entries.size();
			DoseValues v = null;
			int j = 0;
			for (i = 0; i < count; i++) {
				v = stepsGroup.entries.get(i).steps;
				for (j = 0; j < v.values.length; j++) {
					if (v.values[j].getLabel().equals(label)) {
						matched = true;
						break;
					}
				}
				if (matched) {
					break;
				}
			}

			// i == index of child
			if (i < count) {
				// we might have found the value in one of the child entries. Change that entry's selection, too
				found = true;
				stepsButtons.activate(i);

				// set current step after the entry, since selecting the entry resets the step
				setStepIndex(j);
			}
		}

		return found;
	}

	/**
	 * Searches a DoseValue that lies nearest to the specified target value. In case of a draw, the first value is taken.
	 * If the target value represents more than one dose value, the first one which is found, is selected. Then we set the current progress to the dose value index.
	 *
	 * @param target the value to search for
	 * @return true if a value was selected
	 */
	public boolean selectClosest(BigDecimal target)
	{
		// search all entries; stop at the first exact match
		int stepIndex = -1, minIndex = -1, j;
		int entryIndex = -1, minEntryIndex = -1;
		int entryCount = stepsGroup.entries.size();
		// Values more than 1,000,000,000 from the target are never chosen. Ties keep the first
		// value seen because the comparison is strict.
		BigDecimal diff, minDiff = new BigDecimal(1000000000);
		for (int i = 0; i < entryCount; i++) {
			// searching for smallest difference to value
			DoseValues vs = stepsGroup.entries.get(i).steps;
			for (j = 0; j < vs.values.length; j++) {
				DoseValues.DoseValue dv = vs.values[j];
				diff = dv.getValue();
				// BigDecimal.equals also compares scale, so 2.0 against 2.00 is not an exact
				// match. Its zero difference still wins below unless an earlier value also had
				// zero difference.
				if (diff.equals(target)) {
					stepIndex = j; // exact match
					minIndex = j;
					minEntryIndex = i;
					// The break skips the minimum update below, so minIndex and minEntryIndex are
					// set here.
					break;
				} else {
					diff = (diff.subtract(target)).abs();
				}

				// update minimum difference
				if (diff.compareTo(minDiff) < 0) {
					minDiff = diff;
					minIndex = j;
					minEntryIndex = i; // remember the entry index, so we can set the entry group later on
				}
			}
			if (stepIndex != -1) {
				// found exact value
				minEntryIndex = i;
				break; // we got one
			}
		}

		if (minEntryIndex >= 0 && minEntryIndex < entryCount) {
			DoseValues vs;

			// select correct entry, then set index of value
			entryIndex = minEntryIndex;
			vs = stepsGroup.entries.get(entryIndex).steps;

			if (minIndex >= 0 && minIndex < vs.values.length) {

				// update display
				stepsButtons.activate(entryIndex);
				setStepIndex(minIndex);

				return true;
			}
		}

		return false;
	}

	public void showTicks()
	{
		tickBar.setVisibility(VISIBLE);
	}

	public DoseValues getSelectedSteps()
	{
		return selectedSteps;
	}

	public int getSelectedStepsIndex()
	{
		// A single entry hides the buttons, so its index is always 0.
		return stepsGroup.hasSingleEntry() ? 0 : stepsButtons.getActivatedButtonIndex();
	}

	public DoseList getStepsGroup()
	{
		return stepsGroup;
	}

	public DoseValues.DoseValue getValue()
	{
		return selectedSteps == null ? null : selectedSteps.values[seekBar.getProgress()];
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			currentProgress = bundle.getInt("progress");
			// Max is restored before progress because SeekBar clamps progress to the current max.
			seekBar.setMax(bundle.getInt("max"));
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
		seekBar.setProgress(currentProgress);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable parcelable = super.onSaveInstanceState();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", parcelable);
		bundle.putInt("progress", currentProgress);
		bundle.putInt("max", seekBar.getMax());
		return bundle;
	}

	public void setOnChangedListener(OnChangedListener changeListener)
	{
		this.changeListener = changeListener;
	}

	public void setStepsGroup(DoseList stepsGroup)
	{
		this.stepsGroup = stepsGroup;

		// The hidden array still gets one empty item so that index 0 stays valid for activate, and
		// no listener, so activating it does not switch back to an entry of an earlier group.
		if (stepsGroup.hasSingleEntry()) {
			// only one set of values
			stepsButtons.setVisibility(View.GONE);
			stepsButtons.setOnSelectedListener(null);
			stepsButtons.setValues(new ButtonArray.Item[] { new ButtonArray.Item("") });
			setCurrentSteps(stepsGroup.getFirstValue());
		} else {
			// the selected set of values of the group, determine precision & set slider max & set current steps
			DoseValues vs = stepsGroup.entries.get(stepsGroup.selectedIndex).steps;

			selectedSteps = vs;
			seekBar.setMax(vs.values.length - 1);
			tickBar.setTicks(vs.values);
			setStepIndex(vs.precision);

			final int entryCount = stepsGroup.entries.size();
			// Must come before setValues because the value is only read when the grid is rebuilt.
			// An entriesPerLine of 0 puts all entries on one row.
			stepsButtons.setButtonsPerLine(stepsGroup.entriesPerLine > 0 ? stepsGroup.entriesPerLine : entryCount);
			ButtonArray.Item[] items = new ButtonArray.Item[entryCount];
			for (int i = 0; i < entryCount; i++) {
				items[i] = new ButtonArray.Item(stepsGroup.entries.get(i).label);
			}
			stepsButtons.setValues(items);
			stepsButtons.setOnSelectedListener(new ButtonArray.OnSelectedListener()
			{
				@Override
				public void onSelected(int index, String text, Object tag)
				{
					DoseValues vs = stepsGroup.entries.get(index).steps;
					setCurrentSteps(vs);

					// SeekBar reports a change only when the value differs, so the listener is
					// called directly. That way it sees the new steps even when the index stayed
					// the same.
					if (seekListener != null) { // fake change so that the listener sees the new steps
						seekListener.onProgressChanged(seekBar, seekBar.getProgress(), true);
					}
				}
			});
			// The listener is already set, so this activation loads that entry's steps.
			stepsButtons.activate(stepsGroup.selectedIndex);

			stepsButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Interface definition for a callback to be invoked when the progress level changed.
	 */
	public interface OnChangedListener
	{
		void onChanged(int progress, DoseValues.DoseValue dv);
	}

	/**
	 * A seek bar that ignores {@link #setProgress(int)} while restoring its previous state.
	 */
	public static class NonPersistentStateSeekBar extends android.widget.SeekBar
	{
		private boolean restoringState = false;

		public NonPersistentStateSeekBar(Context context)
		{
			super(context);
		}

		public NonPersistentStateSeekBar(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public NonPersistentStateSeekBar(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		/**
		 * Progress values set by the superclass restore are dropped while the flag is up.
		 */
		@Override
		public void onRestoreInstanceState(Parcelable state)
		{
			restoringState = true;
			super.onRestoreInstanceState(state);
			restoringState = false;
		}

		@Override
		public void setProgress(int progress)
		{
			if (!restoringState) {
				super.setProgress(progress);
			}
		}
	}

	/**
	 * Draws the tick marks behind the slider seek bar and handles touch input.
	 */
	public static class TickBar extends View
	{
		private static final float tickPadding = UiUtils.dpToPx(10);
		private static final int greyColor = Color.argb(255, 130, 130, 130);
		private static final int accentColor = Color.argb(255, 224, 56, 0);
		DiscreteSlider slider;
		SeekBar seekBar;
		int tickCount;
		DoseValues.DoseValue[] ticks;
		View divider;
		private float downX = 0, downY = 0;
		Paint paint = new Paint();

		public TickBar(Context context)
		{
			this(context, null);
		}

		public TickBar(Context context, AttributeSet attrs)
		{
			this(context, attrs, 0);
		}

		public TickBar(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs);

			divider = new View(context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10);
			divider.setLayoutParams(params);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// draw ticks
			if (tickCount == 0) {
				return;
			}

			// Ticks are spread evenly between the side paddings. Example: 320 px wide with 20 px
			// padding leaves 280 px, so 5 ticks sit 70 px apart. With one tick the step is
			// infinite, but only one tick is drawn.
			final float width = getWidth() - 2 * tickPadding;
			float x = tickPadding;
			float tickDelta = width / (tickCount - 1);

			paint.setColor(greyColor);
			paint.setStrokeWidth(UiUtils.dpToPx(2));
			paint.setTextAlign(Paint.Align.CENTER);
			final float textSize = UiUtils.dpToPx(12);
			paint.setTextSize(textSize);
			paint.setTextScaleX(0.9f);
			paint.setAntiAlias(true);

			final float bottomY = UiUtils.dpToPx(30);
			final float margin = UiUtils.dpToPx(2);
			final float baseY = 5;
			// Labels alternate between two rows so that neighbouring labels do not overlap.
			float[] rowY = { baseY, baseY + textSize };
			int row = 0;
			for (int selected = slider.currentProgress, tick = 0; ; ) {
				// selected stays at the current progress while tick walks the ticks. The matching
				// tick is drawn in the accent color.
				if (selected == tick) {
					paint.setColor(accentColor);
				} else {
					paint.setColor(greyColor);
				}
				float y = rowY[row] + margin;
				float tickTop = y + textSize / 2;
				// The tick line runs from below its label down to bottomY. It is skipped when the
				// label reaches past that point.
				if (tickTop < bottomY)
					canvas.drawLine(x, tickTop, x, bottomY, paint);
				y = rowY[row++];

				canvas.drawText(ticks[tick].getLabel(), x, y + textSize / 2, paint);
				if (row == rowY.length) {
					row = 0;
				}

				x += tickDelta;
				if (++tick >= tickCount) {
					break;
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// handle touch events - delegate to SeekBar by setting progress
			final float x = event.getX();
			final float y = event.getY();

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = x; // remember touch screen coordinates
				downY = y;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				final float deltaX = Math.abs(downX - x);
				final float deltaY = Math.abs(downY - y);

				// A tap with no movement also passes this test, so tapping sets the progress too.
				if (deltaX >= deltaY) { // has x moved further than y? then its a swipe
					// Maps the touch x across the full width to a step. Example: width 300, max 4
					// and x 200 give round(2.67) = 3.
					int progress = Math.round((event.getX() / getWidth()) * seekBar.getMax());
					seekBar.setProgress(progress);
					slider.currentProgress = seekBar.getProgress();
				}
				break;
			}

			// Returning true keeps the rest of the gesture coming to this view.
			return true;
		}

		public void setDiscreteSlider(DiscreteSlider slider)
		{
			this.slider = slider;
		}

		public void setSeekBar(SeekBar seekBar)
		{
			this.seekBar = seekBar;
		}

		/**
		 * ticks must not be null. Its length sets how many ticks are drawn.
		 */
		public void setTicks(DoseValues.DoseValue[] ticks)
		{
			tickCount = ticks.length;
			this.ticks = ticks;
			invalidate();
		}
	}
}
