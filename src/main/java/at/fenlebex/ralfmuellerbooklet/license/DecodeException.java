/*
 * Checked exception caught by LicenseKeys.buildKey, which then returns null.
 */
package at.fenlebex.ralfmuellerbooklet.license;

public class DecodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecodeException() {
		super();
	}

	public DecodeException(String msg) {
		super(msg);
	}
}
