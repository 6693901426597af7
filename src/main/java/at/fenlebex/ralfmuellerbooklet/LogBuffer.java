/*
 * Keeps the most recent log messages received as a Logger.LogListener, at most 300, and joins them
 * with newlines in toString. Both methods synchronize on the instance, so a message arriving from
 * another thread can't change the list during a dump.
 */
package at.fenlebex.ralfmuellerbooklet;

import com.galmerel.lib.Logger;

import java.util.LinkedList;

public class LogBuffer implements Logger.LogListener {

	private final static int maxLines = 300;

	LinkedList<String> lines = new LinkedList<String>();

	@Override
	public synchronized void onMessage(String message) {
		try {
			if (message != null) {
				lines.addLast(message);
			}
			// Checked after each add, so the list never exceeds maxLines; a null message is not
			// stored.
			if (lines.size() > maxLines) {
				lines.removeFirst();
			}
		}
		catch (Throwable e) {
			// ignore
		}
	}

	@Override
	public synchronized String toString() {
		try {
			int lineCount = lines == null ? 0 : lines.size();
			if (lineCount > 0) {
				StringBuilder sb = new StringBuilder("");
				int size = lines.size();
				for (int i = 0; i < size; i++) {
					try {
						String line = lines.get(i);
						if (line == null)
							line = "(null)";
						sb.append(line);
						sb.append("\n");
					}
					catch (Throwable e) {
						// ignore
					}
				}
				return sb.toString();
			}
		}
		catch (Throwable e) {
			// ignore
		}
		// Reached when the buffer is empty or when building the text threw.
		return "(empty log)";
	}

}
