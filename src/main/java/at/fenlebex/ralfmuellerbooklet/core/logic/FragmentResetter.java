/*
 * Calls the static reset of CustomSkinburnFragment, then of CustomGestationCalcFragment; the class
 * keeps no state of its own.
 */
package at.fenlebex.ralfmuellerbooklet.core.logic;

import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.CustomGestationCalcFragment;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.CustomSkinburnFragment;

/**
 * Resettet bestimmte fragmente
 *
 */
public class FragmentResetter {

	public static void resetAll() {
		CustomSkinburnFragment.reset();
		CustomGestationCalcFragment.reset();
	}
}
