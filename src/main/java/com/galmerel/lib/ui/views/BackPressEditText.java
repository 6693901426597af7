/*
 * An EditText that catches the back key before the input method sees it and passes it to the
 * hosting activity's onBackPressed. The activity is stored once, at construction, and only when
 * the context is itself an Activity. Without one, every pre-IME key event logs a warning and gets
 * the default handling.
 */
package com.galmerel.lib.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galmerel.lib.Logger;

public class BackPressEditText extends EditText {

  private Activity activity;

  public BackPressEditText(Context context) {
    super(context);
    setActivity(context);
  }

  public BackPressEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    setActivity(context);
  }

  public BackPressEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setActivity(context);
  }

  /**
   * Gets the parent activity from the given context.
   */
  private void setActivity(Context context) {
    // A context that is not itself an Activity leaves activity null.
    if (context instanceof Activity) {
      activity = (Activity) context;
    }
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {

    boolean isHandledAlready = false;

    if (activity == null) {
      Logger.logWarning("This view doesn't have a parent activity.");
    } else {

      if (activity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

        // Track the back key press and pass it to the activity when it is released.
        KeyEvent.DispatcherState state = getKeyDispatcherState();

        if (state != null) {

          // Only the first down, not held-key repeats, starts tracking; it is consumed here, so
          // the input method never receives it.
          if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

            state.startTracking(event, this);
            isHandledAlready = true;

          } else if (event.getAction() == KeyEvent.ACTION_UP
              && !event.isCanceled()
              && state.isTracking(event)) {

            // Only an up that matches a tracked, uncanceled down reaches the activity.
            activity.onBackPressed();

            isHandledAlready = true;
          }
        }
      }
    }

    // Consumed back events stop here; other keys get the default pre-IME dispatch.
    return isHandledAlready || super.dispatchKeyEventPreIme(event);

  }
}
