package com.galmerel.lib.ui.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings into left or right swipe callbacks. Touch events reach it only through
 * handleTouchEvent.
 */
public class SwipeDetector implements GestureDetector.OnGestureListener {
  private GestureDetector gestureDetector = null;
  private final static int SWIPE_MIN_DISTANCE = 120;
  private final static int SWIPE_MAX_OFF_PATH = 80;
  private final static int SWIPE_THRESHOLD_VELOCITY = 200;

  LeftSwipeListener leftListener;
  RightSwipeListener rightListener;

  public SwipeDetector(Context context) {
    gestureDetector = new GestureDetector(context, this);
    // With long press off, a fling that starts after holding still is still reported to onFling.
    gestureDetector.setIsLongpressEnabled(false);
  }

  public void setLeftListener(LeftSwipeListener listener){
    leftListener = listener;
  }

  public void setRightListener(RightSwipeListener listener){
    rightListener = listener;
  }

  public boolean handleTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Returning true for the down lets a caller that returns this result keep getting the rest of
    // the gesture.
    return true;
  }

  /**
   * This catches both the swiping left and right gestures.
   * @param move1 - a touch down event on the view.
   * @param move2 - a touch up event on the view when the user has released the touch.
   * @param velocityX - the horizontal fling velocity.
   * @param velocityY - the vertical fling velocity.
   */
  @Override
  public boolean onFling(MotionEvent move1, MotionEvent move2, float velocityX, float velocityY) {
    // Any exception, such as from a null start event, is swallowed and the fling is ignored.
    try {
      if (Math.abs(move1.getY() - move2.getY()) > SWIPE_MAX_OFF_PATH) {
        //Swipes too far off the horizontal path are not handled.
      } else if (move1.getX() - move2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        if(leftListener != null) {
          leftListener.onSwipeLeft();
        }
      } else if (move2.getX() - move1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        if(rightListener != null) {
          rightListener.onSwipeRight();
        }
      } else if (move1.getY() - move2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        //Nothing for now.
      } else if (move2.getY() - move1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        //Nothing for now.
      }
    } catch (Exception e) {
    }
    return false; //pass event through the rest of the view stack
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                          float distanceY) {
    // Reports every scroll as consumed through handleTouchEvent's result.
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    //return consume on a SwipeDetector view so it doesn't propagate.
    return true;
  }

  public interface LeftSwipeListener{
    void onSwipeLeft();
  }

  public interface RightSwipeListener{
    void onSwipeRight();
  }
}
