package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.DefineEndpointScreen;
import com.norsator.symmetric.console.ui.canvas.SelectTablesScreen;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.server.VaadinSession;


import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;
import org.vaadin.tatu.TwinColSelect;

/**
 * In canvas-only mode the Deploy wizard asks for the time-based capture column of each table of a
 * time-based endpoint and, without a key, goes on past the licence key step to the console
 * admin user; over PostgreSQL and MariaDB endpoints it shows a log-based endpoint's loader
 * settings and offers to overwrite an installation it finds, and deploys both; two
 * endpoints on one database stop it at the install check. A Log-based MariaDB endpoint mines the
 * binary logs that its loader settings name.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "deploy.steps.test=true")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeployWizardStepsTest {

    static {
        try {
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY,
                    Files.createDirectories(Files.createTempDirectory("deploy-steps-test").resolve("engines")).toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    @BeforeEach
    void setUp() {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        MainWindow.setCanvasOnly(true);
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
    }

    @AfterEach
    void tearDown() {
        SessionRegistry.unregister(VaadinSession.getCurrent());
        MockVaadin.tearDown();
    }

    /**
     * Without an engine the canvas drafts live in the system temp folder.
     */
    @BeforeAll
    @AfterAll
    static void deleteDrafts() {
        String tmp = System.getProperty("java.io.tmpdir");
        new File(tmp, "configure-canvas-no_user.json").delete();
        new File(tmp, "configure-canvas-position-no_user.json").delete();
    }

    @AfterAll
    static void leaveCanvasOnlyMode() {
        MainWindow.setCanvasOnly(false);
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    @SuppressWarnings("unchecked")
    static void defineEndpoint(String name, String url) {
        DefineEndpointScreen screen = _get(DefineEndpointScreen.class);
        _setValue(_get(screen, ComboBox.class, s -> s.withLabel("Endpoint Type")), DatabaseTypes.H2);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("Display Name/Group")), name);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("URL")), url);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("User ID")), "sa");
        _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Next")));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void deployAsksForTheTimeBasedColumnAndTheAdminUser() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:steps_src;DB_CLOSE_DELAY=-1", "sa", "")) {
            c.createStatement().execute("create table item (id int primary key, changed timestamp)");
        }
        defineEndpoint("store", "jdbc:h2:mem:steps_src;DB_CLOSE_DELAY=-1");
        defineEndpoint("corp", "jdbc:h2:mem:steps_tgt;DB_CLOSE_DELAY=-1");
        addTable("item");

        _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Deploy")));
        MockVaadin.clientRoundtrip();
        if (!_find(ConfirmDialog.class).isEmpty()) {
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        }
        ConsoleWindow.waitFor(() -> !_find(EndpointScreen.class).isEmpty(), 60000);
        DeployWizard wizard = _get(DeployWizard.class);
        ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream().allMatch(e -> e.hasPermissions()), 60000);

        // The store endpoint is switched to time-based capture from its row.
        Grid<DatabaseEndpoint> endpoints = _get(_get(EndpointScreen.class), Grid.class);
        DatabaseEndpoint store = wizard.getContext().getDeployEndpoints().stream()
                .filter(e -> e.getGroupId().equals("store")).findFirst().get();
        Component cell = ((ComponentRenderer<Component, DatabaseEndpoint>) GridKt._getColumnByHeader(endpoints, "Capture Type")
                .getRenderer()).createComponent(store);
        Icon edit = _get(cell, Icon.class);
        ComponentUtil.fireEvent(edit, new ClickEvent<>(edit));
        _setValue(_get(_get(EndpointScreen.CaptureTypeDialog.class), RadioButtonGroup.class), "Time-based (read-only)");
        _click(_get(_get(EndpointScreen.CaptureTypeDialog.class), Button.class, s -> s.withText("Save")));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);

        for (int i = 0; i < 6 && _find(TimeBasedColumnStep2.class).isEmpty(); i++) {
            _click(_get(wizard, Button.class, s -> s.withText("Next")));
            MockVaadin.clientRoundtrip();
        }
        // The one timestamp column of the table is offered and kept for the deploy.
        _get(TimeBasedColumnStep2.class);
        assertEquals(Map.of("ITEM", "CHANGED"), wizard.getContext().getTimeBasedCaptureColumns().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getName(), Map.Entry::getValue)));

        // Without a key the licence step lets the wizard go on to the admin user.
        finishAsAdmin(wizard);

        // The user and the strictest password rules go to the deploy, which starts; it needs the
        // browser's time zone and address, which a test has not, so only its end is waited for.
        ConfigCanvasDeployer deploy = wizard.getContext();
        assertEquals("admin", deploy.getAdminUser().getUserId());
        assertEquals(15, deploy.getMinimumPasswordLength());
        assertTrue(deploy.isPasswordRequiresSymbol());
        assertTrue(wizard.isDeploying());
        ConsoleWindow.waitFor(() -> !wizard.isDeploying(), 60000);
    }

    /**
     * Clicks the canvas's Deploy, switches the endpoint to log-based capture from its row and goes on
     * to the loader settings.
     */
    private static AdvancedSettingsScreen2 deployAsLogBased(String endpoint) {
        _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Deploy")));
        ConsoleWindow.waitFor(() -> !_find(EndpointScreen.class).isEmpty(), 60000);
        DeployWizard wizard = _get(DeployWizard.class);
        // The screen's first (trigger-based) checks end first, so that none ends after the switch below.
        ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream()
                .allMatch(e -> e.getPermissionsCheckFuture() == null || e.getPermissionsCheckFuture().isDone()), 60000);
        setCaptureType(wizard, endpoint, "Log-based");
        ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream().allMatch(e -> e.hasPermissions())
                && _get(wizard, Button.class, s -> s.withText("Next")).isEnabled(), 60000);
        _click(_get(wizard, Button.class, s -> s.withText("Next")));
        return _get(AdvancedSettingsScreen2.class);
    }

    static final String PG_URL = System.getenv().getOrDefault("PG_URL", "jdbc:postgresql://localhost:5432/symtest") + "?currentSchema=deploy_pg";

    static final String MARIADB_URL = System.getenv().getOrDefault("MARIADB_URL", "jdbc:mariadb://localhost:3306/symtest");

    /**
     * Defines an endpoint on the Custom tab, as a user who types the URL does.
     */
    @SuppressWarnings("unchecked")
    private static void defineEndpoint(DatabaseTypes.DatabaseType type, String name, String url) {
        DefineEndpointScreen screen = _get(DefineEndpointScreen.class);
        _setValue(_get(screen, ComboBox.class, s -> s.withLabel("Endpoint Type")), type);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("Display Name/Group")), name);
        _get(screen, TabSheet.class).setSelectedIndex(1);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("URL")), url);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("User ID")), "symtest");
        _setValue(_get(screen, PasswordField.class, s -> s.withLabel("Password")), "symtest");
        _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Next")));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);
    }

    /**
     * Sends the source's table of that name over the link.
     */
    @SuppressWarnings("unchecked")
    private static void addTable(String name) {
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Add")).get(0));
        MockVaadin.clientRoundtrip();
        TwinColSelect<ConfigCanvasTable> twin = _get(TwinColSelect.class);
        Component add = twin;
        while (!(add instanceof Dialog)) {
            add = add.getParent().get();
        }
        twin.updateSelection(twin.getListDataView().getItems().filter(t -> t.getName().equalsIgnoreCase(name))
                .collect(Collectors.toSet()), Set.of());
        while (_find(add, Button.class, s -> s.withText("Finish")).isEmpty()) {
            _click(_get(add, Button.class, s -> s.withText("Next")));
            ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 60000);
        }
        _click(_get(add, Button.class, s -> s.withText("Finish")));
    }

    /**
     * Goes on to the web user step, gives the admin user and its password, and finishes the wizard.
     */
    static void finishAsAdmin(DeployWizard wizard) {
        for (int i = 0; i < 6 && _find(WebUserSetupScreen.class).isEmpty(); i++) {
            _click(_get(wizard, Button.class, s -> s.withText("Next")));
            MockVaadin.clientRoundtrip();
        }
        WebUserSetupScreen user = _get(WebUserSetupScreen.class);
        _setValue(_get(user, TextField.class, s -> s.withLabel("User Id")), "admin");
        _setValue(_get(user, PasswordField.class, s -> s.withLabel("Password")), "Zebra-Kettle-4417!");
        _setValue(_get(user, PasswordField.class, s -> s.withLabel("Confirm Password")), "Zebra-Kettle-4417!");
        _click(_get(wizard, Button.class, s -> s.withText("Finish")));
    }

    /**
     * Chooses the endpoint's capture type from the edit icon in its row.
     */
    @SuppressWarnings("unchecked")
    private static void setCaptureType(DeployWizard wizard, String groupId, String captureType) {
        Grid<DatabaseEndpoint> endpoints = _get(_get(EndpointScreen.class), Grid.class);
        Component cell = ((ComponentRenderer<Component, DatabaseEndpoint>) GridKt._getColumnByHeader(endpoints, "Capture Type")
                .getRenderer()).createComponent(wizard.getContext().findEndpoint(groupId));
        Icon edit = _get(cell, Icon.class);
        ComponentUtil.fireEvent(edit, new ClickEvent<>(edit));
        _setValue(_get(_get(EndpointScreen.CaptureTypeDialog.class), RadioButtonGroup.class), captureType);
        _click(_get(_get(EndpointScreen.CaptureTypeDialog.class), Button.class, s -> s.withText("Save")));
        MockVaadin.clientRoundtrip();
    }

    /**
     * Sets what the browser reports: the page's URL and the offset of a browser in UTC (Karibu
     * has no browser and makes up an offset out of range).
     */
    private static void browserDetails() throws Exception {
        Field url = ConfigCanvas.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(_get(ConfigCanvas.class), new URL("http://localhost:31415/app/"));
        Field offset = MainWindow.class.getDeclaredField("timezoneOffset");
        offset.setAccessible(true);
        offset.set(_get(MainWindow.class), 0);
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void deployShowsTheLoaderSettingsAndOverwritesAnInstallationItFinds() throws Exception {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        try (Connection c = DriverManager.getConnection(PG_URL, "symtest", "symtest")) {
            c.createStatement().execute("create schema deploy_pg");
            c.createStatement().execute("create table deploy_pg.deploy_item (id int primary key, name varchar(20))");
            // What an earlier installation left: its node and identity.
            c.createStatement().execute("create table deploy_pg.sym_node (node_id varchar(50) primary key, node_group_id"
                    + " varchar(50), external_id varchar(50), sync_url varchar(255), created_at_node_id varchar(50),"
                    + " symmetric_version varchar(50), database_type varchar(50))");
            c.createStatement().execute("create table deploy_pg.sym_node_identity (node_id varchar(50) primary key)");
            c.createStatement().execute("insert into deploy_pg.sym_node values ('oldnode-000', 'oldnode', '000',"
                    + " 'http://localhost:1/sync/oldnode-000', null, '3.16.0', 'PostgreSQL')");
            c.createStatement().execute("insert into deploy_pg.sym_node_identity values ('oldnode-000')");
        }
        try {
            browserDetails();
            defineEndpoint(DatabaseTypes.POSTGRE_SQL, "deploypg", PG_URL);
            // Found Existing Installation: deploying there overwrites it.
            _click(_get(Button.class, s -> s.withText("OK")));
            defineEndpoint(DatabaseTypes.MARIADB, "deploymaria", MARIADB_URL);
            addTable("deploy_item");

            // MariaDB is switched to log-based capture from its row (triggers there need SUPER), and
            // its loader settings ask where the binary logs are.
            AdvancedSettingsScreen2 settings = deployAsLogBased("deploymaria");
            DeployWizard wizard = _get(DeployWizard.class);
            _setValue(_get(settings, TextField.class, s -> s.withLabel("Path to binary log file directory")), "/var/lib/deploy-binlog");

            // The PostgreSQL schema holds the old installation, which deploying overwrites.
            _click(_get(wizard, Button.class, s -> s.withText("Next")));
            InstallCheckStep check = _get(InstallCheckStep.class);
            _get(check, Span.class, s -> s.withText("Overwrite Existing Installation?"));
            _get(check, Span.class, s -> s.withText("oldnode"));
            assertTrue(_get(wizard, Button.class, s -> s.withText("Next")).isEnabled());

            finishAsAdmin(wizard);
            // A full deployment ends in a logout, which Karibu refuses from inside UI.access; its
            // complaint ends the waiting.
            ConsoleWindow.waitFor(() -> !MainWindow.isCanvasOnly(), 60000);

            // The MariaDB engine's file holds the setting; the schema holds the new node.
            Properties written = new Properties();
            try (Reader in = Files.newBufferedReader(new File(PropertiesUtil.getEnginesDir(), "deploymaria.properties").toPath())) {
                written.load(in);
            }
            assertEquals("/var/lib/deploy-binlog", written.getProperty("log.miner.mariadb.directory"));
            try (Connection c = DriverManager.getConnection(PG_URL, "symtest", "symtest");
                    ResultSet rs = c.createStatement().executeQuery(
                            "select n.node_group_id from sym_node_identity i join sym_node n on n.node_id = i.node_id")) {
                assertTrue(rs.next());
                assertEquals("deploypg", rs.getString(1));
            }
        } finally {
            uninstall("deploymaria-", "deploypg", "deploymaria");
            try (Connection c = DriverManager.getConnection(PG_URL, "symtest", "symtest")) {
                c.createStatement().execute("drop schema if exists deploy_pg cascade");
            }
        }
    }

    /**
     * Two endpoints on one database and user: the install check refuses to go on.
     */
    @Test
    @Order(3)
    @SuppressWarnings("unchecked")
    void deployRefusesTwoEndpointsOnOneDatabase() throws Exception {
        String dup = PG_URL.replace("deploy_pg", "deploy_dup");
        try (Connection c = DriverManager.getConnection(PG_URL, "symtest", "symtest")) {
            c.createStatement().execute("create schema deploy_dup");
            c.createStatement().execute("create table deploy_dup.deploy_item (id int primary key)");
        }
        try {
            browserDetails();
            defineEndpoint(DatabaseTypes.POSTGRE_SQL, "dupa", dup);
            defineEndpoint(DatabaseTypes.POSTGRE_SQL, "dupb", dup);
            addTable("deploy_item");
            _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Deploy")));
            ConsoleWindow.waitFor(() -> !_find(EndpointScreen.class).isEmpty(), 60000);
            DeployWizard wizard = _get(DeployWizard.class);
            // The two checks on one database trip over each other's test table; dupb only loads,
            // and dupa's check runs again alone (by way of log-based).
            ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream().noneMatch(e -> e.getPermissionResults().isEmpty()), 60000);
            setCaptureType(wizard, "dupb", "None (write-only)");
            setCaptureType(wizard, "dupa", "Log-based");
            ConsoleWindow.waitFor(() -> wizard.getContext().findEndpoint("dupa").hasPermissions(), 60000);
            setCaptureType(wizard, "dupa", "Trigger-based");
            ConsoleWindow.waitFor(() -> wizard.getContext().getDeployEndpoints().stream().allMatch(e -> e.hasPermissions())
                    && _get(wizard, Button.class, s -> s.withText("Next")).isEnabled(), 60000);
            _click(_get(wizard, Button.class, s -> s.withText("Next")));
            InstallCheckStep check = _get(InstallCheckStep.class);
            _get(check, Span.class, s -> s.withText("Cannot Proceed with Deployment"));
            _get(check, Label.class, s -> s.withText("You have configured the 'dupa' endpoint with the same URL and user id as the 'dupb' endpoint."));
            assertFalse(_get(wizard, Button.class, s -> s.withText("Next")).isEnabled());
        } finally {
            try (Connection c = DriverManager.getConnection(PG_URL, "symtest", "symtest")) {
                c.createStatement().execute("drop schema if exists deploy_dup cascade");
            }
        }
    }

    /**
     * A Log-based MariaDB endpoint deployed with the paths of its binary logs mines an insert
     * and an update made in MariaDB from them into its data table.
     */
    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void logBasedMariaDbEndpointMinesTheBinaryLogsWhereItsSettingsSay() throws Exception {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        try (Connection maria = DriverManager.getConnection(MARIADB_URL, "symtest", "symtest")) {
            maria.createStatement().execute("create table mined_item (id int primary key, name varchar(20))");
            ResultSet logs = maria.createStatement().executeQuery("select @@datadir, @@log_bin_index");
            logs.next();
            browserDetails();
            defineEndpoint(DatabaseTypes.MARIADB, "minemaria", MARIADB_URL);
            defineEndpoint("minecopy", "jdbc:h2:mem:minecopy;DB_CLOSE_DELAY=-1");
            addTable("mined_item");
            AdvancedSettingsScreen2 settings = deployAsLogBased("minemaria");
            DeployWizard wizard = _get(DeployWizard.class);
            _setValue(_get(settings, TextField.class, s -> s.withLabel("Path to binary log file directory")), logs.getString(1));
            _setValue(_get(settings, TextField.class, s -> s.withLabel("Path to binary log index file")), logs.getString(2));
            finishAsAdmin(wizard);
            ConsoleWindow.waitFor(() -> !MainWindow.isCanvasOnly(), 60000);

            // The engine's Log Miner job places itself at the end of the logs before the rows come
            // (binlog events carry whole seconds).
            ISymmetricEngine engine = holder.getEngines().get("minemaria");
            ConsoleWindow.waitFor(() -> engine.getContextService().getString("log.miner.next.id") != null
                    && !engine.getTriggerRouterService().getActiveTriggerHistories("mined_item").isEmpty(), 60000);
            Thread.sleep(1100);
            maria.createStatement().execute("insert into mined_item values (1, 'apple')");
            maria.createStatement().execute("update mined_item set name = 'pear' where id = 1");
            String mined = "select count(*) from sym_data where table_name = 'mined_item'";
            ConsoleWindow.waitFor(() -> engine.getSqlTemplate().queryForInt(mined) == 2, 60000);
            assertEquals("I,U", String.join(",", engine.getSqlTemplate().query(
                    "select event_type from sym_data where table_name = ? order by data_id", (row) -> row.getString("event_type"), "mined_item")));
        } finally {
            uninstall("minemaria-", "minemaria", "minecopy");
            try (Connection maria = DriverManager.getConnection(MARIADB_URL, "symtest", "symtest")) {
                maria.createStatement().execute("drop table if exists mined_item");
            }
        }
    }

    /** Uninstalls the deployed engines that are up and deletes the runtime files that start with the prefix. */
    private void uninstall(String runtimePrefix, String... engines) {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        for (String name : engines) {
            if (holder.getEngines().get(name) != null) {
                holder.uninstallEngine(holder.getEngines().get(name));
            }
        }
        for (File runtime : new File(".").listFiles((dir, name) -> name.startsWith(runtimePrefix))) {
            runtime.delete();
        }
    }

}
