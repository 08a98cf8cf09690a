/*
 * Boots the web application on a random port and starts two H2 engines, "ws" (group server, id
 * ws1) and "wsclient" (group client, id c1), whose sync URLs point at that port. The per-class
 * lifecycle lets the non-static startEngine use the injected port and share both engines across
 * all tests. Tests scrape /metrics over plain HTTP, or open the /control WebSocket themselves.
 * Other tests send commands through an engine's IRemoteStatusService, whose callback completes a
 * CompletableFuture that the test waits on with a timeout. Only the peer-command test carries an
 * @Order, so it runs ahead of the unordered tests.
 */
package com.norsator.symmetric.console.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.impl.BatchStatistics;
import com.norsator.symmetric.console.impl.BatchStatusFetcher;
import com.norsator.symmetric.console.impl.PendingStatusFetcher;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The web start serves the Prometheus scrape and the remote status WebSocket, where a node that
 * gives its node password gets replies to its commands. Two engines behind it talk to each other
 * through their remote status services.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlAndMetricsWebTest {

    /**
     * Injected once the server is listening, which the per-class lifecycle makes available to
     * startEngine.
     */
    @LocalServerPort
    int port;

    ClientSymmetricEngine engine;

    ClientSymmetricEngine client;

    @BeforeAll
    void startEngine() {
        // Started in this order so the server-group engine exists before the client-group engine,
        // and the two are then joined before any test runs.
        engine = start("ws", "server", "ws1");
        client = start("wsclient", "client", "c1");
        H2Engines.join(engine, client);
    }

    @AfterAll
    void stopEngine() {
        // The client engine is uninstalled first, then the server-group engine.
        client.uninstall();
        engine.uninstall();
    }

    private static IRemoteStatusService remote(ClientSymmetricEngine engine) {
        return engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
    }

    /**
     * Adapts the callback API to a future: the first message completes it, an error completes it
     * exceptionally, and any later message is ignored because a CompletableFuture completes only
     * once.
     */
    private static CompletableFuture<String> send(ClientSymmetricEngine from, String to, String command) {
        CompletableFuture<String> reply = new CompletableFuture<>();
        remote(from).sendMessage(to, command, new IMessageHandler() {
            public void onMessage(String message) {
                reply.complete(message);
            }

            public void onError(Exception ex) {
                reply.completeExceptionally(ex);
            }
        });
        return reply;
    }

    private ClientSymmetricEngine start(String name, String group, String externalId) {
        Properties props = H2Engines.properties(name, group, externalId, name);
        // The default sync URL is replaced with one on this test's port so that each engine
        // reaches the other through this web application under /sync/<name>.
        props.setProperty("sync.url", "http://localhost:" + port + "/sync/" + name);
        ClientSymmetricEngine started = new ClientSymmetricEngine(props, true);
        started.start();
        return started;
    }

    @Test
    void metricsAnswersWithPrometheusText() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The scrape must answer 200 with a text/plain content type, and its body must include the
        // JVM memory metric; the body is the failure message.
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(response.body().contains("jvm_memory_used_bytes"), response.body());
    }

    /**
     * Each scrape shows the engine's current throughput: the rows of a batch loaded after one
     * scrape count in the next.
     */
    @Test
    void theNextScrapeCountsTheRowsOfALoadedBatch() throws Exception {
        engine.getSqlTemplate().update("create table metrics_item (id integer primary key)");
        try {
            // Only an increase is asserted, not an exact count of 2, because other tests also load
            // rows into the same engine.
            double before = scrapeCdcRowsIn();
            // Batch 36 from node c1 inserts two rows into metrics_item between the two scrapes.
            engine.getDataLoaderService().loadDataBatch("nodeid,c1\nchannel,default\nbatch,36\ntable,metrics_item\n"
                    + "keys,id\ncolumns,id\ninsert,\"1\"\ninsert,\"2\"\ncommit,36\n");
            double after = scrapeCdcRowsIn();
            assertTrue(after > before, before + " then " + after);
        } finally {
            engine.getSqlTemplate().update("drop table metrics_item");
        }
    }

    private double scrapeCdcRowsIn() throws Exception {
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Matches the sample for the "ws" engine with or without a trailing comma in the labels
        // and captures its value; for example, the line engine_cdc_rows_in{engine="ws",} 12.0
        // yields 12.0.
        Matcher value = Pattern.compile("engine_cdc_rows_in\\{engine=\"ws\",?\\} (\\S+)").matcher(body);
        // A missing sample fails here with the whole scrape as the message, rather than as an
        // exception from group(1).
        assertTrue(value.find(), body);
        return Double.parseDouble(value.group(1));
    }

    @Test
    void aNodeWithItsPasswordGetsAnswersOnTheControlSocket() throws Exception {
        String nodeId = engine.getNodeId();
        // The node's stored password is sent as the securityToken query parameter of the socket
        // URL.
        String password = engine.getNodeService().findNodeSecurity(nodeId).getNodePassword();
        CompletableFuture<String> reply = new CompletableFuture<>();
        // The handler completes the future with the first text message; execute returns a future
        // of the session, which is awaited for at most 10 seconds.
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                reply.complete(message.getPayload());
            }
        }, "ws://localhost:" + port + "/control?sourceNodeId=" + nodeId + "&targetNodeId=" + nodeId
                + "&securityToken=" + password).get(10, TimeUnit.SECONDS);
        // A request envelope with id m1 and payload ping; the reply must echo the same id, have
        // the direction RESPONSE, and carry "pong from " followed by the node id.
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
        // With the wrong token the server must close the connection; if it never closes, get()
        // times out after 10 seconds and the test fails.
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
     * once over its one session; each reply reaches its own handler. It runs first, before
     * the server has opened a session of its own to the peer.
     */
    @Test
    @Order(1)
    void aPeerEngineSendsCommandsAtOnceAndEachReplyComesBack() throws Exception {
        List<CompletableFuture<String>> replies = new ArrayList<>();
        // All four commands are sent before any reply is awaited, and "ping" appears twice, so two
        // identical commands are in flight at once; 6*7 gives the 42 that the third reply must
        // contain.
        for (String command : new String[] { "ping", "ayt", "sql select 6*7 as answer", "ping" }) {
            replies.add(send(client, engine.getNodeId(), command));
        }
        assertEquals("pong from ws1", replies.get(0).get(20, TimeUnit.SECONDS));
        assertTrue(replies.get(1).get(20, TimeUnit.SECONDS).length() > 0);
        assertTrue(replies.get(2).get(20, TimeUnit.SECONDS).contains("42"), replies.get(2).get());
        assertEquals("pong from ws1", replies.get(3).get(20, TimeUnit.SECONDS));
        // After the exchange, the client's session to ws1 must be a ClientEndpoint, meaning the
        // client opened it.
        assertTrue(remote(client).getSessions().get(engine.getNodeId()) instanceof ClientEndpoint);
    }

    /**
     * The server's metadata cache asks the client group's node for its tables with "meta".
     */
    @Test
    void tablesOfARemoteGroupAreCachedFromItsNode() throws Exception {
        client.getSqlTemplate().update("create table remote_meta_items (id integer primary key)");
        // Both parameters are saved on the server engine before the refresh so that it fetches the
        // client group's metadata from that group's node.
        engine.getParameterService().saveParameter("console.remote.meta.data", "true", "test");
        engine.getParameterService().saveParameter("console.auth.config.client", "true", "test");
        IMetaDataService metaData = engine.getExtensionService().getExtensionPoint(IMetaDataService.class);
        metaData.refreshMetaData(Set.of(engine), true);
        // Polls every 100 ms, up to 100 times (about 10 seconds), until the "client" group's
        // metadata is ready.
        for (int i = 0; i < 100 && !metaData.isReady("client"); i++) {
            Thread.sleep(100);
        }
        // H2 stores unquoted table names in upper case, hence REMOTE_META_ITEMS; the table list is
        // the failure message.
        assertTrue(metaData.getTables("client").toString().contains("REMOTE_META_ITEMS"), metaData.getTables("client").toString());
    }

    /**
     * The outgoing screen asks the target node for the status of its batches and caches what comes
     * back.
     */
    @Test
    void latestStatusOfABatchIsFetchedFromItsTargetAndCached() throws Exception {
        // Batch 7 from c1 is recorded on the server engine with status OK; this is the status that
        // must travel back to the client.
        IncomingBatch incoming = new IncomingBatch();
        incoming.setBatchId(7);
        incoming.setNodeId(client.getNodeId());
        incoming.setChannelId("default");
        incoming.setStatus(AbstractBatch.Status.OK);
        engine.getIncomingBatchService().insertIncomingBatch(incoming);
        IBatchStatusService cache = client.getExtensionService().getExtensionPoint(IBatchStatusService.class);
        // The client asks the server's node for batch "7", and each status that comes back is
        // handed to the client's cache through addToCache.
        new BatchStatusFetcher(remote(client)).fetchBatchStatus(engine.getNodeId(), "7", cache::addToCache);
        // The lookup key is the server's node id, channel default and batch 7; its local status LD
        // differs from the OK expected from the cache.
        OutgoingBatch outgoing = new OutgoingBatch(engine.getNodeId(), "default", AbstractBatch.Status.LD);
        outgoing.setBatchId(7);
        // Polls every 100 ms for up to about 10 seconds until the cache holds a status for that
        // batch.
        for (int i = 0; i < 100 && cache.getLatestStatus(outgoing) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("OK", cache.getLatestStatus(outgoing).getStatus());
    }

    /**
     * A node is asked over the control socket for its pending outgoing batches, and the totals and
     * the per-channel counts of its reply reach the listener.
     */
    @Test
    void pendingBatchStatisticsAreFetchedFromANode() throws Exception {
        // Two NE batches for c1 on the default channel with 2 and 3 rows, so that channel must
        // report 2 batches and 5 rows.
        for (long rows : new long[] { 2, 3 }) {
            OutgoingBatch batch = new OutgoingBatch(client.getNodeId(), "default", AbstractBatch.Status.NE);
            batch.setDataRowCount(rows);
            engine.getOutgoingBatchService().insertOutgoingBatch(batch);
        }
        CompletableFuture<BatchStatistics> reply = new CompletableFuture<>();
        new PendingStatusFetcher(remote(client)).fetchPendingStatus(engine.getNodeId(), reply::complete);
        BatchStatistics statistics = reply.get(20, TimeUnit.SECONDS);
        BatchStatistics.ChannelStatistics channel = statistics.getChannels().stream()
                .filter(c -> c.getChannelId().equals("default")).findFirst().get();
        assertEquals(2, channel.getBatchCount());
        assertEquals(5, channel.getRowCount());
        // The totals are only bounded from below, because other tests may leave further outgoing
        // batches on the engine.
        assertTrue(statistics.getBatchCount() >= 2 && statistics.getRowCount() >= 5, statistics.getBatchCount() + " batches");
    }

    /**
     * Following link direction, the server asks the node to connect back: its next call gets the
     * Remote-Status-Request header through the node's transport, the node opens /control, and the
     * server's command reaches it over that session.
     */
    @Test
    void aNodeAskedToConnectBackOpensTheSessionForTheServersCommand() throws Exception {
        // A third engine in the client group, with id c2, that has no session to the server yet.
        ClientSymmetricEngine back = start("wsback", "client", "c2");
        // A local HTTP server on a free port plays the server's sync endpoint, so the
        // Remote-Status-Request header can be passed to c2 through c2's own transport.
        HttpServer sync = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sync.createContext("/", exchange -> {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", exchange.getRequestURI().getPath());
            // The node id is cut from the query string; for example, "nodeId=c2&x=1" becomes "c2".
            request.setParameter("nodeId", exchange.getRequestURI().getQuery().replaceFirst(".*nodeId=([^&]*).*", "$1"));
            MockHttpServletResponse response = new MockHttpServletResponse();
            try {
                // The interceptor decides, from the node id, whether to add the
                // Remote-Status-Request header to the mock response.
                new RemoteStatusInterceptor(engine).before(request, response);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            // The header is copied onto the real exchange only when the interceptor set it; -1
            // sends the 200 response with no body.
            if (response.getHeader("Remote-Status-Request") != null) {
                exchange.getResponseHeaders().add("Remote-Status-Request", response.getHeader("Remote-Status-Request"));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sync.start();
        try {
            H2Engines.join(engine, back);
            engine.getParameterService().saveParameter("remote.status.follow.group.link.direction", "true", "test");
            engine.getParameterService().saveParameter("remote.status.connect.timeout.ms", "20000", "test");
            // The ping is sent before c2 has a session, so the server has to queue a connection
            // request for c2 instead of delivering the command at once.
            CompletableFuture<String> reply = send(engine, back.getNodeId(), "ping");
            // Polls every 50 ms for up to about 5 seconds until c2 appears among the server's
            // connection requests.
            for (int i = 0; i < 100 && !remote(engine).getConnectionRequests().contains(back.getNodeId()); i++) {
                Thread.sleep(50);
            }
            Node server = new Node(engine.getNodeId(), "server");
            server.setSyncUrl("http://localhost:" + sync.getAddress().getPort() + "/sync/ws");
            // c2 pings the server through the local HTTP server; the header in that response is
            // what should make c2 open /control and receive the queued ping.
            back.getTransportManager().getPingTransport(server, back.getNodeService().findIdentity(), null).openStream().close();
            assertEquals("pong from c2", reply.get(30, TimeUnit.SECONDS));
        } finally {
            // The link-direction parameter is switched back off so that tests running after this
            // one send their commands as before.
            engine.getParameterService().saveParameter("remote.status.follow.group.link.direction", "false", "test");
            sync.stop(0);
            back.uninstall();
        }
    }
}
