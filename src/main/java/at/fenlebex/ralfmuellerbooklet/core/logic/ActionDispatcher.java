package at.fenlebex.ralfmuellerbooklet.core.logic;

import at.fenlebex.ralfmuellerbooklet.model.SessionStore;
import at.fenlebex.ralfmuellerbooklet.ui.activities.Resettable;

import com.galmerel.lib.Logger;

/**
 * Führt Aktionen (wie z.b. reset) anhand ihrer ID aus
 */
public class ActionDispatcher {

	/**
	 * Führt die Aktion mit der gegebenen ID aus
	 */
	public static void dispatch(String actionId, Object sender) {
		// Only "resetcalcs" is handled; a null actionId throws NullPointerException here.
		if(actionId.equals("resetcalcs")){	
			
			// Session values and decimals are cleared before the fragments and then the sender are
			// reset.
			SessionStore.getInstance().clear();
			SessionStore.getInstance().clearDecimals();
			FragmentResetter.resetAll();
			
			//action erfüllt -> sender reseten
			if(sender != null && sender instanceof Resettable)
				((Resettable)sender).reset();
			
		} else {
			Logger.logErrorAndThrow("Requested action id not found: "+actionId);
		}
	}
}
