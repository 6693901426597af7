/*
 * Declares a class with no members, holding neither data nor behavior.
 */
package at.fenlebex.ralfmuellerbooklet.location;

public class EmptyHolder {
}
