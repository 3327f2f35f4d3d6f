/*
 * Starts an OpenID Connect authorization-code login with an external identity provider, either as
 * form fields to POST or as a redirect URL, both sending the same parameters to the provider's
 * authorization endpoint.
 */
package io.melrozo.app.service.identityProvider;

import io.melrozo.domain.Tenant;
import io.melrozo.domain.provider.BaseIdentityProvider;
import io.melrozo.domain.provider.OpenIdConnectIdentityProvider;

import org.primeframework.mvc.util.QueryStringBuilder;

public class OpenIDConnectIdentityProviderFrontendService implements IdentityProviderFrontendService {
  @Override
  public PostDataToExternalIDP buildPostData(Tenant tenant, BaseIdentityProvider<?> providerBase, String baseURL, String loginHint, String applicationId, String state) {
    // The cast throws ClassCastException if a provider of any other type is passed.
    OpenIdConnectIdentityProvider provider = (OpenIdConnectIdentityProvider) providerBase;

    PostDataToExternalIDP idp = new PostDataToExternalIDP();
    idp.uri = provider.oauth2.authorization_endpoint;
    idp.formData.put("client_id", provider.lookupClientId(applicationId));
    idp.formData.put("login_hint", loginHint);
    // The callback path is appended directly, so a baseURL ending in a slash yields a double
    // slash.
    idp.formData.put("redirect_uri", baseURL + "/oauth2/callback");
    // Requests an authorization code, which the callback exchanges rather than receiving tokens
    // directly.
    idp.formData.put("response_type", "code");
    idp.formData.put("scope", provider.lookupScope(applicationId));
    idp.formData.put("state", state);

    return idp;
  }

  @Override
  public String buildRedirectURI(Tenant tenant, BaseIdentityProvider<?> providerBase, String baseURL, String loginHint, String applicationId, String state) {
    OpenIdConnectIdentityProvider provider = (OpenIdConnectIdentityProvider) providerBase;

    // Mirrors buildPostData as a GET query string, so any parameter change must be made in both
    // methods.
    return QueryStringBuilder.builder(provider.oauth2.authorization_endpoint.toString())
                             .with("client_id", provider.lookupClientId(applicationId))
                             .with("login_hint", loginHint)
                             .with("redirect_uri", baseURL + "/oauth2/callback")
                             .with("response_type", "code")
                             .with("scope", provider.lookupScope(applicationId))
                             .with("state", state)
                             .build();
  }
}
