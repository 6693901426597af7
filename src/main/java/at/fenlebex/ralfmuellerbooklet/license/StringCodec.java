package at.fenlebex.ralfmuellerbooklet.license;

/**
 * Passes strings through as they are: decode and encode change nothing, so encoded literals stay
 * encoded.
 */
public class StringCodec {

	public static byte[] decode(String s) throws DecodeException {
		return s.getBytes();
	}

	public static String encode(byte[] b) {
		return new String(b);
	}
}
