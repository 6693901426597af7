/*
 * An empty class with no members or behavior.
 */
package at.fenlebex.ralfmuellerbooklet.versioncheck;

public class PlaceholderMarker {
}
