package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

/**
 * Tab strip of the entity view pagers (R.id.pagerTitleStrip in the layouts).
 */
public class PatchedPagerTabStrip extends PagerTabStrip {

    public PatchedPagerTabStrip(Context context) {
        super(context);
    }

    public PatchedPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
