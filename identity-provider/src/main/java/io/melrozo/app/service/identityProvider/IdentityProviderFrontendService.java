package io.melrozo.app.service.identityProvider;

import io.melrozo.domain.Tenant;
import io.melrozo.domain.provider.BaseIdentityProvider;

/**
 * Builds what sends a browser to an external identity provider: a redirect or a form post.
 */
public interface IdentityProviderFrontendService {
  PostDataToExternalIDP buildPostData(Tenant tenant, BaseIdentityProvider<?> provider, String baseURL, String loginHint, String applicationId, String state);

  String buildRedirectURI(Tenant tenant, BaseIdentityProvider<?> provider, String baseURL, String loginHint, String applicationId, String state);
}
