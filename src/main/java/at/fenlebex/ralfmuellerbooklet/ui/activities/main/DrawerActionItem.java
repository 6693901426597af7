/*
 * Holds the data for one clickable navigation drawer row: a title, a row type, an optional scene
 * value, an optional extra payload and an icon resource id. The title comes either from a string
 * resource or from a given string. DrawerMenuAdapter reads the title and icon to draw the row, and
 * DrawerItemClickListener reads the type, scene and extra to decide what a tap does. All values
 * are set at construction and only read afterwards through getters.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import com.galmerel.lib.PrefsApplication;

/**
 * A clickable drawer row. type is one of MainActivity.TYPE_FRAGMENT, TYPE_ACTIVITY or TYPE_ACTION.
 * For TYPE_FRAGMENT, scene names the scene and extra is the Bundle passed to it.
 */
public class DrawerActionItem extends DrawerItem {

    /**
     * Dispatched in DrawerItemClickListener; a value outside the three MainActivity constants
     * reaches its default branch, which still checks the row and closes the drawer.
     */
    private int type;
    /**
     * For TYPE_FRAGMENT rows the click listener calls toString() on this value, so such rows must
     * be built with a non-null scene.
     */
    private Object scene;
    /**
     * Stays null when a constructor without an extra argument is used; the click listener casts it
     * to Bundle and passes it to SceneLauncher as is.
     */
    private Object extra;
    /**
     * A value of 0 means the row has no icon, and DrawerMenuAdapter then skips the icon lookup.
     */
    private int iconResId;

    public DrawerActionItem( int titleResId, int iconResId, int type) {
        // The string is resolved once, through the application context, so the title keeps the
        // text of the locale active at construction.
        super(PrefsApplication.getContext().getString(titleResId));
        this.type = type;
        this.scene = null;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( int titleResId, int iconResId, int type, Object scene) {
        super(PrefsApplication.getContext().getString(titleResId));
        this.type = type;
        this.scene = scene;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( int titleResId, int iconResId, int type, Object scene, Object extra) {
        super(PrefsApplication.getContext().getString(titleResId));
        this.type = type;
        this.scene = scene;
        this.extra = extra;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( String title, int iconResId, int type) {
        super(title);
        this.type = type;
        this.scene = null;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( String title, int iconResId, int type, Object scene) {
        super(title);
        this.type = type;
        this.scene = scene;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( String title, int iconResId, int type, Object scene, Object extra) {
        super(title);
        this.type = type;
        this.scene = scene;
        this.extra = extra;
        this.iconResId = iconResId;
    }

    public int getType() {
        return type;
    }

    public Object getScene() {
        return scene;
    }

    public Object getExtra() {
        return extra;
    }

    public int getIconResId() {
        return iconResId;
    }

}
