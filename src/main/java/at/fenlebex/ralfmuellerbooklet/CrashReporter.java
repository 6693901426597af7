package at.fenlebex.ralfmuellerbooklet;

/**
 * Sends crash reports kept from an earlier run. No report is ever kept, so there is nothing to
 * send.
 */
public class CrashReporter {

	public static void sendPendingReport() {
	}
}
