package at.fenlebex.ralfmuellerbooklet;

import at.fenlebex.ralfmuellerbooklet.v2014.R;

/**
 * Attribute sets of the app's own views.
 */
public class AppStyles {

	public static class Styleable {
		// blurRadius, downsampleFactor, overlayColor
		public static final int[] PxBlurringView = R.styleable.PxBlurringView;
		// selectedChild
		public static final int[] Accordion = R.styleable.Accordion;
	}
}
