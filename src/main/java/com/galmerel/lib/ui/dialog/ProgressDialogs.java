/*
 * Static helpers to create and show a ProgressDialog, either as a horizontal bar or as a spinner,
 * and to update or dismiss it later. The update and dismiss helpers ignore a null dialog or one
 * that is not showing.
 */
package com.galmerel.lib.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galmerel.lib.ResourceIds.StringIds;

public class ProgressDialogs {
	
	public interface ProgressCancelListener {
		public void onCancel(ProgressDialog dialog);
	}

	/**
	 * With isHorizontal set, a determinate horizontal bar out of max is shown; otherwise an
	 * indeterminate spinner is shown, on which max has no visible effect. Cancel handling is
	 * attached only when a listener is given.
	 */
	public static ProgressDialog showProgressDialog(String title, String message, final ProgressCancelListener cancelListener, boolean isHorizontal, int max, Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		
		// The dialog is made cancelable only together with a listener; without one it keeps its
		// default setting.
		if (cancelListener != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog passed to the callback is this ProgressDialog, so the cast holds.
					cancelListener.onCancel((ProgressDialog) dialog);
				}
			});
			dialog.setCancelable(true);
		}
		
		dialog.setIndeterminate(!isHorizontal);
		
		if (isHorizontal) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		} else {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		// A null title falls back to the default progress string.
		dialog.setTitle(title != null ? title : context.getString(StringIds.alert_dialog_progress));
		if (message != null) {
			dialog.setMessage(message);
		}
		dialog.show();
		dialog.setMax(max);
		
		return dialog;
	}
	
	public static void dismissProgress(ProgressDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Synchronized on the ProgressDialogs class, so max and value updates from different threads
	 * run one at a time.
	 */
	public synchronized static void setProgressMax(ProgressDialog progressDialog, int max) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMax(max);
		}
	}
	
	public synchronized static void setProgressValue(ProgressDialog progressDialog, int value) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setProgress(value);
		}
	}
}
