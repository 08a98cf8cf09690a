/*
 * Drives the Manage › Nodes panel through Karibu's server-side Vaadin locators against one engine
 * that is started once for the whole class. startEngine starts corp-000 with node password
 * encryption on, opens registration for 001 and 002, and saves a corp-to-corp link. openNodes then
 * reopens the panel and fetches its tree grid before every test. The helpers rows, select and menu
 * turn grid items into labels, select a node by id, and click an item in a chosen menu bar. Engine
 * state made by one test, such as requests 003 and 004 or node 006, stays for later tests unless a
 * finally block removes it.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import de.f0rce.ace.AceEditor;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.grid.ItemClickEvent;
import org.norsator.symmetric.model.NodeGroupLink;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.RegistrationRequest.RegistrationStatus;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.impl.BandwidthService.BandwidthResults;

/**
 * Manage › Nodes, opened from the Manage tab behind the licence check, on nodes
 * that the engine's registration service opens.
 */
class ManageNodesTest extends ConsoleScreenTestBase {

    /**
     * Replaced before each test by openNodes; localNodeIsUninstalledAndTheConsoleLogsOut points it
     * at the panel of its own console instead.
     */
    NodesPanel panel;

    /**
     * Holds both Node and RegistrationRequest items, hence the Object type and the instanceof
     * checks in the helpers.
     */
    TreeGrid<Object> grid;

    @BeforeAll
    static void startEngine() throws Exception {
        // node.password.encrypt.enable=true is what makes
        // nodePasswordIsStoredThroughTheFilterAndAuthenticatesPlain find an "enc:" prefix in the
        // stored password.
        console = new ConsoleWindow().engine("corp-000", "node.password.encrypt.enable=true").start();
        // Opening registration for 001 and 002 creates the node rows that the filter, export,
        // unlock and send tests look for.
        console.engine().getRegistrationService().openRegistration("corp", "001");
        console.engine().getRegistrationService().openRegistration("corp", "002");
        console.engine().getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "corp"));
    }

    /**
     * Unchecked because _get can only be given the raw TreeGrid class.
     */
    @SuppressWarnings("unchecked")
    @BeforeEach
    void openNodes() {
        // Reopening before every test gives each test a freshly opened panel and grid.
        panel = console.open("Manage", "Nodes", NodesPanel.class);
        grid = _get(panel, TreeGrid.class);
    }

    /**
     * Labels each grid item: a Node by its node id, a RegistrationRequest as "request " plus its
     * external id, and anything else by toString. For example, a request with external id 003
     * reads "request 003".
     */
    private List<String> rows() {
        return GridKt._findAll(grid).stream().map(o -> o instanceof Node ? ((Node) o).getNodeId()
                : o instanceof RegistrationRequest ? "request " + ((RegistrationRequest) o).getExternalId() : o.toString())
                .collect(Collectors.toList());
    }

    private void select(String nodeId) {
        // Clears any earlier selection so that the next menu action applies only to the node
        // picked here.
        grid.deselectAll();
        // get() throws NoSuchElementException when no Node with that id is in the grid, which
        // fails the test at this point.
        grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof Node && nodeId.equals(((Node) o).getNodeId())).findFirst().get());
    }

    private void menu(String root, String item) {
        // The panel has several menu bars, told apart by the text of their first top-level item,
        // for example "Control", "Test", "Send" or "Registration". get() fails if no bar matches.
        MenuBar bar = _find(panel, MenuBar.class).stream().filter(b -> b.getItems().get(0).getText().equals(root)).findFirst().get();
        ContextMenuKt._clickItemWithCaption(bar, item);
    }

    @Test
    void nodesAreListedFilteredAndExported() {
        // The second argument is the failure message, so a failed assertion shows the rows that
        // were actually listed.
        assertTrue(rows().containsAll(List.of("000", "001", "002")), rows().toString());
        // The filter field is found by its placeholder. Typing "002" must keep 002 and hide 001.
        _setValue(_get(panel, TextField.class, s -> s.withPlaceholder("Filter nodes")), "002");
        assertTrue(rows().contains("002") && !rows().contains("001"), rows().toString());
        // Clearing the filter lets the export below include every node.
        _setValue(_get(panel, TextField.class, s -> s.withPlaceholder("Filter nodes")), "");

        _click(_get(panel, Button.class, s -> s.withText("Export")));
        // _download fetches the bytes of the resource behind the Export anchor, and they are
        // decoded as UTF-8 before being searched for node ids.
        String csv = new String(DownloadKt._download(_get(panel, Anchor.class)), StandardCharsets.UTF_8);
        assertTrue(csv.contains("001") && csv.contains("002"), csv);
        assertTrue(console.eventRecorded("Export Nodes"));
    }

    @Test
    void lockedOutNodeIsUnlockedAndTheLocalNodeIsPausedStoppedAndStarted() {
        INodeService nodeService = console.engine().getNodeService();
        // Five authentication attempts with a wrong password raise 001's failed-login count.
        // Unlock must then bring that count back to zero.
        for (int i = 0; i < 5; i++) {
            nodeService.getAuthenticationStatus("001", "wrong password");
        }
        // A refresh is needed so the grid reflects the security state that changed outside the UI.
        _click(_get(panel, Button.class, s -> s.withIcon(com.vaadin.flow.component.icon.VaadinIcon.REFRESH)));
        select("001");
        menu("Control", "Unlock");
        // Unlock only takes effect once its confirm dialog is confirmed.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertEquals(0, nodeService.findNodeSecurity("001").getFailedLogins());

        // 000 is the console's own engine node. Start is checked after Stop, so these three menu
        // calls must stay in this order.
        select("000");
        menu("Control", "Pause/Resume");
        assertTrue(console.eventRecorded("Pause Node"));
        menu("Control", "Stop");
        assertTrue(!console.engine().isStarted());
        menu("Control", "Start");
        assertTrue(console.engine().isStarted());
    }

    @Test
    void nodePasswordIsStoredThroughTheFilterAndAuthenticatesPlain() {
        // Reads the raw column directly, whereas findNodeSecurity returns a password that must not
        // appear in that stored text. Authentication still has to accept that plain password.
        String stored = console.engine().getSqlTemplate().queryForString("select node_password from sym_node_security where node_id = ?", "002");
        String password = console.engine().getNodeService().findNodeSecurity("002").getNodePassword();
        assertTrue(stored.startsWith("enc:") && !stored.contains(password), stored);
        assertEquals(INodeService.AuthenticationStatus.ACCEPTED, console.engine().getNodeService().getAuthenticationStatus("002", password));
    }

    /** Ping and upload reach a node that listens on this machine, through the console's transport manager. */
    @Test
    void connectionTestPingsAndUploadsToTheNode() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the sync URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        // Drains the request body, then answers 200 with a declared length of 2, matching the two
        // bytes of "ok".
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            // The push link from corp to store is what lets the console's node reach node 005.
            console.engine().getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", org.norsator.symmetric.model.NodeGroupLinkAction.P));
            // Registers node 005 in group store, with a sync URL at the local server's /sync path.
            console.engine().getRegistrationService().openRegistration("store", "005", "http://localhost:" + server.getAddress().getPort() + "/sync", null, null);
            _click(_get(panel, Button.class, s -> s.withIcon(com.vaadin.flow.component.icon.VaadinIcon.REFRESH)));
            select("005");
            menu("Test", "Connection");
            NodeConnectionDiagnosticDialog dialog = _get(NodeConnectionDiagnosticDialog.class);
            _click(_get(dialog, Button.class, s -> s.withText("Run Diagnostic")));
            // Polls every 200 ms for up to 30 s until any grid in the dialog holds
            // BandwidthResults. The session is unlocked while sleeping so that the diagnostic
            // running off the UI thread can update the dialog, and it is relocked before the grids
            // are read.
            List<BandwidthResults> uploads = List.of();
            com.vaadin.flow.server.VaadinSession session = com.vaadin.flow.server.VaadinSession.getCurrent();
            for (long end = System.currentTimeMillis() + 30000; uploads.isEmpty() && System.currentTimeMillis() < end;) {
                session.unlock();
                Thread.sleep(200);
                session.lock();
                uploads = _find(dialog, com.vaadin.flow.component.grid.Grid.class).stream().flatMap(g -> GridKt._findAll(g).stream())
                        .filter(BandwidthResults.class::isInstance).map(BandwidthResults.class::cast).toList();
            }
            // Passes only if at least one upload result exists and none of them failed. Otherwise
            // the message lists the failure messages.
            assertTrue(!uploads.isEmpty() && uploads.stream().noneMatch(BandwidthResults::isFailure),
                    uploads.stream().map(BandwidthResults::getFailureMessage).toList().toString());
        } finally {
            // Stops the server and deletes node 005, even on failure, so later tests do not see a
            // node pointing at a closed port.
            server.stop(0);
            console.engine().getNodeService().deleteNode("005", false);
        }
    }

    @Test
    void registrationRequestIsAllowedAndAnotherRejected() {
        // Two requests with status RQ are saved so that one can be allowed and the other rejected.
        Node node = new Node("003", "corp");
        node.setExternalId("003");
        console.engine().getRegistrationService().saveRegistrationRequest(new RegistrationRequest(node, RegistrationStatus.RQ, "host3", "127.0.0.3"));
        Node other = new Node("004", "corp");
        other.setExternalId("004");
        console.engine().getRegistrationService().saveRegistrationRequest(new RegistrationRequest(other, RegistrationStatus.RQ, "host4", "127.0.0.4"));
        _click(_get(panel, Button.class, s -> s.withIcon(com.vaadin.flow.component.icon.VaadinIcon.REFRESH)));
        assertTrue(rows().containsAll(List.of("request 003", "request 004")), rows().toString());

        // Requests are matched by external id, because rows() labels them by external id rather
        // than by node id.
        grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof RegistrationRequest && "003".equals(((RegistrationRequest) o).getExternalId())).findFirst().get());
        menu("Registration", "Allow");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(console.engine().getRegistrationService().isRegistrationOpen("corp", "003"));
        assertTrue(console.eventRecorded("Allow Registration"));

        grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof RegistrationRequest && "004".equals(((RegistrationRequest) o).getExternalId())).findFirst().get());
        menu("Registration", "Reject");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // The rejected request for 004 must be kept with status RJ, yet must no longer appear as a
        // row in the grid.
        assertTrue(console.engine().getRegistrationService().getRegistrationRequests(false, true).stream()
                .anyMatch(r -> "004".equals(r.getExternalId()) && r.getStatus() == RegistrationStatus.RJ));
        assertTrue(!rows().contains("request 004"), rows().toString());
    }

    @Test
    void unregisteredNodeIsDeleted() {
        // Node 009 is opened only here, so unregistering it does not affect the nodes that other
        // tests use.
        console.engine().getRegistrationService().openRegistration("corp", "009");
        _click(_get(panel, Button.class, s -> s.withIcon(com.vaadin.flow.component.icon.VaadinIcon.REFRESH)));
        select("009");
        menu("Registration", "Unregister");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertNull(console.engine().getNodeService().findNode("009"));
    }

    @Test
    void registeredNodeIsReopened() {
        console.engine().getRegistrationService().openRegistration("corp", "006");
        // Cast to the implementation class because the test calls its save(NodeSecurity) method.
        org.norsator.symmetric.service.impl.NodeService nodeService = (org.norsator.symmetric.service.impl.NodeService) console.engine().getNodeService();
        org.norsator.symmetric.model.NodeSecurity security = nodeService.findNodeSecurity("006");
        security.setRegistrationEnabled(false);
        nodeService.save(security);
        // Checks that registration is closed before Reopen, so the final assertion proves Reopen
        // is what opened it.
        assertTrue(!console.engine().getRegistrationService().isRegistrationOpen("corp", "006"));
        _click(_get(panel, Button.class, s -> s.withIcon(com.vaadin.flow.component.icon.VaadinIcon.REFRESH)));
        select("006");
        menu("Registration", "Reopen");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(console.engine().getRegistrationService().isRegistrationOpen("corp", "006"));
    }

    @Test
    void localNodeIsUninstalledAndTheConsoleLogsOut() throws Exception {
        // Tears down the current mock UI so this test's own console can log in with a fresh
        // session. The shared corp-000 engine is left installed for the other tests.
        MockVaadin.tearDown();
        ConsoleWindow own = new ConsoleWindow().engine("shop-100").start();
        try {
            own.login();
            // Both consoles' engines run in this JVM; the window shows the one chosen, as the engine chooser does.
            own.window.setSymmetricEngine("shop-100");
            // Captured before the uninstall so the session's state can still be checked after the
            // console logs out.
            com.vaadin.flow.server.VaadinSession session = com.vaadin.flow.server.VaadinSession.getCurrent();
            panel = own.open("Manage", "Nodes", NodesPanel.class);
            grid = _get(panel, TreeGrid.class);
            select("100");
            menu("Control", "Uninstall");
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
            // After the uninstall, the engine's properties file, every entry in the engine holder,
            // and the open session must all be gone.
            assertTrue(!java.nio.file.Files.exists(own.engines.resolve("shop-100.properties")));
            assertTrue(own.holder.getEngines().isEmpty());
            assertTrue(session.getState() != com.vaadin.flow.server.VaadinSessionState.OPEN, session.getState().toString());
        } finally {
            // Closes the second console even when an assertion fails.
            own.close();
        }
    }

    /** The host grid of the dialog that a double click on the first node opens. */
    @SuppressWarnings("unchecked")
    private com.vaadin.flow.component.grid.Grid<NodeHost> openHosts() {
        // Finds the row index of the first Node among all items, then fetches the item at that row
        // to get its key.
        int row = GridKt._findAll(grid).indexOf(GridKt._findAll(grid).stream().filter(o -> o instanceof Node).findFirst().get());
        Object item = GridKt._get(grid, row);
        // Fires an item click from the client side with a click count of 2, which is how the grid
        // sees a double click. The item's key comes from the data communicator's key mapper.
        ComponentUtil.fireEvent(grid, new ItemClickEvent<>(grid, true, grid.getDataCommunicator().getKeyMapper().key(item), null,
                0, 0, 0, 0, 2, 0, false, false, false, false));
        return _get(_get(NodesPanel.NodeHostDialog.class), com.vaadin.flow.component.grid.Grid.class);
    }

    /** The host dialog shows the restart time and a create time that another heartbeat keeps. */
    @Test
    void addOpensTheConnectDatabaseWizardAndDoubleClickTheHostDialog() {
        com.vaadin.flow.component.grid.Grid<NodeHost> hosts = openHosts();
        // The host row must carry the engine's own last restart time.
        assertEquals(console.engine().getLastRestartTime(), GridKt._get(hosts, 0).getLastRestartTime());
        assertTrue(!GridKt._getFormatted(hosts, 0, "lastRestartTime").isEmpty());
        assertTrue(!GridKt._getFormatted(hosts, 0, "createTime").isEmpty());
        java.util.Date created = GridKt._get(hosts, 0).getCreateTime();
        // The dialog is closed before it is reopened, because _get fails when more than one
        // NodeHostDialog is present.
        _get(NodesPanel.NodeHostDialog.class).close();
        console.engine().heartbeat(true);
        // After another heartbeat, the create time shown must equal the one read before.
        assertEquals(created, GridKt._get(openHosts(), 0).getCreateTime());
        _get(NodesPanel.NodeHostDialog.class).close();

        _click(_get(panel, Button.class, s -> s.withText("Add...")));
        // _get fails unless exactly one ConnectDatabaseWizard is open, so this line is the
        // assertion.
        _get(ConnectDatabaseWizard.class);
    }

    private int sent(String eventType) {
        // Counts the sym_data rows of the given event type whose node_list is exactly "001".
        return console.engine().getSqlTemplate().queryForInt("select count(*) from sym_data where event_type = ? and node_list = ?", eventType, "001");
    }

    @Test
    void sqlAndBshScriptsAreQueuedForTheSelectedNode() {
        select("001");
        menu("Send", "SQL Script");
        // Enters the SQL into the Ace editor inside the send dialog, then sends and confirms it.
        _get(_get(NodesPanel.EnterSqlToSendDialog.class), AceEditor.class).setValue("update item set price = 1");
        _click(_get(_get(NodesPanel.EnterSqlToSendDialog.class), Button.class, s -> s.withText("Send")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // A SQL script is queued as a single sym_data row with event type S.
        assertEquals(1, sent("S"));

        menu("Send", "BSH Script");
        // These lookups search the whole UI, and _get requires a single match, so only one
        // AceEditor and one Send button may be present at this point.
        _get(AceEditor.class).setValue("log.info(\"hello\");");
        _click(_get(Button.class, s -> s.withText("Send")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // The BSH script is queued with event type B.
        assertEquals(1, sent("B"));
    }

    @Test
    void caCertificateIsQueuedAsAScriptForTheNode() {
        Node target = console.engine().getNodeService().findNode("002");
        // Gives node 002 a version string and saves it through the implementation class. The
        // refresh below lets the grid's copy of the node carry that version.
        target.setSymmetricVersion("3.12.2");
        ((org.norsator.symmetric.service.impl.NodeService) console.engine().getNodeService()).save(target);
        _click(_get(panel, Button.class, s -> s.withIcon(com.vaadin.flow.component.icon.VaadinIcon.REFRESH)));
        select("002");
        menu("Send", "CA Certificate");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // The certificate is expected to be queued as at least one B event for 002.
        assertTrue(console.engine().getSqlTemplate().queryForInt("select count(*) from sym_data where event_type = ? and node_list = ?", "B", "002") > 0);
    }

    @Test
    void databasePerformanceTestRatesTheNodesDatabase() throws Exception {
        select("000");
        menu("Test", "Database");
        DatabasePerformanceTest dialog = _get(DatabasePerformanceTest.class);
        _click(_get(dialog, Button.class, s -> s.withText("Run Test")));
        // The test runs in the background; waitFor polls for up to 30 000 ms until the dialog
        // clears testFuture.
        ConsoleWindow.waitFor(() -> dialog.testFuture == null, 30000);
        @SuppressWarnings("unchecked")
        com.vaadin.flow.component.grid.Grid<Object> results = _get(dialog, com.vaadin.flow.component.grid.Grid.class);
        assertTrue(GridKt._size(results) > 0);
        // The rating label's text must parse as a float greater than zero, and the message shows
        // the text if it does not.
        assertTrue(Float.parseFloat(dialog.ratingLabel.getText()) > 0, dialog.ratingLabel.getText());
    }
}
