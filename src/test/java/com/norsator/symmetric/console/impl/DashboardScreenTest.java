/*
 * Drives the Dashboard screen in a mocked Vaadin UI against one console engine that every test in
 * the class shares. Each test saves a panel layout under DASHBOARD_LAYOUT_KEY, seeds batches,
 * data, monitor events, log lines or parameters through the engine or plain SQL, then calls
 * refresh and inspects the panels' components and grids. Because the engine is shared, anything a
 * later test could trip over, such as monitor events or the file sync parameter, is undone in a
 * finally block. The helpers locate components by text or icon and walk up the parent chain to the
 * element that takes the click. drawn reads what a chart last sent to the browser.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.model.NodeMonitors;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.util.LogSummary;
import org.vaadin.addons.chartjs.ChartJs;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The Dashboard tab behind the licence check: the Settings dialog lays it out, and its
 * panels show what the engine holds after a background refresh.
 */
class DashboardScreenTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngine() throws Exception {
        // Started once for the whole class, so rows inserted by one test stay visible to the later
        // ones unless removed.
        console = ManageDataScreensTest.startItemCapture();
        // Trigger sync runs before any test; the extract test later looks up the ITEM table's
        // trigger history.
        console.engine().getTriggerRouterService().syncTriggers();
    }

    static List<String> panelNames(DashboardScreen screen) {
        // Panels are compared by simple class name, so a whole layout can be checked as a list of
        // strings.
        return screen.panels.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
    }

    static void clickPreset(String description) {
        Span span = _get(Span.class, s -> s.withText(description));
        Component preset = span;
        // Climbs from the description text to a HorizontalLayout whose parent is also a
        // HorizontalLayout with the "presets" class; that row is the clickable preset. get()
        // throws if the top is reached without a match.
        while (!(preset instanceof HorizontalLayout && preset.getParent().get() instanceof HorizontalLayout
                && preset.getParent().get().getClassNames().contains("presets"))) {
            preset = preset.getParent().get();
        }
        // The preset is a layout, not a button, so the click event is fired on it on the server
        // side.
        ComponentUtil.fireEvent(preset, new ClickEvent<>(preset));
    }

    static void openSettings() {
        // The settings button has no text, so it is found by comparing its Icon's "icon" attribute
        // with that of a freshly created COG icon.
        _click(_get(Button.class, s -> s.withPredicate(b -> b.getIcon() instanceof Icon
                && VaadinIcon.COG.create().getElement().getAttribute("icon").equals(((Icon) b.getIcon()).getElement().getAttribute("icon")))));
    }

    /**
     * Two rounds of the background refresher's two phases, as it runs them for the dashboard: the
     * first builds the panels of the saved layout, the second fills them.
     */
    static void refresh(DashboardScreen screen) {
        // The data phase reads from the shared engine and the UI phase applies what was read, so
        // they must alternate in this order.
        for (int i = 0; i < 2; i++) {
            screen.onBackgroundDataRefresh(console.engine());
            screen.onBackgroundUIRefresh(null);
        }
    }

    @Test
    void settingsPresetAndAddedRowLayOutTheDashboard() {
        DashboardScreen screen = _get(DashboardScreen.class);
        openSettings();
        // The preset fills the option rows; "Add" then appends one more row, whose panel select
        // starts at "Recent".
        clickPreset("Monitor remote nodes");
        _click(_get(Button.class, s -> s.withText("Add")));
        // The appended row is the last DashboardOptionLayout, hence the index size - 1.
        List<DashboardOptionLayout> rows = _find(DashboardOptionLayout.class);
        @SuppressWarnings("unchecked")
        Select<String> panel = _get(rows.get(rows.size() - 1), Select.class, s -> s.withValue("Recent"));
        panel.setValue("Monitors");
        _click(_get(Button.class, s -> s.withText("OK")));
        // Rebuilds the panels from the saved settings directly, without a background refresh.
        screen.buildLayout();
        // The four panels from the preset come first, followed by the added Monitors panel.
        assertEquals(List.of("SetupPanel", "MonitorSummaryPanel", "NodeGroupSummaryPanel", "NodeSummaryPanel", "MonitorPanel"),
                panelNames(screen));
        // The added panel, fifth in order, carries the col-lg-6 column class.
        assertTrue(screen.panels.get(4).getClassNames().contains("col-lg-6"));

        openSettings();
        clickPreset("All dashboard panels");
        _click(_get(Button.class, s -> s.withText("OK")));
        screen.buildLayout();
        // The all-panels preset lays out eleven panels.
        assertEquals(11, screen.panels.size());
    }

    @Test
    void panelsShowTheErrorsBacklogAndMonitorEventsOfTheEngine() {
        ISymmetricEngine engine = console.engine();
        // Twelve comma-separated Name-Size entries; the count is checked as 12 after refresh.
        engine.getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY,
                "Health-Micro,Unsent-Small,Monitors-Medium,Outgoing-Small,Incoming-Small,Purge Summary-Small,"
                        + "Routing Summary-Small,File Sync-Small,Alerts-Small,Performance-Small,Node Status-Small,Recent-Small");
        // Opens registration for node 001 in group store, so the batches below belong to a known
        // node.
        engine.getRegistrationService().openRegistration("store", "001");
        OutgoingBatch batch = new OutgoingBatch("001", "default", Status.ER);
        batch.setSqlMessage("duplicate key");
        batch.setSummary("items");
        // An error-flagged outgoing batch in status ER is what the Health and Outgoing panels
        // count as an error.
        batch.setErrorFlag(true);
        engine.getOutgoingBatchService().insertOutgoingBatch(batch);
        IncomingBatch incoming = new IncomingBatch();
        incoming.setBatchId(9);
        incoming.setNodeId("001");
        incoming.setChannelId("default");
        incoming.setStatus(Status.ER);
        incoming.setErrorFlag(true);
        incoming.setSummary("items");
        // Incoming batch 9 from node 001, also in error; with the outgoing one, node 001 has two
        // batches in error.
        engine.getIncomingBatchService().insertIncomingBatch(incoming);
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        // Only a data row is inserted, with no data event, so the row stays unrouted and shows in
        // the Unsent panel.
        engine.getDataService().insertData(transaction, new Data("items", DataEventType.INSERT, "1", null, null, "default", null, null));
        // Committed before the refresh reads it; the transaction is then closed to release its
        // connection.
        transaction.commit();
        transaction.close();
        // A batchError event for node 000 with severity 300; its details JSON lists one incoming
        // batch.
        engine.getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, type, severity_level, "
                + "event_value, threshold, details) values (?, ?, ?, ?, ?, ?, ?, ?)", "Data Error", "000", new Date(), "batchError",
                300, 1, 1, "{\"outgoingBatches\":[],\"incomingBatches\":[{\"batchId\":5,\"nodeId\":\"001\","
                        + "\"channelId\":\"default\",\"sqlMessage\":\"duplicate key\"}]}");
        try {
            DashboardScreen screen = _get(DashboardScreen.class);
            refresh(screen);
            assertEquals(12, screen.panels.size());

            // The error batch and the fired monitor
            HealthPanel health = _get(HealthPanel.class);
            _get(health, Component.class, s -> s.withText("1 Outgoing Error"));
            _get(health, Component.class, s -> s.withText("1 Monitor Fired"));
            // The unrouted row
            assertTrue(_get(_get(UnsentBatchesPanel.class), org.norsator.vaadin.ui.common.Label.class).getText()
                    .contains("There are 1 data rows that are unrouted."));
            // The batches in error, incoming and outgoing
            @SuppressWarnings("unchecked")
            Grid<IncomingBatch> incomingGrid = _get(_get(IncomingPanel.class), Grid.class);
            // Matches the fixed id 9 set above.
            assertTrue(GridKt._findAll(incomingGrid).stream().anyMatch(b -> b.getBatchId() == 9));
            @SuppressWarnings("unchecked")
            Grid<OutgoingBatch> outgoingGrid = _get(_get(OutgoingPanel.class), Grid.class);
            // The outgoing batch id is assigned on insert, so it is read back from the same
            // object.
            assertTrue(GridKt._findAll(outgoingGrid).stream().anyMatch(b -> b.getBatchId() == batch.getBatchId()));
            // The latest batch; node 001 with its two batches in error
            Grid<?> recent = _get(_get(RecentPanel.class), Grid.class);
            // Scans every formatted row of the Recent grid for an outgoing batch entry.
            assertTrue(java.util.stream.IntStream.range(0, GridKt._size(recent))
                    .anyMatch(i -> GridKt._getFormattedRow(recent, i).contains("Outgoing Batch")));
            Grid<?> status = _get(_get(NodeStatusPanel.class), Grid.class);
            // Picks node 001's row by its first cell; the last cell is its count of batches in
            // error, 1 outgoing plus 1 incoming makes "2".
            List<String> node001 = java.util.stream.IntStream.range(0, GridKt._size(status))
                    .mapToObj(i -> GridKt._getFormattedRow(status, i)).filter(r -> r.get(0).equals("001")).findFirst().get();
            assertEquals("2", node001.get(node001.size() - 1));
            // The node's row shows the event, and a click opens its event window
            @SuppressWarnings("unchecked")
            Grid<NodeMonitors> monitors = _get(_get(MonitorPanel.class), Grid.class);
            NodeMonitors node = GridKt._findAll(monitors).stream().filter(n -> n.getNodeId().equals("000")).findFirst().get();
            // Matches the severity 300 inserted above.
            assertEquals(300, node.getMonitorEvents().get("batchError").getSeverityLevel());
            GridKt._clickItem(monitors, GridKt._findAll(monitors).indexOf(node));
            // _get fails unless exactly one event window opened.
            _get(MonitorEventWindow.class);
        } finally {
            // Every monitor event is deleted, since the shared engine would otherwise carry this
            // one into later tests.
            engine.getSqlTemplate().update("delete from sym_monitor_event");
        }
    }

    /**
     * A captured item row that the engine batches for node 002 and extracts shows with
     * its table in Outgoing while it is sent; loaded through the engine, where its name is too long,
     * it fails and shows with its table in Incoming.
     */
    @SuppressWarnings("unchecked")
    @Test
    void batchesThatTheEngineExtractsAndLoadsShowTheirTables() {
        ISymmetricEngine engine = console.engine();
        engine.getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY, "Outgoing-Small,Incoming-Small");
        // The row holds id 7 and a 60-character name, with "7" as its primary key; the ITEM
        // trigger history ties it to the captured table.
        Data data = new Data("ITEM", DataEventType.INSERT, "\"7\",\"" + "x".repeat(60) + "\"", "\"7\"",
                engine.getTriggerRouterService().findTriggerHistory(null, null, "ITEM"), "default", null, null);
        // Registration for node 002 is opened so the batch has a registered target.
        engine.getRegistrationService().openRegistration("store", "002");
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        engine.getDataService().insertDataAndDataEventAndOutgoingBatch(transaction, data, "002", false, -1, "test", Status.NE, null, -1);
        transaction.commit();
        transaction.close();
        // The batch id is read from sym_data_event, since the insert call does not return it.
        long batchId = engine.getSqlTemplate().queryForLong("select batch_id from sym_data_event where data_id = ?", data.getDataId());
        StringWriter out = new StringWriter();
        // The batch is extracted as text into the writer; true means the batch was found and
        // extracted.
        assertTrue(engine.getDataExtractorService().extractOnlyOutgoingBatch("002", batchId, out));
        OutgoingBatch sent = engine.getOutgoingBatchService().findOutgoingBatch(batchId, "002");
        sent.setStatus(Status.SE); // as a push marks it while it sends
        engine.getOutgoingBatchService().updateOutgoingBatch(sent);
        // Loading the extracted text into the same engine creates an incoming batch from node 000
        // with the same batch id, which fails on the 60-character name.
        engine.getDataLoaderService().loadDataBatch(out.toString());
        refresh(_get(DashboardScreen.class));

        Grid<OutgoingBatch> outgoing = _get(_get(OutgoingPanel.class), Grid.class);
        // Rows are located by node-batch id, "002-" plus the batch id for the outgoing side.
        int row = GridKt._findAll(outgoing).stream().map(OutgoingBatch::getNodeBatchId).toList().indexOf("002-" + batchId);
        assertEquals("ITEM", GridKt._getFormatted(outgoing, row, "summaryShort"));
        Grid<IncomingBatch> incoming = _get(_get(IncomingPanel.class), Grid.class);
        // The incoming copy is keyed by its sending node, so it is "000-" plus the same batch id.
        row = GridKt._findAll(incoming).stream().map(IncomingBatch::getNodeBatchId).toList().indexOf("000-" + batchId);
        assertEquals("ITEM", GridKt._getFormatted(incoming, row, "summaryShort"));
        // 22001 is the standard SQLSTATE for string data right truncation, matching the too-long
        // name.
        assertEquals("22001", GridKt._get(incoming, row).getSqlState());
    }

    @Test
    void summaryPanelsShowTheConsoleServicesSummariesAndSetupOpensTheWizard() {
        ISymmetricEngine engine = console.engine();
        engine.getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY, "Monitor Summary-Medium,Group Summary-Small,"
                + "Node Summary-Large,Purge Summary-Small,Routing Summary-Small,Setup-Micro");
        // An Unsent monitor event for node 000 with severity 200, value 150 and threshold 100.
        engine.getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, type, severity_level, "
                + "event_value, threshold) values (?, ?, ?, ?, ?, ?, ?)", "Unsent", "000", new Date(), "batchUnsent", 200, 150, 100);
        // Running the purge once gives the summary panels a last purge time to show.
        assertTrue(engine.getJobManager().getJob("Purge Outgoing").invoke(true));
        try {
            DashboardScreen screen = _get(DashboardScreen.class);
            refresh(screen);
            // The pinned monitor with the node that fired it
            Component unsent = _get(_get(MonitorSummaryPanel.class), Component.class, s -> s.withId("Unsent"));
            _get(unsent, org.norsator.vaadin.ui.common.Label.class, s -> s.withText("1"));
            // The node's row, with its last purge; the node's last purge
            Grid<?> nodes = _get(_get(NodeSummaryPanel.class), Grid.class);
            assertEquals(1, GridKt._size(nodes));
            // The purge just ran, so its last-run cell reads as a relative time ending in " ago".
            _get(GridKt._getCellComponent(nodes, 0, "purgeOutgoingLastRun"), Span.class,
                    s -> s.withPredicate(t -> t.getText().endsWith(" ago")));
            // Only the first grid of the purge panel is checked; its first row's oldest cell shows
            // " 000".
            Grid<?> oldest = _find(_get(PurgePanel.class), Grid.class).get(0);
            _get(GridKt._getCellComponent(oldest, 0, "oldest"), Span.class, s -> s.withText(" 000"));
            // A wizard shortcut
            SetupPanel setup = _get(SetupPanel.class);
            // String.valueOf turns a null text into "null", so a span without text is skipped
            // instead of throwing.
            _get(setup, Span.class, s -> s.withPredicate(t -> String.valueOf(t.getText()).matches("Progress: \\d+%")));
            Component connect = _get(setup, Span.class, s -> s.withText("Connect Database"));
            // Climbs from the shortcut's text to its info-header-layout row, which takes the
            // click.
            while (!(connect instanceof HorizontalLayout && connect.getClassNames().contains("info-header-layout"))) {
                connect = connect.getParent().get();
            }
            int wizards = _find(ConnectDatabaseWizard.class).size();
            ComponentUtil.fireEvent(connect, new ClickEvent<>(connect));
            // Counting wizards before and after the click shows that exactly one new wizard
            // opened.
            assertEquals(wizards + 1, _find(ConnectDatabaseWizard.class).size());
        } finally {
            engine.getSqlTemplate().update("delete from sym_monitor_event");
        }
    }

    /** The engine's logged warnings are listed until Clear. */
    @Test
    void alertsListTheEnginesWarningsUntilCleared() {
        console.engine().getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY, "Alerts-Medium");
        // The engineName MDC key attributes the warning to this engine, so the alert panel lists
        // it.
        MDC.put("engineName", "corp-000");
        try {
            LoggerFactory.getLogger(DashboardScreenTest.class).warn("Disk space on the staging volume is low");
        } finally {
            // Removed in finally, so later logging on this thread is not attributed to the engine.
            MDC.remove("engineName");
        }
        DashboardScreen screen = _get(DashboardScreen.class);
        refresh(screen);
        LoggingAlertPanel alerts = _get(LoggingAlertPanel.class);
        @SuppressWarnings("unchecked")
        Grid<LogSummary> grid = _get(alerts, Grid.class);
        assertTrue(GridKt._findAll(grid).stream().anyMatch(l -> l.getMessage().equals("Disk space on the staging volume is low")));
        _click(_get(alerts, Button.class, s -> s.withText("Clear")));
        // The empty summary renders the "No Alerts" row
        assertEquals(1, GridKt._size(grid));
        // The placeholder row has a null level, unlike a real log summary.
        assertNull(GridKt._get(grid, 0).getLevel());
    }

    /** With file sync on, its channel's batches are counted as pending and completed files. */
    @Test
    void fileSyncPanelCountsTheFileSyncBatches() {
        ISymmetricEngine engine = console.engine();
        engine.getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY, "File Sync-Medium");
        engine.getParameterService().saveParameter("file.sync.enable", true, "test");
        // rereadParameters makes the saved flag take effect in the running engine.
        engine.getParameterService().rereadParameters();
        Channel files = new Channel("filesync", 5);
        files.setFileSyncFlag(true);
        engine.getConfigurationService().saveChannel(files, true);
        // An OK batch with 3 extracted rows and an NE batch with 2, both on the file sync channel.
        for (Status status : new Status[] { Status.OK, Status.NE }) {
            OutgoingBatch batch = new OutgoingBatch("001", "filesync", status);
            batch.setExtractRowCount(status == Status.OK ? 3 : 2);
            batch.setLastUpdatedTime(new Date());
            batch.setSummary("files");
            engine.getOutgoingBatchService().insertOutgoingBatch(batch);
        }
        try {
            refresh(_get(DashboardScreen.class));
            FileSyncPanel panel = _get(FileSyncPanel.class);
            List<String> counts = _find(panel, H3.class).stream().map(H3::getText).collect(Collectors.toList());
            // The first two counts follow the rows of the NE batch (2, pending) and the OK batch
            // (3, completed); the third count is 1.
            assertEquals(List.of("2", "3", "1"), counts.subList(0, 3));
        } finally {
            // Restores the flag, since the engine is shared with later tests.
            engine.getParameterService().saveParameter("file.sync.enable", false, "test");
            engine.getParameterService().rereadParameters();
        }
    }

    /** The datasets of the chart's last drawing, as the browser gets them on the next response: label to values. */
    @SuppressWarnings("unchecked")
    static Map<String, List<Double>> drawn(ChartJs chart) throws Exception {
        String json = null;
        // Runs pending before-response work, so the chart's render call is queued for the client.
        UI.getCurrent().getInternals().getStateTree().runExecutionsBeforeClientResponse();
        for (var call : UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations()) {
            // Keeps overwriting json, so the last render call owned by the chart's element is the
            // one read.
            if (call.getOwner() == chart.getElement().getNode() && call.getInvocation().getExpression().contains("render")) {
                // The chart's JSON is the invocation's first String parameter.
                json = (String) call.getInvocation().getParameters().stream().filter(String.class::isInstance).findFirst().get();
            }
        }
        Map<String, Object> data = (Map<String, Object>) new ObjectMapper().readValue(json, Map.class).get("data");
        // Maps each dataset's label to its values as doubles; Collectors.toMap throws if two
        // datasets share a label.
        return ((List<Map<String, Object>>) data.get("datasets")).stream().collect(Collectors.toMap(d -> (String) d.get("label"),
                d -> ((List<Number>) d.get("data")).stream().map(Number::doubleValue).collect(Collectors.toList())));
    }

    /**
     * The speed of the batches loaded OK; the rows a batch loads through the engine
     * show on its channel in Channel Performance and as loaded rows in Throughput.
     */
    @Test
    void loadedBatchesShowInSpeedPerformanceAndThroughput() throws Exception {
        ISymmetricEngine engine = console.engine();
        engine.getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY, "Speed-Small,Performance-Medium,Throughput-Medium");
        IncomingBatch done = new IncomingBatch();
        done.setBatchId(31);
        done.setNodeId("001");
        done.setChannelId("default");
        done.setStatus(Status.OK);
        done.setDataRowCount(600);
        done.setLoadMillis(1200);
        done.setByteCount(1200 * 1024);
        // 600 rows in 1200 ms are 500 rows/sec; 1200 * 1024 bytes in 1.2 s are 1,024,000
        // bytes/sec, which is 1000 KB/sec.
        engine.getIncomingBatchService().insertIncomingBatch(done);
        DashboardScreen screen = _get(DashboardScreen.class);
        refresh(screen);
        SpeedChartPanel speed = _get(SpeedChartPanel.class);
        List<String> rates = _find(speed, org.norsator.vaadin.ui.common.Label.class).stream()
                .filter(l -> l.getClassNames().contains("speed-label")).map(l -> l.getText()).collect(Collectors.toList());
        // The third and fourth speed labels carry the 500 rows/sec and 1000 KB/sec worked out from
        // the batch above.
        assertEquals(List.of("500 <span class='speed-unit'>Rows/Sec</span>", "1000 <span class='speed-unit'>KB/Sec</span>"),
                rates.subList(2, 4));
        assertEquals(List.of(500.0, 2000.0), speed.inRowsDataset.getData());
        assertEquals(List.of(1000.0, 0.0), speed.inBytesDataset.getData());

        // Created only for this load and dropped in finally.
        engine.getSqlTemplate().update("create table graph_item (id integer primary key, name varchar(20))");
        try {
            // A batch 32 from node 001 on the default channel with two inserts into graph_item, so
            // the load adds 2 rows.
            engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,32\ntable,graph_item\nkeys,id\n"
                    + "columns,id,name\ninsert,\"1\",\"a\"\ninsert,\"2\",\"b\"\ncommit,32\n");
            GraphPanel graph = _get(GraphPanel.class);
            // Switches the graph to loaded rows before the refresh, so the next drawing uses that
            // data type.
            com.github.mvysny.kaributesting.v10.LocatorJ._setValue(graph.dataTypeSelect, "Loaded Rows");
            refresh(screen);
            // The two loaded rows sum to 2.0 under the default channel in the chart's last
            // drawing.
            assertEquals(2.0, drawn((ChartJs) graph.statsGraph.getComponentAt(0)).get("default").stream().mapToDouble(d -> d).sum());
            assertEquals(2.0, _get(ThroughputPanel.class).loadedDataset.getData().stream().mapToDouble(d -> d).sum());
        } finally {
            engine.getSqlTemplate().update("drop table graph_item");
        }
    }
}
