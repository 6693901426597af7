package com.galmerel.lib.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A {@code TextView} that can decrease its {@code textSize} or
 * {@code textScaleX} so that each line of its text fits its width.
 */
public class FontFitTextView extends TextView {
	
	/**
	 * Use no font fixing
	 */
	public static final int MODE_NONE = 0;
	/**
	 * Use a smaller {@code textSize} to fit.
	 */
	public static final int MODE_TEXT_SIZE = 1;
	/**
	 * Use a smaller {@code textScaleX} to fit.
	 */
	public static final int MODE_SCALE_X = 2;
	/**
	 * Throw a UnsupportedOperationException.
	 */
	public static final int MODE_UNSUPPORTED = 3;
	/**
	 * Set the text again as an {@code Editable}, without shortening it.
	 */
	public static final int MODE_TRUNCATE = 4;
	
	/**
	 * The text scale never goes below 0.8 and the size never below 5 px.
	 */
	private static final float DEFAULT_MIN_SCALE_X = 0.8f;
	private static final float DEFAULT_MIN_TEXT_SIZE = 5.0f;
	
	private float minScaleX = DEFAULT_MIN_SCALE_X;
	private float minTextSize = DEFAULT_MIN_TEXT_SIZE;
	/**
	 * NaN means no initial scale was set, so fitting starts from the current scale and can only
	 * narrow it.
	 */
	private float initialTextScale = Float.NaN;
	
	@SuppressWarnings("unused")
	private int fitMode = MODE_NONE;
	@SuppressWarnings("unused")
	private boolean applyWhenOverflow = false;
	
	//reentrance protection when changing the text size programmatically
	boolean measuring = false;

	public FontFitTextView(Context context) {
		super(context);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Lays the text out with a 30000 px wrap width and sums the widths of all lines, so very long
	 * text yields its total width rather than the wrap limit.
	 */
	private float measureTextWidth(TextPaint paint, CharSequence text) {
		float width = 0;
		@SuppressWarnings("deprecation")
		StaticLayout layout = new StaticLayout(text, paint, 30000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
		
		int lineCount = layout.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			width += layout.getLineWidth(i);
		}
		
		return width;
	}
	
	/**
	 * setTextSize, setTextScaleX and setText re-enter through onTextChanged or a resize. The flag
	 * makes those nested calls return at once, and finally clears it even if a fit throws.
	 */
	private void applyFit(CharSequence text, int width) {
		if (!measuring) {
			measuring = true;
			try {
				if (fitMode != MODE_NONE && width > 0) {
					// Padding is subtracted because the text only gets the inner width.
					int compareWidth = width - getPaddingLeft() - getPaddingRight();
					switch (fitMode) {
					case MODE_NONE:
						break;
					case MODE_TEXT_SIZE:
						fitTextSize(text, compareWidth, applyWhenOverflow);
						break;
					case MODE_SCALE_X:
						fitTextScaleX(text, compareWidth, applyWhenOverflow);
						break;
					case MODE_UNSUPPORTED:
						throw new UnsupportedOperationException();
					case MODE_TRUNCATE:
						truncateText(text, compareWidth, applyWhenOverflow);
					}
				}
			} finally {
				measuring = false;
			}
		}
	}
	
	/**
	 * Shrinks the size until every line, split at '\n', is strictly narrower than maxWidth. The
	 * size carries over from line to line, so the final size fits the widest line, and it never
	 * grows above the current size. Returns whether a size was set.
	 */
	private boolean fitTextSize(CharSequence text, int maxWidth, boolean applyWhenOverflow) {
		boolean applied = false;
		TextPaint paint = new TextPaint();
		paint.set(getPaint());
		float textSize = paint.getTextSize();
		String textAsString = text.toString();
		
		int start = 0;
		//true once the last line is being measured
		boolean isLastLine = false;
		while (true) {
			int end = textAsString.indexOf('\n', start);
			if (end == -1) {
				end = textAsString.length();
				isLastLine = true;
			}
			
			paint.setTextSize(textSize);
			while (true) {
				boolean reachedMinimum;
				if (((int) Math.ceil((measureTextWidth(paint, text.subSequence(start, end))))) < maxWidth) {
					//this line has fit
					if (!isLastLine) {
						//maybe the next line fits as well
						start = end + 1;
						break;
					}
					reachedMinimum = false;
				} else {
					//this line did not fit
					if (textSize < 30f) {
						// Steps are 0.5 px below 30 px and 1 px from 30 px up, so 31 goes to 30
						// and then 29.5.
						textSize -= 0.5f;
					} else {
						textSize -= 1f;
					}
					// At the floor, the size is applied only if applyWhenOverflow is set, and the
					// remaining lines are not measured.
					if (textSize <= minTextSize) {
						textSize = minTextSize;
						paint.setTextSize(textSize);
						reachedMinimum = true;
					} else {
						paint.setTextSize(textSize);
						continue;
					}
				}
				if (!reachedMinimum || applyWhenOverflow) {
					//the paint size is in pixels
					setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					applied = true;
				}
				return applied;
			}
		}
	}
	
	/**
	 * Works like fitTextSize, but narrows the horizontal scale by 0.05 per step down to minScaleX,
	 * so going from 1.0 to 0.8 takes about four steps. Starting from initialTextScale lets a later
	 * fit widen the text again.
	 */
	private boolean fitTextScaleX(CharSequence text, int maxWidth, boolean applyWhenOverflow) {
		boolean applied = false;
		TextPaint paint = new TextPaint();
		paint.set(getPaint());
		float textScale = Float.isNaN(this.initialTextScale) ? paint.getTextScaleX() : this.initialTextScale;
		String textAsString = text.toString();
		
		int end = -1;
		//true once the last line is being measured
		boolean isLastLine = false;
		while (true) {
			int start = end + 1;
			end = textAsString.indexOf('\n', start);
			if (end == -1) {
				end = textAsString.length();
				isLastLine = true;
			}
			
			paint.setTextScaleX(textScale);
			while (true) {
				boolean reachedMinimum;
				if (((int) Math.ceil((measureTextWidth(paint, text.subSequence(start, end))))) < maxWidth) {
					//this line has fit
					if (!isLastLine) {
						//maybe the next line fits as well
						break;
					}
					reachedMinimum = false;
				} else {
					//this line did not fit
					textScale -= 0.05f;
					if (textScale <= minScaleX) {
						textScale = minScaleX;
						paint.setTextScaleX(textScale);
						reachedMinimum = true;
					} else {
						paint.setTextScaleX(textScale);
						continue;
					}
				}
				if (!reachedMinimum || applyWhenOverflow) {
					setTextScaleX(textScale);
					applied = true;
				}
				return applied;
			}
		}
	}
	
	/**
	 * Walks the lines until one is wider than maxWidth or the last is reached, then sets an
	 * Editable copy of the whole text. No line is shortened.
	 */
	private void truncateText(CharSequence text, int maxWidth, boolean applyWhenOverflow) {
		TextPaint paint = new TextPaint();
		paint.set(getPaint());
		String textAsString = text.toString();
		
		int start = 0;
		//true once the last line is being measured
		boolean isLastLine = false;
		Editable processed;
		
		while (true) {
			int end = textAsString.indexOf('\n', start);
			if (end == -1) {
				end = textAsString.length();
				isLastLine = true;
			}
			
			int lineWidth = (int) Math.ceil(measureTextWidth(paint, text.subSequence(start, end)));
			processed = Editable.Factory.getInstance().newEditable(text);
			if (lineWidth > maxWidth) {
				//this line did not fit
				if (textAsString.length() > 0) {
					textAsString.indexOf(": ", 0);
				}
				break;
			}
			if (isLastLine) {
				break;
			}
			//maybe the next line fits also
			start = end + 1;
		}
		if (processed != null) {
			// setText re-enters onTextChanged, which the measuring flag turns into a no-op.
			setText(processed);
		}
	}

	public void setFitMode(int fitMode, boolean applyWhenOverflow) {
		this.fitMode = fitMode;
		this.applyWhenOverflow = applyWhenOverflow;
		
		// Before layout the width is 0, so nothing is fitted until onSizeChanged reports a width.
		applyFit(getText(), getWidth());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Changes to height alone do not refit.
		if (w != oldw) {
			applyFit(getText(), w);
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// The TextView constructor also calls this while fitMode still holds its zero default,
		// MODE_NONE, so nothing is fitted then.
		applyFit(text, getWidth());
	}

	/**
	 * Takes effect only on the next scale fit.
	 */
	public void setInitialTextScale(float textScale) {
		this.initialTextScale = textScale;
	}
}
