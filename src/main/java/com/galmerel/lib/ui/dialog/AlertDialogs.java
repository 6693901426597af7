/*
 * Static factory for alert dialogs that are built with AlertDialog.Builder and shown at once: a
 * message dialog with one OK button, a yes/no dialog and a dialog with a checkbox. The *Res
 * variants turn resource ids into text, treating id 0 as no text, and then delegate to the
 * CharSequence or String versions. Each method returns the dialog from builder.show(), except that
 * showDialog returns null if building or showing throws. Callers receive clicks through the nested
 * listener interfaces or a plain DialogInterface.OnClickListener.
 */
package com.galmerel.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.galmerel.lib.Logger;
import com.galmerel.lib.ResourceIds.LayoutIds;
import com.galmerel.lib.ResourceIds.StringIds;
import com.galmerel.lib.ResourceIds.ViewIds;

public class AlertDialogs {

	/**
	 * Only static members; the private constructor stops instantiation.
	 */
	private AlertDialogs() {
		
	}
	
	public interface CheckBoxDialogListener {
		public void onConfirm(DialogInterface dialog, boolean isChecked);
	}
	
	public interface DialogButtonListener {
		public void onPositive(DialogInterface dialog);
		public void onNegative(DialogInterface dialog);
	}
	
	/**
	 * Builds the single-button dialog used by every showDialog path; a null message leaves the
	 * message area out. The neutral OK button dismisses the dialog first and then passes the click
	 * on to the optional listener.
	 */
	private static Builder buildAlert(CharSequence title, CharSequence msg, Context context, final OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(title);
		if (msg != null) {
			builder.setMessage(msg);
		}
		builder.setNeutralButton(StringIds.alert_dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});
		return builder;
	}
	
	/**
	 * The parameters list the checkbox text before the button text, while showCheckBoxDialog takes
	 * the button text first, so the call reorders them. An id of 0 becomes null, and a null button
	 * text falls back to the default OK string.
	 */
	public static AlertDialog showCheckBoxDialogRes(int titleResId, int msgResId, int checkBoxResId, int buttonTextResId, final CheckBoxDialogListener listener, Context context) {
		return AlertDialogs.showCheckBoxDialog(
				titleResId != 0 ? context.getString(titleResId) : null, 
				msgResId != 0 ? context.getString(msgResId) : null, 
				buttonTextResId != 0 ? context.getString(buttonTextResId) : null, 
				checkBoxResId != 0 ? context.getString(checkBoxResId) : null, 
				listener,
				context);
	}
	
	/**
	 * Ids of 0 become null, and null yes and no labels fall back to the default yes/no strings.
	 */
	public static AlertDialog showYesNoDialogRes(int titleResId, int msgResId, int yesResId, int noResId, final DialogButtonListener listener, Context context) {
		return AlertDialogs.showYesNoDialog(
				titleResId != 0 ? context.getString(titleResId) : null, 
				msgResId != 0 ? context.getString(msgResId) : null, 
				yesResId != 0 ? context.getString(yesResId) : null, 
				noResId != 0 ? context.getString(noResId) : null, 
				listener,
				context);
	}
	
	/**
	 * These showDialog variants resolve ids with getText, which keeps any styling in the resource.
	 * The checkbox and yes/no variants use getString instead.
	 */
	public static AlertDialog showDialogRes(int titleResId, int msgResId, int iconId, Context context) {
		return AlertDialogs.showDialog(
				titleResId != 0 ? context.getText(titleResId) : null, 
				msgResId != 0 ? context.getText(msgResId) : null, 
				iconId, 
				context, 
				null);
	}

    public static AlertDialog showDialogResWithListener(int titleResId, int msgResId, int iconId, Context context, OnClickListener listener) {
        return AlertDialogs.showDialog(
                titleResId != 0 ? context.getText(titleResId) : null,
                msgResId != 0 ? context.getText(msgResId) : null,
                iconId,
                context,
                listener);
    }
	
	public static AlertDialog showDialogTitleRes(int titleResId, CharSequence msg, int iconId, Context context) {
		return AlertDialogs.showDialog(
				titleResId != 0 ? context.getText(titleResId) : null, 
				msg, 
				iconId, 
				context, 
				null);
	}

    public static AlertDialog showDialogTitleResWithListener(int titleResId, CharSequence msg, int iconId, Context context, OnClickListener listener) {
        return AlertDialogs.showDialog(
                titleResId != 0 ? context.getText(titleResId) : null,
                msg,
                iconId,
                context,
                listener);
    }
	
	public static AlertDialog showDialogMessageRes(CharSequence title, int msgResId, int iconId, Context context) {
		return AlertDialogs.showDialog(
				title, 
				msgResId != 0 ? context.getText(msgResId) : null, 
				iconId, 
				context, 
				null);
	}

    public static AlertDialog showDialogMessageResWithListener(CharSequence title, int msgResId, int iconId, Context context, OnClickListener listener) {
        return AlertDialogs.showDialog(
                title,
                msgResId != 0 ? context.getText(msgResId) : null,
                iconId,
                context,
                listener);
    }

    public static AlertDialog showDialog(CharSequence title, CharSequence msg, int iconId, Context context) {
        return AlertDialogs.showDialog(
                title,
                msg,
                iconId,
                context,
                null);
    }
	
	/**
	 * Building and showing run inside a catch-all: any exception is logged and null is returned,
	 * so callers must allow for a null dialog. An iconId of 0 means no icon.
	 */
	public static AlertDialog showDialog(CharSequence title, CharSequence msg, int iconId, Context context, final OnClickListener listener) {
		AlertDialog dialog = null;
		try {
			Builder builder = buildAlert(title, msg, context, listener);
			if (iconId != 0) {
				builder.setIcon(iconId);
			}
			dialog = builder.show();
		} catch (Exception e) {
			Logger.logException(e);
		}
		return dialog;
	}
	
	public static AlertDialog showCheckBoxDialog(String title, String msg, String okButton, String checkBoxText, final CheckBoxDialogListener listener, Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		// Inflated without a parent because the builder attaches it as the dialog's content view.
		final View dialogView = factory.inflate(LayoutIds.checkboxdlg, null);
		final CheckBox checkBox = (CheckBox) dialogView.findViewById(ViewIds.checkBoxInAlertDialog);
		// The checkbox always starts checked.
		checkBox.setChecked(true);
		checkBox.setText(checkBoxText);
		
		Builder builder = new Builder(context);
		
		builder.setView(dialogView);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton(okButton != null ? okButton : context.getString(StringIds.alert_dialog_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the checkbox state at the moment of the click. The listener is used
				// without a null check, so it must be supplied.
				listener.onConfirm(dialog, checkBox.isChecked());
			}
		});
		
		return builder.show();
	}
	
	/**
	 * Each button forwards to its own listener method. Because the listener is used without a null
	 * check, a null listener fails on the first click. A null message is left out.
	 */
	public static AlertDialog showYesNoDialog(String title, String msg, String yesButton, String noButton, final DialogButtonListener listener, Context context) {
		Builder builder = new Builder(context);
		builder.setTitle(title);
		if (msg != null) {
			builder.setMessage(msg);
		}
		
		builder.setPositiveButton(yesButton != null ? yesButton : context.getString(StringIds.alert_dialog_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog);
			}
		});
		
		builder.setNegativeButton(noButton != null ? noButton : context.getString(StringIds.alert_dialog_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onNegative(dialog);
			}
		});
		
		return builder.show();
	}
}
