/*
 * Rebuilds a key string at run time from five literal pieces. Each piece goes through
 * StringCodec.decode, then each byte is XORed with a one-byte key taken from a character of
 * another literal, and the five results are concatenated in order. Two of the key bytes depend on
 * the flavor and bookmark limit reported by AppFlavor, so the result can differ between flavors.
 * buildKey returns null when decoding fails.
 */
package at.fenlebex.ralfmuellerbooklet.license;

import at.fenlebex.ralfmuellerbooklet.AppFlavor;
import at.fenlebex.ralfmuellerbooklet.Flavor;

public class LicenseKeys {

	/**
	 * XORs every byte of e in place with d, changing the caller's array, since _temp is the same
	 * array, then re-encodes it with StringCodec.encode. XOR with the same byte twice restores the
	 * input: 0x41 ^ 0x20 = 0x61, and 0x61 ^ 0x20 = 0x41.
	 */
	private static String decodeXorBytes(byte[] e, byte d) {
		byte[] _temp = e;
		for (int i = 0; i < _temp.length; i++) {
			_temp[i] = (byte) ((_temp[i] ^ d) & 0xFF);
		}
		return StringCodec.encode(_temp);
	}

	public static void prepareKeys() {
		decodeXorBytes("AgYGDQYlDgENKCQ+JyQmCHY4fw0OHgoJDg4ADA4edw4CBgYNDCgEDA4eCg48fwF/eCY5JgA8Nx17".getBytes(), (byte) ("LBqO0OHgoJDg4ADA4edw4CBgVAZ1h2QsISUtMiMe".charAt(3)));
		decodeXorBytes(
				"eEVAZ1h2Q2RICWJLWWEaSGBiaHldemhrdR5jelBSSGFUCBpHR2FUAVR5S2FJQXIefGhlRGRrBHV4VABWd0RWVVN4eghdWARVS3ceS3hHRQhYCVNIB0JwQFBhWGlS".getBytes(),
				(byte) ("1YlDgENKCQ+JyQOKjMGCBEqQGGz8RGxwHHDN1h2Q2RICWJLWW".charAt(0)));
		decodeXorBytes(
				"EwMSOSYSIi9mFG4fMzQ6LxkbEAMGGz8RGxwHHDN5GCEHEgxkGhQnGSE7IhI7YBUcDjpjHiM7fSAHHzIvAT8cEhkTPCwUOCAfORMePm4RJ2VlEw==".getBytes(),
				(byte) ("FAuY4OrVhgYGDQBMWIzcrJRQQNiA".charAt(7)));
		decodeXorBytes(
				"Vg0gUxMAPDYUUy0KJSICET1QKxYyDB1LVw0hExIUICYiLAAAUwtPFR0mHT0nNBMWIzcrJRQQNiAhVSAPCVY+EwAMFz0dLDwSAktVFz0UDgUsISUtMwMeDgY3LBUGVlcvXCo3CTIsExwJLAEUMCkv".getBytes(),
				(byte) ("ABFHddYyDB1LVwzQ6LxkbEkGhQnGSE7IhMSOSYSIi9oJDg4ADA4edw4CBgYhYCVNIB0JwQ".charAt(4)));
		decodeXorBytes("KgMZOwYtEzseWEJdAD1QLF0AA14tPQBQKl8MKAQOKjMGCBEqQlk9ByYMOCAtKDgoKw==".getBytes(),
				(byte) ("eEVAZ1h2Q2RICWJLWWEaSGBiaHldemhrdR5jelBSSGFUCBpHR2FUAVR5S2FJQXIefGhlRGRrBHV4VABWd0RWVVN4eghdWARVS3ceS3hHRQhYCVNIB0JwQFBhWGlS".charAt(4)));
	}

	public static String buildKey() {
		String res = null;
		try {
			// Computed once here and reused both for the last key byte and for the third key's
			// index.
			final boolean demo = AppFlavor.getInstance().getDefaultFlavor() == Flavor.DEMO;
			byte d1 = (byte) ("eEVAZ1h2Q2RICWJLWWEaSGBiaHldemhrdR5jelBSSGFUCBpHR2FUAVR5S2FJQXIefGhlRGRrBHV4VABWd0RWVVN4eghdWARVS3ceS3hHRQhYCVNIB0JwQFBhWGlS"
					.charAt(13));
			// The compound assignment narrows back to byte, so adding 4 wraps within the signed
			// byte range. This value becomes the last key only when the flavor is neither PRO nor
			// DEMO.
			d1 += 4;
			// PRO and DEMO both take the character at index getMaxBookmarks(). That limit must be
			// a valid index into the literal, or charAt throws StringIndexOutOfBoundsException,
			// which the catch below does not handle.
			byte d2 = (byte) (AppFlavor.getInstance().getDefaultFlavor() == Flavor.PRO ? // 
					("EwMSOSYSIi9mFG4fMzQ6LxkbEAMGGz8RGxwHHDN5GCEHEgxkGhQnGSE7IhI7YBUcDjpjHiM7fSAHHzIvAT8cEhkTPCwUOCAfORMePm4RJ2VlEw=="
							.charAt(AppFlavor.getInstance().getMaxBookmarks())) : (
					demo ? // 
							("EwMSOSYSIi9mFG4fMzQ6LxkbEAMGGz8RGxwHHDN5GCEHEgxkGhQnGSE7IhI7YBUcDjpjHiM7fSAHHzIvAT8cEhkTPCwUOCAfORMePm4RJ2VlEw=="
									.charAt(AppFlavor.getInstance().getMaxBookmarks())) : //
							d1));

			// Each decodeXorString result is built with the platform default charset. The third
			// key's index is getMaxBookmarks() minus 5 for DEMO or minus 2 otherwise; a limit of 9
			// outside DEMO gives index 7, the same index prepareKeys uses. Reordering the terms
			// changes the key.
			res = decodeXorString(StringCodec.decode("AgYGDQYlDgENKCQ+JyQmCHY4fw0OHgoJDg4ADA4edw4CBgYNDCgEDA4eCg48fwF/eCY5JgA8Nx17"),
								(byte) ("LBqO0OHgoJDg4ADA4edw4CBgVAZ1h2QsISUtMiMe".charAt(3)))//
						+ decodeXorString(
								StringCodec.decode("eEVAZ1h2Q2RICWJLWWEaSGBiaHldemhrdR5jelBSSGFUCBpHR2FUAVR5S2FJQXIefGhlRGRrBHV4VABWd0RWVVN4eghdWARVS3ceS3hHRQhYCVNIB0JwQFBhWGlS"),
								(byte) ("1YlDgENKCQ+JyQOKjMGCBEqQGGz8RGxwHHDN1h2Q2RICWJLWW".charAt(0)))//
						+ decodeXorString(
								StringCodec.decode("EwMSOSYSIi9mFG4fMzQ6LxkbEAMGGz8RGxwHHDN5GCEHEgxkGhQnGSE7IhI7YBUcDjpjHiM7fSAHHzIvAT8cEhkTPCwUOCAfORMePm4RJ2VlEw=="),
								(byte) ("FAuY4OrVhgYGDQBMWIzcrJRQQNiA".charAt(AppFlavor.getInstance().getMaxBookmarks() - (demo ? 5 : 2)))) //
						+ decodeXorString(
								StringCodec.decode("Vg0gUxMAPDYUUy0KJSICET1QKxYyDB1LVw0hExIUICYiLAAAUwtPFR0mHT0nNBMWIzcrJRQQNiAhVSAPCVY+EwAMFz0dLDwSAktVFz0UDgUsISUtMwMeDgY3LBUGVlcvXCo3CTIsExwJLAEUMCkv"),
								(byte) ("ABFHddYyDB1LVwzQ6LxkbEkGhQnGSE7IhMSOSYSIi9oJDg4ADA4edw4CBgYhYCVNIB0JwQ".charAt(4))) //
						+ decodeXorString(StringCodec.decode("KgMZOwYtEzseWEJdAD1QLF0AA14tPQBQKl8MKAQOKjMGCBEqQlk9ByYMOCAtKDgoKw=="), (byte) d2);

		}
		catch (DecodeException e) {
		}

		// Null if any piece failed to decode. String concatenation in LicenseTokenStore then uses
		// the text "null" in its place.
		return res;
	}

	/**
	 * The same in-place XOR as decodeXorBytes, but the bytes are returned as text through new
	 * String instead of being re-encoded.
	 */
	private static String decodeXorString(byte[] s, byte d) {
		byte[] _temp = s;
		for (int i = 0; i < _temp.length; i++) {
			_temp[i] = (byte) ((_temp[i] ^ d) & 0xFF);
		}
		return new String(_temp);
	}
}
