package at.fenlebex.ralfmuellerbooklet;

/**
 * Unchecked, so it can leave SAX callbacks and other methods without a throws clause.
 */
public class AppException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AppException(String msg) {
		super(msg);
	}
}
