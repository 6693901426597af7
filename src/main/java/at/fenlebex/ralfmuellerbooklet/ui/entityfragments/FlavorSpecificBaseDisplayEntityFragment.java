/*
 * Abstract ListDetailBaseFragment subclass that adds a disable hook taking the entity, root view
 * and inflater.
 */
package at.fenlebex.ralfmuellerbooklet.ui.entityfragments;

import android.view.LayoutInflater;
import android.view.View;

import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseFragment;

public abstract class FlavorSpecificBaseDisplayEntityFragment extends ListDetailBaseFragment {

    /**
     * Does nothing by default; subclasses may override it.
     */
    protected void disable(Element entity, View rootView, LayoutInflater inflater) {

    }
}
