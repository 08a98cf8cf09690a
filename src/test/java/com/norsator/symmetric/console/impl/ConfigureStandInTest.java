/*
 * Drives the console's Configure screens through Karibu's server-side locators and checks what
 * they store through the engine's own services. One ConsoleWindow on engine corp-000 is started
 * once for the class and closed after all tests, so every test shares its engine and database, and
 * each test begins logged in on the Configure tab's Details view. The wizard tests move forward
 * with next, which clicks Next and then waits on ConsoleWindow.finishWork before the next screen
 * is read. The PostgreSQL test builds a second window and a schema of its own, and removes both in
 * its finally block.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.remote.RemoteStatusHttpTransportManager;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.db.TestDatabases;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import org.vaadin.tatu.TwinColSelect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.symmetric.util.PropertiesUtil;

/**
 * Configure screens that rest on the host's members and defaults, opened from
 * the main window behind the licence check on one engine.
 */
class ConfigureStandInTest {

    /**
     * Shared by every test, so anything one test saves or creates stays for the tests that run
     * after it, such as the item_capture trigger, the item_filter load filter and the shelf table.
     */
    static ConsoleWindow console;

    @BeforeAll
    static void start() throws Exception {
        // The tests below use corp as this engine's node group in their group links, for example
        // corp to store and corp to region.
        console = new ConsoleWindow().engine("corp-000").start();
    }

    @AfterAll
    static void stop() {
        console.close();
    }

    /** Logs in and switches Configure from the canvas to its Details menu. */
    @BeforeEach
    void login() {
        console.login();
        console.tab("Configure");
        // Clicks the layout that holds the Details label rather than the label itself; getParent
        // returns an Optional<Component>, hence the get and the cast.
        _click((HorizontalLayout) _get(Span.class, s -> s.withText("Details")).getParent().get());
        // Once there are group links the canvas asks before it is left with undeployed changes.
        _find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
    }

    /** Configure › Jobs lists the engine's jobs. */
    @Test
    void jobsListTheEnginesJobs() {
        JobEditPanel jobs = console.open("Configure", "Jobs", JobEditPanel.class);
        @SuppressWarnings("unchecked")
        Grid<Object> grid = _get(jobs, Grid.class);
        // A size above zero only proves that at least one job row is shown, not which jobs.
        assertTrue(GridKt._size(grid) > 0);
    }

    /** Table Capture › New saves with only the shown fields filled: the conditions start as 1=1. */
    @Test
    void newTableCaptureSaves() {
        TableCaptureEditPanel capture = console.open("Configure", "Table Capture", TableCaptureEditPanel.class);
        // After New, only the identifier and source table are filled in; every other field keeps
        // the default the form gives it.
        _click(_get(capture, Button.class, s -> s.withText("New")));
        _setValue(_get(TextField.class, s -> s.withId("identifier")), "item_capture");
        _setValue(_get(TextField.class, s -> s.withId("sourceTableName")), "item");
        _click(_get(Button.class, s -> s.withText("Save")));
        // Reads the saved trigger back from the engine by its id, so this checks the stored update
        // condition and not the value shown in the form.
        assertEquals("1=1", console.engine().getTriggerRouterService().getTriggerById("item_capture").getSyncOnUpdateCondition());
    }

    /**
     * Table Capture › Auto Create… on an engine without group links: an empty group name
     * is refused; with "region" the links made in the wizard are chosen, and Finish saves both
     * links, their routers and the capture, which one run of the Routing job syncs without Sync
     * Triggers, as auto.sync.triggers.after.config.change is on.
     */
    @Test
    void addTablesWizardMakesTheFirstGroupLinks() {
        // The table is made straight through the engine's SQL template so that the wizard has a
        // table to offer; it is not dropped afterwards.
        console.engine().getSqlTemplate().update("create table shelf (id int primary key)");
        console.open("Configure", "Table Capture", TableCaptureEditPanel.class);
        _click(_get(Button.class, s -> s.withText("Auto Create...")));
        AddTablesWizard wizard = _get(AddTablesWizard.class);
        _setValue(_get(wizard, TextField.class, s -> s.withLabel("Node Group")), "");
        next(wizard);
        // With an empty name, Next leaves the wizard on the node group link screen instead of
        // moving on.
        assertTrue(wizard.currentScreen() instanceof NodeGroupLinkScreen);
        _setValue(_get(wizard, TextField.class, s -> s.withLabel("Node Group")), "region");
        next(wizard);
        _setValue(_get(wizard, ListBox.class, s -> s.withId("groupLinkListBox")), new NodeGroupLink("corp", "region"));
        next(wizard);
        TwinColSelect<Table> tables = _get((Component) wizard.currentScreen(), TwinColSelect.class);
        // Compares without case because H2 folds unquoted names to upper case; findFirst().get()
        // throws if shelf is not offered at all.
        tables.select(tables.getListDataView().getItems().filter(t -> t.getName().equalsIgnoreCase("shelf")).findFirst().get());
        // Steps through the remaining screens without naming them, until the summary step is
        // shown.
        while (!(wizard.currentScreen() instanceof ConfigurationSummaryStep)) {
            next(wizard);
        }
        _click(_get(wizard, Button.class, s -> s.withText("Finish")));
        ConsoleWindow.finishWork();
        ISymmetricEngine engine = console.engine();
        // Looks up the region to corp link, the opposite direction of the one chosen in the list
        // box, so Finish must have saved both links.
        assertNotNull(engine.getConfigurationService().getNodeGroupLinkFor("region", "corp", false));
        assertEquals(1, engine.getTriggerRouterService().getRoutersByGroupLink(new NodeGroupLink("region", "corp")).size());
        Router router = engine.getTriggerRouterService().getRoutersByGroupLink(new NodeGroupLink("corp", "region")).get(0);
        // The router on corp to region must belong to a trigger router whose trigger captures
        // shelf.
        assertTrue(engine.getTriggerRouterService().getTriggerRouters(false).stream().anyMatch(tr ->
                tr.getRouter().equals(router) && tr.getTrigger().getSourceTableName().equalsIgnoreCase("shelf")));
        IJob routing = engine.getJobManager().getJob("Routing");
        // Runs the Routing job once and waits up to 10000 ms; one active trigger history for shelf
        // then shows the job created the trigger with no Sync Triggers click.
        ConsoleWindow.waitFor(() -> routing.invoke(true), 10000);
        assertEquals(1, engine.getTriggerRouterService().getActiveTriggerHistories("shelf").size());
    }

    /**
     * The same wizard on PostgreSQL with orders, whose parent customer it adds as a missing
     * parent, saves both captures without a catalog, as the child's, and a second run offers neither.
     */
    @Test
    void addTablesWizardOnPostgresCapturesAMissingParentAsItsChild() throws Exception {
        Properties pg = TestDatabases.postgres();
        String url = pg.getProperty("db.url") + (pg.getProperty("db.url").contains("?") ? "&" : "?") + "currentSchema=wizard_pg";
        // Read before the second window is set up and written back in the finally block.
        String engines = System.getProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
        // named to sort before corp-000, so that the window shows it
        ConsoleWindow c = new ConsoleWindow().engine("app-000", "db.driver=org.postgresql.Driver", "db.url=" + url,
                "db.user=" + pg.getProperty("db.user"), "db.password=" + pg.getProperty("db.password"));
        try (Connection db = DriverManager.getConnection(url, pg.getProperty("db.user"), pg.getProperty("db.password"))) {
            // Dropping the schema first clears anything a previous run left behind; orders
            // references customer, while note has no link to either.
            db.createStatement().execute("drop schema if exists wizard_pg cascade");
            db.createStatement().execute("create schema wizard_pg");
            db.createStatement().execute("create table wizard_pg.customer (id int primary key)");
            db.createStatement().execute("create table wizard_pg.note (id int primary key)");
            db.createStatement().execute("create table wizard_pg.orders (id int primary key, customer_id int references wizard_pg.customer (id))");
            // This window is not covered by the BeforeEach login, so it is started, logged in and
            // moved to Details here by hand.
            c.start().login();
            c.tab("Configure");
            _click((HorizontalLayout) _get(Span.class, s -> s.withText("Details")).getParent().get());
            c.open("Configure", "Table Capture", TableCaptureEditPanel.class);
            _click(_get(Button.class, s -> s.withText("Auto Create...")));
            AddTablesWizard wizard = _get(AddTablesWizard.class);
            _setValue(_get(wizard, TextField.class, s -> s.withLabel("Node Group")), "region");
            next(wizard);
            _setValue(_get(wizard, ListBox.class, s -> s.withId("groupLinkListBox")), new NodeGroupLink("app", "region"));
            next(wizard);
            TwinColSelect<Table> tables = _get((Component) wizard.currentScreen(), TwinColSelect.class);
            // PostgreSQL folds unquoted names to lower case, so an exact match on orders is
            // enough.
            tables.select(tables.getListDataView().getItems().filter(t -> t.getName().equals("orders")).findFirst().get());
            next(wizard);
            // Only orders was chosen, so the next screen must offer customer as a missing parent;
            // the message names the screen that was actually shown.
            assertTrue(wizard.currentScreen() instanceof MissingParentTablesScreen, wizard.currentScreen().getClass().getName());
            while (!(wizard.currentScreen() instanceof ConfigurationSummaryStep)) {
                next(wizard);
            }
            _click(_get(wizard, Button.class, s -> s.withText("Finish")));
            ConsoleWindow.finishWork();
            Set<String> captures = new HashSet<>();
            c.engine().getTriggerRouterService().getTriggers(true)
                    .forEach(t -> captures.add(t.getSourceCatalogName() + "." + t.getSourceTableName()));
            // A null catalog concatenates as the text null, so null.orders means the trigger was
            // saved with no catalog name.
            assertEquals(Set.of("null.orders", "null.customer"), captures);
            _click(_get(Button.class, s -> s.withText("Auto Create...")));
            wizard = _get(AddTablesWizard.class);
            // The second run sets no node group and goes straight to the existing app to region
            // link.
            _setValue(_get(wizard, ListBox.class, s -> s.withId("groupLinkListBox")), new NodeGroupLink("app", "region"));
            next(wizard);
            tables = _get((Component) wizard.currentScreen(), TwinColSelect.class);
            // orders and customer are already captured, so note must be the only table left to
            // offer.
            assertEquals(List.of("note"), tables.getListDataView().getItems().map(Table::getName).toList());
        } finally {
            // Closes the window before the schema is dropped on a fresh connection.
            c.close();
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines);
            try (Connection db = DriverManager.getConnection(url, pg.getProperty("db.user"), pg.getProperty("db.password"))) {
                db.createStatement().execute("drop schema if exists wizard_pg cascade");
            }
        }
    }

    /**
     * Every wizard step in this class goes through here, so the screen read after a click reflects
     * any background work Next started.
     */
    static void next(AddTablesWizard wizard) {
        _click(_get(wizard, Button.class, s -> s.withText("Next")));
        ConsoleWindow.finishWork();
    }

    /** Load Filters lists a saved filter with the events it runs on. */
    @Test
    void loadFiltersListTheirEvents() {
        LoadFilterNodeGroupLink filter = new LoadFilterNodeGroupLink();
        filter.setLoadFilterId("item_filter");
        filter.setNodeGroupLink(new NodeGroupLink("corp", "store"));
        filter.setTargetTableName("item");
        // Delete filtering is turned off, so the events column should leave Delete out.
        filter.setFilterOnDelete(false);
        console.engine().getLoadFilterService().saveLoadFilter(filter);
        LoadFilterEditPanel filters = console.open("Configure", "Load Filters", LoadFilterEditPanel.class);
        @SuppressWarnings("unchecked")
        Grid<LoadFilterNodeGroupLink> grid = _get(filters, Grid.class);
        // Reads the formatted events column of row 0, which assumes the saved filter is the first
        // row in the grid.
        assertEquals("Insert, Update", GridKt._getFormatted(grid, 0, "events"));
    }

    /**
     * Routers › New offers the column, bsh, subselect, java and lookuptable routers, and each
     * routes a row to the nodes its expression selects.
     */
    @Test
    void routersRouteByTheirExpressions() {
        RouterPanel panel = console.open("Configure", "Routers", RouterPanel.class);
        _click(_get(panel, Button.class, s -> s.withText("New")));
        @SuppressWarnings("unchecked")
        Select<String> type = _get(Select.class, s -> s.withId("routerType"));
        // containsAll lets the select offer more router types than these five.
        assertTrue(type.getListDataView().getItems().toList().containsAll(List.of("bsh", "column", "java", "lookuptable", "subselect")));

        ISqlTemplate sql = console.engine().getSqlTemplate();
        // The lookup table maps region north to store 001, which the lookuptable expression below
        // reads.
        sql.update("create table lookup_store_region (region varchar(10), store varchar(10))");
        sql.update("insert into lookup_store_region values ('north', '001')");
        for (String id : List.of("001", "002")) {
            // Adds stores 001 and 002, each with an external id equal to its node id, so every
            // router must pick 001 and leave out 002.
            sql.update("insert into sym_node (node_id, node_group_id, external_id, sync_enabled) values (?, 'store', ?, 1)", id, id);
        }
        Set<Node> nodes = new HashSet<>();
        for (String id : List.of("001", "002")) {
            Node node = new Node(id, "store");
            node.setExternalId(id);
            nodes.add(node);
        }
        // Every expression should pick only 001 for the row below. column matches STORE_ID against
        // the node's external id, bsh returns 001 because REGION is north, subselect compares
        // external_id with STORE_ID, java returns 001 directly, and lookuptable maps north to
        // store 001.
        Map<String, String> expressions = Map.of("column", "STORE_ID=:EXTERNAL_ID",
                "bsh", "return \"north\".equals(REGION) ? \"001\" : null;",
                "subselect", "c.external_id = :STORE_ID",
                "java", "return Collections.singleton(\"001\");",
                "lookuptable", "LOOKUP_TABLE=lookup_store_region KEY_COLUMN=REGION LOOKUP_KEY_COLUMN=region EXTERNAL_ID_COLUMN=store");
        // Router implementations keyed by type, the same keys used in the expressions map.
        Map<String, IDataRouter> routers = console.engine().getRouterService().getRouters();
        try {
            for (Map.Entry<String, String> expression : expressions.entrySet()) {
                Router router = new Router("r", new NodeGroupLink("corp", "store"));
                router.setRouterType(expression.getKey());
                router.setRouterExpression(expression.getValue());
                // The row data "001","north" follows the column list store_id,region of the
                // trigger history, whose key column is store_id.
                Data data = new Data("item", DataEventType.INSERT, "\"001\",\"north\"", null,
                        new TriggerHistory("item", "store_id", "store_id,region"), "default", null, null);
                TriggerRouter triggerRouter = new TriggerRouter(new Trigger(), router);
                // The router type is passed as the failure message, so a failing router names
                // itself.
                assertEquals(Set.of("001"), routers.get(expression.getKey()).routeToNodes(new SimpleRouterContext(),
                        new DataMetaData(data, null, triggerRouter, null), nodes, false, false, triggerRouter), expression.getKey());
            }
        } finally {
            // Removes the nodes and the lookup table even when an assertion fails, since the
            // database is shared with the other tests.
            sql.update("delete from sym_node where node_id in ('001', '002')");
            sql.update("drop table lookup_store_region");
        }
    }

    /** Table name patterns match whatever the case, with exclusions. */
    @Test
    void tableNamePatternsMatchCaseInsensitively() {
        Trigger trigger = new Trigger();
        trigger.setSourceTableName("Item*,!item_old");
        List<Trigger> triggers = List.of(trigger);
        // ITEM_PRICE matches Item* even though the case differs, so the single trigger is
        // returned.
        assertEquals(1, console.engine().getTriggerRouterService().findMatchingTriggers(triggers, null, null, "ITEM_PRICE").size());
        // ITEM_OLD is excluded by the !item_old entry in any case, so no trigger is returned.
        assertEquals(0, console.engine().getTriggerRouterService().findMatchingTriggers(triggers, null, null, "ITEM_OLD").size());
    }

    /** The console's transport manager opens an upload for the connection test. */
    @Test
    void connectionTestOpensAPushTransport() throws Exception {
        Node remote = new Node("001", "store");
        // The assertion below checks only that a push transport object comes back for this node
        // and the engine's own identity.
        remote.setSyncUrl("http://localhost:1/sync/store-001");
        assertTrue(new RemoteStatusHttpTransportManager(console.engine()).getPushTransport(remote,
                console.engine().getNodeService().findIdentity(), "token", null) != null);
    }
}
