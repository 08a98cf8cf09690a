package com.norsator.symmetric.console.service.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.ShortcutsKt;
import com.norsator.symmetric.console.SymmetricConsole;
import com.norsator.symmetric.console.impl.CompareDetailsView;
import com.norsator.symmetric.console.impl.CompareRepairPanel;
import com.norsator.symmetric.console.impl.DashboardScreen;
import com.norsator.symmetric.console.impl.NodesPanel;
import com.norsator.symmetric.console.impl.OutgoingPanel;
import com.norsator.symmetric.console.impl.RemoteNodeTerminalDialog;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.RemoteNodeStatus;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.Label;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.context.WebApplicationContext;

/**
 * Two engines behind the web start, corp set up first by symconsole, the store registered with
 * corp over HTTP: the dashboard's outgoing panel shows the status the store reports for a batch,
 * the store's terminal reaches corp, and a compare from corp to the store runs its
 * steps on both nodes, moving its files over /compare, to the repair of the store's table.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
// By name: the dashboard reaches the store before the store's terminal has opened a session to corp
@TestMethodOrder(MethodOrderer.MethodName.class)
class RemoteNodeCompareWebTest {

    @LocalServerPort
    int port;

    @Autowired
    WebApplicationContext web;

    SymmetricEngineHolder webHolder;

    ConsoleWindow console;

    ConsoleWindow storeWindow;

    ISymmetricEngine corp;

    ISymmetricEngine store;

    Path corpStaging;

    Path storeStaging;

    @BeforeAll
    void startEngines() throws Exception {
        String sync = "http://localhost:" + port + "/sync/";
        // Each engine stages its compare files apart from earlier runs
        corpStaging = Files.createTempDirectory("corp-staging");
        storeStaging = Files.createTempDirectory("store-staging");
        webHolder = ServletUtils.getSymmetricEngineHolder(web.getServletContext());
        console = new ConsoleWindow().engine("corp-000", "sync.url=" + sync + "corp-000", "staging.dir=" + corpStaging);
        // A console user added with symconsole before the first web start sets corp's node up
        SymmetricConsole.main(new String[] { "user-add", "rita", "Rita", "Admin", "--role", "ADMIN", "--passwd", "Secret-pass1",
                "--engine", "corp-000" });
        console.start(webHolder);
        corp = console.engine();
        corp.getRegistrationService().openRegistration("store", "001");
        storeWindow = new ConsoleWindow().engine("store-001", "sync.url=" + sync + "store-001", "registration.url=" + sync + "corp-000",
                "registration.attempt.wait.seconds=1", "staging.dir=" + storeStaging).start(webHolder);
        store = storeWindow.engine();
        ConsoleWindow.waitFor(store::isRegistered, 20000);
        for (ISymmetricEngine engine : new ISymmetricEngine[] { corp, store }) {
            engine.getConfigurationService().saveNodeGroup(new NodeGroup("corp"));
            engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
            engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
            engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("store", "corp", NodeGroupLinkAction.P));
        }
    }

    @AfterAll
    void stopEngines() {
        webHolder.getEngines().remove("corp-000");
        webHolder.getEngines().remove("store-001");
        storeWindow.close();
        console.close();
        FileUtils.deleteQuietly(corpStaging.toFile());
        FileUtils.deleteQuietly(storeStaging.toFile());
    }

    /** The dashboard's outgoing panel shows the load progress that the batch's target reports. */
    @Test
    void dashboardOutgoingPanelShowsTheRemoteBatchStatus() throws Exception {
        corp.getContextService().save(DashboardScreen.DASHBOARD_LAYOUT_KEY, "Outgoing-Small");
        OutgoingBatch batch = new OutgoingBatch("001", "default", Status.SE);
        batch.setDataRowCount(100);
        batch.setSummary("items");
        corp.getOutgoingBatchService().insertOutgoingBatch(batch);
        ProcessInfo load = store.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_HANDLER_LOAD));
        load.setStatus(ProcessInfo.ProcessStatus.LOADING);
        load.setCurrentBatchId(batch.getBatchId());
        load.setCurrentDataCount(40);
        try {
            console.login("rita", "Secret-pass1");
            DashboardScreen screen = _get(DashboardScreen.class);
            for (int i = 0; i < 2; i++) {
                screen.onBackgroundUIRefresh(screen.onBackgroundDataRefresh(corp));
            }
            @SuppressWarnings("unchecked")
            Grid<OutgoingBatch> grid = _get(_get(OutgoingPanel.class), Grid.class);
            ConsoleWindow.waitFor(() -> GridKt._findAll(grid).stream()
                    .anyMatch(b -> b.getBatchId() == batch.getBatchId() && b.getStatus() == Status.LD && b.getProcessedRowCount() == 40), 20000);
        } finally {
            MockVaadin.tearDown();
            load.setStatus(ProcessInfo.ProcessStatus.OK);
            batch.setStatus(Status.OK);
            corp.getOutgoingBatchService().updateOutgoingBatch(batch);
        }
    }

    /**
     * On the store, Manage › Nodes › Terminal reaches corp, the node it registered with, as the
     * dashboard above reaches the store from corp: each knows the other's deployment type from the
     * registration, corp's from its own node, which the web start gives its deployment type also
     * after symconsole set it up.
     */
    @Test
    void terminalOnTheStoreReachesCorp() {
        assertEquals("professional", corp.getNodeService().findIdentity().getDeploymentType());
        // What the store's node-to-node status reads of corp to connect to it
        assertEquals("professional", store.getNodeService().findNode("000").getDeploymentType());
        try {
            // The store's node, as its choice in the top bar's node menu selects it
            storeWindow.login("rita", "Secret-pass1").setSymmetricEngine("store-001");
            NodesPanel panel = storeWindow.open("Manage", "Nodes", NodesPanel.class);
            @SuppressWarnings("unchecked")
            TreeGrid<Object> grid = _get(panel, TreeGrid.class);
            grid.select(GridKt._findAll(grid).stream().filter(o -> o instanceof Node && "000".equals(((Node) o).getNodeId()))
                    .findFirst().get());
            _click(_get(panel, Button.class, s -> s.withText("Terminal")));
            RemoteNodeTerminalDialog terminal = _get(RemoteNodeTerminalDialog.class);
            _setValue(_get(terminal, TextField.class), "ping");
            ShortcutsKt._fireShortcut(terminal, Key.ENTER);
            TextArea output = _get(terminal, TextArea.class);
            ConsoleWindow.waitFor(() -> output.getValue().endsWith(">ping\npong from 000"), 20000);
        } finally {
            MockVaadin.tearDown();
        }
    }

    /**
     * The compare tables' rows that the engine's configuration sync carries between the two nodes
     * (the stand-in moves no data): a row is copied where the other node lacks it or holds an older
     * change.
     */
    static void carry(ISymmetricEngine from, ISymmetricEngine to) {
        Map<String, String> keys = Map.of("sym_compare_request", "source_node_id,target_node_id,trigger_id,router_id,create_time",
                "sym_compare_status", "source_node_id,compare_id", "sym_compare_table_status", "source_node_id,compare_id,step_num");
        keys.forEach((table, key) -> {
            List<String> keyColumns = Arrays.asList(key.split(","));
            String where = keyColumns.stream().map(c -> c + " = ?").collect(Collectors.joining(" and "));
            for (Row row : from.getSqlTemplate().query("select * from " + table)) {
                Object[] keyValues = keyColumns.stream().map(row::get).toArray();
                Row old = to.getSqlTemplate().queryForRow("select * from " + table + " where " + where, keyValues);
                Date changed = row.getDateTime("last_update_time");
                if (old == null || (changed != null && (old.getDateTime("last_update_time") == null
                        || old.getDateTime("last_update_time").before(changed)))) {
                    to.getSqlTemplate().update("delete from " + table + " where " + where, keyValues);
                    List<String> columns = new ArrayList<>(row.keySet());
                    to.getSqlTemplate().update("insert into " + table + " (" + String.join(",", columns) + ") values ("
                            + columns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")", columns.stream().map(row::get).toArray());
                }
            }
        });
    }

    /** One pass of CompareService.process() on a node, as it goes on past its licence check. */
    static void pass(ISymmetricEngine engine) {
        CompareService compare = (CompareService) engine.getExtensionService().getExtensionPoint(ICompareService.class);
        List<CompareRequest> requests = engine.getSqlTemplate().query(compare.sqlMap.getSql("selectCompareRequestsToProcessSql"),
                compare.new CompareRequestRowMapper(), engine.getNodeId(), new Date(), engine.getNodeId(), engine.getNodeId());
        List<CompareRequest> toProcess = new ArrayList<>();
        Map<String, CompareRequest> toExecute = new HashMap<>();
        for (CompareRequest request : requests) {
            if (request.isProcessed()) {
                toExecute.putIfAbsent(request.getSourceNodeId() + "|" + request.getCompareId(), request);
            } else {
                toProcess.add(request);
            }
        }
        compare.queueRequests(toExecute);
        compare.processRequests(toProcess, toExecute.size());
    }

    /**
     * A compare with repair finds the target's differing rows and repairs them,
     * started on corp to the store that registered with it, and on the store to corp.
     */
    @Test
    void compareBetweenTwoNodesFindsTheDifferencesAndRepairsTheTarget() throws Exception {
        assertEquals("corp", store.getNodeService().findNode("000").getNodeGroupId());
        for (ISymmetricEngine engine : new ISymmetricEngine[] { corp, store }) {
            engine.getSqlTemplate().update("create table cmp_items (id integer primary key, name varchar(20))");
            engine.getSqlTemplate().update("insert into cmp_items values (1, 'one'), (2, 'two')");
        }
        corp.getSqlTemplate().update("insert into cmp_items values (3, 'three')");
        store.getSqlTemplate().update("update cmp_items set name = 'deux' where id = 2");
        CompareTableStatus table = compare(corp, store, new NodeGroupLink("corp", "store"));
        assertEquals(1, table.getRowDiffCount());
        assertEquals(1, table.getRowMissingCount());
        assertEquals(1, table.getRowMatchCount());
        assertEquals("three", store.getSqlTemplate().queryForString("select name from cmp_items where id = 3"));
        assertEquals("two", store.getSqlTemplate().queryForString("select name from cmp_items where id = 2"));

        corp.getSqlTemplate().update("update cmp_items set name = 'zwei' where id = 2");
        table = compare(store, corp, new NodeGroupLink("store", "corp"));
        assertEquals(1, table.getRowDiffCount());
        assertEquals(2, table.getRowMatchCount());
        assertEquals("two", corp.getSqlTemplate().queryForString("select name from cmp_items where id = 2"));
    }

    /**
     * A repair step that a node queued while it was finished (FI), and whose OK from the other
     * node arrived before it ran, is not run again: corp, the target of the store's compare above,
     * applies its repair no second time and keeps the step OK.
     */
    @Test
    void compareStepThatEndsWhileItIsQueuedIsNotRunAgain() {
        CompareService compare = (CompareService) corp.getExtensionService().getExtensionPoint(ICompareService.class);
        long compareId = compare.findAllCompareStatuses().stream().filter(s -> s.getSourceNodeId().equals("001"))
                .mapToLong(CompareStatus::getCompareId).max().getAsLong();
        CompareTableStatus step = compare.findCompareTableStatuses("001", compareId).get(0);
        step.setStatus("FI");
        String queue = compareId + "|" + step.getStepNumber();
        compare.executingCompare.put("001|" + queue, step);
        corp.getSqlTemplate().update("update sym_compare_table_status set status = 'OK' where source_node_id = ? and compare_id = ?",
                "001", compareId);
        corp.getSqlTemplate().update("update cmp_items set name = 'zwei' where id = 2");
        NodeCommunication lock = new NodeCommunication();
        lock.setNodeId("001");
        lock.setQueue(queue);
        compare.execute(lock, new RemoteNodeStatus("001", queue, null));
        assertEquals("zwei", corp.getSqlTemplate().queryForString("select name from cmp_items where id = 2"));
        assertEquals("OK", compare.findCompareTableStatuses("001", compareId).get(0).getStatus());
    }

    /**
     * A compare with repair whose repair row the target refuses (too long for its column)
     * ends with the table in error, and Compare Details counts it failed, not matched after repair.
     */
    @Test
    void compareWhoseRepairRowTheTargetRefusesEndsTheTableInError() throws Exception {
        for (ISymmetricEngine engine : new ISymmetricEngine[] { corp, store }) {
            engine.getSqlTemplate().update("drop table if exists cmp_items");
        }
        corp.getSqlTemplate().update("create table cmp_items (id integer primary key, name varchar(20))");
        store.getSqlTemplate().update("create table cmp_items (id integer primary key, name varchar(5))");
        corp.getSqlTemplate().update("insert into cmp_items values (1, 'one'), (2, 'seventeen')");
        store.getSqlTemplate().update("insert into cmp_items values (1, 'one')");
        // The repair as a batch that the target's data loader loads
        corp.getParameterService().saveParameter("compare.repair.batch.csv", true, "test");
        CompareTableStatus table = compare(corp, store, new NodeGroupLink("corp", "store"));
        corp.getParameterService().saveParameter("compare.repair.batch.csv", false, "test");
        assertTrue(table.isErrorFlag());
        assertTrue(table.getErrorMessage().contains("22001"), table.getErrorMessage());
        assertEquals(0, store.getSqlTemplate().queryForInt("select count(*) from cmp_items where id = 2"));
        try {
            console.login("rita", "Secret-pass1");
            CompareRepairPanel panel = console.open("Manage", "Comparison", CompareRepairPanel.class);
            @SuppressWarnings("unchecked")
            Grid<CompareStatus> grid = _get(panel, Grid.class);
            GridKt._clickItem(grid, GridKt._findAll(grid).indexOf(((CompareService) corp.getExtensionService()
                    .getExtensionPoint(ICompareService.class)).findCompareStatus("000", table.getCompareId())), grid.getColumnByKey("details"));
            CompareDetailsView details = _get(panel, CompareDetailsView.class);
            _get(details, Span.class, s -> s.withText("After Repair"));
            Function<String, String> summary = name -> ((Span) _get(details, HorizontalLayout.class, s -> s.withPredicate(h -> h.getChildren()
                    .anyMatch(c -> c instanceof Label && name.equals(((Label) c).getText())))).getComponentAt(1)).getText();
            assertEquals("0 of 1", summary.apply("Tables Matched"));
            assertEquals("1", summary.apply("Tables Failed"));
        } finally {
            MockVaadin.tearDown();
        }
    }

    /** Starts a compare with repair of cmp_items on the source to the target and waits for its end. */
    static CompareTableStatus compare(ISymmetricEngine source, ISymmetricEngine target, NodeGroupLink link) throws Exception {
        Trigger trigger = new Trigger();
        trigger.setTriggerId("cmp_items");
        trigger.setSourceTableName("cmp_items");
        trigger.setChannelId("default");
        Router router = new Router(link.getSourceNodeGroupId() + "_2_" + link.getTargetNodeGroupId(), link);
        source.getTriggerRouterService().saveTrigger(trigger);
        source.getTriggerRouterService().saveRouter(router);
        source.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        source.syncTriggers();

        CompareService compare = (CompareService) source.getExtensionService().getExtensionPoint(ICompareService.class);
        // Compares that the source started before this one
        long last = compare.findAllCompareStatuses().stream().filter(s -> s.getSourceNodeId().equals(source.getNodeId()))
                .mapToLong(CompareStatus::getCompareId).max().orElse(0);
        CompareRequest request = new CompareRequest();
        request.setSourceNodeId(source.getNodeId());
        request.setTargetNodeId(target.getNodeId());
        request.setTriggerId("cmp_items");
        request.setRouterId(router.getRouterId());
        request.setCreateTime(new Date());
        request.setChecksumAlgorithm("CRC32");
        request.setUseTableChecksum(true);
        request.setUseRowLevel(true);
        request.setUseRepair(true);
        request.setLastUpdateBy("admin");
        compare.insertCompareRequest(request);

        Predicate<CompareStatus> ours = s -> s.getSourceNodeId().equals(source.getNodeId()) && s.getCompareId() > last;
        ConsoleWindow.waitFor(() -> {
            pass(source);
            pass(target);
            carry(source, target);
            carry(target, source);
            return compare.findAllCompareStatuses().stream().anyMatch(s -> ours.test(s) && s.isCompleted());
        }, 20000);
        CompareStatus status = compare.findAllCompareStatuses().stream().filter(ours).findFirst().get();
        return compare.findCompareTableStatuses(source.getNodeId(), status.getCompareId()).get(0);
    }
}
