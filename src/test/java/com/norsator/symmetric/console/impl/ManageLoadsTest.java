/*
 * Exercises the console's load screens against one engine started once for the class. The setup
 * adds a second captured table, PRICE, routed like ITEM, so channel and specific-table loads can
 * cover two tables. Helpers either drive the Load Data wizard screen by screen or insert reload
 * requests directly and run the queue and extract jobs. They then poll the engine or refresh the
 * load grid until the new load shows. Tests share that engine, so loads from earlier tests stay
 * listed and each test finds its own load by load id. Jobs a test stops are restarted and triggers
 * it adds for wildcard tables are removed.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Load Data, Outgoing and Incoming Loads and the load progress view, opened from the
 * Manage tab behind the licence check, on an engine that captures two tables for a registered node;
 * and the trigger that an "ALL" tables compare finds by table name pattern.
 */
class ManageLoadsTest extends ConsoleScreenTestBase {

    /**
     * Runs once for the class: ITEM gets three rows, PRICE three more, and PRICE's trigger is tied
     * to the same corp_2_store router and synced. The channel test's expected {ITEM=3, PRICE=3}
     * and the where-clause test's "0 of 5" rest on these counts.
     */
    @BeforeAll
    static void startEngine() throws Exception {
        console = ManageDataScreensTest.startItemCapture("insert into item values (1, 'apple'), (2, 'pear'), (3, 'plum')");
        console.engine().getSqlTemplate().update("create table price (id integer primary key)");
        console.engine().getSqlTemplate().update("insert into price values (1), (2), (3)");
        Trigger trigger = new Trigger("PRICE", "default");
        trigger.setTriggerId("price");
        console.engine().getTriggerRouterService().saveTrigger(trigger);
        console.engine().getTriggerRouterService().saveTriggerRouter(
                new TriggerRouter(trigger, console.engine().getTriggerRouterService().getRouterById("corp_2_store")), false);
        console.engine().getTriggerRouterService().syncTriggers();
    }

    /**
     * Queues a full load without create-table batches; see the overload below.
     */
    private long queueLoad() {
        return queueLoad(false);
    }

    /**
     * A full load to node 001, queued as a reload request and turned into batches by the load jobs;
     * with createTable, each table has a create batch before its reload batch.
     */
    private long queueLoad(boolean createTable) {
        // "ALL" for both trigger and router ids asks for every configured table rather than a
        // named one.
        TableReloadRequest request = new TableReloadRequest();
        request.setCreateTable(createTable);
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        request.setCreateTime(new Date());
        console.engine().getDataService().insertTableReloadRequest(request);
        // Queue runs before Extract so the extract job finds the load the queue job has just
        // created; run the other way round the request would still be unqueued.
        console.engine().getJobManager().getJob("Initial Load Queue").invoke(true);
        console.engine().getJobManager().getJob("Initial Load Extract").invoke(true);
        // The newest load is taken as the highest load id, since loads of earlier tests remain in
        // the status table; getAsLong throws if there is no outgoing status at all.
        return console.engine().getDataService().getOutgoingTableReloadStatus().stream().mapToLong(TableReloadStatus::getLoadId).max()
                .getAsLong();
    }

    /**
     * Load Data for node 001 from Manage › Nodes, walked up to Finish with the given option (for a
     * channel, `default`; for specific tables, the one whose source table is named).
     */
    private LoadDataWizard loadDataWizardForNode001(String option, String table) {
        NodesPanel nodes = selectNode("001");
        _click(_get(nodes, Button.class, s -> s.withText("Load Data...")));
        // Wizards opened by earlier tests may still be attached, so the last one found is taken as
        // the one just opened.
        List<LoadDataWizard> wizards = _find(LoadDataWizard.class);
        LoadDataWizard wizard = wizards.get(wizards.size() - 1);
        // Next is clicked until Finish shows, at most ten times, so a screen that never leads to
        // Finish cannot hang the test; if the cap is reached the wizard comes back with Finish
        // still hidden.
        for (int i = 0; i < 10 && !wizard.finishButton.isVisible(); i++) {
            if (wizard.getCurrentScreen() instanceof TableSetupIncompleteScreen) { // the compare's trigger has no table
                _setValue(_get(wizard.getCurrentScreen(), RadioButtonGroup.class), "Continue without setting up replication");
            } else if (wizard.getCurrentScreen() instanceof CriteriaScreen) {
                // The first radio group on the criteria screen holds the load option; the channel
                // option also needs the channel picked in the combo box.
                _setValue(_find(wizard.getCurrentScreen(), RadioButtonGroup.class).get(0), option);
                if (CriteriaScreen.ALL_TABLES_FOR_CHANNEL.equals(option)) {
                    _setValue(_get(wizard.getCurrentScreen(), ComboBox.class), "default");
                }
            } else if (table != null && wizard.getCurrentScreen() instanceof TableSelectScreen2) {
                // Entries without trigger history are skipped, and names are compared ignoring
                // case, so "WLD_A" matches however the source table name is stored; the selection
                // is replaced, and left empty if nothing matches.
                TableSelectScreen2 tables = (TableSelectScreen2) wizard.getCurrentScreen();
                tables.tableSelectBox.setValue(tables.tableSelects.stream().filter(t -> t.getTriggerHistory() != null
                        && table.equalsIgnoreCase(t.getTriggerHistory().getSourceTableName())).collect(java.util.stream.Collectors.toSet()));
            }
            // Next is clicked after every screen, including ones the loop does not recognise, so
            // those are passed through with their defaults.
            _click(wizard.nextButton);
        }
        return wizard;
    }

    /**
     * Load Data for node 001 from Manage › Nodes with the given option (for a channel, `default`),
     * then the load jobs, run as scheduled, until they have extracted the load's ITEM table.
     */
    private long loadDataForNode001(String option) {
        LoadDataWizard wizard = loadDataWizardForNode001(option, null);
        // The statuses are captured before Finish so the load the wizard creates can be told apart
        // by a load id not seen before.
        List<TableReloadStatus> earlier = console.engine().getDataService().getOutgoingTableReloadStatus();
        _click(wizard.finishButton);
        // Polls for up to 20 seconds; clientRoundtrip lets the mock UI run its pending work
        // between checks.
        long end = System.currentTimeMillis() + 20000;
        List<TableReloadStatus> loads;
        do {
            MockVaadin.clientRoundtrip();
            // The loop ends once a new load exists and its ITEM extract request is OK, or when
            // time runs out.
            loads = console.engine().getDataService().getOutgoingTableReloadStatus().stream()
                    .filter(l -> earlier.stream().noneMatch(e -> e.getLoadId() == l.getLoadId())).toList();
        } while ((loads.isEmpty() || console.engine().getDataExtractorService().getTablesForExtractByLoadId(loads.get(0).getLoadId())
                .stream().noneMatch(r -> "ITEM".equals(r.getTableName()) && r.getStatus() == ExtractRequest.ExtractStatus.OK))
                && System.currentTimeMillis() < end);
        // On timeout with no new load, this get throws, failing the test at this point.
        return loads.get(0).getLoadId();
    }

    @SuppressWarnings("unchecked")
    @Test
    void loadDataWizardQueuesAFullLoadThatTheLoadJobsBatch() {
        long loadId = loadDataForNode001(CriteriaScreen.ALL_CONFIGURED_TABLES);
        ExtractRequest extract = console.engine().getDataExtractorService().getTablesForExtractByLoadId(loadId).stream()
                .filter(r -> "ITEM".equals(r.getTableName())).findFirst().get();
        assertEquals(ExtractRequest.ExtractStatus.OK, extract.getStatus());
        // The ITEM extract's end batch is looked up for node 001 to check that the wizard's load
        // produced a load-flagged batch.
        OutgoingBatch batch = console.engine().getOutgoingBatchService().findOutgoingBatch(extract.getEndBatchId(), "001");
        assertTrue(batch.isLoadFlag() && batch.getReloadRowCount() == 1);
        // a load of all configured tables is a full load
        OutgoingLoadPanel panel = console.open("Manage", "Outgoing Loads", OutgoingLoadPanel.class);
        Grid<TableReloadStatus> grid = loads(panel, loadId);
        // Karibu's grid helpers address rows by index, so the load's row is first located in the
        // grid's full item list.
        int index = GridKt._findAll(grid).indexOf(row(grid, loadId));
        // _getFormatted returns the cell's rendered text, so the flag is compared as the string
        // "true".
        assertEquals("true", GridKt._getFormatted(grid, index, "fullLoad"));
        GridKt._clickItem(grid, index, "details");
        // Details opens a progress view inside the panel; views for other loads may also be open,
        // so the one for this load id is picked.
        LoadProgressView view = _find(panel, LoadProgressView.class).stream().filter(v -> v.status.getLoadId() == loadId).findFirst().get();
        // _get fails unless exactly one matching span exists, so this is itself the assertion that
        // the view shows "Full".
        _get(view, com.vaadin.flow.component.html.Span.class, s -> s.withText("Full"));
    }

    /**
     * A Load Data run of all tables for channel `default` loads the rows of both tables that the
     * channel captures, as a partial load.
     */
    @Test
    void loadDataForAChannelLoadsItsTablesAsAPartialLoad() {
        long loadId = loadDataForNode001(CriteriaScreen.ALL_TABLES_FOR_CHANNEL);
        // Waits up to ten seconds for every table of the load, not only ITEM, to finish extracting
        // before counting rows.
        ConsoleWindow.waitFor(() -> console.engine().getDataExtractorService().getTablesForExtractByLoadId(loadId).stream()
                .allMatch(r -> r.getStatus() == ExtractRequest.ExtractStatus.OK), 10000);
        // toMap throws on a repeated table name, so this also checks that each table has just one
        // extract request.
        assertEquals(java.util.Map.of("ITEM", 3L, "PRICE", 3L), console.engine().getDataExtractorService().getTablesForExtractByLoadId(loadId)
                .stream().collect(java.util.stream.Collectors.toMap(ExtractRequest::getTableName, ExtractRequest::getRows)));
        OutgoingLoadPanel panel = console.open("Manage", "Outgoing Loads", OutgoingLoadPanel.class);
        Grid<TableReloadStatus> grid = loads(panel, loadId);
        assertEquals("false", GridKt._getFormatted(grid, GridKt._findAll(grid).indexOf(row(grid, loadId)), "fullLoad"));
    }

    @Test
    void tableSchemaIsSentAsACreateEventForTheNode() {
        Node target = console.engine().getNodeService().findNode("001");
        target.setSymmetricVersion("3.8.22");
        ((org.norsator.symmetric.service.impl.NodeService) console.engine().getNodeService()).save(target);
        NodesPanel.ChooseTablesToSyncSchemasDialog dialog = tableSchemaDialog("001");
        _click(_get(dialog, Button.class, s -> s.withText("Select All")));
        _click(_get(dialog, Button.class, s -> s.withText("Send")));
        com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt._fireConfirm(_get(com.vaadin.flow.component.confirmdialog.ConfirmDialog.class));
        assertTrue(console.engine().getSqlTemplate().queryForInt("select count(*) from sym_data where event_type = ? and node_list = ?", "C", "001") > 0);
    }

    /** Opens Manage › Nodes and selects the node in its tree. */
    @SuppressWarnings("unchecked")
    static NodesPanel selectNode(String nodeId) {
        // Opening the screen again each time gives a fresh tree in the expected state.
        NodesPanel nodes = console.open("Manage", "Nodes", NodesPanel.class);
        TreeGrid<Object> tree = _get(nodes, TreeGrid.class);
        // The tree mixes node rows with other items, so only Node items are matched; get throws if
        // the node is not in the tree.
        tree.select(GridKt._findAll(tree).stream().filter(o -> o instanceof Node && nodeId.equals(((Node) o).getNodeId())).findFirst().get());
        return nodes;
    }

    /** Selects the node in Manage › Nodes and opens Send › Table Schema. */
    static NodesPanel.ChooseTablesToSyncSchemasDialog tableSchemaDialog(String nodeId) {
        // The screen holds more than one menu bar; the one whose first item is "Send" carries the
        // Table Schema entry.
        com.vaadin.flow.component.menubar.MenuBar bar = _find(selectNode(nodeId), com.vaadin.flow.component.menubar.MenuBar.class).stream()
                .filter(b -> b.getItems().get(0).getText().equals("Send")).findFirst().get();
        com.github.mvysny.kaributesting.v10.ContextMenuKt._clickItemWithCaption(bar, "Table Schema");
        return _get(NodesPanel.ChooseTablesToSyncSchemasDialog.class);
    }

    @SuppressWarnings("unchecked")
    private Grid<TableReloadStatus> loads(AbstractLoadPanel panel, long loadId) {
        // One active load opens in its own tab; the loads are listed on the first.
        _get(panel, com.vaadin.flow.component.tabs.Tabs.class).setSelectedIndex(0);
        // The grid is recognised by its "load" column because the panel may hold other grids.
        Grid<TableReloadStatus> grid = _get(panel, Grid.class, s -> s.withPredicate(g -> g.getColumnByKey("load") != null));
        // Refreshes the panel for up to ten seconds until the load appears; if it never does, the
        // grid is still returned and the caller's row lookup fails.
        long end = System.currentTimeMillis() + 10000;
        while (GridKt._findAll(grid).stream().noneMatch(l -> l.getLoadId() == loadId) && System.currentTimeMillis() < end) {
            panel.onRefresh();
            MockVaadin.clientRoundtrip();
        }
        return grid;
    }

    /**
     * Throws NoSuchElementException when the grid has no row for the load id.
     */
    private TableReloadStatus row(Grid<TableReloadStatus> grid, long loadId) {
        return GridKt._findAll(grid).stream().filter(l -> l.getLoadId() == loadId).findFirst().get();
    }

    @Test
    void outgoingLoadIsListedAndCancelled() {
        long loadId = queueLoad();
        OutgoingLoadPanel panel = console.open("Manage", "Outgoing Loads", OutgoingLoadPanel.class);
        Grid<TableReloadStatus> grid = loads(panel, loadId);
        assertEquals("001", row(grid, loadId).getTargetNodeId());
        // a full load counts each table it extracts
        assertEquals(String.valueOf(console.engine().getDataExtractorService().getTablesForExtractByLoadId(loadId).size()),
                GridKt._getFormatted(grid, GridKt._findAll(grid).indexOf(row(grid, loadId)), "tables"));
        // Cancel acts on the selected row, so the row must be selected first.
        grid.select(row(grid, loadId));
        _click(_get(panel, Button.class, s -> s.withText("Cancel")));
        // The cancelled flag is read from the status stored for source node 000, the side that
        // queued the load.
        assertTrue(console.engine().getDataService().getTableReloadStatusByLoadIdAndSourceNodeId(loadId, "000").isCancelled());
    }

    @Test
    void incomingLoadIsListed() {
        TableReloadRequest request = new TableReloadRequest();
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        request.setSourceNodeId("001");
        request.setTargetNodeId("000");
        request.setCreateTime(new Date());
        // No job runs after the insert, so the request has no load id and the grid lists it under
        // -1.
        console.engine().getDataService().insertTableReloadRequest(request);
        IncomingLoadsPanel panel = console.open("Manage", "Incoming Loads", IncomingLoadsPanel.class);
        // Without a load id it is pending until its source queues it.
        assertEquals("001", row(loads(panel, -1), -1).getSourceNodeId());
    }

    /**
     * One Load Data run over two tables, one with a where clause, is one load: pending until the
     * queue job gives it a load id, then each table's extract request has its own batches and its
     * row count, which the load shows as its two tables and their rows, and the load is
     * cancelled as one.
     */
    @SuppressWarnings("unchecked")
    @Test
    void loadDataRunOverTwoTablesIsOneLoadWithEachTablesBatchesAndRows() {
        queueLoad(); // an earlier load's batches come first
        IJob queue = console.engine().getJobManager().getJob("Initial Load Queue");
        IJob extract = console.engine().getJobManager().getJob("Initial Load Extract");
        // Both jobs are stopped and the queue lock is held so the wizard's request stays unqueued;
        // that is what lets the test see exactly one pending row with load id -1.
        queue.stop();
        extract.stop();
        console.engine().getClusterService().lock("Initial Load Queue");
        OutgoingLoadPanel panel = console.open("Manage", "Outgoing Loads", OutgoingLoadPanel.class);
        _get(panel, com.vaadin.flow.component.tabs.Tabs.class).setSelectedIndex(0);
        _click(_get(panel, Button.class, s -> s.withText("Load Data...")));
        List<LoadDataWizard> wizards = _find(LoadDataWizard.class);
        LoadDataWizard wizard = wizards.get(wizards.size() - 1);
        // Next is clicked until the where-clause screen, choosing specific tables and then
        // selecting every table entry on the way.
        while (!(wizard.getCurrentScreen() instanceof WhereClauseScreen)) {
            if (wizard.getCurrentScreen() instanceof CriteriaScreen) {
                _setValue(_find(wizard.getCurrentScreen(), RadioButtonGroup.class).get(0), CriteriaScreen.SELECT_SPECIFIC_TABLES);
            } else if (wizard.getCurrentScreen() instanceof TableSelectScreen2) {
                TableSelectScreen2 tables = (TableSelectScreen2) wizard.getCurrentScreen();
                tables.tableSelectBox.setValue(new java.util.HashSet<>(tables.tableSelects));
            }
            _click(wizard.nextButton);
        }
        Grid<TableSelect> where = ((WhereClauseScreen) wizard.getCurrentScreen()).grid;
        where.getEditor().editItem(GridKt._findAll(where).stream().filter(t -> "ITEM".equals(t.getSourceTableName())).findFirst().get());
        MockVaadin.clientRoundtrip();
        // With ITEM rows 1, 2 and 3, "id < 3" keeps two rows.
        _setValue((TextField) where.getColumnByKey("initialLoadSelect").getEditorComponent(), "id < 3");
        where.getEditor().closeEditor();
        _click(wizard.nextButton);
        _click(wizard.finishButton);
        ConsoleWindow.finishWork();
        // The two tables appear as one pending row, so the run is a single request and not one per
        // table.
        assertEquals(1, GridKt._findAll(loads(panel, -1)).stream().filter(l -> l.getLoadId() == -1).count());

        // The lock is released and the jobs are invoked directly, while their schedules are still
        // stopped.
        console.engine().getClusterService().unlock("Initial Load Queue");
        queue.invoke(true);
        extract.invoke(true);
        long loadId = console.engine().getDataService().getOutgoingTableReloadStatus().stream().mapToLong(TableReloadStatus::getLoadId)
                .max().getAsLong();
        List<ExtractRequest> extracts = console.engine().getDataExtractorService().getTablesForExtractByLoadId(loadId);
        // Each extract request spans its start to end batch inclusive, e.g. start 10 and end 12
        // give 3; the sum over both tables must equal the load's batch count.
        assertEquals(console.engine().getOutgoingBatchService().getOutgoingBatchByLoad(loadId).getBatches().size(),
                extracts.stream().mapToLong(e -> e.getEndBatchId() - e.getStartBatchId() + 1).sum());
        Grid<TableReloadStatus> grid = loads(panel, loadId);
        int index = GridKt._findAll(grid).indexOf(row(grid, loadId));
        assertEquals("2", GridKt._getFormatted(grid, index, "tables"));
        // Five rows are 2 from ITEM under the where clause plus all 3 from PRICE.
        assertEquals("0 of 5", GridKt._getFormatted(grid, index, "rows"));
        assertEquals("false", GridKt._getFormatted(grid, index, "fullLoad"));
        GridKt._clickItem(grid, index, "details");
        LoadProgressView view = _find(panel, LoadProgressView.class).stream().filter(v -> v.status.getLoadId() == loadId).findFirst().get();
        _get(view, com.vaadin.flow.component.html.Span.class, s -> s.withText("Partial"));
        _get(view, com.vaadin.flow.component.html.Span.class, s -> s.withText("0 of 5 rows"));
        // A table may appear in more than one grid of the view, so the merge keeps the first row
        // count instead of throwing.
        assertEquals(java.util.Map.of("ITEM", 2L, "PRICE", 3L), _find(view, Grid.class).stream().flatMap(g -> GridKt._findAll(g).stream())
                .filter(r -> r instanceof ExtractRequest).map(r -> (ExtractRequest) r)
                .collect(java.util.stream.Collectors.toMap(ExtractRequest::getTableName, ExtractRequest::getRows, (a, b) -> a)));

        // The grid is fetched again because opening details may have switched the panel's tab;
        // loads selects the first tab before looking.
        grid = loads(panel, loadId);
        grid.select(row(grid, loadId));
        _click(_get(panel, Button.class, s -> s.withText("Cancel")));
        // After Cancel the load is no longer among the active outgoing statuses.
        assertTrue(console.engine().getDataService().getActiveOutgoingTableReloadStatus().stream().noneMatch(l -> l.getLoadId() == loadId));
        // Restarts the scheduled jobs stopped above so later tests run with them.
        queue.start();
        extract.start();
    }

    /** Load Data of a table that a wildcard trigger captures commits its reload event for the node. */
    @Test
    void loadDataOfAWildcardCapturedTableWritesItsReloadEvent() {
        // The table exists before the trigger is synced, so the WLD_* pattern has a real table to
        // match.
        console.engine().getSqlTemplate().update("create table wld_a (id integer primary key)");
        Trigger trigger = new Trigger("WLD_*", "default");
        trigger.setTriggerId("wld");
        console.engine().getTriggerRouterService().saveTrigger(trigger);
        TriggerRouter triggerRouter = new TriggerRouter(trigger, console.engine().getTriggerRouterService().getRouterById("corp_2_store"));
        console.engine().getTriggerRouterService().saveTriggerRouter(triggerRouter, false);
        console.engine().getTriggerRouterService().syncTriggers();
        try {
            _click(loadDataWizardForNode001(CriteriaScreen.SELECT_SPECIFIC_TABLES, "WLD_A").finishButton);
            // Exactly one reload event for WLD_A addressed to 001 must exist; upper() makes the
            // table name check independent of stored case.
            assertEquals(1, console.engine().getSqlTemplate().queryForInt(
                    "select count(*) from sym_data where event_type = ? and upper(table_name) = ? and node_list = ?", "R", "WLD_A", "001"));
        } finally {
            // In finally, so the wildcard trigger is removed even if the assertion fails; the
            // router link goes before the trigger, and a resync leaves later wizard runs without
            // it.
            console.engine().getTriggerRouterService().deleteTriggerRouter(triggerRouter);
            console.engine().getTriggerRouterService().deleteTrigger(trigger);
            console.engine().getTriggerRouterService().syncTriggers();
        }
    }

    /**
     * The view lists the load's tables; where the later of a table's two batches is in error, its
     * Error cell shows that batch's message and opens that batch.
     */
    @SuppressWarnings("unchecked")
    @Test
    void loadProgressViewOpensForTheLoad() {
        // With create-table on, ITEM's extract spans a create batch and then a reload batch, so
        // its end batch is the later of the two.
        long loadId = queueLoad(true);
        ExtractRequest item = console.engine().getDataExtractorService().getTablesForExtractByLoadId(loadId).stream()
                .filter(r -> "ITEM".equals(r.getTableName())).findFirst().get();
        OutgoingBatch failed = console.engine().getOutgoingBatchService().findOutgoingBatch(item.getEndBatchId(), "001");
        // Guards the premise that the batch marked in error is not the first one of the table.
        assertTrue(item.getStartBatchId() < failed.getBatchId());
        failed.setStatus(OutgoingBatch.Status.ER);
        failed.setErrorFlag(true);
        failed.setSqlMessage("duplicate key");
        // The batch is stored as in error with a SQL message, which the Error cell is expected to
        // show.
        console.engine().getOutgoingBatchService().updateOutgoingBatch(failed);
        OutgoingLoadPanel panel = console.open("Manage", "Outgoing Loads", OutgoingLoadPanel.class);
        Grid<TableReloadStatus> grid = loads(panel, loadId);
        GridKt._clickItem(grid, GridKt._findAll(grid).indexOf(row(grid, loadId)), "details");
        LoadProgressView view = _find(panel, LoadProgressView.class).stream().filter(v -> v.status.getLoadId() == loadId).findFirst().get();
        // The view may hold several grids; the one listing the ITEM extract request is used.
        Grid<ExtractRequest> tables = _find(view, Grid.class).stream().filter(g -> GridKt._findAll(g).stream()
                .anyMatch(r -> r instanceof ExtractRequest && "ITEM".equals(((ExtractRequest) r).getTableName()))).findFirst().get();
        // The label is the cell component of column "loadProgress" on ITEM's row; its tooltip
        // carries the error text.
        org.norsator.vaadin.ui.common.Label error = _get(GridKt._getCellComponent(tables, GridKt._findAll(tables).stream()
                .map(ExtractRequest::getTableName).toList().indexOf("ITEM"), "loadProgress"), org.norsator.vaadin.ui.common.Label.class);
        assertEquals("Batch in error: duplicate key", com.vaadin.flow.component.shared.Tooltip.forComponent(error).getText());
        // Clicking the label opens a batch window for the failed batch; it is closed so later _get
        // calls do not find two windows.
        _click(error);
        assertEquals(failed.getBatchId(), _get(BatchWindow.class).batch.getBatchId());
        _get(BatchWindow.class).close();

        // The open view refreshes on an empty status once the load's status is gone, e.g. purged.
        console.engine().getSqlTemplate().update("delete from sym_table_reload_status where load_id = ?", loadId);
        // The data step's result is passed to the UI step, so the view redraws from what the
        // engine now returns for the deleted load.
        view.onBackgroundUIRefresh(view.onBackgroundDataRefresh(console.engine()));
        assertEquals(0, view.status.getLoadId());
    }

    /** A compare of "ALL" tables finds each table's trigger by its name pattern, in any case. */
    @Test
    void allTablesCompareFindsTheTriggerByTableNamePattern() {
        // The lower-case pattern "cmp_*" against the upper-case table "CMP_ORDERS" checks that
        // matching ignores case.
        Trigger trigger = new Trigger("cmp_*", "default");
        trigger.setTriggerId("cmp");
        trigger.setExcludedColumnNames("note");
        console.engine().getTriggerRouterService().saveTrigger(trigger);
        console.engine().getTriggerRouterService().saveTriggerRouter(
                new TriggerRouter(trigger, console.engine().getTriggerRouterService().getRouterById("corp_2_store")), false);
        // The table exists only in memory, with columns id and note and primary key id; nothing is
        // created in the database.
        org.norsator.db.model.Table table = new org.norsator.db.model.Table(null, null, "CMP_ORDERS", new String[] { "id", "note" },
                new String[] { "id" });
        // Filtering for "ALL" must find the cmp trigger by pattern and drop its excluded column
        // from the table in place; the trigger router stays saved for later tests.
        new RowFilter(console.engine(), null).filterIncludeExcludeColumns(table, "ALL", false);
        assertEquals(null, table.findColumn("note"));
        assertTrue(table.findColumn("id") != null);
    }
}
