/*
 * Holds a product's current and latest version strings, plus whether the latest is newer when both
 * are given.
 */
package com.zalvono.support.domain;

import org.savantbuild.domain.Version;

public class ProductVersion {
  public String currentVersion;

  public String latestVersion;

  public boolean updateAvailable;

  public ProductVersion() {
  }

  public ProductVersion(String currentVersion, String latestVersion) {
    this.currentVersion = currentVersion;
    this.latestVersion = latestVersion;
    // Only a strictly newer latest version sets this flag, so "1.2.0" against "1.1.5" gives true,
    // while equal versions give false.
    this.updateAvailable = new Version(latestVersion).compareTo(new Version(currentVersion)) > 0;
  }
}
