package at.fenlebex.ralfmuellerbooklet.parser;

/**
 * Abstract class to delegate reference handling.
 */
public abstract class ReferenceHandler {

	/**
	 * Processes the range of a reference.
	 */
	public abstract void handleRange(String ref, int number, int page);
}
