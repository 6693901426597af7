/*
 * Maps the ids of the shared options menu to their actions, so several activities can hand
 * onOptionsItemSelected to one static method. Most branches log the choice through
 * trackMenuAction. They then open a scene through SceneLauncher with a Bundle of arguments, or
 * fire a plain Android intent. A true result means the item was handled; false, returned only for
 * unknown ids, lets the caller pass the item on to its superclass.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import at.fenlebex.ralfmuellerbooklet.AppEdition;
import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.SearchParams;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.DeviceUtils;
import com.galmerel.lib.ui.dialog.AlertDialogs;
import com.galmerel.lib.ui.dialog.AlertDialogs.DialogButtonListener;

public class OptionsMenuActions
{
	/**
	 * The activity parameter is final because the yes/no dialog listener below captures it.
	 */
	public static boolean handleMenuItem(MenuItem item, final Activity activity)
	{
		switch (item.getItemId()) {
		case R.id.action_startpage:
			NotfallfibelApp.getInstance().trackMenuAction("startpage");
			Intent startScreen = new Intent(activity,
					StartActivity.class);
			// CLEAR_TOP removes every activity above an existing start screen in the task, and
			// finishing the caller keeps it from staying behind, so the user lands back on one
			// start screen.
			startScreen
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(startScreen);
			activity.finish();
			return true;
		case R.id.action_feedback:
			NotfallfibelApp.getInstance().trackMenuAction("feedback");
			String screenClass = activity.getClass().getSimpleName();
			SearchParams referrerData = new SearchParams();
			String lastViewedPid = NotfallfibelApp.getInstance().getLastViewedId();
			// With no last viewed page the value becomes, for example, "StartActivity (last viewed
			// page: n/a)", so the feedback scene always receives a non-null pageid.
			lastViewedPid = lastViewedPid != null ? lastViewedPid : "n/a";
			
			referrerData.putValue("pageid", screenClass + " (last viewed page: " + lastViewedPid + ")");
			
			Bundle args = new Bundle();
			args.putParcelable("rd", referrerData);
			SceneLauncher.startScene(activity, "feedback", args);
			return true;
		case R.id.action_help:
			NotfallfibelApp.getInstance().trackMenuAction("help");
			Bundle helpArgs = new Bundle();
			// Tablets get their own help content id; phones get the plain one.
			helpArgs.putString("xmlId", DeviceUtils
					.isTablet() ? "help_tablet"
					: "help");
			SceneLauncher.startScene(activity, "entity_window", helpArgs);
			return true;
		case R.id.action_info:
			NotfallfibelApp.getInstance().trackMenuAction("info");
			Bundle infoArgs = new Bundle();
			infoArgs.putString("xmlId", "info");
			SceneLauncher.startScene(activity, "entity_window", infoArgs);
			return true;
		case R.id.action_agreement:
			NotfallfibelApp.getInstance().trackMenuAction("agreement");
			SearchParams agreementParams = new SearchParams();
			Bundle agreementArgs = new Bundle();
			// The agreement scene gets an empty SearchParams under the same "rd" key the feedback
			// scene reads.
			agreementArgs.putParcelable("rd", agreementParams);
			SceneLauncher.startScene(activity, "agreement", agreementArgs);
			return true;
		case R.id.action_settings:
			NotfallfibelApp.getInstance().trackMenuAction("settings");
			SceneLauncher.openScene(activity, "settings");
			return true;
		case R.id.action_recommend:
			NotfallfibelApp.getInstance().trackMenuAction("recommend");
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					NotfallfibelApp.getContext().getString(R.string.recommend_subject));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, NotfallfibelApp.getContext()
					.getString(R.string.recommend_text));
			
			// Wrapping the send intent in a chooser lets the user pick the sharing app each time,
			// under the localized dialog title.
			activity.startActivity(Intent.createChooser(sharingIntent, NotfallfibelApp.getContext().getString(R.string.recommend_dialogtitle)));
			return true;
		case R.id.action_upgrade_pro:
			NotfallfibelApp.getInstance().trackMenuAction("upgrade_pro");
			AppFlavor.getInstance().initialize(activity);
			// break instead of return: control goes to the shared return true after the switch, as
			// it does for the achievements item.
			break;
		case R.id.action_upgrade_pro_reset:
			// Asks for confirmation first; resetState runs only on "Ja", and "Nein" does nothing.
			AlertDialogs.showYesNoDialog(
					"Pro-Upgrade zurücksetzen",
					"WARNUNG: Soll das Pro-Upgrade wirklich zurückgesetzt werden? "
							+ "Sie müssen danach das Upgrade erneut kaufen! Diese Funktion ist "
							+ "nur für Testzwecke bestimmt und ist nicht rückgängig zu machen!",
					"Ja", "Nein", new DialogButtonListener() {
						@Override
						public void onPositive(DialogInterface dialog) {
							if (activity != null) {
								AppFlavor.getInstance().resetState();
							}
						}

						@Override
						public void onNegative(DialogInterface dialog) {
						}
					}, activity);
			return true;
		case R.id.action_cheat_finish_achievements:
			break;
		case R.id.action_manage_subscription:
			// Opens the store account page in whatever app handles the view intent; this branch,
			// like the reset item, logs no menu action.
			final String url = "https://play.google.com/store/account";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
			return true;

		default:
			return false;
		}
		return true;
	}
}
