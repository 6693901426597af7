/*
 * Non-clickable drawer section heading: DrawerMenuAdapter draws it with the header layout, and the
 * click listener ignores taps on it.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;

public class DrawerHeaderItem extends DrawerItem {

    public DrawerHeaderItem(int titleResId) {
        super(NotfallfibelApp.getContext().getString(titleResId));
    }

    public DrawerHeaderItem(String title) {
        super(title);
    }

}
