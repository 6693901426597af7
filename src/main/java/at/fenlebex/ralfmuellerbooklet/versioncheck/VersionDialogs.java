/*
 * Offers two entry points that each start a VersionCheckTask against two fixed encoded addresses
 * and act on the result in the UI. showVersionInfo hides a banner view, then shows it with an
 * upgrade text when the version published for the flavor's channel is above the installed one.
 * showLockNotice reads a version threshold and a message for the channel and shows the message as
 * a dialog when the installed version is at or below that threshold. In locked mode that dialog
 * cannot be cancelled, and confirming it finishes the activity.
 */
package at.fenlebex.ralfmuellerbooklet.versioncheck;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.Flavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.model.Version;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.ui.dialog.AlertDialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionDialogs {

  public static void showVersionInfo(final Activity activity, final View view,
      View.OnClickListener intentListener) {
    if (view != null) {
      // Hidden first, so the view stays gone unless a newer version is found; with a null view
      // nothing runs.
      view.setVisibility(View.GONE);

      AppUtils.executeTask(new VersionCheckTask<VersionResult>(
              new VersionCheckTask.JsonParser<VersionResult>() {

                @Override
                public VersionResult parse(JSONObject json, String channel) throws JSONException {
                  // Expects a top-level string keyed by the channel, such as "std"; a missing key
                  // throws JSONException, which makes the result null.
                  String remoteVersionStr = json.getString(channel);
                  Version remoteVersion = new Version(remoteVersionStr);

                  return new VersionResult(remoteVersion);
                }
              },
              new VersionCheckTask.ResultCallback<VersionResult>() {
                @Override
                public void onResult(VersionResult versionResult) {
                  Version installedVersion = VersionCheckTask.getInstalledVersion(activity);
                  Version remoteVersion = versionResult.version;

                  // Shown only when compareValue reports the installed version below the remote
                  // one.
                  if (view != null && installedVersion.compareValue(remoteVersion) < 0) {
                    view.setVisibility(View.VISIBLE);

                    TextView infoText = (TextView) view.findViewById(R.id.versionInfoText);
                    if (infoText != null) {
                      Flavor flavor = AppFlavor.getInstance().getDefaultFlavor();
                      // The text resource depends on the flavor; it is formatted with the
                      // installed version first, then the remote one.
                      infoText.setText(
                              activity.getString(flavor.isProAmazon() ? R.string.version_info_text_amazon
                                      : R.string.version_info_text_google_play,
                                      installedVersion.getValue(), remoteVersion.getValue()));

                      // Tracked only when the text view exists.
                      NotfallfibelApp.getInstance()
                              .trackUpgradeAvailable(installedVersion, remoteVersion);
                    }
                  }
                }
              }
      ), new String[]{
              "aHR0cDovL2FnbnNob3AuYXQvYXBwL3ZlcnNpb24uanNvbg==",
              "aHR0cDovL25vdGZhbGxmaWJlbC5taWNrYml0c29mdHdhcmUuY29tL3ZlcnNpb24uanNvbg==",
      });
      // The click listener is attached unless the flavor reports isProAmazon.
      if (!AppFlavor.getInstance().getDefaultFlavor().isProAmazon()) {
        view.setOnClickListener(intentListener);
      }
    }
  }

  public static void showLockNotice(final Activity activity, final boolean locked) {
    AppUtils.executeTask(new VersionCheckTask(
            new VersionCheckTask.JsonParser<VersionMessage>() {
              @Override
              public VersionMessage parse(JSONObject json, String channel) throws JSONException {
                // Expects an object keyed by the channel, holding a "le" version string and a
                // "message" string.
                json = json.getJSONObject(channel);

                String lockedBefore = json.getString("le");
                String message = json.getString("message");

                Version le = new Version(lockedBefore);
                return new VersionMessage(le, message);
              }
            },
            new VersionCheckTask.ResultCallback<VersionMessage>() {
              @Override
              public void onResult(VersionMessage versionMessage) {
                Version installedVersion = VersionCheckTask.getInstalledVersion(activity);
                Version remoteVersion = versionMessage.version;
                String message = versionMessage.message;

                // Uses <= 0, so an installed version equal to the threshold also gets the notice.
                if (installedVersion.compareValue(remoteVersion) <= 0) {
                  NotfallfibelApp.getInstance().trackVersionLocked(installedVersion, remoteVersion);

                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                      // Only locked mode closes the activity; otherwise confirming just dismisses
                      // the dialog.
                      if (locked) {
                        activity.finish();
                      }
                    }
                  };
                  // When locked, the dialog cannot be cancelled, so back cannot skip it.
                  AlertDialogs.showDialog(null, message, 0, activity, listener)
                          .setCancelable(!locked);
                }
              }
            }
    ), locked ? new String[]{
            "aHR0cDovL2FnbnNob3AuYXQvYXBwL2xvY2suanNvbg==",
            "aHR0cDovL25vdGZhbGxmaWJlbC5taWNrYml0c29mdHdhcmUuY29tL2xvY2suanNvbg==",
    } : new String[]{
            "aHR0cDovL2FnbnNob3AuYXQvYXBwL2luZm8uanNvbg==",
            "aHR0cDovL25vdGZhbGxmaWJlbC5taWNrYml0c29mdHdhcmUuY29tL2luZm8uanNvbg==",
    });
  }
}
