/*
 * Wraps the remote version that showVersionInfo parses for its callback.
 */
package at.fenlebex.ralfmuellerbooklet.versioncheck;

import at.fenlebex.ralfmuellerbooklet.model.Version;

public class VersionResult {
  public Version version;

  public VersionResult(Version version) {
    this.version = version;
  }
}
