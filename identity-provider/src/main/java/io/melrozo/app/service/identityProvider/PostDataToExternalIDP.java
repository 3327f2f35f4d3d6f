package io.melrozo.app.service.identityProvider;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form that the browser posts to an external identity provider.
 */
public class PostDataToExternalIDP {
  public final Map<String, String> formData = new LinkedHashMap<>();

  public URI uri;
}
