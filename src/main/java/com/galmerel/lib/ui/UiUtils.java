/*
 * Small static helpers for Android views, each reaching resources or system services through
 * PrefsApplication.getContext(): dp and px conversion, lookup of pager page fragments by tag,
 * setting a background while keeping padding, soft keyboard control, orientation checks and
 * display size.
 */
package com.galmerel.lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galmerel.lib.PrefsApplication;

public class UiUtils {
	
	/**
	 * Scales by densityDpi/160 and truncates toward zero: 10 dp at 320 dpi gives 20 px.
	 */
	public static int dpToPx(int dp) {
        Resources resources = PrefsApplication.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * Inverse of dpToPx, also truncated: 20 px at 320 dpi gives 10 dp, and 3 px gives 1 rather
     * than 1.5.
     */
    public static int pxToDp(int px) {
        Resources resources = PrefsApplication.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (160f / metrics.densityDpi * px);
    }
    
  //returns null if not found
    public static Fragment findSwitcherFragment(Fragment parentFragment, int pagerId, int position) {
    	// The tag has the form android:switcher:<pagerId>:<position>. Pages of a pager inside a
    	// fragment live in that fragment's child fragment manager.
    	return parentFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }
    
 	//returns null if not found
    public static Fragment findSwitcherFragment(FragmentActivity parentActivity, int pagerId, int position) {
    	// Same tag lookup for a pager hosted directly by an activity, through its support fragment
    	// manager.
    	return parentActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }
    
    public static void setBackgroundCompat(View view, Drawable background) {
    	// Padding is saved first because setting a background drawable can replace the view's
    	// padding with the drawable's own. It is restored at the end.
    	int bottom = view.getPaddingBottom();
    	int left = view.getPaddingLeft();
    	int right = view.getPaddingRight();
    	int top = view.getPaddingTop();
    	
    	// setBackground exists only from Jelly Bean on, so older versions use the deprecated
    	// setBackgroundDrawable.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		view.setBackgroundDrawable(background);
    	} else {
    		view.setBackground(background);
    	}
    	
    	view.setPadding(left, top, right, bottom);
    }
    
    public static void showKeyboard(EditText editText) {
    	 InputMethodManager imm = (InputMethodManager) PrefsApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    
    public static boolean isPortrait() {
    	// Both this and isLandscape return false for any other orientation value, such as
    	// undefined.
    	return PrefsApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    
    public static boolean isLandscape() {
    	return PrefsApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    public static void hideKeyboard(EditText editText) {
         InputMethodManager imm = (InputMethodManager) PrefsApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Point getDisplaySize() {
    	Point size;
    	Display display = ((WindowManager) PrefsApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	// Display.getSize exists from API 13 on. Earlier versions read the deprecated width and
    	// height getters.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    		size = new Point();
    		display.getSize(size);
    	} else {
    		size = new Point();
    		size.x = display.getWidth();
    		size.y = display.getHeight();
    	}
    	return size;
    }
}
