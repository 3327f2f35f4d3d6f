package com.zalvono.domain;

/**
 * An object with an integer id.
 */
public class Identifiable {
  public Integer id;
}
