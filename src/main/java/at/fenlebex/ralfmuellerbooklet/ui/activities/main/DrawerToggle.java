/*
 * Links the action bar home button to the navigation drawer and reacts when the drawer opens or
 * closes. On opening it sets the bar title to the title that MainActivity saved in onCreate,
 * rebuilds the options menu and logs tracking events. On closing it restores the activity's
 * current title and rebuilds the menu again. The activity passed in must be a MainActivity, since
 * the constructor casts it.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;

public class DrawerToggle extends android.support.v7.app.ActionBarDrawerToggle
{
    MainActivity activity;

    public DrawerToggle( Activity activity, DrawerLayout drawerLayout, @StringRes int openDrawerContentDescRes,
                         @StringRes int closeDrawerContentDescRes)
    {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        // Throws ClassCastException for any other activity type.
        this.activity = (MainActivity)activity;
    }

    // drawer opened
    @Override
    @SuppressLint("NewApi")
    public void onDrawerOpened(View drawerView)
    {
        super.onDrawerOpened(drawerView);
        if (activity != null)
        {
            // actionBarTitle is captured once in MainActivity.onCreate, so the open drawer always
            // shows that first title, not the current screen's title.
            activity.getSupportActionBar().setTitle(activity.getActionBarTitle());
            // invalidateOptionsMenu() exists only from Honeycomb onward, so older versions keep
            // the menu as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                activity.invalidateOptionsMenu(); // creates call to
            } // onPrepareOptionsMenu()

            NotfallfibelApp.getTracker().logScreen("drawer");
            NotfallfibelApp
                    .getTracker()
                    .logEvent("openDrawer", null);
            NotfallfibelApp
                    .getTracker()
                    .logScreen("Side Drawer");
        }
    }

    // drawer closed
    @Override
    @SuppressLint("NewApi")
    public void onDrawerClosed(View view)
    {
        super.onDrawerClosed(view);
        if (activity != null)
        {
            // getTitle() reflects the latest setTitle() call, so the title of the shown screen
            // comes back when the drawer closes.
            activity.getSupportActionBar().setTitle(activity.getTitle());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                activity.invalidateOptionsMenu(); // creates call to
            } // onPrepareOptionsMenu()
        }
    }
}
