package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import com.galmerel.lib.PrefsApplication;

/**
 * A clickable drawer row. type is one of MainActivity.TYPE_FRAGMENT, TYPE_ACTIVITY or TYPE_ACTION.
 * For TYPE_FRAGMENT, args names the scene and extra is the Bundle passed to it.
 */
public class DrawerActionItem extends DrawerItem {

    private int type;
    private Object args;
    private Object extra;
    private int iconResId;

    public DrawerActionItem( int titleResId, int iconResId, int type) {
        // The title is resolved once, here, so the row keeps the text of the locale active at
        // construction.
        super(PrefsApplication.getContext().getString(titleResId));
        this.type = type;
        // Constructors without an extra leave it null, so the scene starts without data.
        this.args = null;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( int titleResId, int iconResId, int type, Object args) {
        super(PrefsApplication.getContext().getString(titleResId));
        this.type = type;
        this.args = args;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( int titleResId, int iconResId, int type, Object args, Object extra) {
        super(PrefsApplication.getContext().getString(titleResId));
        this.type = type;
        this.args = args;
        this.extra = extra;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( String title, int iconResId, int type) {
        super(title);
        this.type = type;
        this.args = null;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( String title, int iconResId, int type, Object args) {
        super(title);
        this.type = type;
        this.args = args;
        this.iconResId = iconResId;
    }

    public DrawerActionItem( String title, int iconResId, int type, Object args, Object extra) {
        super(title);
        this.type = type;
        this.args = args;
        this.extra = extra;
        this.iconResId = iconResId;
    }

    public int getType() {
        return type;
    }

    public Object getArgs() {
        return args;
    }

    public Object getExtra() {
        return extra;
    }

    public int getIconResId() {
        return iconResId;
    }

}
