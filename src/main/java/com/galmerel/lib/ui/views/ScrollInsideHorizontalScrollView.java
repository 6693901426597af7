package com.galmerel.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class ScrollInsideHorizontalScrollView extends HorizontalScrollView {

  private GestureDetector gestureDetector;
  View.OnTouchListener touchListener;

  /** Construct. */
  public ScrollInsideHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Create a gesture detector to determine if a scroll is in the horizontal or vertical direction
    gestureDetector = new GestureDetector(context, new HorizontalScrollGestureListener());
  }

  /**
   * Detect if a scroll event is horizontal or vertical. If vertical do not handle the onTouch()
   * event. That way the parent view can take over the scrolling.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Because of &&, the detector only sees events the HorizontalScrollView itself would
    // intercept. Interception then also needs the movement to be mostly horizontal.
    return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
  }

  /** When the size changes, re-set the height of a vertical scroll view child. */
  @Override
  protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

    // Set our child's height to be this view's height.
    if (newWidth > 0 || newHeight > 0) {
      if (getChildCount() > 0) {
        View child = getChildAt(0);
        if (child instanceof ScrollView) {
          ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
          layoutParams.height = newHeight;
          child.setLayoutParams(layoutParams);
        }
      }
    }
  }

  /**
   * Determine if an onScroll() event is horizontal: its horizontal distance is more than twice the
   * vertical one.
   */
  class HorizontalScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Example: distanceX 30 with distanceY 10 gives 30 > 20, so horizontal. With distanceY 15 it
      // gives 30 > 30, false, so a tie is not horizontal.
      return Math.abs(distanceX) > Math.abs(distanceY) * 2;
    }
  }
}
