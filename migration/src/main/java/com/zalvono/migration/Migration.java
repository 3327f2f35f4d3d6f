package com.zalvono.migration;

/**
 * A migration that the Migrator runs: runOnce() the first time it is seen, cleanup() on every start.
 */
public interface Migration {
  void cleanup();

  void runOnce();
}
