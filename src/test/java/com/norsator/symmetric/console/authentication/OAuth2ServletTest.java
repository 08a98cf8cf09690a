package com.norsator.symmetric.console.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The OpenID Connect callback (J6) against a token endpoint on this machine.
 */
class OAuth2ServletTest {

    @Test
    void callbackWithoutCodeSendsItsFallbackAndRedirectsUnderTheContextPath() throws Exception {
        AtomicReference<String> tokenRequest = new AtomicReference<>();
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"preferred_username\":\"alice\",\"roles\":[\"ADMIN\"]}".getBytes(StandardCharsets.UTF_8));
        provider.createContext("/token", exchange -> {
            tokenRequest.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("{\"id_token\":\"h." + claims + ".s\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provider.start();
        ServerSymmetricEngine engine = null;
        try {
            Properties properties = new Properties();
            properties.setProperty("engine.name", "oauth");
            properties.setProperty("group.id", "corp");
            properties.setProperty("external.id", "000");
            properties.setProperty("sync.url", "http://localhost:31415/sync/oauth");
            properties.setProperty("db.driver", "org.h2.Driver");
            properties.setProperty("db.url", "jdbc:h2:mem:oauth");
            properties.setProperty("db.user", "sa");
            properties.setProperty("db.password", "");
            properties.setProperty("console.auth.oauth2.token.endpoint",
                    "http://localhost:" + provider.getAddress().getPort() + "/token");
            properties.setProperty("console.auth.oauth2.client.id", "console");
            engine = new ServerSymmetricEngine(properties);
            SymmetricEngineHolder holder = new SymmetricEngineHolder();
            holder.getEngines().put("oauth", engine);
            MockServletContext context = new MockServletContext();
            context.setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, holder);
            OAuth2Servlet servlet = new OAuth2Servlet();
            servlet.init(new MockServletConfig(context));

            MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/console/openid/oauth/sso");
            request.setContextPath("/console");
            request.setServletPath("/openid");
            request.setPathInfo("/oauth/sso");
            MockHttpServletResponse response = new MockHttpServletResponse();
            servlet.service(request, response);

            assertTrue(tokenRequest.get().contains("code=null"), tokenRequest.get());
            assertEquals("/console/app", response.getRedirectedUrl());
            assertEquals("alice", request.getSession().getAttribute("username"));
        } finally {
            provider.stop(0);
            if (engine != null) {
                engine.stop();
            }
        }
    }
}
