package com.zalvono.validator;

/**
 * A consumer of three arguments.
 */
@FunctionalInterface
public interface TriConsumer<T, U, V> {
  void consume(T t, U u, V v);
}
