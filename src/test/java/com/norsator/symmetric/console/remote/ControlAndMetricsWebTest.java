package com.norsator.symmetric.console.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The web start serves the Prometheus scrape and the remote status WebSocket, where a node that
 * gives its node password gets replies to its commands.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ControlAndMetricsWebTest {

    @LocalServerPort
    int port;

    ClientSymmetricEngine engine;

    @BeforeAll
    void startEngine() {
        Properties props = new Properties();
        props.setProperty("engine.name", "ws");
        props.setProperty("db.driver", "org.h2.Driver");
        props.setProperty("db.url", "jdbc:h2:mem:ws;DB_CLOSE_DELAY=-1");
        props.setProperty("db.user", "sa");
        props.setProperty("db.password", "");
        props.setProperty("group.id", "server");
        props.setProperty("external.id", "ws1");
        props.setProperty("sync.url", "http://localhost:" + port + "/sync/ws");
        engine = new ClientSymmetricEngine(props, true);
        engine.start();
    }

    @AfterAll
    void stopEngine() {
        engine.uninstall();
    }

    @Test
    void metricsAnswersWithPrometheusText() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(response.body().contains("jvm_memory_used_bytes"), response.body());
    }

    @Test
    void aNodeWithItsPasswordGetsAnswersOnTheControlSocket() throws Exception {
        String nodeId = engine.getNodeId();
        String password = engine.getNodeService().findNodeSecurity(nodeId).getNodePassword();
        CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                reply.complete(message.getPayload());
            }
        }, "ws://localhost:" + port + "/control?sourceNodeId=" + nodeId + "&targetNodeId=" + nodeId
                + "&securityToken=" + password).get(10, TimeUnit.SECONDS);
        session.sendMessage(new TextMessage("{\"id\":\"m1\",\"dir\":\"REQUEST\",\"payload\":\"ping\"}"));
        JsonObject json = JsonParser.parseString(reply.get(10, TimeUnit.SECONDS)).getAsJsonObject();
        assertEquals("m1", json.get("id").getAsString());
        assertEquals("RESPONSE", json.get("dir").getAsString());
        assertEquals("pong from " + nodeId, json.get("payload").getAsString());
        session.close();
    }

    @Test
    void aWrongPasswordClosesTheControlSocket() throws Exception {
        String nodeId = engine.getNodeId();
        CompletableFuture<Boolean> closed = new CompletableFuture<>();
        new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            public void afterConnectionClosed(WebSocketSession s, org.springframework.web.socket.CloseStatus status) {
                closed.complete(true);
            }
        }, "ws://localhost:" + port + "/control?sourceNodeId=" + nodeId + "&targetNodeId=" + nodeId
                + "&securityToken=wrong").get(10, TimeUnit.SECONDS);
        assertTrue(closed.get(10, TimeUnit.SECONDS));
    }
}
