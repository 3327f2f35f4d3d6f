package io.melrozo.domain.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * An identity provider, with its own settings for each application that names some.
 *
 * @param <D> The type of an application's settings.
 */
public abstract class BaseIdentityProvider<D> {
  public final Map<String, D> applicationConfiguration = new HashMap<>();
}
