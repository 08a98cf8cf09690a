package com.norsator.symmetric.console.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.impl.NodeService;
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
        engine = start("ws", "server", "ws1");
    }

    private ClientSymmetricEngine start(String name, String group, String externalId) {
        Properties props = new Properties();
        props.setProperty("engine.name", name);
        props.setProperty("db.driver", "org.h2.Driver");
        props.setProperty("db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        props.setProperty("db.user", "sa");
        props.setProperty("db.password", "");
        props.setProperty("group.id", group);
        props.setProperty("external.id", externalId);
        props.setProperty("sync.url", "http://localhost:" + port + "/sync/" + name);
        ClientSymmetricEngine started = new ClientSymmetricEngine(props, true);
        started.start();
        return started;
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

    /**
     * A second engine connects to this one's /control as a peer node and sends several commands at
     * once over its one session; each reply reaches its own handler (J11, J12).
     */
    @Test
    void aPeerEngineSendsCommandsAtOnceAndEachReplyComesBack() throws Exception {
        ClientSymmetricEngine client = start("wsclient", "client", "c1");
        try {
            Node server = new Node(engine.getNodeId(), "server");
            server.setSyncUrl(engine.getSyncUrl());
            server.setSymmetricVersion("3.16.5");
            server.setDeploymentType("professional");
            ((NodeService) client.getNodeService()).save(server);
            client.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("client", "server"));
            ((NodeService) engine.getNodeService()).save(client.getNodeService().findIdentity());
            ((NodeService) engine.getNodeService()).save(client.getNodeService().findNodeSecurity(client.getNodeId()));

            IRemoteStatusService remote = client.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
            List<CompletableFuture<String>> replies = new ArrayList<>();
            for (String command : new String[] { "ping", "ayt", "sql select 6*7 as answer", "ping" }) {
                CompletableFuture<String> reply = new CompletableFuture<>();
                replies.add(reply);
                remote.sendMessage(engine.getNodeId(), command, new IMessageHandler() {
                    public void onMessage(String message) {
                        reply.complete(message);
                    }

                    public void onError(Exception ex) {
                        reply.completeExceptionally(ex);
                    }
                });
            }
            assertEquals("pong from ws1", replies.get(0).get(20, TimeUnit.SECONDS));
            assertTrue(replies.get(1).get(20, TimeUnit.SECONDS).length() > 0);
            assertTrue(replies.get(2).get(20, TimeUnit.SECONDS).contains("42"), replies.get(2).get());
            assertEquals("pong from ws1", replies.get(3).get(20, TimeUnit.SECONDS));
            assertEquals(1, remote.getSessions().size());
        } finally {
            client.uninstall();
        }
    }
}
