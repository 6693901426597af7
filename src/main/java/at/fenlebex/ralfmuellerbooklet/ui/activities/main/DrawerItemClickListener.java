/*
 * Turns a tap on a navigation drawer row into an action in MainActivity. onItemClick looks up the
 * tapped item by position in the activity's drawer array, which is the same array the adapter
 * shows, so positions line up with rows. Action rows are dispatched by type: a fragment row logs a
 * tracking selection and launches its scene, the activity row restarts the start screen, and the
 * action row re-initializes the app flavor. After any action row the row is marked checked and the
 * drawer closes; header rows do nothing.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.ui.activities.StartActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;

class DrawerItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * Supplies the drawer items, list and layout, and serves as the context for starting scenes
     * and activities.
     */
    MainActivity activity;

    public DrawerItemClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    private void handleItemClick(DrawerItem item, int selectedPosition) {

        // Header rows fail this check, so a tap on them neither launches anything nor changes the
        // checked row.
        if (item instanceof DrawerActionItem) {
            switch (((DrawerActionItem)item).getType()) {
                case MainActivity.TYPE_FRAGMENT:
                    //track the drawer selection
                    String scene = ((DrawerActionItem)item).getScene().toString();
                    // Tracking only: each known scene name maps to a fixed event label, and the
                    // phone numbers row is recognized by scene "entity" together with the "xmlId"
                    // value of its extra Bundle. An unknown scene name logs nothing but is still
                    // launched below.
                    if ("search".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("searchAll", "via drawer");
                    }
                    else if ("bookmarkslist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("bookmarks", "via drawer");
                    }
                    else if ("druglist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("drugs", "via drawer");
                    }
                    else if ("algorithmslist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("algorithms", "via drawer");
                    }
                    else if ("childlist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("children", "via drawer");
                    }
                    else if ("respirationlist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("respiration", "via drawer");
                    }
                    else if ("indicationslist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("indications", "via drawer");
                    }
                    else if ("scoreslist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("scores", "via drawer");
                    }
                    else if ("glossarylist".equals(scene)) {
                        NotfallfibelApp.getTracker().logSelection("glossary", "via drawer");
                    }
                    else if ("entity".equals(scene)
                            && "phonenumbers".equals(((Bundle)((DrawerActionItem)item).getExtra()).getString("xmlId"))) {
                        NotfallfibelApp.getTracker().logSelection("phonenumbers", "via drawer");
                    }
                    // The extra is null for rows built without one and is handed to SceneLauncher
                    // unchanged.
                    Bundle data = (Bundle)((DrawerActionItem)item).getExtra();
                    SceneLauncher.startScene(activity, scene, data);
                    break;
                case MainActivity.TYPE_ACTIVITY:
                    // With CLEAR_TOP an existing StartActivity in the task is brought forward and
                    // the activities above it are removed, and finish() then ends this activity as
                    // well.
                    Intent newIntent = new Intent(activity, StartActivity.class);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(newIntent);
                    activity.finish();
                    break;
                case MainActivity.TYPE_ACTION:
                    // The activity is handed over as the Context for the flavor setup.
                    AppFlavor.getInstance().initialize((Context)activity);
                    break;
                default:
                    break;

            }

            // Runs for every action row, including types that reach the default branch.
            activity.getDrawerList().setItemChecked(selectedPosition, true);
            activity.getDrawerLayout().closeDrawer(activity.getDrawerList());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the same array that MainActivity.onCreate passed to
        // DrawerMenuAdapter, so the item matches the tapped row.
        handleItemClick(activity.getDrawerItems()[position], position);
    }

}
