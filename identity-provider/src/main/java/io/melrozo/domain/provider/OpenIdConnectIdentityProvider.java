package io.melrozo.domain.provider;

import java.net.URI;

public class OpenIdConnectIdentityProvider extends BaseIdentityProvider<OpenIdConnectIdentityProvider.ApplicationConfiguration> {
  public final OAuth2Configuration oauth2 = new OAuth2Configuration();

  /**
   * @return The application's own client id when it has one, else the provider's.
   */
  public String lookupClientId(String applicationId) {
    ApplicationConfiguration application = applicationConfiguration.get(applicationId);
    return application != null && application.client_id != null ? application.client_id : oauth2.client_id;
  }

  /**
   * @return The application's own scope when it has one, else the provider's.
   */
  public String lookupScope(String applicationId) {
    ApplicationConfiguration application = applicationConfiguration.get(applicationId);
    return application != null && application.scope != null ? application.scope : oauth2.scope;
  }

  public static class ApplicationConfiguration {
    public String client_id;

    public String scope;
  }

  public static class OAuth2Configuration {
    public URI authorization_endpoint;

    public String client_id;

    public String scope;
  }
}
