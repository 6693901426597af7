/*
 * Base class for drawer rows that holds only the title text, which toString() also returns.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

public abstract class DrawerItem {

    private String title;

    public DrawerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return title;
    }

}
