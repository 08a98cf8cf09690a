/*
 * Handles SAML single sign-on for one engine's console. Each request finds the engine, then builds
 * a fresh OneLogin Auth from fixed defaults, an optional properties file and engine parameters, in
 * that order. It then dispatches on the endpoint name: start a login, serve the service-provider
 * metadata, or consume the IdP's response. Nothing is cached between requests. The only shared
 * state is the HTTP session attributes "nameId" and "attributeMap": the acs endpoint sets them
 * before redirecting and the sso/test endpoints remove "nameId".
 */
package com.norsator.symmetric.console.authentication;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationSAML;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.factory.SamlMessageFactory;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.http.HttpRequestUtils;
import com.onelogin.saml2.model.KeyStoreSettings;
import com.onelogin.saml2.servlet.jakarta.JakartaSamlHttpRequest;
import com.onelogin.saml2.servlet.jakarta.JakartaSamlHttpResponse;
import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.web.ServletUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        // May be null. getAuth then logs and returns null, and no branch below writes to the
        // response.
        ISymmetricEngine engine = ServletUtils.findEngine(request, getServletContext());
        Auth auth = getAuth(request, response, engine);
        String endpointName = ServletUtils.getEndpointNameFromUrl(request);
        // An unknown or null endpoint name, or a failed settings build, falls through with nothing
        // written by this servlet.
        if (auth != null && endpointName != null) {
            switch (endpointName) {
                case "sso":
                    String baseUrl = getBaseUrl(engine);
                    handleSsoEndpoint(request, response, auth, baseUrl + "app/");
                    break;
                case "test":
                    // Uses an empty relay state. The acs handler redirects only for a non-blank
                    // relay state, so a blank one coming back leads to the diagnostic page
                    // instead.
                    handleSsoEndpoint(request, response, auth, "");
                    break;
                case "metadata":
                    handleMetadataEndpoint(request, response, auth);
                    break;
                case "acs":
                    handleAcsEndpoint(request, response, auth);
                    break;
            }
        }
    }

    /**
     * Builds settings in layers, with later builder calls overriding earlier keys: hard-coded
     * defaults, then the properties file, then engine parameters. Returns null when the engine is
     * missing or the settings are rejected.
     */
    private Auth getAuth(HttpServletRequest request, HttpServletResponse response, ISymmetricEngine engine) {
        if (engine == null) {
            log.error("Could not find engine {}", ServletUtils.getEngineNameFromUrl(request));
            return null;
        }
        IParameterService parameterService = engine.getParameterService();
        Map<String, Object> samlData = new HashMap<>();
        String baseUrl = getBaseUrl(engine);
        samlData.put("onelogin.saml2.sp.entityid", baseUrl + "saml/" + engine.getEngineName() + "/metadata");
        // Kept in a local because the message factory below captures it for response validation.
        String acsUrl = baseUrl + "saml/" + engine.getEngineName() + "/acs";
        samlData.put("onelogin.saml2.sp.assertion_consumer_service.url", acsUrl);
        samlData.put("onelogin.saml2.sp.assertion_consumer_service.binding",
                "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        samlData.put("onelogin.saml2.sp.nameidformat", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        samlData.put("onelogin.saml2.idp.single_sign_on_service.binding",
                "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        // AuthnRequests are signed with RSA-SHA256 using the key pair from the keystore entry set
        // up below.
        samlData.put("onelogin.saml2.security.authnrequest_signed", true);
        samlData.put("onelogin.saml2.security.signature_algorithm",
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        samlData.put("onelogin.saml2.security.requested_authncontext",
                "urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
        samlData.put("onelogin.saml2.security.reject_deprecated_alg", false);
        samlData.put("onelogin.saml2.security.want_xml_validation", true);
        samlData.put("onelogin.saml2.strict", true);
        ISecurityService securityService = engine.getSecurityService();
        KeyStore keyStore = securityService.getKeyStore();
        String entryAlias = "saml";
        String entryPassword = StringUtils.defaultIfBlank(
                securityService.unobfuscateIfNeeded("javax.net.ssl.keyStorePassword"), "changeit");
        // These defaults enter the builder first, so both the properties file and the override map
        // can replace them.
        SettingsBuilder settingsBuilder = new SettingsBuilder()
                .fromValues(samlData, new KeyStoreSettings(keyStore, entryAlias, entryPassword));
        // The file's IdP entity ID is remembered so it can pick the matching entity out of remote
        // metadata later.
        String idpEntityId = null;
        String propertiesFilePath = parameterService.getString("console.auth.saml.properties.file");
        if (StringUtils.isNotBlank(propertiesFilePath)) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(new File(propertiesFilePath))) {
                properties.load(in);
                idpEntityId = properties.getProperty("onelogin.saml2.idp.entityid");
                settingsBuilder.fromProperties(properties);
            } catch (IOException e) {
                log.error("Failed to read SAML properties file", e);
            }
        }
        // Cleared so the second fromValues carries only overrides. Reusing the defaults here would
        // put them back on top of the properties file.
        samlData.clear();
        // Engine parameters that are set override the values above
        setPropertyIfParameterIsSet(parameterService, samlData,
                "onelogin.saml2.sp.nameidformat", "console.auth.saml.sp.nameid.format");
        setPropertyIfParameterIsSet(parameterService, samlData,
                "onelogin.saml2.idp.entityid", "console.auth.saml.idp.entityid");
        setPropertyIfParameterIsSet(parameterService, samlData, "onelogin.saml2.idp.single_sign_on_service.url",
                "console.auth.saml.idp.sso.service.url");
        // Using the metadata URL finds the certificate and still lets us override the entity ID:
        String idpMetadataUrl = parameterService.getString("console.auth.saml.idp.metadata.url");
        String idpCert = parameterService.getString("console.auth.saml.idp.cert");
        // A metadata URL takes precedence: the certificate file parameter is read only when no
        // metadata URL is set.
        if (idpMetadataUrl != null) {
            // The entity ID can be overridden by the engine parameter:
            idpEntityId = (String) samlData.getOrDefault("onelogin.saml2.idp.entityid", idpEntityId);
            try {
                // Fetches and parses the IdP metadata over the network on every request that
                // reaches this point.
                Map<String, Object> idpMetadata = IdPMetadataParser.parseRemoteXML(
                        new URL(idpMetadataUrl), idpEntityId);
                samlData.put("onelogin.saml2.idp.x509cert", idpMetadata.get("onelogin.saml2.idp.x509cert"));
                // Copies numbered certificates from index 0 upward and stops at the first missing
                // index. For example, keys ".0" and ".1" present with ".2" absent copies two.
                for (int i = 0; idpMetadata.containsKey("onelogin.saml2.idp.x509certMulti." + i); i++) {
                    String key = "onelogin.saml2.idp.x509certMulti." + i;
                    samlData.put(key, idpMetadata.get(key));
                }
            } catch (Exception e) {
                log.error("Failed to read SAML IDP metadata from URL: " + idpMetadataUrl, e);
            }
        } else if (idpCert != null) {
            try {
                // The whole file is used as the certificate text, decoded as UTF-8.
                samlData.put("onelogin.saml2.idp.x509cert",
                        FileUtils.readFileToString(new File(idpCert), StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.error("Failed to read SAML IDP X509 certificate", e);
            }
        }
        setPropertyIfParameterIsSet(parameterService, samlData, "onelogin.saml2.organization.name",
                "console.auth.saml.organization.name");
        setPropertyIfParameterIsSet(parameterService, samlData, "onelogin.saml2.organization.displayname",
                "console.auth.saml.organization.display.name");
        setPropertyIfParameterIsSet(parameterService, samlData, "onelogin.saml2.organization.url",
                "console.auth.saml.organization.url");
        setPropertyIfParameterIsSet(parameterService, samlData, "onelogin.saml2.organization.lang",
                "console.auth.saml.organization.language");
        // Layers the engine-parameter overrides, and any IdP certificates, on top of everything
        // already in the builder.
        Saml2Settings settings = settingsBuilder
                .fromValues(samlData)
                .build();
        try {
            Auth auth = new Auth(settings, JakartaSamlHttpRequest.makeHttpRequest(request), JakartaSamlHttpResponse.makeHttpResponse(response));
            // Validate responses against the configured ACS URL instead of the incoming request URL
            auth.setSamlMessageFactory(new SamlMessageFactory() {
                @Override
                public SamlResponse createSamlResponse(Saml2Settings settings, HttpRequest request) throws Exception {
                    // Only the SAMLResponse request parameter is passed to the response parser.
                    return new SamlResponse(settings, acsUrl, request.getParameter("SAMLResponse"));
                }
            });
            return auth;
        } catch (SettingsException e) {
            // Returning null makes service skip every endpoint.
            log.error("Failed to initialize SAML SP instance", e);
            return null;
        }
    }

    /**
     * Only a null parameter is skipped. An empty string is still put and overrides the earlier
     * value.
     */
    private void setPropertyIfParameterIsSet(IParameterService parameterService,
            Map<String, Object> samlData, String property, String parameter) {
        String parameterValue = parameterService.getString(parameter);
        if (parameterValue != null) {
            samlData.put(property, parameterValue);
        }
    }

    private boolean isUnderBaseUrl(String url, String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            return false;
        }
        String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return url.startsWith(prefix);
    }

    private String getBaseUrl(ISymmetricEngine engine) {
        String baseUrl = engine.getNodeService().findIdentity().getSyncUrl();
        baseUrl = Strings.CS.removeEnd(baseUrl, "/");
        String engineName = engine.getEngineName();
        String end = "sync";
        if (Strings.CI.endsWith(baseUrl, engineName)) {
            end += "/" + engineName;
        }
        return Strings.CI.removeEnd(baseUrl, end);
    }

    private void handleSsoEndpoint(HttpServletRequest request, HttpServletResponse response,
            Auth auth, String relayState) {
        // Drops any name ID from an earlier login so a new attempt starts without a stale identity
        // in the session.
        request.getSession().removeAttribute("nameId");
        try {
            // Sends the browser to the IdP's SSO service with a signed request. Failures are only
            // logged, leaving the response as the library left it.
            auth.login(relayState);
        } catch (SettingsException e) {
            log.error("Failed to initiate SSO", e);
        } catch (IOException e) {
            log.error("Failed to initiate SSO", e);
        }
    }

    private void handleMetadataEndpoint(HttpServletRequest request, HttpServletResponse response,
            Auth auth) {
        Saml2Settings settings = auth.getSettings();
        try {
            // The metadata is validated before sending. On errors, only the error list is written
            // as HTML paragraphs.
            String metadata = settings.getSPMetadata();
            ServletOutputStream out = response.getOutputStream();
            List<String> errors = Saml2Settings.validateMetadata(metadata);
            if (errors.isEmpty()) {
                out.println(metadata);
            } else {
                response.setContentType("text/html; charset=UTF-8");
                for (String error : errors) {
                    out.println("<p>" + error + "</p>");
                }
            }
            // Commits whatever was written so far.
            response.flushBuffer();
        } catch (IOException e) {
            log.error("Failed to write to servlet response", e);
        } catch (Exception e) {
            log.error("Failed to retrieve SAML SP metadata", e);
        }
    }

    private void handleAcsEndpoint(HttpServletRequest request, HttpServletResponse response,
            Auth auth) {
        try {
            // Validates the posted SAMLResponse against the built settings, including the
            // destination check against the configured ACS URL.
            auth.processResponse();
            ServletOutputStream out = response.getOutputStream();
            out.println("<html><head><title>SymmetricDS Pro SAML Authentication</title></head><body>\n");
            boolean isAuthenticated = auth.isAuthenticated();
            if (!isAuthenticated) {
                out.println("SAML authentication failed<br>");
            }
            List<String> errors = auth.getErrors();
            // Errors are HTML-escaped. The library's last error reason is added only when its
            // debug mode is on.
            if (!errors.isEmpty()) {
                out.println(StringEscapeUtils.escapeHtml4(StringUtils.join(errors, ", ")) + "<br>");
                if (auth.isDebugActive()) {
                    String errorReason = auth.getLastErrorReason();
                    if (errorReason != null && !errorReason.isEmpty()) {
                        out.println(StringEscapeUtils.escapeHtml4(auth.getLastErrorReason()) + "<br>");
                    }
                }
            } else if (isAuthenticated) {
                if (log.isDebugEnabled()) {
                    log.debug("SAML name ID: " + auth.getNameId());
                    log.debug("SAML attributes: " + auth.getAttributes());
                }
                String relayState = request.getParameter("RelayState");
                ISymmetricEngine engine = ServletUtils.findEngine(request, getServletContext());
                if (StringUtils.isNotBlank(relayState) && !relayState.equals(HttpRequestUtils
                        .getSelfRoutedURLNoQuery(JakartaSamlHttpRequest.makeHttpRequest(request)))
                        && engine != null && isUnderBaseUrl(relayState, getBaseUrl(engine))) {
                    HttpSession session = request.getSession();
                    // The identity and attributes go into the session just before the redirect.
                    // These are the values the sso and test endpoints clear on the next login
                    // attempt.
                    session.setAttribute("nameId", auth.getNameId());
                    session.setAttribute("attributeMap", auth.getAttributes());
                    response.sendRedirect(relayState);
                    return;
                }
                // Reached when no redirect applies, as in the test flow, and prints a diagnosis of
                // how the console would treat this name ID.
                out.println("SAML authentication successful<br>");
                out.println("Name ID (username): " + StringEscapeUtils.escapeHtml4(auth.getNameId()) + "<br>");
                if (engine != null) {
                    // Without this extension point, the diagnosis stops after the name ID line.
                    IConsoleUserService consoleUserService = engine.getExtensionService()
                            .getExtensionPoint(IConsoleUserService.class);
                    if (consoleUserService != null) {
                        ConsoleUser user = consoleUserService.findConsoleUser(auth.getNameId());
                        if (user != null) {
                            if (user.isEnabled()) {
                                // An enabled user is reported as SAML-capable only when its
                                // authentication method is exactly "SAML".
                                if ("SAML".equals(user.getAuthenticationMethod())) {
                                    out.println("The console user with this username can login using SAML authentication");
                                } else {
                                    out.println("The console user with this username does not use SAML authentication");
                                }
                            } else {
                                out.println("The console user with this username is not enabled");
                            }
                        } else if (StringUtils.isNotBlank(engine.getParameterService().getString("console.auth.saml.role.group.map"))) {
                            String role = new UserAuthenticationSAML().getRole(engine, auth.getAttributes());
                            if (role != null) {
                                if (consoleUserService.findConsoleRole(role) != null) {
                                    out.println("This username is mapped to the '" + StringEscapeUtils.escapeHtml4(role) + "' role");
                                } else {
                                    out.println("This username is mapped to the '" + StringEscapeUtils.escapeHtml4(role) + "' role, but this role doesn't exist");
                                }
                            } else {
                                out.println("This username does not belong to a specified group");
                                // Printing the escaped attribute map shows which values the group
                                // mapping had to work with.
                                out.println("SAML response attributes: " + StringEscapeUtils.escapeHtml4(String.valueOf(auth.getAttributes())));
                            }
                        } else {
                            out.println("Could not find a console user with this username");
                        }
                    }
                }
            }
            // Closes the page after both the failure and success paths. It is skipped only when
            // redirecting or after an exception.
            out.println("</body></html>");
        } catch (IOException e) {
            log.error("Failed to write to servlet response", e);
        } catch (Exception e) {
            // Failures from processResponse or the diagnostics are logged, possibly after part of
            // the page was already written.
            log.error("Failed to handle SAML response", e);
        }
    }

}
