package com.zalvono.search;

/**
 * The part of the search engine's GET / answer that names its version.
 */
public class SearchVersionResult {
  public Version version;

  public static class Version {
    public String distribution;

    public String number;
  }
}
