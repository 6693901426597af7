/*
 * Handles an incoming intent by reporting it for campaign tracking and, for a VIEW action, opening
 * its URI through SceneLauncher, then finishing straight away. Any exception is logged and not
 * rethrown, so finish is still reached.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;

import com.galmerel.lib.Logger;

public class RmbDataReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity only receives data.
        // We pass the data on and return.

        try {
            Intent intent = getIntent();
            final NotfallfibelApp app = NotfallfibelApp.getInstance();
            app.trackCampaignStart(intent);

            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                SceneLauncher.displayUrl(this, intent.getData());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        finish();
    }
}
