/*
 * Starts the application on a random port and sends plain GET requests to an engine API path, with
 * or without an X-REST-API-KEY header. The filter answers 659 when the key is missing or unknown,
 * and lets a key from rest.properties through.
 */
package com.norsator.symmetric.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The filter reads its keys from rest.properties on the test class path, which holds the hash of
 * "rest-test-key" with read-write access.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class RestApiKeyFilterTest {

    @LocalServerPort
    int port;

    @Test
    void refusesEngineCallWithoutKnownKey() throws Exception {
        // The status 659 marks a refusal; a request with no header and one with an unknown key are
        // both refused.
        assertEquals(659, get("/api/engine/x/channel", null));
        assertEquals(659, get("/api/engine/x/channel", "unknown-key"));
    }

    @Test
    void passesEngineCallWithKeyFromRestProperties() throws Exception {
        // Any status but 659 counts as passing the filter, so whatever the endpoint itself answers
        // does not matter here.
        assertNotEquals(659, get("/api/engine/x/channel", "rest-test-key"));
    }

    /**
     * The header is added only when a key is given. The body is discarded and only the status code
     * is returned.
     */
    private int get(String path, String apiKey) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (apiKey != null) {
            request.header("X-REST-API-KEY", apiKey);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

}
