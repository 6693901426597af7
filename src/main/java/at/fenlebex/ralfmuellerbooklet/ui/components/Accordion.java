package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import at.fenlebex.ralfmuellerbooklet.AppStyles;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that displays multiple children, of which one can be selected. All unselected children are hidden.
 */
public class Accordion extends LinearLayout
{
	/**
	 * Set when a selection is requested before child heights are known. measureChildren replays it
	 * once they are.
	 */
	private boolean pendingSelect;
	private boolean pendingAnimate;
	private int selectedIndex = -1;
	OnSelectionChangedListener selectionListener;

	/**
	 * Natural height of each child at the accordion's width, in child order. It is the full height
	 * a child grows to when it expands.
	 */
	List<Integer> childHeights = new ArrayList<>();

	/**
	 * Stays -1 until the first onMeasure. It is captured only once, so later width changes do not
	 * re-measure children.
	 */
	int measuredWidth = -1;
	private boolean selecting = false;
	/**
	 * Counted up in onAnimationStart and down in onAnimationEnd. selectView ignores calls while it
	 * is above zero.
	 */
	private int runningAnimations = 0;

	public Accordion(Context context) {
		super(context, null);
		readAttributes(null);
	}

	public Accordion(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	/**
	 * Measures each child at the exact width and unbounded height to learn its natural height, and
	 * attaches the click handler again. The measuring is skipped until the width is known.
	 */
	private void measureChildren() {
		if (measuredWidth > 0) {

			childHeights.clear();
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v = getChildAt(i);
				v.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int h = v.getMeasuredHeight();
				childHeights.add(h);
				attachClickListener(v);
			}
		}
		// A replayed selection uses duration 0, so a deferred selection jumps straight to its end
		// state.
		if (pendingSelect) {
			pendingSelect = false;
			int index = selectedIndex;
			selectedIndex = -1;
			selectChild(index, false, pendingAnimate);
		}
	}

	private void readAttributes(AttributeSet attrs) {
		setOrientation(VERTICAL);
		if (attrs != null) {
			// Attribute 0 of the styleable gives the initially selected child. It is -1, meaning
			// none, when absent.
			final TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyles.Styleable.Accordion);
			if (a != null)
				selectedIndex = a.getInt(0, -1);
		}
	}

	private void attachClickListener(View v) {
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectView(v, true, false);
			}
		});
	}

	private void hideUnselected() {
		if (childHeights.size() > 0 && measuredWidth > 0) {
			final int childCount = getChildCount();
			// With no valid selection nothing is collapsed, and all children keep their full
			// height.
			if (selectedIndex < 0 || selectedIndex >= childCount)
				return;
			for (int i = 0; i < childCount; i++) {
				if (i != selectedIndex) {
					View child = getChildAt(i);
					child.getLayoutParams().height = 0;
					child.requestLayout();
					// Measuring at exact height 0 makes the collapsed size take effect before the
					// next layout pass.
					child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
				}
			}
			requestLayout();
		}
	}

	/**
	 * Selects the view that occupies the specified child slot.
	 *
	 * @param child    The index of a child view.
	 */
	public void selectChild(int child, boolean expand, final boolean animated) {
		// An out-of-range index yields a null view, which clears the selection and expands every
		// child.
		View v = getChildAt(child);
		selectView(v, expand, animated);
	}

	/**
	 * A click calls this with animated false, so it toggles. With nothing selected, the other
	 * children collapse and the clicked one becomes selected. With a selection present, the
	 * selection is cleared and all children expand. The expand flag only picks the duration, 500
	 * ms or 0.
	 */
	public void selectView(View v, boolean expand, final boolean animated) {
		if (runningAnimations > 0 || selecting) { // do not allow this while any animations are running or pending selection change
			return;
		}
		// Blocks reentry, for example from a pending selection replayed during this call.
		selecting = true;
		int childCount = getChildCount();
		int oldSelection = selectedIndex;
		if (v == null) {
			selectedIndex = -1;
		}
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child != v) {
				if (childHeights != null && childHeights.size() > 0) {
					// Other children expand when the selection is cleared, or when a non-animated
					// call meets an existing selection. Otherwise they collapse. The selected
					// child itself is never animated.
					ExpandAnimation a = new ExpandAnimation(child, childHeights.get(i), expand ? 500 : 0, !animated && oldSelection != -1 || v == null);
					child.startAnimation(a);
					child.invalidate();

				} else { // sizes not calculated yet; do it in onMeasure()
					pendingSelect = true;
					pendingAnimate = animated;
				}
			} else if (oldSelection != -1 && !animated) {
				selectedIndex = -1;
			} else {
				selectedIndex = i;
			}
		}
		invalidate();
		selecting = false;
		// Fires on every call, even if the index did not change. -1 means nothing is selected.
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(selectedIndex);
		}
	}

	@Override
	public void addView(View child) {
		// Each addView re-measures and collapses again, so a late child gets a height entry, a
		// click handler and the collapsed state.
		super.addView(child);
		measureChildren();
		hideUnselected();
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		measureChildren();
		hideUnselected();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		measureChildren();
		hideUnselected();
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		measureChildren();
		hideUnselected();
	}

	/**
	 * @return The index of the selected child.
	 */
	public int getSelection() {
		return selectedIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (measuredWidth == -1) { // measure children width and height
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			measureChildren();
			hideUnselected();
		}
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Animates a child's layout height between 0 and its natural height and fades its alpha along
	 * with it. Fill-after keeps the end state.
	 */
	private class ExpandAnimation extends Animation implements Animation.AnimationListener {
		View target;
		int targetHeight;
		boolean expanding;

		public ExpandAnimation(View target, int targetHeight, int duration, boolean expanding) {
			this.target = target;
			this.targetHeight = targetHeight;
			this.expanding = expanding;
			setDuration(duration);
			setFillAfter(true);
			setInterpolator(new AccelerateInterpolator());
			setAnimationListener(this);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight;
			if (expanding) {
				// Example: a target of 120 px at interpolated time 0.5 gives 60 px. The
				// accelerating interpolator makes the early frames move slowly.
				newHeight = Math.round(targetHeight * interpolatedTime);
				t.setAlpha(interpolatedTime);
			} else {
				newHeight = Math.round(targetHeight * (1 - interpolatedTime));
				t.setAlpha(1 - interpolatedTime);
			}

			target.getLayoutParams().height = newHeight;
			target.requestLayout();
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			runningAnimations--;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationStart(Animation animation) {
			runningAnimations++;
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	public static abstract class OnSelectionChangedListener
	{
		public abstract void onSelectionChanged(int childIndex);
	}

}
