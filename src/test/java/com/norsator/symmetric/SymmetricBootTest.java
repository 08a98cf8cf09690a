/*
 * Starts the whole Spring Boot application on a real embedded server and checks it from outside
 * and inside. Two tests send HTTP requests to the random port: one checks the root redirect, and
 * one polls the app page until the frontend is served. The other two inspect the servlet context,
 * checking its named servlet and filter registrations, that exactly one Vaadin servlet exists, and
 * the engine holder's state on a first run.
 */
package com.norsator.symmetric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.server.VaadinServlet;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.context.WebApplicationContext;

/**
 * RANDOM_PORT starts the embedded server on a free port and injects that port into the field
 * below.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class SymmetricBootTest {

    @LocalServerPort
    int port;

    @Autowired
    WebApplicationContext context;

    @Test
    void rootRedirectsToApp() throws Exception {
        // The default HttpClient does not follow redirects, so the 302 response itself reaches the
        // assertions.
        HttpResponse<Void> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(302, response.statusCode());
        // Only the path of the Location header is compared, so an absolute URL with any host or
        // port still passes; a missing header throws.
        assertEquals("/app/", URI.create(response.headers().firstValue("Location").orElseThrow()).getPath());
    }

    /**
     * Uses a fresh client on each call and reads the body as a string so the markers can be
     * searched for.
     */
    private HttpResponse<String> getApp() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/app/")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void appPageCarriesTheShellsFavIconThemeAndPush() throws Exception {
        // On a first start the dev server installs the frontend first and answers with a waiting
        // page until it is ready.
        HttpResponse<String> response = getApp();
        // Polls for up to 300,000 ms, which is five minutes, once a second.
        long end = System.currentTimeMillis() + 300000;
        // The loop ends when the theme marker appears or time runs out; in the second case the
        // assertions below report the failure.
        while (!response.body().contains("Theme \"symmetric\"") && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            response = getApp();
        }
        assertEquals(200, response.statusCode());
        // The match is on the exact tag text, so a change in attribute order or spacing fails this
        // check.
        assertTrue(response.body().contains("<link href=\"/icons/favicon.ico\" rel=\"shortcut icon\" sizes=\"32x32\">"));
        assertTrue(response.body().contains("Theme \"symmetric\""));
        assertTrue(response.body().contains("push/vaadinPush.js"));
    }

    @Test
    void startsEveryRegistrationAndOneVaadinServlet() throws Exception {
        ServletContext servletContext = context.getServletContext();
        // Each name is passed as the assertion message, so a failure shows which registration is
        // missing.
        for (String name : new String[] { "symmetricServlet", "appServlet", "samlServlet", "oAuth2Servlet" }) {
            assertNotNull(servletContext.getServletRegistration(name), name);
        }
        assertNotNull(servletContext.getFilterRegistration("restApiKeyFilter"));
        assertEquals("true", servletContext.getInitParameter("multiServerMode"));
        // Registrations whose class cannot be loaded count as not Vaadin, so they cannot affect
        // the count.
        List<ServletRegistration> vaadinServlets = servletContext.getServletRegistrations().values().stream()
                .filter(r -> isVaadinServlet(r.getClassName())).collect(Collectors.toList());
        assertEquals(1, vaadinServlets.size());
        assertEquals("appServlet", vaadinServlets.get(0).getName());
        assertTrue(vaadinServlets.get(0).getMappings().contains("/app/*"));
    }

    @Test
    void firstRunHasNoEnginesConfigured() {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        assertNotNull(holder);
        assertTrue(holder.isMultiServerMode());
        assertFalse(holder.areEnginesConfigured());
    }

    private static boolean isVaadinServlet(String className) {
        try {
            // Class.forName loads and initializes the named class; only ClassNotFoundException is
            // turned into false.
            return VaadinServlet.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
