/*
 * Keeps two self-checking tokens in app preferences: a license token with a save timestamp, and an
 * install token. Each store method writes a random 130-bit value in base 32, together with a
 * SHA-256 digest (from Crypto.digestSha256) of that value joined with LicenseKeys.buildKey and
 * fixed strings. The matching validity check recomputes that digest from the stored token and
 * compares the two. A token validates only while buildKey returns the same string, and the install
 * token also needs an unchanged package name.
 */
package at.fenlebex.ralfmuellerbooklet.license;

import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.crypto.Crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

public class LicenseTokenStore {

	/**
	 * These are preference keys. tokenKey is also part of the license digest input and
	 * installTokenKey part of the install one, so renaming either invalidates tokens already
	 * stored.
	 */
	private final static String tokenKey = "b7jJSh9";
	private final static String digestKey = "p9Py6m41";
	private final static String digestSuffix = "deI7bQ";
	private final static String timestampKey = "Ob7Fa";

	private final static String installTokenKey = "de2rZZs";
	private final static String installDigestKey = "7HpL6Cw";
	private final static String installSalt = "g8Gw31V";

	private static SecureRandom random = new SecureRandom();

	public static void storeLicenseToken() {
		// At most 26 base-32 digits, since 32^26 = 2^130. Leading zero bits make the string
		// shorter.
		final String token = new BigInteger(130, random).toString(32);// 130 random bits
		final String digest = Crypto.digestSha256(token + LicenseKeys.buildKey() + digestSuffix + tokenKey);
		PrefsApplication.putString(tokenKey, token);
		PrefsApplication.putString(digestKey, digest);
		PrefsApplication.putLong(timestampKey, new Date().getTime());
	}

	public static void clearLicenseToken() {
		PrefsApplication.putString(tokenKey, "");
		PrefsApplication.putString(digestKey, "");
		// A stored 0 makes getLicenseTimestamp return a Date at the epoch.
		PrefsApplication.putLong(timestampKey, 0);
	}

	public static Date getLicenseTimestamp() {
		final long timet = PrefsApplication.getLong(timestampKey);
		return new Date(timet);
	}

	public static boolean isLicenseTokenValid() {
		final String token2 = PrefsApplication.getString(tokenKey);
		if (token2 == null || token2.isEmpty())
			return false;
		final String hasht = token2 + LicenseKeys.buildKey() + digestSuffix + tokenKey;
		final String digestTmp = PrefsApplication.getString(digestKey);
		final String digestTmp2 = Crypto.digestSha256(hasht);
		// equals is called on the recomputed digest, so a null stored digest compares unequal and
		// yields false.
		boolean ok = digestTmp2.equals(digestTmp);
		return ok;
	}

	public static void storeInstallToken() {
		final String token = new BigInteger(130, random).toString(32);// 130 random bits
		final String digest = Crypto.digestSha256(
				token + LicenseKeys.buildKey() + installSalt + NotfallfibelApp.getContext().getPackageName() + installTokenKey);
		PrefsApplication.putString(installTokenKey, token);
		PrefsApplication.putString(installDigestKey, digest);
	}

	public static void clearInstallToken() {
		PrefsApplication.putString(installTokenKey, "");
		PrefsApplication.putString(installDigestKey, "");
	}

	public static boolean isInstallTokenValid() {
		try {
			final String token2 = PrefsApplication.getString(installTokenKey);
			if (token2 == null || token2.isEmpty())
				return false;
			final String hasht = token2 + LicenseKeys.buildKey() + installSalt + NotfallfibelApp.getContext().getPackageName() + installTokenKey;
			final String digestTmp = PrefsApplication.getString(installDigestKey);
			final String digestTmp2 = Crypto.digestSha256(hasht);
			boolean ok = digestTmp2.equals(digestTmp);
			return ok;
		}
		catch (Throwable e) {
			Logger.logException(e);
		}
		return false;
	}
}
