/*
 * Adapts the drawer item array into list rows of two view types: headers inflate a header layout,
 * and action rows inflate a clickable layout that can carry an icon on the left. getItemViewType
 * and getViewTypeCount tell the ListView which rows share a layout, and getView builds the row
 * from the matching layout. Both layouts must have a TextView as their root, because the inflated
 * view is cast to TextView to set the title and icon.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * These values must stay within 0 to getViewTypeCount() - 1, as ListView requires of view
     * types.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CLICKABLE = 1;

    public DrawerMenuAdapter( Context context, DrawerItem[] drawerItems) {
        // Passes 0 as the layout resource because getView inflates its own layouts for each type.
        super(context, 0, drawerItems);
    }

    private Drawable scaleIcon(Drawable icon, int width, int height) {

        final int fixedWidth = 50;
        final int fixedHeight = 50;

        Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,fixedWidth,fixedHeight,false);
        return new BitmapDrawable(getContext().getResources(),scaledBitmap);
    }

    @Override
    public int getItemViewType( int position) {
        int type = -1;

        DrawerItem item = getItem(position);
        if (item instanceof DrawerHeaderItem) {
            type = TYPE_HEADER;
        }
        else if (item instanceof DrawerActionItem) {
            type = TYPE_CLICKABLE;
        }
        else {
            // Any other DrawerItem subclass is rejected here, so a new kind of row needs a case
            // both here and in getView.
            throw new IllegalArgumentException("DrawerMenuAdapter: Unsupported menu item type");
        }
        return type;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {

        View row;
        // convertView is not reused: every call inflates a new row.
        LayoutInflater viewInflater = LayoutInflater.from(getContext());
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_HEADER:
                // With a null root the layout parameters of the layout's root are not applied, and
                // the ListView assigns its defaults.
                row = viewInflater.inflate(R.layout.list_item_drawer_header, null);
                break;
            case TYPE_CLICKABLE:
                row = viewInflater.inflate(R.layout.list_item_drawer_clickable, null);
                break;
            default:
                throw new IllegalArgumentException("DrawerMenuAdapter: Unsupported menu item type");
        }

        //set title name
        DrawerItem item = getItem(position);
        ((TextView)row).setText(item.getTitle());

        //add drawable, if type is DrawerActionItem
        if (type == TYPE_CLICKABLE) {
            int resId = ((DrawerActionItem)item).getIconResId();
            // Rows built with icon id 0 get no icon; looking up resource 0 would throw
            // Resources.NotFoundException.
            if (resId != 0) {
                Drawable icon = getContext().getResources().getDrawable(resId);
                ((TextView)row).setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null);
            }
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values returned by getItemViewType, here TYPE_HEADER
        // and TYPE_CLICKABLE.
        return 2;
    }
}
