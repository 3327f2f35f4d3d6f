/*
 * Stand-in for the build tool's Version class (not served by any registry): the members that this
 * project calls, handing parsing and ordering to a served semantic version library.
 */
package org.savantbuild.domain;

public class Version implements Comparable<Version> {
  private final com.github.zafarkhaja.semver.Version version;

  public Version(String version) {
    this.version = com.github.zafarkhaja.semver.Version.parse(version);
  }

  @Override
  public int compareTo(Version other) {
    return version.compareToIgnoreBuildMetadata(other.version);
  }

  public boolean isPreRelease() {
    return version.isPreRelease();
  }

  @Override
  public String toString() {
    return version.toString();
  }
}
