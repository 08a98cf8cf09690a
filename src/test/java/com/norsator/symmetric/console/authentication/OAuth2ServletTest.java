/*
 * Drives the OpenID Connect callback servlet that the Spring Boot web start registers, with a JDK
 * HttpServer on a free localhost port serving the provider's token and key-set endpoints. callback
 * builds an H2 engine pointed at that server and registers it under "oauth" in the servlet
 * context's engine holder. It then hands one mock request straight to the servlet and runs a test
 * body while the engine and provider are still live, stopping both afterwards. sso reaches the
 * same servlet over the real HTTP port, planting the expected state in the Tomcat session between
 * its two requests.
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
import com.norsator.symmetric.console.service.impl.UserAuthenticationOAUTH2;
import com.sun.net.httpserver.HttpServer;
import com.vaadin.flow.server.VaadinSession;

import jakarta.servlet.http.HttpSession;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.catalina.Context;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;

/**
 * The OpenID Connect callback of the web start against a token endpoint on this machine, and
 * the login check of its id_token against the provider's key set. The session attributes are
 * read from a callback handed straight to the servlet that the web start registered.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class OAuth2ServletTest {

    /**
     * Port that RANDOM_PORT gave the embedded server; sso builds its URLs from it.
     */
    @LocalServerPort
    int port;

    /**
     * Its servlet context holds the engine holder, and sso casts it to reach the embedded Tomcat.
     */
    @Autowired
    WebApplicationContext web;

    /**
     * Gives the test the registered servlet instance, so callback can call it directly and read
     * the mock request's session afterwards.
     */
    @Autowired
    ServletRegistrationBean<OAuth2Servlet> oAuth2Servlet;

    /**
     * URL-safe Base64 without padding, the encoding used for JWT segments and JWK numbers.
     */
    private static final Base64.Encoder URL = Base64.getUrlEncoder().withoutPadding();

    /**
     * Runs the callback of an engine whose provider answers the token request with idToken, and
     * returns the HTTP session it fills.
     */
    private HttpSession callback(String idToken, String jwks, String roleClaim, AtomicReference<String> tokenRequest,
            TestBody body) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Keeps the form body of the latest token request, so a later exchange overwrites an
        // earlier one; tests read it to see which code and redirect_uri the servlet sent.
        provider.createContext("/token", exchange -> {
            tokenRequest.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, "{\"id_token\":\"" + idToken + "\"}");
        });
        // The key set is served as given; tests that do no signature check pass "{}".
        provider.createContext("/jwks", exchange -> respond(exchange, jwks));
        provider.start();
        ServerSymmetricEngine engine = null;
        try {
            Properties properties = H2Engines.properties("oauth", "corp", "000", "oauth");
            // The redirect_uri the servlet sends is built from this host and port plus
            // /openid/oauth/sso, so "/sync/oauth" does not appear in it, as the first test
            // asserts.
            properties.setProperty("sync.url", "http://sync.localhost:31415/sync/oauth");
            properties.setProperty("db.url", "jdbc:h2:mem:oauth");
            // Token, key-set and authorization endpoints all point at the local provider; issuer
            // and client id must equal the iss and aud that the signed-token test puts in its
            // claims.
            String base = "http://localhost:" + provider.getAddress().getPort();
            properties.setProperty("console.auth.oauth2.token.endpoint", base + "/token");
            properties.setProperty("console.auth.oauth2.discovery.jwks.uri", base + "/jwks");
            properties.setProperty("console.auth.oauth2.authorization.endpoint", base + "/auth");
            properties.setProperty("console.auth.oauth2.issuer", "https://idp.example");
            properties.setProperty("console.auth.oauth2.client.id", "console");
            properties.setProperty("console.auth.oauth2.client.secret", "s");
            // Empty in the first two tests and "groups" in the third; with the map "ops==ADMIN" a
            // value "ops" in that claim gives the ADMIN role.
            properties.setProperty("console.auth.oauth2.role.claim.attribute", roleClaim);
            properties.setProperty("console.auth.oauth2.role.map", "ops==ADMIN");
            engine = new ServerSymmetricEngine(properties);
            // The key "oauth" matches the first path segment of "/oauth/sso"; it is removed in
            // finally so no later test finds this engine.
            holder().getEngines().put("oauth", engine);

            // A mock request does not split its URI, so context path, servlet path and path info
            // are set one by one; the redirect is expected under the context path, "/console/app".
            MockHttpServletRequest request = new MockHttpServletRequest(web.getServletContext(), "GET", "/console/openid/oauth/sso");
            request.setContextPath("/console");
            request.setServletPath("/openid");
            request.setPathInfo("/oauth/sso");
            // Session and parameter state are both "st" so the state check passes; no code
            // parameter is set, so the token request carries "code=null".
            request.getSession().setAttribute("state", "st");
            request.setParameter("state", "st");
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Called directly rather than over HTTP so the session it fills is the mock request's
            // own and can be returned.
            oAuth2Servlet.getServlet().service(request, response);
            assertEquals("/console/app", response.getRedirectedUrl());
            // The body runs before finally, so its sso calls still reach a running provider and a
            // registered engine.
            body.run(engine, request.getSession());
            return request.getSession();
        } finally {
            // Zero means stop without waiting for open exchanges.
            provider.stop(0);
            holder().getEngines().remove("oauth");
            if (engine != null) {
                engine.stop();
            }
        }
    }

    /**
     * Sends query to the web start's callback in a session whose login stored the state "st", as
     * the login button does before it sends the browser to the provider.
     */
    private HttpResponse<Void> sso(String query) throws Exception {
        // The cookie manager keeps the session cookie of the first request, so the second request
        // runs in the same server-side session.
        CookieManager cookies = new CookieManager();
        HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
        String sso = "http://localhost:" + port + "/openid/oauth/sso";
        // This first request only opens a session; its answer is discarded.
        client.send(HttpRequest.newBuilder(URI.create(sso)).build(), HttpResponse.BodyHandlers.discarding());
        // Takes the first child of the Tomcat host as the application's context and finds the
        // session by the first stored cookie's value.
        Context context = (Context) ((TomcatWebServer) ((ServletWebServerApplicationContext) web).getWebServer()).getTomcat().getHost().findChildren()[0];
        // Stores the state straight in the server-side session, where the login would have put it.
        context.getManager().findSession(cookies.getCookieStore().getCookies().get(0).getValue()).getSession().setAttribute("state", "st");
        // Bodies are discarded; callers check only status and headers.
        return client.send(HttpRequest.newBuilder(URI.create(sso + "?" + query)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * The holder is shared through a servlet context attribute, so an engine put in it here is one
     * the web start's servlets can find.
     */
    private SymmetricEngineHolder holder() {
        return (SymmetricEngineHolder) web.getServletContext().getAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE);
    }

    /**
     * Lets a test run its checks while callback's engine and provider are still up; it may throw
     * so assertions and HTTP calls need no wrapping.
     */
    interface TestBody {
        void run(ServerSymmetricEngine engine, HttpSession session) throws Exception;
    }

    /**
     * The length sent is the UTF-8 byte count, not the character count, so the body matches its
     * header.
     */
    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String text) throws java.io.IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The provider's redirect to the web start trades the code for the token and sends the browser
     * on to the console; without a code the fallback "null" is sent. A callback whose state is not
     * the one that the session's login stored trades nothing.
     */
    @Test
    void callbackTradesTheCodeAndRedirectsUnderTheContextPath() throws Exception {
        AtomicReference<String> tokenRequest = new AtomicReference<>();
        // The token is "h.<claims>.s"; only its middle segment holds JSON, and with no role claim
        // and key set "{}" the session still ends up with username "alice".
        String claims = URL.encodeToString("{\"preferred_username\":\"alice\",\"roles\":[\"ADMIN\"]}".getBytes(StandardCharsets.UTF_8));
        HttpSession session = callback("h." + claims + ".s", "{}", "", tokenRequest, (engine, s) -> {
            // The direct call sent no code, so the code field of the form is the text "null".
            assertTrue(tokenRequest.get().contains("code=null"), tokenRequest.get());
            assertTrue(tokenRequest.get().contains("redirect_uri=http%3A%2F%2Fsync.localhost%3A31415%2Fopenid%2Foauth%2Fsso"), tokenRequest.get());
            // A state that differs from the stored "st" gets a 200 answer, and the last token
            // request is still the direct call's, without "code=other".
            assertEquals(200, sso("code=other&state=other").statusCode());
            assertFalse(tokenRequest.get().contains("code=other"), tokenRequest.get());
            // A matching state trades "c0de" at the token endpoint and answers 302 to a Location
            // ending in "/app".
            HttpResponse<Void> response = sso("code=c0de&state=st");
            assertEquals(302, response.statusCode());
            assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/app"));
            assertTrue(tokenRequest.get().contains("code=c0de"), tokenRequest.get());
        });
        // Read after finally, so the returned session outlives the engine.
        assertEquals("alice", session.getAttribute("username"));
    }

    /** A code with a plus sign is traded as the provider sent it, not decoded once more. */
    @Test
    void codeWithAPlusSignIsTradedUnchanged() throws Exception {
        AtomicReference<String> tokenRequest = new AtomicReference<>();
        String claims = URL.encodeToString("{\"preferred_username\":\"alice\"}".getBytes(StandardCharsets.UTF_8));
        callback("h." + claims + ".s", "{}", "", tokenRequest, (engine, s) -> {
            // The query carries "a%2Bb", which is "a+b" once decoded; the token request must carry
            // it encoded once more as "a%2Bb", where a second decoding would have turned the plus
            // into a space.
            sso("code=a%2Bb&state=st");
            assertTrue(tokenRequest.get().contains("code=a%2Bb"), tokenRequest.get());
        });
    }

    /**
     * The provider signs the id_token with its key; the login check fetches the key set, checks
     * signature, issuer, audience and expiry, and the configured "groups" claim maps to the role.
     */
    @Test
    void signedTokenIsAcceptedAndItsConfiguredRoleClaimMapsTheRole() throws Exception {
        // A new RSA key pair each run, of the provider's default size.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        // One RSA key with kid "k1"; modulus and exponent are the big-endian bytes of the public
        // key, Base64url-encoded.
        String jwks = "{\"keys\":[{\"kid\":\"k1\",\"kty\":\"RSA\",\"n\":\"" + URL.encodeToString(publicKey.getModulus().toByteArray())
                + "\",\"e\":\"" + URL.encodeToString(publicKey.getPublicExponent().toByteArray()) + "\"}]}";
        // Header names RS256 and kid "k1" so the check picks that key; claims carry the configured
        // issuer and audience, an expiry 600 seconds from now, and groups "staff" and "ops".
        String signingInput = URL.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + URL.encodeToString(("{\"preferred_username\":\"alice\",\"iss\":\"https://idp.example\",\"aud\":\"console\","
                        + "\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + ",\"groups\":[\"staff\",\"ops\"]}")
                        .getBytes(StandardCharsets.UTF_8));
        // SHA256withRSA over the ASCII signing input yields the RS256 signature that forms the
        // token's third segment.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(pair.getPrivate());
        rsa.update(signingInput.getBytes(StandardCharsets.UTF_8));
        String token = signingInput + "." + URL.encodeToString(rsa.sign());

        // Role claim "groups": "ops" maps to ADMIN and "staff" has no entry in the map.
        callback(token, jwks, "groups", new AtomicReference<>(), (engine, httpSession) -> {
            // The check needs a stored, enabled console user "alice", so one is saved once the
            // engine is set up.
            engine.setup();
            ConsoleUser user = new ConsoleUser();
            user.setUserId("alice");
            user.setEnabled(true);
            IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
            users.save(user);
            // MockVaadin supplies a current VaadinSession; the servlet's session attributes, the
            // id_token among them, are copied into it for the authentication to read.
            MockVaadin.setup();
            try {
                for (String name : Collections.list(httpSession.getAttributeNames())) {
                    VaadinSession.getCurrent().getSession().setAttribute(name, httpSession.getAttribute(name));
                }
                // A null password still gives VALID, since the result rests on the stored
                // id_token.
                UserAuthenticationOAUTH2 authentication = new UserAuthenticationOAUTH2();
                assertEquals(AuthenticationStatus.VALID, authentication.authenticate("alice", null, engine));
                assertEquals("ADMIN", authentication.getRole(engine));
                // Replacing the last four characters of the signature segment changes the
                // signature, and the result turns INVALID, so the signature is checked against the
                // key set.
                VaadinSession.getCurrent().getSession().setAttribute("id_token", token.substring(0, token.length() - 4) + "AAAA");
                assertEquals(AuthenticationStatus.INVALID, authentication.authenticate("alice", null, engine));
            } finally {
                // Torn down in finally so the mocked Vaadin environment does not reach later
                // tests.
                MockVaadin.tearDown();
            }
        });
    }
}
