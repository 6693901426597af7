package at.fenlebex.ralfmuellerbooklet;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

/**
 * View ids of the help overlay that pro screens carry.
 */
public class ProFlavor {

	private static final ProFlavor instance = new ProFlavor();

	public static ProFlavor getInstance() {
		return instance;
	}

	public int getHelpOverlayId() {
		return R.id.helpOverlay;
	}

	public int getHelpOverlayCloseId() {
		return R.id.helpOverlayClose;
	}
}
