/*
 * Runs two console engines, a server hq-000 and a client shop-001, inside a Spring Boot web server
 * on a random port, and drives the client's registration through Karibu-mocked Vaadin screens. The
 * server is put into the web holder so that the client's registration URL, built from the port,
 * reaches it. Both engines get the same console user so either console can be logged into. The
 * tests run in @Order and share the two engines: unregister resets the client before each test,
 * and leave closes the panel and tears down the mock UI after each one. The fifth test installs
 * its own pair of engines and removes them at the end.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.SymmetricConsole;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.VaadinSessionState;

import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.impl.RegistrationService;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.Label;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.context.WebApplicationContext;

/**
 * Two engines behind the web start: the client's Node Registration panel shows its refused
 * attempts, and the client registers once the server's Manage › Nodes allows it, or at once with
 * console-user credentials given through Allow Registration, or with the registration
 * secret; wrong credentials are refused and reported. A registered client's licence
 * screen names its server's instance id, also one tier down, and a server refuses
 * registrations until it has its own node.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeRegistrationTest {

    /**
     * Port chosen by Spring for this run and built into every registration URL. The PER_CLASS
     * lifecycle lets the non-static startEngines read it after injection.
     */
    @LocalServerPort
    int port;

    @Autowired
    WebApplicationContext web;

    /**
     * Engines served by the web app. Registration URLs here end in /sync/ followed by the name an
     * engine is put under.
     */
    SymmetricEngineHolder webHolder;

    ConsoleWindow server;

    ConsoleWindow client;

    /**
     * Panel shown by the current test, kept so that leave can call onExit on it. It is null when
     * no panel is open.
     */
    NodeRegistrationPanel panel;

    @BeforeAll
    void startEngines() throws Exception {
        // The server must be in the web holder before the client starts, because the client's
        // registration URL names hq-000.
        server = new ConsoleWindow().engine("hq-000").start();
        webHolder = ServletUtils.getSymmetricEngineHolder(web.getServletContext());
        webHolder.getEngines().put("hq-000", (ServerSymmetricEngine) server.engine());
        new SymmetricConsole(server.engine()).addUser("rita", "Rita", "Admin", "ADMIN", null, "Secret-pass1");
        // A one-second attempt wait makes refused attempts repeat often enough for the 20 s waits
        // in the tests.
        client = new ConsoleWindow().engine("shop-001", "registration.url=http://localhost:" + port + "/sync/hq-000",
                "registration.attempt.wait.seconds=1").start();
        new SymmetricConsole(client.engine()).addUser("rita", "Rita", "Admin", "ADMIN", null, "Secret-pass1");
    }

    @AfterAll
    void stopEngines() {
        // Takes the server out of the web holder before either engine closes.
        webHolder.getEngines().remove("hq-000");
        client.close();
        server.close();
    }

    /** Starts each path with the client unregistered and unknown to the server. */
    @BeforeEach
    void unregister() {
        ISymmetricEngine engine = client.engine();
        // Only a client left registered by an earlier test needs resetting. Its own node and the
        // server's node 001 are deleted, so the server treats the next request as new, and then
        // registration attempts start again.
        if (engine.isRegistered()) {
            engine.getNodeService().deleteNode(engine.getNodeId(), false);
            server.engine().getNodeService().deleteNode("001", false);
            ((RegistrationService) engine.getRegistrationService()).startRegistration();
        }
    }

    /** Leaves the panel as the console does when another screen opens. */
    @AfterEach
    void leave() {
        if (panel != null) {
            // Calls onExit as the console does, before the mock UI it belongs to is torn down.
            panel.onExit(null);
            panel = null;
        }
        MockVaadin.tearDown();
    }

    /** Logs in to the client's node through the login dialog; onLogin shows the registration panel. */
    private void loginClient() {
        login(client, "shop-001");
    }

    @SuppressWarnings("unchecked")
    private void login(ConsoleWindow window, String node) {
        window.show();
        LoginDialog dialog = _get(LoginDialog.class);
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("User Id")), "rita");
        _setValue(_get(dialog, PasswordField.class, s -> s.withLabel("Password")), "Secret-pass1");
        // The Node select chooses which engine's console the user enters.
        _setValue(_get(dialog, Select.class, s -> s.withLabel("Node")), node);
        _click(_get(dialog, Button.class, s -> s.withText("Login")));
    }

    private NodeRegistrationPanel showClient() {
        loginClient();
        panel = _get(NodeRegistrationPanel.class);
        return panel;
    }

    private String row(String label) {
        // Finds the first row whose first child is a Span with exactly this label and returns the
        // text of its second child; for example, row("Status:") gives the status text. If no row
        // matches, get() throws, and a second child that is not a Span gives a ClassCastException.
        HorizontalLayout row = _find(panel, HorizontalLayout.class).stream()
                .filter(r -> r.getComponentCount() > 1 && r.getComponentAt(0) instanceof Span
                        && label.equals(((Span) r.getComponentAt(0)).getText()))
                .findFirst().get();
        return ((Span) row.getComponentAt(1)).getText();
    }

    /**
     * Waits until the client is registered and its panel has logged the user out. Karibu cannot
     * close a session from inside its own UI queue and throws there, after the session is closed.
     */
    private void awaitRegistered() throws InterruptedException {
        // The session is captured once so its state can still be read after the panel has closed
        // it.
        VaadinSession session = VaadinSession.getCurrent();
        // Gives up after 20 s, and the assertion after the loop then fails.
        long end = System.currentTimeMillis() + 20000;
        while (session.getState() == VaadinSessionState.OPEN && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            try {
                // Each roundtrip runs queued UI work, which is where the logout happens. An
                // exception is accepted only once the session is no longer OPEN; otherwise its
                // text becomes the failure message.
                MockVaadin.clientRoundtrip();
            } catch (Exception e) {
                assertTrue(session.getState() != VaadinSessionState.OPEN, e.toString());
            }
        }
        assertTrue(session.getState() != VaadinSessionState.OPEN);
        assertRegistered();
    }

    /**
     * Both sides must agree: the client holds the server's node password for 001, the server
     * recorded a registration time and closed registration for 001, and the client's identity is
     * in group shop.
     */
    private void assertRegistered() {
        assertTrue(client.engine().isRegistered());
        NodeSecurity security = server.engine().getNodeService().findNodeSecurity("001");
        assertEquals(security.getNodePassword(), client.engine().getNodeService().findNodeSecurity("001").getNodePassword());
        assertNotNull(security.getRegistrationTime());
        assertFalse(security.isRegistrationEnabled());
        assertEquals("shop", client.engine().getNodeService().findIdentity().getNodeGroupId());
    }

    private void allowRegistration(String userId, String password) {
        // The dialog's fields are looked up across the whole UI rather than inside the panel.
        _click(_get(panel, Button.class, s -> s.withText("Allow Registration")));
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), userId);
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), password);
        _click(_get(Button.class, s -> s.withText("Login")));
    }

    @Test
    @Order(1)
    void refusedWhileClosedThenRegisteredAfterTheServerAllowsIt() throws Exception {
        showClient();
        // The server has not opened registration for 001, so the client's automatic attempts are
        // refused with this status.
        ConsoleWindow.waitFor(() -> "Registration is not open for shop:001".equals(row("Status:")), 20000);
        // Try Now forces one more attempt. The panel then shows a count ending in " attempts", and
        // the next attempt comes after the one-second wait set at start-up.
        _click(_get(panel, Button.class, s -> s.withText("Try Now")));
        ConsoleWindow.waitFor(() -> row("Number of Attempts:").endsWith(" attempts") && "1 seconds".equals(row("Next Attempt:")), 20000);
        assertFalse(client.engine().isRegistered());
        // The client's panel and mock UI are closed here so that the server's console can be shown
        // in a fresh mock session.
        panel.onExit(null);
        panel = null;
        MockVaadin.tearDown();

        server.login("rita", "Secret-pass1");
        NodesPanel nodes = server.open("Manage", "Nodes", NodesPanel.class);
        @SuppressWarnings("unchecked")
        TreeGrid<Object> grid = _get(nodes, TreeGrid.class);
        // Picks the pending RegistrationRequest with external id 001 among all grid rows, then
        // chooses Allow from the menu bar whose first item is Registration and confirms the
        // dialog.
        grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof RegistrationRequest
                && "001".equals(((RegistrationRequest) o).getExternalId())).findFirst().get());
        MenuBar bar = _find(nodes, MenuBar.class).stream().filter(b -> b.getItems().get(0).getText().equals("Registration"))
                .findFirst().get();
        ContextMenuKt._clickItemWithCaption(bar, "Allow");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        MockVaadin.tearDown();

        // The client's next retry finds registration open.
        ConsoleWindow.waitFor(() -> client.engine().isRegistered(), 20000);
        assertRegistered();
        loginClient();
        // Once the client is registered, logging in no longer shows the registration panel.
        _assertNone(NodeRegistrationPanel.class);
        // The licence screen names the server's instance id from the server's host rows, also
        // after the client restarts
        String instanceId = "Current Instance ID: " + StringUtils.right(server.engine().getClusterService().getInstanceId(), 36);
        _get(_get(LicenseKeyEditPanel.class), Label.class, s -> s.withPredicate(l -> String.valueOf(l.getText()).endsWith(instanceId)));
        MockVaadin.tearDown();
        // Restarts the client engine and waits until no engine in its holder is still starting
        // before logging in again.
        client.holder.restart("shop-001");
        ConsoleWindow.waitFor(() -> !client.holder.areEnginesStarting(), 20000);
        loginClient();
        _get(_get(LicenseKeyEditPanel.class), Label.class, s -> s.withPredicate(l -> String.valueOf(l.getText()).endsWith(instanceId)));
    }

    @Test
    @Order(2)
    void consoleUserCredentialsRegisterAtOnce() throws Exception {
        showClient();
        // Valid console-user credentials are accepted by the server without any allow step on
        // Manage › Nodes.
        allowRegistration("rita", "Secret-pass1");
        awaitRegistered();
        // One tier down: the client has its own host row at once, not after the Heartbeat job; a
        // kiosk that registers with it next gets that row, and its licence screen shows the id
        ServerSymmetricEngine shop = client.holder.getEngines().get("shop-001");
        assertFalse(shop.getNodeService().findNodeHosts("001").isEmpty());
        // the kiosk's own host row has this process's id: shop's row stands for shop in another one
        NodeHost shopHost = new NodeHost("001", UUID.randomUUID().toString());
        // Gives shop's node 001 a host row with a fresh random instance id, so the kiosk's licence
        // screen can be matched against a known value.
        shop.getNodeService().updateNodeHost(shopHost);
        // Makes shop reachable through the web holder for the kiosk's registration URL; the
        // finally block removes it again.
        webHolder.getEngines().put("shop-001", shop);
        // Registration is opened for kiosk 002 in advance, so the kiosk registers on its first
        // attempt.
        shop.getRegistrationService().openRegistration("kiosk", "002");
        ConsoleWindow kiosk = new ConsoleWindow().engine("kiosk-002", "registration.url=http://localhost:" + port + "/sync/shop-001");
        try {
            ISymmetricEngine engine = kiosk.start().engine();
            // Waits both for registration and for the kiosk's own host row 002; only then is the
            // row received for shop's node 001 checked.
            ConsoleWindow.waitFor(() -> engine.isRegistered() && !engine.getNodeService().findNodeHosts("002").isEmpty(), 20000);
            assertFalse(engine.getNodeService().findNodeHosts("001").isEmpty());
            new SymmetricConsole(engine).addUser("rita", "Rita", "Admin", "ADMIN", null, "Secret-pass1");
            login(kiosk, "kiosk-002");
            String instanceId = "Current Instance ID: " + shopHost.getInstanceId();
            _get(_get(LicenseKeyEditPanel.class), Label.class, s -> s.withPredicate(l -> String.valueOf(l.getText()).endsWith(instanceId)));
        } finally {
            // Runs even when an assertion fails, so later tests never see shop in the web holder
            // or a running kiosk.
            webHolder.getEngines().remove("shop-001");
            kiosk.holder.stop();
        }
    }

    @Test
    @Order(3)
    void wrongPasswordIsRefusedAndReported() throws Exception {
        showClient();
        allowRegistration("rita", "wrong");
        // The server rejects the wrong password, and the panel's Status row reports the refusal.
        ConsoleWindow.waitFor(() -> "Registration was refused: the credentials were not accepted".equals(row("Status:")), 20000);
        assertFalse(client.engine().isRegistered());
    }

    @Test
    @Order(4)
    void registrationSecretRegistersAtOnce() throws Exception {
        // The same secret is saved on both engines, so the client registers with neither an allow
        // step nor credentials.
        server.engine().getParameterService().saveParameter("registration.secret", "shared-secret", "test");
        client.engine().getParameterService().saveParameter("registration.secret", "shared-secret", "test");
        showClient();
        awaitRegistered();
    }

    /**
     * A node whose registration reaches a server that is still setting up its tables, before it
     * has its own node, is refused as not ready and registers at its next try.
     */
    @Test
    @Order(5)
    void registrationBeforeTheServerHasItsIdentityIsRefusedAndRetried() throws Exception {
        Properties depotProperties = H2Engines.properties("depot-000", "depot", "000", "depot-000");
        // The depot accepts the outlet on its own once it has an identity, so the only refusal
        // expected is the one for not being ready.
        depotProperties.setProperty("auto.registration", "true");
        Properties outletProperties = H2Engines.properties("outlet-002", "outlet", "002", "outlet-002");
        outletProperties.setProperty("registration.url", "http://localhost:" + port + "/sync/depot-000");
        outletProperties.setProperty("registration.attempt.wait.seconds", "1");
        // The outlet is built but not started; the install callback starts it.
        ServerSymmetricEngine outlet = new ServerSymmetricEngine(outletProperties);
        // Mock listener that records the outlet's registration failures.
        INodeRegistrationListener heard = mock(INodeRegistrationListener.class);
        outlet.getExtensionService().addExtensionPoint(heard);
        // The outlet starts and tries once while the depot installs its last table
        ISymmetricEngine depot = webHolder.install(depotProperties, (engine, sql, number, total) -> {
            // Called for each install statement with its number and the total. At the last
            // statement it starts the outlet once and waits up to 20 s for the first refusal, so
            // that attempt lands before the depot has its node. The isStarted guard stops a second
            // start.
            if (number == total && !outlet.isStarted()) {
                outlet.start();
                verify(heard, timeout(20000)).registrationFailed(anyString());
            }
        });
        try {
            ConsoleWindow.waitFor(outlet::isRegistered, 20000);
            // The refusal carried exactly the not-ready reason, and the retry then succeeded.
            verify(heard).registrationFailed("The registration server is not ready: it has no identity yet");
            // The depot, node 000, created node 002.
            assertEquals("000", depot.getNodeService().findNode("002").getCreatedAtNodeId());
        } finally {
            outlet.uninstall();
            webHolder.uninstallEngine(depot);
        }
    }
}
