package com.zalvono.domain;

/**
 * An integer id in its own type.
 */
public class Id {
  public Integer id;

  public Id(Integer id) {
    this.id = id;
  }
}
