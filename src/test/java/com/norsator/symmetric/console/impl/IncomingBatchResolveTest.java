package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsator.symmetric.console.remote.RemoteStatusCommand;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.DataBatchPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.nodefeature.ElementData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.vaadin.ui.common.TabSheet;

/**
 * Manage › Incoming Batches on a PostgreSQL node: a batch that failed on a duplicate key keeps
 * the database's SQL state, so it opens with Resolve Data, whose Apply saves the edited row as
 * the error's resolve data and takes the batch out of error. The default writer updates a row that an
 * insert finds, and a batch refused for a missing parent keeps its state too. A resolved or
 * ignored row is used when its batch loads again, and a loaded batch reports its rows. A batch
 * in error carries its failed row, as its failed data id too, and a row ignored counts on the
 * batch when it loads again. On a load-only engine beside it (H2 runtime, PostgreSQL target),
 * Resolve Data and Clear Table Cache work on the PostgreSQL tables, Clear Table Cache of
 * Outgoing Batches too, and Nodes' Send Table Schema sends the table as PostgreSQL holds it.
 */
class IncomingBatchResolveTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngine() throws Exception {
        console = new ConsoleWindow().engine("corp-000", "db.driver=org.postgresql.Driver",
                "db.url=" + System.getenv().getOrDefault("PG_URL", "jdbc:postgresql://localhost:5432/symtest"),
                "db.user=" + System.getenv().getOrDefault("DB_TEST_USER", "symtest"),
                "db.password=" + System.getenv().getOrDefault("DB_TEST_PASSWORD", "symtest")).loadOnlyEngine("load-100").start();
    }

    /**
     * A load-only engine's batch that failed on a table only its PostgreSQL target holds
     * opens Resolve Data with the row, and the resolved row loads when the batch loads again.
     */
    @Test
    void loadOnlyEngineResolvesARowOfItsTargetTable() {
        ISqlTemplate target = loadOnly().getTargetDialect().getPlatform().getSqlTemplate();
        target.update("drop table if exists target_resolve");
        target.update("create table target_resolve (id integer primary key, name varchar(4))");
        String batch = "nodeid,001\nchannel,default\nbatch,70\ntable,target_resolve\nkeys,id\ncolumns,id,name\n"
                + "insert,\"1\",\"fig\"\ninsert,\"2\",\"banana\"\ncommit,70\n";
        assertEquals(AbstractBatch.Status.ER, console.engine().getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
        BatchWindow<?> window = openBatch(70);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Resolve Data"));
        _setValue(resolveField(window, "banana"), "kiwi");
        _click(_get(window, Button.class, s -> s.withText("Apply")));

        assertEquals(AbstractBatch.Status.OK, console.engine().getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
        assertEquals("fig,kiwi", target.queryForString("select string_agg(name, ',' order by id) from target_resolve"));
    }

    /**
     * Clear Table Cache on a load-only engine clears its PostgreSQL target's table cache, so
     * the next batch keeps the value of a column added there.
     */
    @Test
    void clearTableCacheOfALoadOnlyEngineReadsAColumnAddedAtItsTarget() {
        ISqlTemplate target = loadOnly().getTargetDialect().getPlatform().getSqlTemplate();
        target.update("drop table if exists target_cache");
        target.update("create table target_cache (id integer primary key)");
        String batch = "nodeid,001\nchannel,default\nbatch,%1$d\ntable,target_cache\nkeys,id\ncolumns,%2$s\ninsert,%3$s\ncommit,%1$d\n";
        console.engine().getDataLoaderService().loadDataBatch(String.format(batch, 71, "id", "\"1\""));
        target.update("alter table target_cache add column name varchar(10)");

        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        ContextMenuKt._clickItemWithCaption(_get(panel, ChangeBatchMenuBar.class), "Clear Table Cache");
        console.engine().getDataLoaderService().loadDataBatch(String.format(batch, 72, "id,name", "\"2\",\"pear\""));
        assertEquals("pear", target.queryForString("select name from target_cache where id = ?", 2));
    }

    /**
     * Clear Table Cache of Outgoing Batches on a load-only engine clears its PostgreSQL
     * target's table cache too, so the next trigger sync records a column added there.
     */
    @Test
    void outgoingClearTableCacheOfALoadOnlyEngineSyncsAColumnAddedAtItsTarget() {
        ISymmetricEngine engine = loadOnly();
        captureTargetTable(engine, "target_sync").update("alter table target_sync add column extra varchar(10)");

        OutgoingBatchPanel panel = console.open("Manage", "Outgoing Batches", OutgoingBatchPanel.class);
        ContextMenuKt._clickItemWithCaption(_get(panel, ChangeBatchMenuBar.class), "Clear Table Cache");
        engine.getTriggerRouterService().syncTriggers();
        assertEquals("id,extra", engine.getTriggerRouterService().getActiveTriggerHistories("target_sync").get(0).getColumnNames());
    }

    /**
     * Nodes › Send › Table Schema on a load-only engine clears its PostgreSQL target's table
     * cache, so the create event it queues holds a column added there.
     */
    @SuppressWarnings("unchecked")
    @Test
    void tableSchemaOfALoadOnlyEngineSendsAColumnAddedAtItsTarget() {
        ISymmetricEngine engine = loadOnly();
        captureTargetTable(engine, "target_schema").update("alter table target_schema add column more varchar(10)");
        Node store = new Node("002", "store");
        store.setExternalId("002");
        store.setSymmetricVersion("3.8.22");
        ((org.norsator.symmetric.service.impl.NodeService) engine.getNodeService()).save(store);
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("load", "store"));

        NodesPanel.ChooseTablesToSyncSchemasDialog dialog = ManageLoadsTest.tableSchemaDialog("002");
        Grid<TriggerHistory> tables = _get(dialog, Grid.class);
        tables.select(GridKt._findAll(tables).stream().filter(h -> h.getSourceTableName().equals("target_schema")).findFirst().get());
        _click(_get(dialog, Button.class, s -> s.withText("Send")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        String rowData = engine.getSqlTemplate().queryForString("select row_data from sym_data where event_type = ? and table_name = ?",
                "C", "target_schema");
        assertTrue(rowData.contains("more"), rowData);
    }

    @Test
    void batchFailedOnADuplicateKeyIsResolvedWithAnEditedRow() {
        console.engine().getSqlTemplate().update("drop table if exists resolve_item");
        console.engine().getSqlTemplate().update("create table resolve_item (id integer, name varchar(50), "
                + "constraint resolve_item_pk primary key (id) deferrable initially deferred)");
        // the incoming batch of an earlier run would be taken as already loaded
        console.engine().getSqlTemplate().update("delete from sym_incoming_batch where batch_id = ?", 61);
        console.engine().getDatabasePlatform().resetCachedTableModel();
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,61\n"
                + "table,resolve_item\nkeys,id\ncolumns,id,name\ninsert,\"1\",\"apple\"\ninsert,\"1\",\"pear\"\ncommit,61\n");

        BatchWindow<?> window = openBatch(61);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Resolve Data"));
        _setValue(resolveField(window, "pear"), "plum");
        _click(_get(window, Button.class, s -> s.withText("Apply")));

        assertEquals(List.of("1", "plum"),
                List.of(console.engine().getDataLoaderService().getCurrentIncomingError(61, "001").getParsedResolveData()));
        IncomingBatch batch = console.engine().getIncomingBatchService().findIncomingBatch(61, "001");
        assertEquals(AbstractBatch.Status.LD, batch.getStatus());
        assertFalse(batch.isErrorFlag());
    }

    /**
     * An insert of a row that exists updates it, and a row refused for a missing parent (key checked
     * at once) is no conflict: its batch keeps the database's state and message and offers Resolve Data.
     */
    @Test
    void existingRowIsUpdatedAndMissingParentKeepsItsState() {
        ISqlTemplate sql = console.engine().getSqlTemplate();
        sql.update("drop table if exists resolve_node");
        sql.update("create table resolve_node (id integer primary key, name varchar(50), "
                + "parent_id integer constraint resolve_node_fk references resolve_node (id))");
        sql.update("insert into resolve_node values (1, 'old', null)");
        sql.update("delete from sym_incoming_batch where batch_id between ? and ?", 62, 63);
        console.engine().getDatabasePlatform().resetCachedTableModel();
        String batch = "nodeid,001\nchannel,default\nbatch,%1$d\ntable,resolve_node\nkeys,id\ncolumns,id,name,parent_id\n"
                + "insert,%2$s\ncommit,%1$d\n";
        IDataLoaderService loader = console.engine().getDataLoaderService();

        assertEquals(AbstractBatch.Status.OK, loader.loadDataBatch(String.format(batch, 62, "\"1\",\"new\",")).get(0).getStatus());
        assertEquals("new", sql.queryForString("select name from resolve_node where id = ?", 1));

        loader.loadDataBatch(String.format(batch, 63, "\"2\",\"orphan\",\"9\""));
        IncomingBatch failed = console.engine().getIncomingBatchService().findIncomingBatch(63, "001");
        assertEquals(AbstractBatch.Status.ER, failed.getStatus());
        assertEquals("23503", failed.getSqlState());
        assertTrue(failed.getSqlMessage().contains("resolve_node_fk"), failed.getSqlMessage());
        assertNotNull(_get(openBatch(63), TabSheet.class).getTab("Resolve Data"));
    }

    /**
     * A batch refused for a missing parent, its row resolved in Resolve Data with an existing
     * parent and Apply, loads OK when it is loaded again, with the edited row.
     */
    @Test
    void resolvedRowIsWrittenWhenItsBatchLoadsAgain() {
        String batch = loadOrphanBatch(64);
        BatchWindow<?> window = openBatch(64);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Resolve Data"));
        _setValue(resolveField(window, "9"), "1");
        _click(_get(window, Button.class, s -> s.withText("Apply")));

        assertEquals(AbstractBatch.Status.OK, console.engine().getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
        assertEquals(List.of("good:1", "last:1", "orphan:1", "root:null"), console.engine().getSqlTemplate().query(
                "select name, parent_id from resolve_tree order by name", r -> r.getString("name") + ":" + r.getString("parent_id")));
    }

    /**
     * A batch whose failed row is ignored through Resolve Data's Ignore Row loads OK without it;
     * the event recorded names the batch's failed row.
     */
    @Test
    void ignoredRowIsPassedOverWhenItsBatchLoadsAgain() {
        String batch = loadOrphanBatch(65);
        BatchWindow<?> window = openBatch(65);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Resolve Data"));
        _setValue(_get(window, Checkbox.class, s -> s.withLabel("Resolve by ignoring this row")), true);
        _click(_get(window, Button.class, s -> s.withText("Apply")));
        assertEquals("65:2", console.window.getConsoleEventService().getEvents(null).stream()
                .filter(e -> "Ignore row in incoming batch".equals(e.getEventCode())).findFirst().get().getValue());

        assertEquals(AbstractBatch.Status.OK, console.engine().getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
        assertEquals(List.of("good", "last", "root"), console.engine().getSqlTemplate().query("select name from resolve_tree order by name",
                r -> r.getString("name")));
    }

    /**
     * A batch in error carries its failed row, so Received Data marks it and Change › Ignore Row
     * is offered; the row ignored there is passed over when the batch loads again, and the batch's
     * status counts it.
     */
    @Test
    @SuppressWarnings("unchecked")
    void failedRowIsMarkedAndIgnoredFromTheChangeMenu() {
        String batch = loadOrphanBatch(69);
        BatchWindow<?> window = openBatch(69);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Received Data"));
        Grid<Data> received = _find(_get(window, DataBatchPanel.class), Grid.class).get(0);
        assertEquals(Arrays.asList(null, "v-grid-row-marked", null),
                GridKt._findAll(received).stream().map(received.getPartNameGenerator()).collect(Collectors.toList()));
        window.close();

        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        Grid<IncomingBatch> grid = _get(panel, Grid.class);
        grid.select(GridKt._findAll(grid).stream().filter(b -> b.getBatchId() == 69).findFirst().get());
        ChangeBatchMenuBar menu = _get(panel, ChangeBatchMenuBar.class);
        assertTrue(menu.ignoreRowItem.isEnabled());
        ContextMenuKt._clickItemWithCaption(menu, "Ignore Row");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ConsoleWindow.finishWork();

        assertEquals(AbstractBatch.Status.OK, console.engine().getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
        assertEquals(List.of("good", "last", "root"), console.engine().getSqlTemplate().query("select name from resolve_tree order by name",
                r -> r.getString("name")));
        panel.statusSelect.setValue("<Any>");
        List<IncomingBatch> batches = GridKt._findAll(grid);
        int row = batches.indexOf(batches.stream().filter(b -> b.getBatchId() == 69).findFirst().get());
        assertEquals(1, batches.get(row).getIgnoreRowCount());
        assertTrue(_find(GridKt._getCellComponent(grid, row, "batchStatus"), Span.class).stream().anyMatch(s -> "(1 Ignored)".equals(s.getText())));
    }

    /**
     * A row refused for a duplicate in a unique column that isn't the key, as an insert and as an
     * update whose fallback insert is refused, keeps the database's state and message and offers
     * Resolve Data.
     */
    @Test
    void duplicateInAUniqueColumnKeepsItsState() {
        ISqlTemplate sql = console.engine().getSqlTemplate();
        sql.update("drop table if exists resolve_code");
        sql.update("create table resolve_code (id integer primary key, code varchar(10) constraint resolve_code_uq unique)");
        sql.update("insert into resolve_code values (1, 'a')");
        sql.update("delete from sym_incoming_batch where batch_id between ? and ?", 66, 67);
        console.engine().getDatabasePlatform().resetCachedTableModel();
        for (String[] row : new String[][] { { "66", "insert" }, { "67", "update" } }) {
            console.engine().getDataLoaderService().loadDataBatch(String.format(
                    "nodeid,001\nchannel,default\nbatch,%1$s\ntable,resolve_code\nkeys,id\ncolumns,id,code\n%2$s,\"2\",\"a\"\ncommit,%1$s\n",
                    row[0], row[1]));
            IncomingBatch failed = console.engine().getIncomingBatchService().findIncomingBatch(Long.parseLong(row[0]), "001");
            assertEquals(AbstractBatch.Status.ER, failed.getStatus());
            assertEquals("23505", failed.getSqlState());
            assertTrue(failed.getSqlMessage().contains("resolve_code_uq"), failed.getSqlMessage());
            BatchWindow<?> window = openBatch(failed.getBatchId());
            assertNotNull(_get(window, TabSheet.class).getTab("Resolve Data"));
            window.close();
        }
    }

    /**
     * A 2-row batch that loaded reports its rows and load time over remote batch status. A
     * batch whose commit line reads -9999, as a compare's repair batch does, is kept under its batch
     * id, where its Received Data finds its rows.
     */
    @Test
    void loadedBatchReportsItsRowsOverRemoteBatchStatus() throws Exception {
        ISqlTemplate sql = console.engine().getSqlTemplate();
        sql.update("drop table if exists resolve_count");
        sql.update("create table resolve_count (id integer primary key)");
        sql.update("delete from sym_incoming_batch where batch_id = ?", 68);
        console.engine().getDatabasePlatform().resetCachedTableModel();
        console.engine().getDataLoaderService().loadDataBatch(
                "nodeid,001\nchannel,default\nbatch,68\ntable,resolve_count\nkeys,id\ncolumns,id\ninsert,\"1\"\ninsert,\"2\"\ncommit,-9999\n");
        BatchWindow<?> window = openBatch(68);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Received Data"));
        assertEquals(2, GridKt._size(_find(_get(window, DataBatchPanel.class), Grid.class).get(0)));
        window.close();

        JsonObject status = JsonParser.parseString(new RemoteStatusCommand(console.engine(), "001", "batchstatus -f json -b 68").execute())
                .getAsJsonObject().getAsJsonArray("batches").get(0).getAsJsonObject();
        assertEquals("OK/2", status.get("status").getAsString() + "/" + status.get("processedRowCount").getAsLong());
        assertTrue(status.get("processedMillis").getAsLong() > 0);
    }

    /**
     * Loads a batch of a row with an existing parent, a row whose parent is missing, which the
     * database refuses at once, and another row with an existing parent; the batch fails on its
     * second row. Returns the batch.
     */
    private static String loadOrphanBatch(long batchId) {
        ISqlTemplate sql = console.engine().getSqlTemplate();
        sql.update("drop table if exists resolve_tree");
        sql.update("create table resolve_tree (id integer primary key, name varchar(50), "
                + "parent_id integer constraint resolve_tree_fk references resolve_tree (id))");
        sql.update("insert into resolve_tree values (1, 'root', null)");
        sql.update("delete from sym_incoming_batch where batch_id = ?", batchId);
        console.engine().getDatabasePlatform().resetCachedTableModel();
        String batch = String.format("nodeid,001\nchannel,default\nbatch,%1$d\ntable,resolve_tree\nkeys,id\ncolumns,id,name,parent_id\n"
                + "insert,\"2\",\"good\",\"1\"\ninsert,\"3\",\"orphan\",\"9\"\ninsert,\"4\",\"last\",\"1\"\ncommit,%1$d\n", batchId);
        assertEquals(AbstractBatch.Status.ER, console.engine().getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
        return batch;
    }

    /** The RESOLVE row's field, as the grid renders it for the browser, that starts with the value. */
    private static TextField resolveField(BatchWindow<?> window, String value) {
        MockVaadin.clientRoundtrip();
        List<TextField> fields = new ArrayList<>();
        window.getElement().getNode().visitNodeTree(n -> {
            if (n.hasFeature(ElementData.class)) {
                Element.get(n).getComponent().filter(c -> c instanceof TextField).ifPresent(c -> fields.add((TextField) c));
            }
        });
        return fields.stream().filter(f -> value.equals(f.getValue())).findFirst().get();
    }

    /** Creates the table in the load-only engine's PostgreSQL target, captures it and returns the target's template. */
    private static ISqlTemplate captureTargetTable(ISymmetricEngine engine, String table) {
        ISqlTemplate target = engine.getTargetDialect().getPlatform().getSqlTemplate();
        target.update("drop table if exists " + table);
        target.update("create table " + table + " (id integer primary key)");
        Trigger trigger = new Trigger(table, "default");
        Router router = new Router("load_2_store", new NodeGroupLink("load", "store"));
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.getTriggerRouterService().syncTriggers();
        return target;
    }

    /** Shows the load-only engine in the window, as the engine chooser does, and returns it. */
    private static ISymmetricEngine loadOnly() {
        console.window.setSymmetricEngine("load-100");
        return console.engine();
    }

    @SuppressWarnings("unchecked")
    private static BatchWindow<?> openBatch(long batchId) {
        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        panel.statusSelect.setValue("<Any>");
        Grid<IncomingBatch> grid = _get(panel, Grid.class);
        List<IncomingBatch> batches = GridKt._findAll(grid);
        GridKt._clickItem(grid, batches.indexOf(batches.stream().filter(b -> b.getBatchId() == batchId).findFirst().get()), "details");
        return _get(BatchWindow.class);
    }
}
