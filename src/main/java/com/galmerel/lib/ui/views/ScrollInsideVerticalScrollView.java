package com.galmerel.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class ScrollInsideVerticalScrollView extends ScrollView {

  private GestureDetector gestureDetector;
  View.OnTouchListener touchListener;

  /** Construct. */
  public ScrollInsideVerticalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Create a gesture detector to determine if a scroll is in the horizontal or vertical direction
    gestureDetector = new GestureDetector(context, new VerticalScrollGestureListener());
  }

  /**
   * Detect if a scroll event is horizontal or vertical. If horizontal do not handle the onTouch()
   * event. That way the parent view can take over the scrolling.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Because of &&, the detector only sees events the ScrollView itself would intercept.
    // Interception then also needs the movement to be mostly vertical.
    return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
  }

  /** When the size changes, re-set the width of a horizontal scroll view child. */
  @Override
  protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

    // Set our child's width to be this view's width.
    if (newWidth > 0 || newHeight > 0) {
      if (getChildCount() > 0) {
        View child = getChildAt(0);
        if (child instanceof HorizontalScrollView) {
          ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
          layoutParams.width = newWidth;
          child.setLayoutParams(layoutParams);
        }
      }
    }
  }

  /**
   * Determine if an onScroll() event is vertical: its vertical distance is more than twice the
   * horizontal one.
   */
  class VerticalScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Example: distanceY 30 with distanceX 10 gives 30 > 20, so vertical. With distanceX 15 it
      // gives 30 > 30, false, so a tie is not vertical.
      return Math.abs(distanceY) > Math.abs(distanceX) * 2;
    }
  }
}
