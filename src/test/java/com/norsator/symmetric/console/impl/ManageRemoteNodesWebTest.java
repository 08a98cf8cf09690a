/*
 * Runs the console against a Spring Boot web server on a random port, where a second engine,
 * remote-store, is served as node 001 of group store. startEngines starts corp-000 with a sync URL
 * on this server, builds and starts remote-store, puts it into the servlet context's engine holder
 * so the server answers for it, and joins the two engines. Each test logs in, drives a panel
 * through Karibu, and waits for answers that arrive from other threads, either by polling with the
 * session unlocked or through ConsoleWindow.waitFor. logout tears the mock UI down after every
 * test, and stopEngines removes and uninstalls remote-store before closing the console.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.ShortcutsKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.db.LocalProxy;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.BandwidthService.BandwidthResults;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.context.WebApplicationContext;

/**
 * Manage screens that talk to a remote node over the web start's /control socket, behind the
 * licence check: the node terminal, the live load progress of outgoing batches and the
 * ignore of a load batch in error from the batch window, which the node is told to stop; and
 * the connection test against the node that the web start serves at its sync URL. The
 * console's engine and the remote node's engine know each other as nodes of linked groups.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ManageRemoteNodesWebTest {

    /**
     * The random port chosen by Spring Boot, used to build both engines' sync URLs.
     */
    @LocalServerPort
    int port;

    /**
     * Gives access to the servlet context whose engine holder serves remote-store.
     */
    @Autowired
    WebApplicationContext web;

    ConsoleWindow console;

    /**
     * The remote node's engine, which runs in this JVM but is reached by the console over HTTP.
     */
    ServerSymmetricEngine store;

    /**
     * Non-static, which the PER_CLASS lifecycle allows, so the injected port is already set when
     * this runs.
     */
    @BeforeAll
    void startEngines() throws Exception {
        console = new ConsoleWindow().engine("corp-000", "sync.url=http://localhost:" + port + "/sync/corp-000").start();
        Properties props = H2Engines.properties("remote-store", "store", "001", "remote-store");
        // The path ends with remote-store, the same name under which the engine is put into the
        // holder below.
        props.setProperty("sync.url", "http://localhost:" + port + "/sync/remote-store");
        store = new ServerSymmetricEngine(props);
        store.start();
        // Registering the engine in the holder is what lets the web server answer requests for
        // remote-store.
        ServletUtils.getSymmetricEngineHolder(web.getServletContext()).getEngines().put("remote-store", store);
        ISymmetricEngine corp = console.engine();
        H2Engines.join(corp, store);
    }

    @AfterAll
    void stopEngines() {
        // Removed from the holder before it is uninstalled, and the console is closed last.
        ServletUtils.getSymmetricEngineHolder(web.getServletContext()).getEngines().remove("remote-store");
        store.uninstall();
        console.close();
    }

    @AfterEach
    void logout() {
        // Each test logs in again, so the mock UI is torn down after every test.
        MockVaadin.tearDown();
    }

    /** Nodes › Terminal sends a command to the selected node and shows its reply. */
    @Test
    void terminalShowsTheRemoteNodesReply() throws Exception {
        console.login();
        NodesPanel panel = console.open("Manage", "Nodes", NodesPanel.class);
        @SuppressWarnings("unchecked")
        TreeGrid<Object> grid = _get(panel, TreeGrid.class);
        // Selects 001, the node that remote-store runs as.
        grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof Node && "001".equals(((Node) o).getNodeId()))
                .findFirst().get());
        _click(_get(panel, Button.class, s -> s.withText("Terminal")));
        RemoteNodeTerminalDialog terminal = _get(RemoteNodeTerminalDialog.class);
        TextField command = _get(terminal, TextField.class);
        _setValue(command, "ping");
        // The terminal sends its command on Enter rather than through a button.
        ShortcutsKt._fireShortcut(terminal, Key.ENTER);
        // Waits up to 20 s for the terminal text to end with the echoed command followed by the
        // node's reply.
        ConsoleWindow.waitFor(() -> terminal.terminalArea.getValue().endsWith(">ping\npong from 001"), 20000);
    }

    /**
     * Nodes › Test › Connection… on a node whose push link lets the console's node reach it
     * passes ping and uploads against the web start, and fails the ping with its reason against a
     * refused port.
     */
    @Test
    void connectionTestPassesAgainstTheServedNodeAndFailsAgainstARefusedPort() throws Exception {
        ISymmetricEngine corp = console.engine();
        // A push link from corp to store lets the console's node reach both store nodes.
        corp.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.P));
        // Node 002's sync URL uses LocalProxy.closedPort(), so its connection is refused.
        corp.getRegistrationService().openRegistration("store", "002", "http://localhost:" + LocalProxy.closedPort() + "/sync/x", null, null);
        try {
            List<List<String>> served = diagnose("001");
            // The assertions read row 3 as the ping, with its status in column 1 and its reason in
            // column 2, and rows 4 and 5 as the two uploads.
            assertEquals("Passed", served.get(3).get(1), served.toString());
            assertEquals(List.of("Passed", "Passed"), served.subList(4, 6).stream().map(r -> r.get(1)).toList(), served.toString());
            List<List<String>> refused = diagnose("002");
            assertEquals(List.of("Failed", "Connection has been refused. Ensure the Sync URL port is not blocked "
                    + "and both nodes are running and connected to the network."), refused.get(3).subList(1, 3));
            assertEquals(List.of("Failed", "Failed"), refused.subList(4, 6).stream().map(r -> r.get(1)).toList());
        } finally {
            // Resaves the corp-store link with the two-argument constructor and deletes node 002,
            // even if an assertion failed.
            corp.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store"));
            corp.getNodeService().deleteNode("002", false);
        }
    }

    /** Runs the connection test on the node and returns the rows of its result grid once the uploads are rated. */
    @SuppressWarnings("unchecked")
    private List<List<String>> diagnose(String nodeId) throws Exception {
        // Logs in and opens the panel on every call, so the test can run it once for each node.
        console.login();
        NodesPanel panel = console.open("Manage", "Nodes", NodesPanel.class);
        TreeGrid<Object> grid = _get(panel, TreeGrid.class);
        grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof Node && nodeId.equals(((Node) o).getNodeId()))
                .findFirst().get());
        ContextMenuKt._clickItemWithCaption(_find(panel, MenuBar.class).stream()
                .filter(b -> b.getItems().get(0).getText().equals("Test")).findFirst().get(), "Connection");
        NodeConnectionDiagnosticDialog dialog = _get(NodeConnectionDiagnosticDialog.class);
        _click(_get(dialog, Button.class, s -> s.withText("Run Diagnostic")));
        VaadinSession session = VaadinSession.getCurrent();
        // Polls every 200 ms for up to 30 s. Unlocking the session during each sleep lets the
        // diagnostic thread update the dialog, and relocking it lets the grids be read.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            session.unlock();
            Thread.sleep(200);
            session.lock();
            for (Grid<Object> results : _find(dialog, Grid.class)) {
                // Picks the grid that holds upload results and turns each item into a row of cell
                // texts. It does this by calling every column's ComponentRenderer on the item and
                // reading the text of the rendered element. The cast assumes every column uses a
                // ComponentRenderer.
                if (GridKt._findAll(results).stream().anyMatch(BandwidthResults.class::isInstance)) {
                    return GridKt._findAll(results).stream().map(item -> results.getColumns().stream()
                            .map(c -> ((ComponentRenderer<?, Object>) c.getRenderer()).createComponent(item).getElement().getText()).toList()).toList();
                }
            }
        }
        // Reached only when no grid showed upload results within 30 s.
        throw new AssertionError("no upload results");
    }

    /** A batch the node is loading shows the progress the node reports. */
    @Test
    void outgoingBatchShowsTheLoadProgressItsTargetReports() throws Exception {
        // The batch is for node 001 with status SE and 100 data rows.
        OutgoingBatch batch = new OutgoingBatch("001", "default", Status.SE);
        batch.setDataRowCount(100);
        batch.setSummary("items");
        console.engine().getOutgoingBatchService().insertOutgoingBatch(batch);
        // Registers a process on remote-store that is loading this batch at row 40. The console
        // must then show 40 of 100 rows as "Loading: 40%".
        ProcessInfo load = store.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_HANDLER_LOAD));
        load.setStatus(ProcessInfo.ProcessStatus.LOADING);
        load.setCurrentBatchId(batch.getBatchId());
        load.setCurrentDataCount(40);

        console.login();
        OutgoingBatchPanel panel = console.open("Manage", "Outgoing Batches", OutgoingBatchPanel.class);
        @SuppressWarnings("unchecked")
        Grid<OutgoingBatch> grid = _get(panel, Grid.class);
        // Waits up to 20 s for a Span in row 0's batchStatus cell to show that percentage.
        ConsoleWindow.waitFor(() -> _find(GridKt._getCellComponent(grid, 0, "batchStatus"), Span.class).stream()
                .anyMatch(s -> "Loading: 40%".equals(s.getText())), 20000);
    }

    /** A load batch in error, opened from the load's progress, is ignored from the batch window's error menu, and the node stops it. */
    @Test
    void loadBatchIgnoredFromTheBatchWindowIsStoppedOnTheNode() throws Exception {
        ISymmetricEngine corp = console.engine();
        // Creates the item table, a trigger and a corp_2_store router, then syncs triggers so the
        // reload below has a table to load.
        corp.getSqlTemplate().update("create table item (id integer primary key)");
        Trigger trigger = new Trigger("ITEM", "default");
        trigger.setTriggerId("item");
        corp.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
        corp.getTriggerRouterService().saveRouter(router);
        corp.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        corp.getTriggerRouterService().syncTriggers();
        // A reload of all triggers and routers from 000 to 001 with load id 7. Running the Initial
        // Load Queue job turns it into outgoing batches.
        TableReloadRequest request = new TableReloadRequest();
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        request.setLoadId(7);
        corp.getDataService().insertTableReloadRequest(request);
        corp.getJobManager().getJob("Initial Load Queue").invoke(true);
        // The first batch of the load is put in error, ER with the error flag, so the progress
        // view offers an error to click.
        OutgoingBatch batch = corp.getOutgoingBatchService().getOutgoingBatchByLoad(request.getLoadId()).getBatches().get(0);
        batch.setStatus(Status.ER);
        batch.setErrorFlag(true);
        corp.getOutgoingBatchService().updateOutgoingBatch(batch);
        // Stands in for the node's loading thread, sleeping for 60 s. The empty catch lets an
        // interrupt end it at once, which the final isAlive check needs within join's 20 s wait.
        Thread loading = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        });
        loading.start();
        // Ties that thread to the error batch on remote-store, which is where the node is told to
        // stop it.
        ProcessInfo load = store.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_HANDLER_LOAD));
        load.setCurrentBatchId(batch.getBatchId());
        load.setThread(loading);

        console.login();
        OutgoingLoadPanel panel = console.open("Manage", "Outgoing Loads", OutgoingLoadPanel.class);
        // Selects the first tab and finds the load grid by its "load" column.
        _get(panel, Tabs.class).setSelectedIndex(0);
        @SuppressWarnings("unchecked")
        Grid<TableReloadStatus> grid = _get(panel, Grid.class, s -> s.withPredicate(g -> g.getColumnByKey("load") != null));
        // Clicking the details cell of row 0 opens the progress view, which is then matched by
        // this request's load id.
        GridKt._clickItem(grid, 0, "details");
        LoadProgressView view = _find(panel, LoadProgressView.class).stream().filter(v -> v.status.getLoadId() == request.getLoadId())
                .findFirst().get();
        Label error = _get(view, Label.class, s -> s.withClasses("error"));
        // Clicking the error label opens the batch window.
        ComponentUtil.fireEvent(error, new ClickEvent<>(error));
        BatchWindow<?> window = _get(BatchWindow.class);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Resolve Data"));
        // Ignore Batch is reached from the Resolve Data tab's change-batch menu and must be
        // confirmed.
        ContextMenuKt._clickItemWithCaption(_get(window, ChangeBatchMenuBar.class), "Ignore Batch");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Lets the work started by the confirm finish before the batch status is read.
        ConsoleWindow.finishWork();
        assertEquals(Status.IG, corp.getOutgoingBatchService().findOutgoingBatch(batch.getBatchId(), "001").getStatus());
        // Waits up to 20 s for the loading thread to end. It must no longer be alive, showing that
        // the node was told to stop it.
        loading.join(20000);
        assertFalse(loading.isAlive());
    }
}
