/* Stand-in for the outside library java-saml (its Jakarta toolkit is not served), not the real one: only the members that the project calls. */
package com.onelogin.saml2;

import com.onelogin.saml2.authn.AuthnRequest;
import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.factory.SamlMessageFactory;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.servlet.jakarta.JakartaSamlHttpResponse;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service provider's side of one SAML exchange: sends the AuthnRequest to the identity provider
 * (HTTP-Redirect binding) and reads its answer (HTTP-POST binding). The XML work is the served
 * java-saml-core's.
 */
public class Auth {

    private final Saml2Settings settings;

    private final HttpRequest request;

    private final JakartaSamlHttpResponse response;

    private SamlMessageFactory samlMessageFactory = new SamlMessageFactory() {
    };

    private boolean authenticated;

    private String nameId;

    private Map<String, List<String>> attributes = new HashMap<>();

    private final List<String> errors = new ArrayList<>();

    private String lastErrorReason;

    public Auth(Saml2Settings settings, HttpRequest request, JakartaSamlHttpResponse response)
            throws SettingsException {
        List<String> settingsErrors = settings.checkSettings();
        if (!settingsErrors.isEmpty()) {
            throw new SettingsException("Invalid settings: " + String.join(", ", settingsErrors),
                    SettingsException.SETTINGS_INVALID);
        }
        this.settings = settings;
        this.request = request;
        this.response = response;
    }

    public void setSamlMessageFactory(SamlMessageFactory samlMessageFactory) {
        this.samlMessageFactory = samlMessageFactory;
    }

    public Saml2Settings getSettings() {
        return settings;
    }

    public boolean isDebugActive() {
        return settings.isDebugActive();
    }

    /**
     * Redirects the browser to the identity provider's sign-on URL with a new AuthnRequest, signed
     * when the settings ask for it.
     */
    public void login(String relayState) throws SettingsException, IOException {
        AuthnRequest authnRequest = new AuthnRequest(settings);
        String query = "SAMLRequest=" + Util.urlEncoder(authnRequest.getEncodedAuthnRequest());
        if (relayState != null) {
            query += "&RelayState=" + Util.urlEncoder(relayState);
        }
        if (settings.getAuthnRequestsSigned()) {
            if (settings.getSPkey() == null) {
                throw new SettingsException("The service provider has no private key to sign with",
                        SettingsException.PRIVATE_KEY_NOT_FOUND);
            }
            String signatureAlgorithm = settings.getSignatureAlgorithm();
            query += "&SigAlg=" + Util.urlEncoder(signatureAlgorithm);
            try {
                byte[] signature = Util.sign(query, settings.getSPkey(), signatureAlgorithm);
                query += "&Signature=" + Util.urlEncoder(Util.base64encoder(signature));
            } catch (Exception e) {
                throw new SettingsException("Could not sign the AuthnRequest: " + e.getMessage(),
                        SettingsException.PRIVATE_KEY_NOT_FOUND);
            }
        }
        String ssoUrl = settings.getIdpSingleSignOnServiceUrl().toString();
        response.sendRedirect(ssoUrl + (ssoUrl.contains("?") ? "&" : "?") + query);
    }

    /**
     * Reads and validates the SAMLResponse parameter of the request; on success the name ID and
     * attributes are taken from it, else the errors say why.
     */
    public void processResponse() throws Exception {
        authenticated = false;
        errors.clear();
        lastErrorReason = null;
        if (request.getParameter("SAMLResponse") == null) {
            errors.add("invalid_binding");
            lastErrorReason = "SAML Response not found, only the HTTP-POST binding is supported";
            return;
        }
        SamlResponse samlResponse = samlMessageFactory.createSamlResponse(settings, request);
        if (samlResponse.isValid()) {
            authenticated = true;
            nameId = samlResponse.getNameId();
            attributes = samlResponse.getAttributes();
        } else {
            errors.add("invalid_response");
            lastErrorReason = samlResponse.getError();
        }
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getLastErrorReason() {
        return lastErrorReason;
    }
}
