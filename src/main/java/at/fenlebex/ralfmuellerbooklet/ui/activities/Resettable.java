/*
 * Declares a single no-argument reset() method for implementing classes to provide.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

public interface Resettable {
	void reset();
}
