/*
 * Runs the Spring Boot application on a random port with a fresh engines directory and drives its
 * console through Karibu in three tests, in the order set by @Order. The first two upload a
 * configuration, as SQL and then as CSV, through importAndOpenCanvas. That method waits for
 * import.sql and for the switch to canvas-only mode, then opens a new UI and reads the canvas
 * context by reflection. deployImported then gives the imported groups H2 databases, deploys them
 * and checks each engine's configuration. The third test starts in canvas-only mode, defines two
 * endpoints, adds a table and a transform, and deploys. removeFiles runs before and after every
 * test so that leftovers cannot satisfy a later wait.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasContext;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.DefineEndpointScreen;
import com.norsator.symmetric.console.ui.canvas.SelectTablesScreen;
import com.norsator.symmetric.console.ui.canvas.TransformDataScreen;
import com.norsator.symmetric.console.ui.canvas.TransformDiagram;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.VaadinSession;

import elemental.json.Json;
import elemental.json.JsonObject;


import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;
import org.vaadin.tatu.TwinColSelect;

/**
 * A first run without an engine: importing a configuration file (SQL or CSV) in the Connect
 * Database wizard, whose groups, link and table the canvas then shows, and in
 * canvas-only mode the Deploy wizard over two H2 endpoints, which
 * checks and rates both and deploys them with a table and its transform.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirstRunImportAndDeployTest {

    /**
     * The temporary home whose engines subdirectory the static initializer sets as the engines
     * directory property; clearEnginesDir removes that property after all tests.
     */
    static Path home;

    /**
     * The system temp directory, where the import writes import.sql and the canvas keeps the JSON
     * files that removeFiles deletes.
     */
    static final File TMP = new File(System.getProperty("java.io.tmpdir"));

    static {
        try {
            home = Files.createTempDirectory("first-run-test");
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, Files.createDirectories(home.resolve("engines")).toString());
        } catch (Exception e) {
            // A checked failure in a static initializer must be wrapped, so it surfaces as a class
            // initialization error.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    @LocalServerPort
    int port;

    /**
     * Looked up again for each test from the servlet context; the checks read deployed engines
     * through it, and the tests uninstall them through it.
     */
    SymmetricEngineHolder holder;

    @BeforeEach
    void setUp() {
        // Clears files left by a failed earlier run before the test uses the holder.
        removeFiles();
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
    }

    private void openWindow() {
        // What the root route shows depends on the state: the tests expect EntryScreen on a first
        // run and ConfigCanvas in canvas-only mode.
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
    }

    @AfterEach
    void tearDown() {
        // The session is unregistered before MockVaadin.tearDown removes it. The null check covers
        // a test that failed before it opened a window.
        if (VaadinSession.getCurrent() != null) {
            SessionRegistry.unregister(VaadinSession.getCurrent());
        }
        MockVaadin.tearDown();
        // The canvas-only flag is static. Both the imports and the third test set it, so it must
        // be reset or it carries over into the next test.
        MainWindow.setCanvasOnly(false);
        removeFiles();
    }

    @AfterAll
    static void clearEnginesDir() {
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    private static void removeFiles() {
        // A leftover import.sql would let the poll in importAndOpenCanvas pass at once, and a
        // leftover import.tmp would let its assertion pass without a new import.
        new File(TMP, "import.sql").delete();
        new File(TMP, "configure-canvas-no_user.json").delete();
        new File(TMP, "configure-canvas-position-no_user.json").delete();
        new File(PropertiesUtil.getEnginesDir(), "import.tmp").delete();
    }

    /**
     * Imports the file in the Connect Database wizard, waits for import.sql and the logout that
     * follows, and opens the canvas that the next visit shows.
     */
    @SuppressWarnings("unchecked")
    private ConfigCanvasContext importAndOpenCanvas(String fileName, String content, Predicate<String> expectedSql) throws Exception {
        // As on a first start, no earlier import is left in the import database
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:import;DB_CLOSE_DELAY=-1", "", "")) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so tables
            // from an earlier import would otherwise still be there.
            c.createStatement().execute("drop all objects");
        }
        openWindow();
        // _get fails unless exactly one EntryScreen is shown, which confirms a first-run start
        // with no engine.
        _get(EntryScreen.class);
        _click(_get(Button.class, s -> s.withText("Setup New Replication")));
        _get(ImportConfigScreen.class);
        _setValue(_get(RadioButtonGroup.class), "Import configuration from file");

        // The file name's extension (.sql or .csv) is the only thing that tells the two tests'
        // uploads apart here.
        UploadKt._upload(_get(Upload.class), fileName, content.getBytes(StandardCharsets.UTF_8));
        File importSql = new File(TMP, "import.sql");
        // Polls every 100 ms, for at most 60 s, until import.sql exists and the predicate accepts
        // its text.
        long end = System.currentTimeMillis() + 60000;
        while (!(importSql.exists() && expectedSql.test(Files.readString(importSql.toPath()))) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Checks again after the loop, so that a timeout fails with the file's contents as the
        // message.
        assertTrue(expectedSql.test(Files.readString(importSql.toPath())), Files.readString(importSql.toPath()));
        assertTrue(new File(PropertiesUtil.getEnginesDir(), "import.tmp").exists());
        // Right after the import the console is not yet in canvas-only mode; the following wait
        // covers the switch.
        assertFalse(MainWindow.isCanvasOnly());

        // Waits up to 120 s for the switch to canvas-only mode, then confirms that no engine is
        // left installed.
        ConsoleWindow.waitFor(() -> MainWindow.isCanvasOnly(), 120000);
        assertTrue(holder.getEngines().isEmpty());

        // Ending the mock session stands for the logout; the new window then shows the canvas.
        MockVaadin.tearDown();
        openWindow();
        // The context field is private, so it is read by reflection from the single ConfigCanvas.
        Field context = ConfigCanvas.class.getDeclaredField("context");
        context.setAccessible(true);
        return (ConfigCanvasContext) context.get(_get(ConfigCanvas.class));
    }

    /** The source endpoint has a link to the target that carries the table. */
    private static void assertLinkWithTable(ConfigCanvasContext canvas, String source, String target, String table) {
        // Looks up both endpoints by id and the link by the target's GUID, and matches the table
        // name without case. Each assertion names what is missing when it fails.
        ConfigCanvasEndpoint sourceEndpoint = canvas.getEndpointById(source);
        ConfigCanvasEndpoint targetEndpoint = canvas.getEndpointById(target);
        assertNotNull(sourceEndpoint, source);
        assertNotNull(targetEndpoint, target);
        ConfigCanvasLink link = sourceEndpoint.getLink(targetEndpoint.getGuid());
        assertNotNull(link, source + " -> " + target);
        assertTrue(link.getAllTables().stream().anyMatch(t -> table.equalsIgnoreCase(t.getName())), link.getAllTables().toString());
    }

    @Test
    @Order(1)
    void importedSqlConfigurationOpensTheCanvasAloneAfterLogoutAndDeploys() throws Exception {
        // Two groups with links in both directions, a channel, a trigger on table item, a router
        // from hq to shop and their trigger_router row.
        String sql = "insert into sym_node_group (node_group_id) values ('hq');\n"
                + "insert into sym_node_group (node_group_id) values ('shop');\n"
                + "insert into sym_node_group_link (source_node_group_id, target_node_group_id, data_event_action) values ('shop', 'hq', 'P');\n"
                + "insert into sym_node_group_link (source_node_group_id, target_node_group_id, data_event_action) values ('hq', 'shop', 'W');\n"
                + "insert into sym_channel (channel_id, processing_order) values ('items', 10);\n"
                + "insert into sym_trigger (trigger_id, source_table_name, channel_id) values ('item', 'item', 'items');\n"
                + "insert into sym_router (router_id, source_node_group_id, target_node_group_id) values ('hq_2_shop', 'hq', 'shop');\n"
                + "insert into sym_trigger_router (trigger_id, router_id) values ('item', 'hq_2_shop');\n";
        // sql::equals requires import.sql to hold exactly the uploaded text. The "import" prefix
        // names the H2 databases import_hq and import_shop.
        deployImported(importAndOpenCanvas("config.sql", sql, sql::equals), "import");
    }

    @Test
    @Order(2)
    void importedCsvConfigurationIsExportedAsSqlAndDeploys() throws Exception {
        // Carries the same rows as the SQL test, plus a transform from hq to shop on item with one
        // const column whose expression is it's. The apostrophe has to survive the export to SQL.
        String csv = String.join("\n", "nodeid,export", "channel,config", "batch,1",
                "table,sym_node_group", "keys,node_group_id", "columns,node_group_id", "insert,\"hq\"", "insert,\"shop\"",
                "table,sym_node_group_link", "keys,source_node_group_id,target_node_group_id",
                "columns,source_node_group_id,target_node_group_id,data_event_action", "insert,\"shop\",\"hq\",\"P\"",
                "insert,\"hq\",\"shop\",\"W\"",
                "table,sym_channel", "keys,channel_id", "columns,channel_id,processing_order", "insert,\"items\",\"10\"",
                "table,sym_trigger", "keys,trigger_id", "columns,trigger_id,source_table_name,channel_id",
                "insert,\"item\",\"item\",\"items\"",
                "table,sym_router", "keys,router_id", "columns,router_id,source_node_group_id,target_node_group_id",
                "insert,\"hq_2_shop\",\"hq\",\"shop\"",
                "table,sym_trigger_router", "keys,trigger_id,router_id", "columns,trigger_id,router_id",
                "insert,\"item\",\"hq_2_shop\"",
                "table,sym_transform_table", "keys,transform_id",
                "columns,transform_id,source_node_group_id,target_node_group_id,source_table_name,target_table_name",
                "insert,\"item_name\",\"hq\",\"shop\",\"item\",\"item\"",
                "table,sym_transform_column", "keys,transform_id,include_on,target_column_name",
                "columns,transform_id,include_on,target_column_name,source_column_name,transform_type,transform_expression",
                "insert,\"item_name\",\"ALL\",\"name\",\"name\",\"const\",\"it's\"", "commit,1", "");
        // The generated SQL is not expected to match the CSV's text, so the predicate only looks
        // for the router id hq_2_shop. The "csv" prefix keeps these databases apart from the first
        // test's.
        deployImported(importAndOpenCanvas("config.csv", csv, sql -> sql.contains("hq_2_shop")), "csv");
    }

    /**
     * The imported groups alone are endpoints on the canvas; given their databases there, they
     * deploy, hq holds the imported configuration and shop gets it as it registers with hq, both
     * also after a restart; a CSV's transform, which the SQL export carries, reaches hq.
     */
    private void deployImported(ConfigCanvasContext canvas, String db) throws Exception {
        for (String id : new String[] { "hq", "shop" }) {
            // The quoted name keeps item in lower case in H2, matching the imported trigger's
            // source_table_name.
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + "_" + id + ";DB_CLOSE_DELAY=-1", "sa", "")) {
                c.createStatement().execute("create table \"item\" (id int primary key, name varchar(20))");
            }
        }
        assertLinkWithTable(canvas, "hq", "shop", "item");
        // Only the imported groups become endpoints: exactly hq and shop.
        assertEquals(Set.of("hq", "shop"), canvas.getEndpointList().stream().map(ConfigCanvasEndpoint::getId).collect(Collectors.toSet()));

        ConfigCanvas view = _get(ConfigCanvas.class);
        for (String id : new String[] { "hq", "shop" }) {
            // Selecting an endpoint opens its DefineEndpointScreen. OK saves the H2 connection,
            // and the loop waits up to 60 s for the worker dialog to close.
            view.endpointSelectedEvent(canvas.getEndpointById(id));
            DefineEndpointScreen screen = _get(DefineEndpointScreen.class);
            _setValue(_get(screen, ComboBox.class, s -> s.withLabel("Endpoint Type")), DatabaseTypes.H2);
            _setValue(_get(screen, TextField.class, s -> s.withLabel("URL")), "jdbc:h2:mem:" + db + "_" + id + ";DB_CLOSE_DELAY=-1");
            _setValue(_get(screen, TextField.class, s -> s.withLabel("User ID")), "sa");
            _click(_get(view, Button.class, s -> s.withText("OK")));
            ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);
        }
        Field url = ConfigCanvas.class.getDeclaredField("url");
        url.setAccessible(true);
        // The private url field is set to this test's running server, port included.
        url.set(view, new URL("http://localhost:" + port + "/app/"));
        _click(_get(view, Button.class, s -> s.withText("Deploy")));
        ConsoleWindow.waitFor(() -> !_find(EndpointScreen.class).isEmpty(), 60000);
        DeployWizard wizard = _get(DeployWizard.class);
        // Waits until every endpoint has passed its permission check before finishing the wizard.
        ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream().allMatch(e -> e.hasPermissions()), 60000);
        DeployWizardStepsTest.finishAsAdmin(wizard);
        // The console leaves canvas-only mode once the deployment has finished; the wait allows up
        // to 120 s.
        ConsoleWindow.waitFor(() -> !MainWindow.isCanvasOnly(), 120000);
        try {
            // Run 0 restarts only shop and checks both engines. Run 1 restarts both, to show the
            // configuration holds after a restart.
            for (int run = 0; run < 2; run++) {
                for (String name : new String[] { "hq", "shop" }) {
                    // shop asked hq before the deploy opened its registration; a restart asks again at once.
                    if (run == 1 || name.equals("shop")) {
                        holder.restart(name);
                    }
                    // Waits until the engine exists, has started and is registered before its
                    // configuration is read.
                    ConsoleWindow.waitFor(() -> holder.getEngines().get(name) != null && holder.getEngines().get(name).isStarted()
                            && holder.getEngines().get(name).isRegistered(), 60000);
                    ISymmetricEngine engine = holder.getEngines().get(name);
                    assertEquals(Set.of("hq", "shop"), engine.getConfigurationService().getNodeGroups().stream()
                            .map(NodeGroup::getNodeGroupId).collect(Collectors.toSet()));
                    // Links are compared by their toString form "source -> target", so both
                    // directions must be present.
                    assertEquals(Set.of("shop -> hq", "hq -> shop"), engine.getConfigurationService().getNodeGroupLinks(true).stream()
                            .map(Object::toString).collect(Collectors.toSet()));
                    assertNotNull(engine.getConfigurationService().getChannel("items"));
                    TriggerRouter triggerRouter = engine.getTriggerRouterService().findTriggerRouterById("item", "hq_2_shop", true);
                    assertEquals("items", triggerRouter.getTrigger().getChannelId());
                    assertEquals("hq -> shop", triggerRouter.getRouter().getNodeGroupLink().toString());
                    // The transform only reaches hq in the CSV test, so its expression is checked
                    // only there; it must come back as it's, apostrophe intact.
                    if (name.equals("hq") && db.equals("csv")) {
                        assertEquals(List.of("it's"), engine.getTransformService().getTransformTables(true).stream()
                                .flatMap(t -> t.getTransformColumns().stream()).map(c -> c.getTransformExpression()).toList());
                    }
                }
            }
        } finally {
            // Iterates a copy of the installed engines and uninstalls each one, so that the next
            // test begins with none installed, even after a failure.
            for (ISymmetricEngine engine : List.copyOf(holder.getEngines().values())) {
                holder.uninstallEngine(engine);
            }
        }
    }

    /**
     * Walks up the parents to the enclosing Dialog. The component must lie inside one, because
     * get() throws once there is no parent left.
     */
    private static Component dialogOf(Component component) {
        while (!(component instanceof Dialog)) {
            component = component.getParent().get();
        }
        return component;
    }

    @SuppressWarnings("unchecked")
    @Test
    @Order(3)
    void deployWizardChecksBothEndpointsAndDeploysThem() throws Exception {
        // Each endpoint gets its own in-memory H2 database holding rc_item.
        for (String db : new String[] { "deploy_corp", "deploy_store" }) {
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "")) {
                c.createStatement().execute("create table rc_item (id int primary key, name varchar(20))");
            }
        }
        // The flag is set before the window opens, so the root route shows the canvas straight
        // away.
        MainWindow.setCanvasOnly(true);
        openWindow();
        DeployWizardStepsTest.defineEndpoint("corp", "jdbc:h2:mem:deploy_corp;DB_CLOSE_DELAY=-1");
        DeployWizardStepsTest.defineEndpoint("store", "jdbc:h2:mem:deploy_store;DB_CLOSE_DELAY=-1");
        // corp sends its table to store, through a transform drawn in the table diagram.
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Add")).get(0));
        // A client roundtrip lets the newly opened dialog attach, so that _get can find it.
        MockVaadin.clientRoundtrip();
        TwinColSelect<ConfigCanvasTable> twin = _get(TwinColSelect.class);
        Component add = dialogOf(twin);
        // updateSelection takes the items to add and those to remove. Here every offered table is
        // added.
        twin.updateSelection(twin.getListDataView().getItems().collect(Collectors.toSet()), Set.of());
        // Clicks Next, waiting for each worker dialog, until the dialog offers Finish.
        while (_find(add, Button.class, s -> s.withText("Finish")).isEmpty()) {
            _click(_get(add, Button.class, s -> s.withText("Next")));
            ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);
        }
        _click(_get(add, Button.class, s -> s.withText("Finish")));
        // Two Next clicks on the canvas lead to TransformDataScreen.
        for (int i = 0; i < 2; i++) {
            _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Next")));
            ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);
        }
        ContextMenuKt._clickItemWithCaption(_get(_get(TransformDataScreen.class), MenuBar.class), "Add transform");
        MockVaadin.clientRoundtrip();
        TransformDiagram diagram = _get(TransformDiagram.class);
        Component transform = dialogOf(diagram);
        // onConnection is private and takes the JSON that the diagram receives for a drawn line.
        // Here the line joins source RC_ITEM to target RC_ITEM.
        Method connect = TransformDiagram.class.getDeclaredMethod("onConnection", JsonObject.class);
        connect.setAccessible(true);
        JsonObject line = Json.createObject();
        line.put("source", "source:RC_ITEM");
        line.put("target", "target:RC_ITEM");
        connect.invoke(diagram, line);
        _click(_get(transform, Button.class, s -> s.withText("Save")));
        MockVaadin.clientRoundtrip();
        // The browser answers the canvas's request for the page URL; Karibu has no browser.
        Field url = ConfigCanvas.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(_get(ConfigCanvas.class), new URL("http://localhost:31415/app/"));

        _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Deploy")));
        ConsoleWindow.waitFor(() -> !_find(EndpointScreen.class).isEmpty(), 60000);

        // Each local endpoint passes its permission check on H2 and then gets a performance rating.
        DeployWizard wizard = _get(DeployWizard.class);
        // Exactly two endpoints, corp and store, take part in the deployment.
        assertEquals(2, wizard.getContext().getDeployEndpoints().size());
        ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream().allMatch(
                e -> e.hasPermissions() && e.getPerformanceTestDialog() != null && e.getPerformanceTestDialog().getRating() >= 0), 60000);
        for (DatabaseEndpoint endpoint : wizard.getContext().getDeployEndpoints()) {
            assertFalse(endpoint.getPerformanceTestDialog().getResults().isEmpty());
        }

        DeployWizardStepsTest.finishAsAdmin(wizard);
        // isDeploying is already true when finishAsAdmin returns; the wait below then follows the
        // deployment to its end.
        assertTrue(wizard.isDeploying());

        // A full deployment installs and starts both engines, then leaves canvas-only mode.
        ConsoleWindow.waitFor(() -> !MainWindow.isCanvasOnly(), 120000);
        // The holder's engine names must be exactly corp and store.
        assertEquals(Set.of("corp", "store"), holder.getEngines().keySet());
        assertTrue(holder.getEngines().values().stream().allMatch(ISymmetricEngine::isStarted));

        // The registration server holds what was drawn: groups, the link, trigger, router and
        // transform.
        ISymmetricEngine corp = holder.getEngines().get("corp");
        assertEquals(Set.of("corp", "store"), corp.getConfigurationService().getNodeGroups().stream()
                .map(NodeGroup::getNodeGroupId).collect(Collectors.toSet()));
        assertTrue(corp.getConfigurationService().getNodeGroupLinks(true).stream().anyMatch(
                l -> l.getSourceNodeGroupId().equals("corp") && l.getTargetNodeGroupId().equals("store")));
        assertTrue(corp.getTriggerRouterService().getTriggers().stream()
                .anyMatch(t -> t.getSourceTableName().equalsIgnoreCase("rc_item")));
        assertTrue(corp.getTriggerRouterService().getRouters().stream().anyMatch(
                r -> r.getNodeGroupLink().getSourceNodeGroupId().equals("corp")
                && r.getNodeGroupLink().getTargetNodeGroupId().equals("store")));
        assertTrue(corp.getTransformService().getTransformTables(false).stream()
                .anyMatch(t -> t.getSourceTableName().equalsIgnoreCase("rc_item")));
    }
}
