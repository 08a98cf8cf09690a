/*
 * Exercises the SAML service-provider endpoints of the web start for an identity provider at
 * localhost port 1, where nothing answers. The engine's own SAML certificate is saved as the
 * provider's certificate, so acs builds the provider's Response here and signs it with that
 * certificate's key. configureEngine builds the engine once for the class and registers it under
 * "saml" in the servlet context's engine holder; stopEngine removes and stops it. call replays a
 * mock request over real HTTP as a form body without following redirects, so tests read the
 * Location header. One test hands the request straight to the registered servlet to read the
 * session it fills.
 */
package com.norsator.symmetric.console.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationSAML;
import com.onelogin.saml2.util.Util;
import com.vaadin.flow.server.VaadinSession;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;

/**
 * The SAML service provider endpoints on the web start, for an engine whose identity
 * provider is configured but not running; its answers are made and signed here.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SamlServletTest {

    @LocalServerPort
    int port;

    @Autowired
    WebApplicationContext web;

    @Autowired
    ServletRegistrationBean<SamlServlet> samlServlet;

    /**
     * One engine shared by every test in the class.
     */
    ServerSymmetricEngine engine;

    SymmetricEngineHolder holder;

    @BeforeAll
    void configureEngine(@TempDir Path dir) throws Exception {
        Properties properties = H2Engines.properties("saml", "corp", "000", "saml");
        // Metadata and ACS URLs asserted below are built from localhost and this port, under
        // "/saml/saml/".
        properties.setProperty("sync.url", "http://localhost:" + port + "/sync/saml");
        properties.setProperty("db.url", "jdbc:h2:mem:saml");
        // Entity id and SSO URL on port 1; tests only read the redirect to the SSO URL and never
        // contact it.
        properties.setProperty("console.auth.saml.idp.entityid", "http://localhost:1/idp");
        properties.setProperty("console.auth.saml.idp.sso.service.url", "http://localhost:1/idp/sso");
        // Maps the group "ops" to the ADMIN role.
        properties.setProperty("console.auth.saml.role.group.map", "ops==ADMIN");
        engine = new ServerSymmetricEngine(properties);
        engine.setup();
        // Installs a SAML certificate for host "localhost", which acs later reads back together
        // with its private key.
        engine.getSecurityService().installDefaultSamlSslCert("localhost", 30);
        Path idpCert = dir.resolve("idp.pem");
        // The certificate is written as PEM; the MIME encoder breaks the Base64 into lines as PEM
        // expects.
        Files.writeString(idpCert, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                engine.getSecurityService().getCurrentSamlSslCert().getEncoded()) + "\n-----END CERTIFICATE-----\n");
        // The saved parameter is the file path, so the engine trusts as the provider's any answer
        // signed with its own SAML key.
        engine.getParameterService().saveParameter("console.auth.saml.idp.cert", idpCert.toString(), "test");
        holder = (SymmetricEngineHolder) web.getServletContext().getAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE);
        holder.getEngines().put("saml", engine);
    }

    @AfterAll
    void stopEngine() {
        holder.getEngines().remove("saml");
        engine.stop();
    }

    /**
     * A request to the web start, which follows no redirect.
     */
    private HttpResponse<String> call(String method, String endpoint) throws Exception {
        // The mock request only collects method, URI and parameters; the send itself goes over
        // HTTP.
        return call(request(method, endpoint));
    }

    /**
     * Each parameter's first value is URL-encoded into a form body, empty for a bare GET; the
     * default HttpClient follows no redirect, so 302 answers reach the caller.
     */
    private HttpResponse<String> call(MockHttpServletRequest request) throws Exception {
        StringBuilder form = new StringBuilder();
        request.getParameterMap().forEach((name, values) -> form.append(form.length() > 0 ? "&" : "").append(name)
                .append('=').append(URLEncoder.encode(values[0], StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + request.getRequestURI()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(request.getMethod(), HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The servlet path "/saml" and path info "/saml/<endpoint>" are set by hand since a mock
     * request does not split its URI; the server port matters when the request goes straight to
     * the servlet.
     */
    private MockHttpServletRequest request(String method, String endpoint) {
        MockHttpServletRequest request = new MockHttpServletRequest(web.getServletContext(), method, "/saml/saml/" + endpoint);
        request.setServerPort(port);
        request.setServletPath("/saml");
        request.setPathInfo("/saml/" + endpoint);
        return request;
    }

    /**
     * The identity provider's answer for alice in the "ops" group, signed with the key of the
     * certificate that the engine trusts for the provider.
     */
    private MockHttpServletRequest acs(String relayState) throws Exception {
        // Instants truncated to whole seconds; the answer and its bearer confirmation expire 600
        // seconds after issue.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String later = Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.SECONDS).toString();
        // Destination and Recipient must equal this ACS URL, and the Audience is the metadata URL,
        // which the metadata test shows is the service provider's entity id.
        String acs = "http://localhost:" + port + "/saml/saml/acs";
        Document response = Util.loadXML("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
                + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r1\" Version=\"2.0\" IssueInstant=\"" + now
                + "\" Destination=\"" + acs + "\"><saml:Issuer>http://localhost:1/idp</saml:Issuer><samlp:Status>"
                + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>http://localhost:1/idp"
                + "</saml:Issuer><saml:Subject><saml:NameID>alice</saml:NameID><saml:SubjectConfirmation "
                + "Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + later
                + "\" Recipient=\"" + acs + "\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotOnOrAfter=\""
                + later + "\"><saml:AudienceRestriction><saml:Audience>http://localhost:" + port + "/saml/saml/metadata</saml:Audience>"
                + "</saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext>"
                + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"
                + "</saml:AuthnContext></saml:AuthnStatement><saml:AttributeStatement><saml:Attribute Name=\"group\">"
                + "<saml:AttributeValue>ops</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion>"
                + "</samlp:Response>");
        // Private key stored under alias "saml" with password "changeit", the key of the
        // certificate saved as the provider's, so the signature verifies.
        PrivateKey key = (PrivateKey) engine.getSecurityService().getKeyStore().getKey("saml", "changeit".toCharArray());
        // Signs the whole Response with RSA-SHA256, using the same certificate the engine reads as
        // the provider's.
        String signed = Util.addSign(response, key, engine.getSecurityService().getCurrentSamlSslCert(),
                "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        MockHttpServletRequest request = request("POST", "acs");
        // The signed XML goes as standard Base64 in the SAMLResponse form field, as in the
        // HTTP-POST binding.
        request.setParameter("SAMLResponse", Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8)));
        // Without a RelayState the answer takes the test-login path.
        if (relayState != null) {
            request.setParameter("RelayState", relayState);
        }
        return request;
    }

    /**
     * The test login leaves the console out of the RelayState, so the provider's answer shows the
     * diagnostic page with the role that the user's group maps to.
     */
    @Test
    void testLoginShowsWhichRoleTheUsersGroupMapsTo() throws Exception {
        // The test endpoint redirects to the provider's SSO URL with a SAMLRequest, and no
        // RelayState holding an http URL follows.
        String location = call("GET", "test").headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("http://localhost:1/idp/sso?SAMLRequest="), location);
        assertFalse(location.contains("RelayState=http"), location);
        // Posted without RelayState, the answer yields a diagnostic page naming the user and the
        // role its "ops" group maps to.
        String page = call(acs(null)).body();
        assertTrue(page.contains("SAML authentication successful<br>") && page.contains("Name ID (username): alice<br>")
                && page.contains("This username is mapped to the 'ADMIN' role"), page);
    }

    /**
     * A login that returns to the console keeps the name and attributes in the session, where the
     * login check finds the user's state and group role. The session is the servlet's
     * own, so the answer goes straight to the servlet that the web start registered.
     */
    @Test
    void consoleLoginChecksTheUserAndMapsItsGroupToTheRole() throws Exception {
        // RelayState is the console URL, to which the servlet redirects after accepting the
        // answer.
        MockHttpServletRequest request = acs("http://localhost:" + port + "/app/");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Served directly so that request.getSession() is the session holding nameId and
        // attributeMap.
        samlServlet.getServlet().service(request, response);
        assertEquals("http://localhost:" + port + "/app/", response.getRedirectedUrl());
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        // The user id is the NameID the servlet stored, "alice".
        user.setUserId((String) request.getSession().getAttribute("nameId"));
        user.setEnabled(true);
        users.save(user);
        UserAuthenticationSAML authentication = new UserAuthenticationSAML();
        MockVaadin.setup();
        try {
            // Only the attribute map is copied to the Vaadin session; getRole maps its "ops" group
            // to ADMIN.
            VaadinSession.getCurrent().getSession().setAttribute("attributeMap", request.getSession().getAttribute("attributeMap"));
            assertEquals("ADMIN", authentication.getRole(engine));
            assertEquals(AuthenticationStatus.VALID, authentication.authenticate("alice", null, engine));
            // Disabling the stored user turns the result into DISABLED, so authenticate reads the
            // saved user state.
            user.setEnabled(false);
            users.save(user);
            assertEquals(AuthenticationStatus.DISABLED, authentication.authenticate("alice", null, engine));
        } finally {
            MockVaadin.tearDown();
            // Deleted in finally so other tests start without a stored "alice".
            users.delete(user);
        }
    }

    @Test
    void metadataDescribesTheServiceProvider() throws Exception {
        String metadata = call("GET", "metadata").body();
        // The entity id is the metadata endpoint's own URL, the same value acs puts in the
        // Audience.
        assertTrue(metadata.contains("entityID=\"http://localhost:" + port + "/saml/saml/metadata\""), metadata);
        assertTrue(metadata.contains("Location=\"http://localhost:" + port + "/saml/saml/acs\""), metadata);
    }

    @Test
    void ssoSendsASignedRequestToTheIdentityProviderWithTheConsoleAsRelayState() throws Exception {
        String location = call("GET", "sso").headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("http://localhost:1/idp/sso?SAMLRequest="), location);
        // The console URL is encoded as RelayState between other parameters, and a Signature
        // parameter shows the request is signed for the redirect binding.
        assertTrue(location.contains("&RelayState=http%3A%2F%2Flocalhost%3A" + port + "%2Fapp%2F&"), location);
        assertTrue(location.contains("&Signature="), location);
    }

    @Test
    void acsWithoutAnAnswerReportsTheFailure() throws Exception {
        // A POST with no SAMLResponse still answers 200 and reports the failure in the page.
        HttpResponse<String> response = call("POST", "acs");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("SAML authentication failed"), response.body());
    }
}
