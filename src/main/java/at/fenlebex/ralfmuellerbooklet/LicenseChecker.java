package at.fenlebex.ralfmuellerbooklet;

import android.content.Context;
import android.os.Handler;

import at.fenlebex.ralfmuellerbooklet.license.LicenseKeys;

import com.galmerel.lib.crypto.Crypto;

import java.security.SecureRandom;

/**
 * Wraps the Play licensing checker and reduces its callbacks to three result codes plus an
 * optional error code.
 */
public class LicenseChecker {

	// callback codes, as StartActivity.onResult reads them
	public static final int resultLicensed = 1;
	public static final int resultNotLicensed = 2;
	public static final int resultError = 0;

	public interface LicenseCallback {
		/**
		 * 
		 * @param arg0
		 *            {@link LicenseChecker#resultLicensed},
		 *            {@link LicenseChecker#resultNotLicensed},
		 *            {@link LicenseChecker#resultError}
		 * @param arg1
		 *            the error code if applicable
		 */
		public void onResult(int arg0, int arg1);
	}

	private com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback;
	private com.google.android.vending.licensing.LicenseChecker licenseChecker;
	// salt for the obfuscator of the stored license response
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private SecureRandom random = new SecureRandom();

	public LicenseChecker(final Context ctx, LicenseCallback callback) {
		licenseCallback = new LicenseResultListener(callback);

		final String deviceId = ctx.getApplicationContext().getPackageName();
		if (!NotfallfibelApp.containsKey("iiflc")) {
			NotfallfibelApp.putString("iiflc", Crypto.digestSha256("sc3gMM5" + random.nextInt() + random.nextDouble()));
		}
		final String _id = NotfallfibelApp.getString("iiflc");
		licenseChecker = new com.google.android.vending.licensing.LicenseChecker(ctx,
				new com.google.android.vending.licensing.ServerManagedPolicy(ctx,
						new com.google.android.vending.licensing.AESObfuscator(salt, deviceId, _id)),
				LicenseKeys.buildKey());
	}

	public void checkLicense() {
		licenseChecker.checkAccess(licenseCallback);
	}

	/**
	 * The field is cleared before onDestroy, so a retry that is already posted sees null and skips
	 * the check.
	 */
	public void destroy() {
		com.google.android.vending.licensing.LicenseChecker tmp = licenseChecker;
		licenseChecker = null;
		if (tmp != null) {
			tmp.onDestroy();
		}
	}

	private class LicenseResultListener implements com.google.android.vending.licensing.LicenseCheckerCallback {

		private int errorCount = 0;
		private LicenseCallback callback;

		public LicenseResultListener(LicenseCallback callback) {
			this.callback = callback;
		}

		/**
		 * Reports licensed and drops the library's code; 0 is passed instead.
		 */
		@Override
		public void allow(int errorCode) {
			callback.onResult(resultLicensed, 0);
		}

		/**
		 * Code 291 is retried up to 3 times, 500 ms apart, and the fourth such error reports
		 * resultNotLicensed with 291. Any other code reports resultNotLicensed with 0. errorCount is never
		 * reset, so retries count over the whole lifetime of this listener.
		 */
		@Override
		public void dontAllow(int errorCode) {
			// 291: the check should be retried
			if (errorCode == 291) {
				errorCount++;
				if (errorCount <= 3) {
					// Handler() binds to the current thread's Looper, so this method must run on a
					// thread that has one.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (licenseChecker != null) {
								licenseChecker.checkAccess(LicenseResultListener.this);
							}
						}
					}, 500);
				} else {
					callback.onResult(resultNotLicensed, errorCode);
				}
			} else {
				callback.onResult(resultNotLicensed, 0);
			}
		}

		/**
		 * Unlike the other callbacks, this one forwards the library's code as the second argument.
		 */
		@Override
		public void applicationError(int errorCode) {
			callback.onResult(resultError, errorCode);
		}
	}
}
