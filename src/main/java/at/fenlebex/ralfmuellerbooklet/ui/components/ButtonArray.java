/*
 * Builds a grid of buttons from an Item array, buttonsPerLine to a row, and keeps at most one of
 * them activated. activate first restores the previous button from the single saved style
 * snapshot, then snapshots the chosen button, gives it the activated background and, if one is
 * set, the activated text appearance, and tells the listener. setValues replaces the items and
 * rebuilds the grid, which clears the activation, so setButtonsPerLine must be called before it to
 * shape the new grid.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ButtonArray extends TableLayout
{
	private int activatedBackground = R.drawable.button_selected;
	private int activatedTextAppearance = 0;
	private boolean useActivatedTextAppearance = false;

	private List<Button> buttons = new ArrayList<>();
	private int activeIndex = -1;

	private Item items[];
	private SavedStyle savedStyle;
	private ButtonArray.OnSelectedListener listener;
	private int buttonsPerLine = 2;

	public ButtonArray(Context context)
	{
		super(context, null);
	}

	public ButtonArray(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * buttonsPerLine must be above zero, as it is the divisor. Example: 5 items at 2 per line give
	 * 2 whole rows and a modulo of 1, so 3 rows, the last holding 1 button; 4 items give 2 full
	 * rows; no items give no rows.
	 */
	private void rebuildButtons()
	{
		if (items == null) {
			Logger.logErrorAndThrow("Properties array is null.");
			return;
		}

		final int itemCount = items.length;

		// determine the number of rows
		int numWholeRows = itemCount / buttonsPerLine;
		int modulo = itemCount % buttonsPerLine;

		// number of items in the last row
		int numRemainingItems = 0;
		if (modulo == 0) {
			numRemainingItems = buttonsPerLine;
		} else if (modulo > 0) {
			++numWholeRows;
			numRemainingItems = modulo;
		}

		// erase contents and lists
		removeAllViews();
		// The old buttons are gone, so the activation and its saved style are dropped rather than
		// restored onto a discarded button.
		activeIndex = -1;
		buttons.clear();
		savedStyle = null;

		for (int row = 0; row < numWholeRows; ++row) {
			final TableRow tableRow = new TableRow(getContext());
			final TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
			rowParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			// Rows split any spare table height by weight; each button gets width 0 and weight 1
			// so that a row's width is split evenly among its buttons.
			rowParams.weight = 1;
			addView(tableRow, rowParams);

			// 1. Alle Zeilen bis zur vorletzten haben 'buttonsPerLine' items
			int numItemsInCurrentRow = row == numWholeRows - 1 ? numRemainingItems : buttonsPerLine;

			for (int col = 0; col < numItemsInCurrentRow; ++col) {
				final int currentButtonIndex = buttonsPerLine * row + col; // invarianter Ausdruck
				Button b = new Button(getContext());
				buttons.add(b);
				TableRow.LayoutParams params = new TableRow.LayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				params.width = 0;
				params.weight = 1;
				b.setLayoutParams(params);
				b.setTextAppearance(getContext(), R.style.ButtonArrayTextAppearance);
				b.setTextScaleX(0.9f);
				b.setText(items[currentButtonIndex].text);
				b.setTag(items[currentButtonIndex].tag);
				tableRow.addView(b);
				b.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clicks activate only while a listener is set; without one, taps change
						// nothing.
						if (listener != null) {
							activate(currentButtonIndex);
						}
					}
				});
			}
		}

	}

	public void activate(int idx)
	{
		// Restoring comes before the new snapshot; otherwise re-activating the same index would
		// save the activated look as the button's normal style.
		if (activeIndex >= 0) {
			// reset activated style, then continue
			Button b = buttons.get(activeIndex);
			SavedStyle savedStyle = this.savedStyle;
			UiUtils.setBackgroundCompat(b, savedStyle.background);
			b.setTextColor(savedStyle.textColors);
			// getTextSize returns pixels, so the size is restored in px units; plain
			// setTextSize(float) would read it as sp.
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedStyle.textSize);
			b.setTypeface(savedStyle.typeface);
		}
		Button b = buttons.get(idx);
		// save style
		SavedStyle savedStyle = new SavedStyle();
		savedStyle.background = b.getBackground();
		savedStyle.textColors = b.getTextColors();
		savedStyle.textSize = b.getTextSize(); // px
		savedStyle.typeface = b.getTypeface();
		this.savedStyle = savedStyle;

		// apply activated style
		int bottom = b.getPaddingBottom();
		int left = b.getPaddingLeft();
		int right = b.getPaddingRight();
		int top = b.getPaddingTop();
		b.setBackgroundResource(activatedBackground);
		if (useActivatedTextAppearance)
			b.setTextAppearance(getContext(), activatedTextAppearance);
		b.setPadding(left, top, right, bottom);

		activeIndex = idx;
		if (listener != null) {
			listener.onSelected(idx, items[idx].text, items[idx].tag);
		}
	}

	/**
	 * Activates the first item whose tag equals the given one, otherwise index 0.
	 */
	public void activateByTag(Object tag)
	{
		for (int i = 0; i < items.length; i++) {
			if (items[i].tag.equals(tag)) {
				activate(i);
				return;
			}
		}

		activate(0);
	}

	public int getActivatedButtonIndex()
	{
		return activeIndex;
	}

	/**
	 * Requires an active button; with activeIndex -1 the list lookup throws
	 * IndexOutOfBoundsException.
	 */
	public Object getActivatedButtonTag()
	{
		return buttons.get(activeIndex).getTag();
	}

	public String getActivatedButtonText()
	{
		return buttons.get(activeIndex).getText().toString();
	}

	public void setActivatedButtonBackground(int background)
	{
		this.activatedBackground = background;
	}

	public void setActivatedTextAppearance(int textAppearance)
	{
		this.activatedTextAppearance = textAppearance;
		this.useActivatedTextAppearance = true;
	}

	/**
	 * Takes effect only when setValues next rebuilds the grid.
	 */
	public void setButtonsPerLine(int buttonsPerLine)
	{
		this.buttonsPerLine = buttonsPerLine;
	}

	public void setOnSelectedListener(ButtonArray.OnSelectedListener listener)
	{
		this.listener = listener;
	}

	public void setValues(Item[] values)
	{
		items = values;
		rebuildButtons();
	}

	/**
	 * Sets the text of each button in this array.
	 */
	public void setValues(String[] values)
	{
		// Each string becomes an Item with a null tag.
		Item[] items = new Item[values.length];
		for (int i = 0; i < values.length; i++) {
			items[i] = new Item(values[i]);
		}
		this.items = items;
		rebuildButtons();
	}

	/**
	 * Normal look of the one active button, kept so that activate can put it back.
	 */
	private static class SavedStyle
	{
		public Drawable background;
		public Typeface typeface;
		public ColorStateList textColors;
		public float textSize;
	}

	public interface OnSelectedListener
	{
		/**
		 * index is the position of the activated button.
		 */
		void onSelected(int index, String label, Object tag);
	}

	public static class Item
	{
		String text;
		Object tag;

		/**
		 * Resource id 0 yields empty text; any other id is looked up as a string; the tag stays
		 * null.
		 */
		public Item(int textResId)
		{
			if (textResId != 0) {
				text = PrefsApplication.getContext().getString(textResId);
			} else {
				this.text = "";
			}
		}

		public Item(String text)
		{
			this.text = text;
			this.tag = null;
		}

		public Item(String text, Object tag)
		{
			this.text = text;
			this.tag = tag;
		}
	}
}
