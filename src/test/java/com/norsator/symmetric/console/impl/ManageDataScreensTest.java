/*
 * Starts one corp-000 engine for the whole class with table ITEM captured for node group store,
 * and keeps it in the console field inherited from ConsoleScreenTestBase. Each test opens a Manage
 * screen with console.open, acts on it through Karibu, then checks the engine's own state and the
 * events the console recorded. The engine and its data are shared by all the tests, so batches are
 * given distinct ids and the job lock is released in a finally block. ConsoleWindow.finishWork is
 * called after actions whose outcome is checked against the engine, and the batch-restart test
 * creates and closes two further engines of its own.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Manage › Jobs, Table Capture and the batch screens, opened from the Manage tab
 * behind the licence check, on an engine that captures one table for a registered node.
 */
class ManageDataScreensTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngine() throws Exception {
        // Started once, before any test runs; every test uses this engine.
        console = startItemCapture();
    }

    /**
     * Starts corp-000 with table ITEM, runs the given inserts into it, opens registration for store
     * 001 and captures ITEM for store (link corp→store, router corp_2_store); ManageLoadsTest shares it.
     */
    static ConsoleWindow startItemCapture(String... inserts) throws Exception {
        ConsoleWindow console = new ConsoleWindow().engine("corp-000").start();
        // The table must exist before the trigger for ITEM is saved.
        console.engine().getSqlTemplate().update("create table item (id integer primary key, name varchar(50))");
        for (String insert : inserts) {
            console.engine().getSqlTemplate().update(insert);
        }
        console.engine().getRegistrationService().openRegistration("store", "001");
        NodeGroupLink link = new NodeGroupLink("corp", "store");
        console.engine().getConfigurationService().saveNodeGroupLink(link);
        // Trigger id item on channel default is what the Table Capture grid shows.
        Trigger trigger = new Trigger("ITEM", "default");
        trigger.setTriggerId("item");
        console.engine().getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp_2_store", link);
        console.engine().getTriggerRouterService().saveRouter(router);
        // Joins the ITEM trigger to the corp_2_store router, so changes to ITEM are routed along
        // the corp-to-store link.
        console.engine().getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        return console;
    }

    @Test
    void jobIsStoppedStartedAndRunNow() {
        // Stops, starts and runs Heartbeat from the Jobs screen, re-finding its row by name before
        // each button, and checks that all three actions were recorded.
        JobManagePanel panel = console.open("Manage", "Jobs", JobManagePanel.class);
        @SuppressWarnings("unchecked")
        Grid<IJob> grid = _get(panel, Grid.class);
        IJob heartbeat = GridKt._findAll(grid).stream().filter(j -> "Heartbeat".equals(j.getName())).findFirst().get();
        grid.select(heartbeat);
        _click(_get(panel, Button.class, s -> s.withText("Stop")));
        // The stop is read back from the engine's job manager, not from the grid.
        assertFalse(console.engine().getJobManager().getJob("Heartbeat").isStarted());
        grid.select(GridKt._findAll(grid).stream().filter(j -> "Heartbeat".equals(j.getName())).findFirst().get());
        _click(_get(panel, Button.class, s -> s.withText("Start")));
        assertTrue(console.engine().getJobManager().getJob("Heartbeat").isStarted());
        grid.select(GridKt._findAll(grid).stream().filter(j -> "Heartbeat".equals(j.getName())).findFirst().get());
        _click(_get(panel, Button.class, s -> s.withText("Run Now")));
        // Run Now starts work in the background; it is finished before the recorded events are
        // checked.
        ConsoleWindow.finishWork();
        assertTrue(console.eventRecorded("Start Job") && console.eventRecorded("Stop Job") && console.eventRecorded("Run Job Now"));
    }

    /** A job's model shows the job's cluster lock: held, it is Running on the locking server. */
    @Test
    void jobModelShowsTheJobsClusterLock() {
        // Holding the cluster lock makes the model report Running with this server's id as the
        // locking server; unlocking in finally keeps Heartbeat usable by other tests.
        console.engine().getClusterService().lock("Heartbeat");
        try {
            JobModel model = JobModel.toModels(console.engine(), List.of(console.engine().getJobManager().getJob("Heartbeat"))).get(0);
            assertEquals("Running", model.getStatus());
            assertEquals(console.engine().getClusterService().getServerId(), model.getLockingServerId());
        } finally {
            console.engine().getClusterService().unlock("Heartbeat");
        }
    }

    @Test
    void capturedTableIsReconfiguredAndInactivated() {
        // Reconfigure All must be confirmed and then finished before the refreshed grid lists the
        // single capture history for trigger item.
        TableCapturePanel panel = console.open("Manage", "Table Capture", TableCapturePanel.class);
        _click(_get(panel, Button.class, s -> s.withText("Reconfigure All")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ConsoleWindow.finishWork();
        panel.onRefresh();
        @SuppressWarnings("unchecked")
        Grid<TriggerHistory> grid = _get(panel, Grid.class);
        assertEquals(1, GridKt._size(grid));
        assertEquals("item", GridKt._get(grid, 0).getTriggerId());

        grid.select(GridKt._get(grid, 0));
        // Inactivating the selected history, once confirmed, leaves the engine with no active
        // trigger histories.
        _click(_get(panel, Button.class, s -> s.withText("Inactivate")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertEquals(0, console.engine().getTriggerRouterService().getActiveTriggerHistories().size());
        assertTrue(console.eventRecorded("Inactivate capture for table"));
    }

    private ChangeBatchMenuBar changeMenu(com.vaadin.flow.component.Component panel) {
        // Batch actions such as Ignore and Clear sit on this menu bar within the panel.
        return _get(panel, ChangeBatchMenuBar.class);
    }

    @Test
    void outgoingBatchIsListedShownAndIgnored() {
        // Inserts an SQL event for node 001 on channel default in its own transaction, which must
        // be committed to make the batch visible to the screen.
        org.norsator.db.sql.ISqlTransaction transaction = console.engine().getSqlTemplate().startSqlTransaction();
        console.engine().getDataService().insertSqlEvent(transaction, console.engine().getTriggerRouterService().findTriggerHistoryForGenericSync(),
                "default", console.engine().getNodeService().findNode("001"), "delete from item", false, -1, "test");
        transaction.commit();
        transaction.close();

        OutgoingBatchPanel panel = console.open("Manage", "Outgoing Batches", OutgoingBatchPanel.class);
        @SuppressWarnings("unchecked")
        Grid<OutgoingBatch> grid = _get(panel, Grid.class);
        // New batches are not "in progress", the status filter's default.
        assertEquals(0, GridKt._size(grid));
        // <Any> removes the status filter, so the new batch is listed.
        com.github.mvysny.kaributesting.v10.LocatorJ._setValue(_get(panel, com.vaadin.flow.component.select.Select.class, s -> s.withLabel("Status")), "<Any>");
        assertEquals(1, GridKt._size(grid));
        OutgoingBatch batch = GridKt._get(grid, 0);
        assertEquals("001", batch.getNodeId());

        // An advanced filter shows its own rows with Auto Refresh off too.
        com.github.mvysny.kaributesting.v10.LocatorJ._setValue(_get(panel, com.vaadin.flow.component.checkbox.Checkbox.class, s -> s.withLabel("Auto Refresh")), false);
        // A filter on node 002 matches nothing; the empty list afterwards removes it again.
        panel.applyFilters(new java.util.ArrayList<>(List.of(new org.norsator.symmetric.service.FilterCriterion("nodeId", "002",
                org.norsator.symmetric.service.FilterCriterion.FilterOption.EQUALS))));
        assertEquals(0, GridKt._size(grid));
        panel.applyFilters(new java.util.ArrayList<>());
        // The status is set back to <Any> so that the row is listed for the steps below.
        com.github.mvysny.kaributesting.v10.LocatorJ._setValue(_get(panel, com.vaadin.flow.component.select.Select.class, s -> s.withLabel("Status")), "<Any>");

        // The details column opens the batch window, and viewing it is recorded.
        GridKt._clickItem(grid, 0, "details");
        _get(BatchWindow.class).close();
        assertTrue(console.eventRecorded("View outgoing batch"));

        grid.select(GridKt._get(grid, 0));
        // Ignore Batch, once confirmed and finished, leaves the batch in status IG.
        ContextMenuKt._clickItemWithCaption(changeMenu(panel), "Ignore Batch");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ConsoleWindow.finishWork();
        assertEquals(OutgoingBatch.Status.IG, console.engine().getOutgoingBatchService().findOutgoingBatch(batch.getBatchId(), "001").getStatus());
    }

    @Test
    void incomingBatchInErrorIsListedAndCleared() {
        // Batch 77 is stored directly in error status for node 001.
        IncomingBatch batch = new IncomingBatch();
        batch.setBatchId(77);
        batch.setNodeId("001");
        batch.setChannelId("default");
        batch.setStatus(IncomingBatch.Status.ER);
        batch.setErrorFlag(true);
        console.engine().getIncomingBatchService().insertIncomingBatch(batch);

        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        @SuppressWarnings("unchecked")
        Grid<IncomingBatch> grid = _get(panel, Grid.class);
        assertTrue(GridKt._findAll(grid).stream().anyMatch(b -> b.getBatchId() == 77));
        grid.select(GridKt._findAll(grid).stream().filter(b -> b.getBatchId() == 77).findFirst().get());
        // Clear Batch deletes the incoming batch, so looking it up again returns null.
        ContextMenuKt._clickItemWithCaption(changeMenu(panel), "Clear Batch");
        ConsoleWindow.finishWork();
        assertTrue(console.engine().getIncomingBatchService().findIncomingBatch(77, "001") == null);
        assertTrue(console.eventRecorded("Clear incoming batch"));
    }

    /** Rows for a table missing at the target are passed over, and the batch's other table loads. */
    @Test
    void batchWithATableMissingAtTheTargetLoadsOk() {
        // The cached table model is reset so the loader sees the table created just before.
        console.engine().getSqlTemplate().update("create table loaded_item (id integer primary key, name varchar(50))");
        console.engine().getDatabasePlatform().resetCachedTableModel();
        // Batch 9104 holds one insert into a table that does not exist and two inserts into
        // LOADED_ITEM.
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,9104\n"
                + "table,T_NOPE\nkeys,id\ncolumns,id\ninsert,\"1\"\n"
                + "table,LOADED_ITEM\nkeys,ID\ncolumns,ID,NAME\ninsert,\"1\",\"apple\"\ninsert,\"2\",\"pear\"\ncommit,9104\n");

        // Both LOADED_ITEM rows were written despite the missing table, and the batch is listed
        // with status OK.
        assertEquals(2, console.engine().getSqlTemplate().queryForInt("select count(*) from loaded_item"));
        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        panel.statusSelect.setValue("<Any>");
        @SuppressWarnings("unchecked")
        Grid<IncomingBatch> grid = _get(panel, Grid.class);
        assertEquals(IncomingBatch.Status.OK,
                GridKt._findAll(grid).stream().filter(b -> b.getBatchId() == 9104).findFirst().get().getStatus());
    }

    /** A loaded batch is stored with the bytes of its rows, and its batch window shows them as its Size. */
    @Test
    void loadedBatchShowsItsSize() {
        // Batch 9105 loads two rows into SIZED_ITEM.
        console.engine().getSqlTemplate().update("create table sized_item (id integer primary key, name varchar(50))");
        console.engine().getDatabasePlatform().resetCachedTableModel();
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,9105\n"
                + "table,SIZED_ITEM\nkeys,ID\ncolumns,ID,NAME\ninsert,\"1\",\"apple\"\ninsert,\"2\",\"pear\"\ncommit,9105\n");

        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        panel.statusSelect.setValue("<Any>");
        @SuppressWarnings("unchecked")
        Grid<IncomingBatch> grid = _get(panel, Grid.class);
        List<IncomingBatch> batches = GridKt._findAll(grid);
        IncomingBatch batch = batches.stream().filter(b -> b.getBatchId() == 9105).findFirst().get();
        // The stored byte count is positive, and the batch window shows exactly that count
        // followed by a space and B.
        assertTrue(batch.getByteCount() > 0);
        GridKt._clickItem(grid, batches.indexOf(batch), "details");
        BatchWindow<?> window = _get(BatchWindow.class);
        _get(window, Span.class, s -> s.withText(batch.getByteCount() + " B"));
        window.close();
    }

    @Test
    void stagedFileIsListedRemovedAndStagingCleared() throws Exception {
        // Writes a staged outgoing resource for node 001, channel default and batch 42, and marks
        // it DONE so it is listed.
        org.norsator.symmetric.io.stage.IStagedResource resource = console.engine().getStagingManager().create("outgoing", "001", "default", "42");
        try (java.io.BufferedWriter writer = resource.getWriter(0)) {
            writer.write("insert,1,apple");
        }
        resource.setState(org.norsator.symmetric.io.stage.IStagedResource.State.DONE);
        resource.close();
        String path = resource.getPath();

        StagingAreaScreen panel = console.open("Manage", "Staging Area", StagingAreaScreen.class);
        @SuppressWarnings("unchecked")
        com.vaadin.flow.component.treegrid.TreeGrid<ConfigTreeNode> tree = _get(panel, com.vaadin.flow.component.treegrid.TreeGrid.class);
        // Each pass expands nodes that have children, and the nodes they reveal are expanded on
        // the next pass, up to five levels deep.
        for (int depth = 0; depth < 5; depth++) {
            GridKt._findAll(tree).stream().filter(n -> n.hasChildren() && !tree.isExpanded(n)).forEach(n -> tree.expand(n));
        }
        // The resource row is found by its type and the path the staging manager gave it.
        ConfigTreeNode node = GridKt._findAll(tree).stream().filter(n -> "resource".equals(n.getType()) && path.equals(n.getName()))
                .findFirst().get();
        tree.select(node);
        _click(_get(panel, Button.class, s -> s.withText("Remove")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Removing the selected row deletes the file itself; Clear Staging afterwards is checked
        // only by its recorded event.
        assertFalse(resource.exists());
        assertTrue(console.eventRecorded("Remove staging file"));

        _click(_get(panel, Button.class, s -> s.withText("Clear Staging")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertTrue(console.eventRecorded("Clear staging"));
    }

    /** A new engine of the same name finds what the one before it staged, as after a restart. */
    @Test
    void batchesStagedBeforeARestartAreListedAndCleared() throws Exception {
        // Ends the shared console's mock UI before the two windows of this test each start their
        // own.
        MockVaadin.tearDown();
        ConsoleWindow before = new ConsoleWindow().engine("shop-002").start();
        try {
            // Two empty batches, 701 and 702, are loaded and staged by the first shop-002 engine,
            // which is then closed.
            for (int id = 701; id <= 702; id++) {
                before.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch," + id + "\ncommit," + id + "\n");
            }
        } finally {
            before.close();
        }
        // A new engine of the same name over the same staging area; the test logs in and selects
        // it before opening the screen.
        ConsoleWindow after = new ConsoleWindow().engine("shop-002").start();
        try {
            after.login();
            after.window.setSymmetricEngine("shop-002");
            StagingAreaScreen panel = after.open("Manage", "Staging Area", StagingAreaScreen.class);
            @SuppressWarnings("unchecked")
            com.vaadin.flow.component.treegrid.TreeGrid<ConfigTreeNode> tree = _get(panel, com.vaadin.flow.component.treegrid.TreeGrid.class);
            for (int depth = 0; depth < 3; depth++) {
                GridKt._findAll(tree).stream().filter(n -> n.hasChildren() && !tree.isExpanded(n)).forEach(n -> tree.expand(n));
            }
            // Incoming resources are named by node and batch id padded to ten digits, so batch 701
            // appears as incoming/001/0000000701.
            assertEquals(java.util.List.of("incoming/001/0000000701", "incoming/001/0000000702"), GridKt._findAll(tree).stream()
                    .filter(n -> "resource".equals(n.getType())).map(ConfigTreeNode::getName).sorted().toList());
            _click(_get(panel, Button.class, s -> s.withText("Clear Staging")));
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
            // After Clear Staging no file is left anywhere under the staging directory; null
            // extensions and true list every file, recursively.
            assertEquals(0, org.apache.commons.io.FileUtils.listFiles(new java.io.File(after.engine().getStagingManager().getStagingDirectory()),
                    null, true).size());
        } finally {
            after.close();
        }
    }

    @Test
    void stagingTestRatesTheStagingArea() throws Exception {
        // The staging test runs in the background; the dialog's future is cleared when it ends,
        // allowing up to 30 seconds, and its rating label must then hold a number above zero.
        StagingAreaScreen panel = console.open("Manage", "Staging Area", StagingAreaScreen.class);
        _click(_get(panel, Button.class, s -> s.withText("Test Staging")));
        StagingTestPanel dialog = _get(StagingTestPanel.class);
        _click(_get(dialog, Button.class, s -> s.withText("Run Test")));
        ConsoleWindow.waitFor(() -> dialog.testFuture == null, 30000);
        assertTrue(Float.parseFloat(dialog.ratingLabel.getText()) > 0, dialog.ratingLabel.getText());
    }
}
