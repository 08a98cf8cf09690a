package com.norsator.symmetric.console.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The SAML service provider endpoints (J1, J3, J4) of an engine whose identity provider is
 * configured but not running.
 */
class SamlServletTest {

    static ServerSymmetricEngine engine;

    static SamlServlet servlet;

    static MockServletContext context = new MockServletContext();

    @BeforeAll
    static void configureEngine(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "saml");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/saml");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:saml");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("console.auth.saml.idp.entityid", "http://localhost:1/idp");
        properties.setProperty("console.auth.saml.idp.sso.service.url", "http://localhost:1/idp/sso");
        engine = new ServerSymmetricEngine(properties);
        engine.setup();
        engine.getSecurityService().installDefaultSamlSslCert("localhost", 30);
        Path idpCert = dir.resolve("idp.pem");
        Files.writeString(idpCert, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                engine.getSecurityService().getCurrentSamlSslCert().getEncoded()) + "\n-----END CERTIFICATE-----\n");
        engine.getParameterService().saveParameter("console.auth.saml.idp.cert", idpCert.toString(), "test");
        SymmetricEngineHolder holder = new SymmetricEngineHolder();
        holder.getEngines().put("saml", engine);
        context.setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, holder);
        servlet = new SamlServlet();
        servlet.init(new MockServletConfig(context));
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    private MockHttpServletResponse call(String method, String endpoint) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(context, method, "/saml/saml/" + endpoint);
        request.setServletPath("/saml");
        request.setPathInfo("/saml/" + endpoint);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    @Test
    void metadataDescribesTheServiceProvider() throws Exception {
        String metadata = call("GET", "metadata").getContentAsString();
        assertTrue(metadata.contains("entityID=\"http://localhost:31415/saml/saml/metadata\""), metadata);
        assertTrue(metadata.contains("Location=\"http://localhost:31415/saml/saml/acs\""), metadata);
    }

    @Test
    void ssoSendsASignedRequestToTheIdentityProviderWithTheConsoleAsRelayState() throws Exception {
        String location = call("GET", "sso").getRedirectedUrl();
        assertTrue(location.startsWith("http://localhost:1/idp/sso?SAMLRequest="), location);
        assertTrue(location.contains("&RelayState=http%3A%2F%2Flocalhost%3A31415%2Fapp%2F&"), location);
        assertTrue(location.contains("&Signature="), location);
    }

    @Test
    void acsWithoutAnAnswerReportsTheFailure() throws Exception {
        MockHttpServletResponse response = call("POST", "acs");
        assertEquals(200, response.getStatus());
        assertTrue(response.getContentAsString().contains("SAML authentication failed"), response.getContentAsString());
    }
}
