/* Stand-in for the outside library java-saml (its Jakarta toolkit is not served), not the real one: only the members that the project calls. */
package com.onelogin.saml2.factory;

import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.settings.Saml2Settings;

/**
 * Creates the SAML messages that Auth works with, so a caller can change how they are built.
 */
public interface SamlMessageFactory {

    default SamlResponse createSamlResponse(Saml2Settings settings, HttpRequest request) throws Exception {
        return new SamlResponse(settings, request);
    }
}
