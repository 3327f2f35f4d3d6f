/*
 * Builds an OpenID Connect provider with an authorization endpoint, a provider-wide client id and
 * scope, and a client id override for the application "app". It checks the redirect URI and the
 * form post that the service builds from that provider.
 */
package io.melrozo.app.service.identityProvider;

import io.melrozo.domain.Tenant;
import io.melrozo.domain.provider.OpenIdConnectIdentityProvider;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class OpenIDConnectIdentityProviderFrontendServiceTest {
  @Test
  public void redirectAndPostData() {
    OpenIdConnectIdentityProvider provider = new OpenIdConnectIdentityProvider();
    provider.oauth2.authorization_endpoint = URI.create("https://idp.example.com/authorize");
    provider.oauth2.client_id = "provider-client";
    provider.oauth2.scope = "openid email";
    OpenIdConnectIdentityProvider.ApplicationConfiguration application = new OpenIdConnectIdentityProvider.ApplicationConfiguration();
    application.client_id = "app-client";
    provider.applicationConfiguration.put("app", application);

    IdentityProviderFrontendService service = new OpenIDConnectIdentityProviderFrontendService();
    assertEquals("https://idp.example.com/authorize?client_id=app-client&login_hint=a%2Bb%40example.com" +
            "&redirect_uri=https%3A%2F%2Flogin.example.com%2Foauth2%2Fcallback&response_type=code&scope=openid+email&state=s%3D1",
        service.buildRedirectURI(new Tenant(), provider, "https://login.example.com", "a+b@example.com", "app", "s=1"));
    // The unknown application "other" falls back to provider-client, and a null login hint leaves
    // login_hint out.
    assertEquals("https://idp.example.com/authorize?client_id=provider-client&redirect_uri=https%3A%2F%2Flogin.example.com%2Foauth2%2Fcallback" +
            "&response_type=code&scope=openid+email&state=s",
        service.buildRedirectURI(new Tenant(), provider, "https://login.example.com", null, "other", "s"));

    PostDataToExternalIDP post = service.buildPostData(new Tenant(), provider, "https://login.example.com", "a@example.com", "app", "s");
    assertEquals(provider.oauth2.authorization_endpoint, post.uri);
    // Form values stay unencoded, and Map equality compares content only, so this does not check
    // the order that formData keeps.
    assertEquals(Map.of("client_id", "app-client", "login_hint", "a@example.com", "redirect_uri", "https://login.example.com/oauth2/callback",
        "response_type", "code", "scope", "openid email", "state", "s"), post.formData);
  }
}
