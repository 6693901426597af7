/*
 * Holds the version threshold and the message text that showLockNotice parses and shows.
 */
package at.fenlebex.ralfmuellerbooklet.versioncheck;

import at.fenlebex.ralfmuellerbooklet.model.Version;

public class VersionMessage {
  public Version version;
  public String message;

  public VersionMessage(Version version, String message) {
    this.version = version;
    this.message = message;
  }
}
