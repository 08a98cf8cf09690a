/*
 * Exercises the Connect Database wizard's first screens on a console that has no engine yet,
 * through Karibu's mocked Vaadin UI inside a Spring Boot web context. Before each test, setUp
 * deletes any canvas draft, resets canvas-only mode, builds the mock console and clicks Join
 * Existing Replication to reach the database step. Tests fill that step through enterDatabase and
 * read the outcome from notifications, dialogs, the wizard's settings or files on disk.
 * installNode and choose prepare and answer the found-installation step. The static block records
 * which working-directory folders it made and what the drivers file held, and cleanUp uses that
 * record to put the working directory back.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.TestingLifecycleHookKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributools.NotificationsKt;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * First run of the console (no engine yet): the Connect Database wizard's database step, its
 * Add Driver dialog, the loader settings, the found-installation step with Replace and
 * Reconnect and the sync URL step.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "setup.database.test=true")
@DirtiesContext
class SetupDatabaseScreenTest {

    /**
     * Temporary directory holding the engines directory and the H2 file databases that installNode
     * creates.
     */
    static Path home;

    /**
     * The screen looks for ./lib and ./conf in the working directory; the test makes them when
     * they are missing and removes what it made.
     */
    static File lib = new File("lib");

    static File conf = new File("conf");

    /**
     * The file the Add Driver dialog writes; its content is compared exactly, which is why the
     * earlier content is saved and restored.
     */
    static File driversFile = new File(conf, "load-only-drivers.conf");

    /**
     * True only when mkdir created lib, so cleanUp deletes only a directory this class made.
     */
    static boolean madeLib;

    static boolean madeConf;

    /**
     * Null when the drivers file did not exist; cleanUp then deletes the file, and otherwise
     * writes these bytes back.
     */
    static byte[] driversBefore;

    static {
        try {
            home = Files.createTempDirectory("setup-database-test");
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, Files.createDirectories(home.resolve("engines")).toString());
            // mkdir returns false when the directory already exists, which leaves an existing lib
            // in place.
            madeLib = lib.mkdir();
            madeConf = conf.mkdir();
            driversBefore = driversFile.exists() ? Files.readAllBytes(driversFile.toPath()) : null;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    /**
     * A first run: no canvas draft left by an earlier session turns the console to canvas-only.
     */
    @BeforeEach
    void setUp() {
        new File(System.getProperty("java.io.tmpdir"), "configure-canvas-no_user.json").delete();
        // The canvas-only flag is static, so it is reset here in case an earlier test in the same
        // JVM set it.
        MainWindow.setCanvasOnly(false);
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
        _click(_get(Button.class, s -> s.withText("Join Existing Replication")));
        _get(SetupDatabaseScreen.class);
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // The uploaded jar is removed even when lib existed before the test, because the test put
        // it there.
        FileUtils.deleteQuietly(new File(lib, "test-driver.jar"));
        if (madeLib) {
            FileUtils.deleteQuietly(lib);
        }
        if (driversBefore != null) {
            Files.write(driversFile.toPath(), driversBefore);
        } else {
            FileUtils.deleteQuietly(driversFile);
        }
        if (madeConf) {
            FileUtils.deleteQuietly(conf);
        }
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    private static void enterDatabase(String url) {
        // Every H2 database in these tests is reached as user sa with an empty password.
        enterDatabase(DatabaseTypes.H2, url, "sa", "");
    }

    @SuppressWarnings("unchecked")
    private static void enterDatabase(DatabaseTypes.DatabaseType type, String url, String user, String password) {
        _setValue(_get(Select.class, s -> s.withLabel("Database")), type);
        _setValue(_get(TextField.class, s -> s.withLabel("Url")), url);
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), user);
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), password);
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        // An empty variable counts as unset, so a CI setting of "" still falls back to the
        // default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Notifications opened while the modal wizard is open are attached to the wizard.
     */
    private static List<String> notifications() {
        // A simulated client round trip runs first so that notifications opened by the clicks are
        // attached and can be found.
        MockVaadin.clientRoundtrip();
        return _find(Notification.class).stream().map(NotificationsKt::getText).collect(Collectors.toList());
    }

    @Test
    void testConnectsToH2AndShowsTheErrorOfABadUrl() {
        enterDatabase("jdbc:h2:mem:setup-test");
        _click(_get(Button.class, s -> s.withText("Test")));
        // An in-memory H2 URL always connects, so exactly one success message is expected.
        assertEquals(List.of("Successfully connected to the database"), notifications());

        // No H2 server is expected behind this TCP URL, so the test expects the failure dialog.
        enterDatabase("jdbc:h2:tcp://localhost:1/nowhere");
        _click(_get(Button.class, s -> s.withText("Test")));
        assertEquals("Connection failed", _get(ConfirmDialog.class).getElement().getProperty("header"));
        // Besides the dialog, the Url field itself is marked invalid.
        assertTrue(_get(TextField.class, s -> s.withLabel("Url")).isInvalid());
    }

    /**
     * The databases that .ci/run provides (see TestDatabases).
     */
    @Test
    void testConnectsToPostgresAndMariaDb() {
        String user = env("DB_TEST_USER", "symtest");
        String password = env("DB_TEST_PASSWORD", "symtest");
        enterDatabase(DatabaseTypes.POSTGRE_SQL, env("PG_URL", "jdbc:postgresql://localhost:5432/symtest"), user, password);
        _click(_get(Button.class, s -> s.withText("Test")));
        enterDatabase(DatabaseTypes.MARIADB, env("MARIADB_URL", "jdbc:mariadb://localhost:3306/symtest"), user, password);
        _click(_get(Button.class, s -> s.withText("Test")));
        // Notifications are collected once at the end, so both successes appear in click order,
        // PostgreSQL first.
        assertEquals(List.of("Successfully connected to the database", "Successfully connected to the database"), notifications());
    }

    /**
     * Log-based capture on MariaDB shows the loader settings before the permission check.
     */
    @Test
    @SuppressWarnings("unchecked")
    void logBasedMariaDbShowsTheLoaderSettingsFirst() {
        // Karibu's made-up browser details carry a time zone offset out of range; without them
        // the console formats in UTC.
        MockVaadin.tearDown();
        // The UI built by @BeforeEach is torn down and setUp runs again after the fake details are
        // turned off, so the rebuilt UI has none; the finally turns them back on for later tests.
        TestingLifecycleHookKt.setFakeExtendedClientDetails(false);
        try {
            setUp();
            enterDatabase(DatabaseTypes.MARIADB, env("MARIADB_URL", "jdbc:mariadb://localhost:3306/symtest"),
                    env("DB_TEST_USER", "symtest"), env("DB_TEST_PASSWORD", "symtest"));
            _setValue(_get(Select.class, s -> s.withLabel("Replication Mode")), "Log-based");
            _click(_get(Button.class, s -> s.withText("Next")));
            // For log-based MariaDB, Next leads to the loader settings before the permission
            // check.
            _get(AdvancedSettingsScreen.class);
            _click(_get(Button.class, s -> s.withText("Next")));
            _get(CheckDatabasePermissionsScreen.class);
        } finally {
            TestingLifecycleHookKt.setFakeExtendedClientDetails(true);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void addDriverWritesTheLoadOnlyDriversFile() throws Exception {
        _click(_get(Button.class, s -> s.withText("Add Driver...")));
        _setValue(_get(TextField.class, s -> s.withLabel("Alias")), "Test H2");
        // The upload goes to the Upload inside the Add Driver window, since _get on the whole UI
        // could match more than one Upload.
        UploadKt._upload(_get(_get(SetupDatabaseScreen.AddDatabaseWindow.class), Upload.class), "test-driver.jar", driverJar());
        // The driver class field is filled from the uploaded jar, whose only class is the H2
        // driver.
        assertEquals("org.h2.Driver", _get(TextField.class, s -> s.withLabel("Driver Class")).getValue());
        _setValue(_get(TextField.class, s -> s.withLabel("Example Url")), "jdbc:h2:mem:databasename");
        _click(_get(Button.class, s -> s.withText("Save")));

        // readString must equal a single line with no line break after it, so the first save
        // writes no trailing newline.
        assertEquals("Test H2|org.h2.Driver|jdbc:h2:mem:databasename|test-driver.jar",
                Files.readString(driversFile.toPath()));
        assertTrue(new File(lib, "test-driver.jar").exists());
        assertTrue(((Select<DatabaseTypes.DatabaseType>) _get(Select.class, s -> s.withLabel("Database"))).getListDataView().getItems()
                .anyMatch(type -> type.getName().equals("Test H2")));

        // A second driver is added beside the first, which a restart still reads.
        _click(_get(Button.class, s -> s.withText("Add Driver...")));
        // Only the alias is entered this time; the assertion below requires the second line to
        // repeat the first one's driver class, example URL and jar.
        _setValue(_get(TextField.class, s -> s.withLabel("Alias")), "Test H2 Two");
        _click(_get(Button.class, s -> s.withText("Save")));
        assertEquals(List.of("Test H2|org.h2.Driver|jdbc:h2:mem:databasename|test-driver.jar",
                "Test H2 Two|org.h2.Driver|jdbc:h2:mem:databasename|test-driver.jar"), Files.readAllLines(driversFile.toPath()));
    }

    /**
     * Installs a node of the group in an H2 file database, as an earlier installation left it.
     */
    private static String installNode(String group) {
        Properties p = H2Engines.properties(group + "-000", group, "000", group);
        // A file URL under home keeps the node's tables on disk after the engine is destroyed, so
        // the wizard can find them.
        p.setProperty("db.url", "jdbc:h2:file:" + home.resolve(group));
        ClientSymmetricEngine existing = new ClientSymmetricEngine(p, false);
        existing.setup();
        // setup creates the node's tables and destroy then drops the engine while those tables
        // stay in the file.
        existing.destroy();
        return p.getProperty("db.url");
    }

    /**
     * Clicks the icon button of the found-installation step's choice with that caption.
     */
    private static void choose(String choice) {
        SymmetricDetectedScreen detected = _get(SymmetricDetectedScreen.class);
        // Finds the caption Span, goes to its parent and clicks that parent's first child, which
        // the cast requires to be a Button.
        _click((Button) _get(detected, Span.class, s -> s.withText(choice)).getParent().get().getChildren().findFirst().get());
    }

    @Test
    void databaseHoldingANodeLeadsToReplace() throws Exception {
        String url = installNode("replaced");
        enterDatabase(url);
        _click(_get(Button.class, s -> s.withText("Next")));
        // The second Next passes the permission check step, as the Reconnect test shows, and so
        // reaches the found-installation step.
        _click(_get(Button.class, s -> s.withText("Next")));
        choose("Replace");
        // The old node is uninstalled and the wizard asks anew where the node registers.
        _get(ChooseRegistrationUrlScreen.class);
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            // A direct JDBC connection to the same file checks that SYM_NODE is gone; H2 stores
            // unquoted table names in upper case.
            assertFalse(c.getMetaData().getTables(null, null, "SYM_NODE", null).next());
        }
        // The found node's group is not carried over, because the wizard asks for registration
        // afresh.
        assertEquals(null, _get(ConnectDatabaseWizard.class).context.getProperty("group.id"));
    }

    @Test
    void databaseHoldingANodeLeadsToReconnect() {
        enterDatabase(installNode("found"));
        _click(_get(Button.class, s -> s.withText("Next")));
        _get(CheckDatabasePermissionsScreen.class);
        _click(_get(Button.class, s -> s.withText("Next")));
        SymmetricDetectedScreen detected = _get(SymmetricDetectedScreen.class);
        // The detected screen shows the found node's group name "found".
        _get(detected, Span.class, s -> s.withText("found"));
        choose("Reconnect");
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        // The engine name is the group plus "-000", as installNode built it, and Reconnect leaves
        // that engine registered and started.
        assertNotNull(holder.getEngines().get("found-000"));
        assertTrue(holder.getEngines().get("found-000").isStarted());
    }

    @Test
    void verifySyncUrlLeadsOn() throws Exception {
        enterDatabase("jdbc:h2:mem:verify-test");
        SetupDatabaseScreen screen = _get(SetupDatabaseScreen.class);
        // The entered values are applied before nodeProperties is read, and the sync URL screen is
        // then shown directly, skipping the steps before it.
        screen.applyDatabaseSettings();
        WizardSettings settings = screen.nodeProperties;
        settings.setDefaultSyncUrl(new URL("http://localhost:31415/sync/"));
        settings.setProperty("engine.name", "verify-000");
        ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);
        wizard.showScreen(new VerifySyncUrlScreen(wizard, screen.controller, settings));
        // Edit makes the Sync URL field editable so that another host can be typed in.
        _click(_get(Button.class, s -> s.withText("Edit")));
        _setValue(_get(TextField.class, s -> s.withLabel("Sync URL")), "http://example.test:31415/sync/verify-000");
        _click(_get(Button.class, s -> s.withText("Next")));
        _get(ReadyToInstallScreen.class);
        assertEquals("http://example.test:31415/sync/verify-000", settings.getProperty("sync.url"));
        // Leading on with an edited sync URL keeps the node as a client install.
        assertFalse(settings.isServerInstall());
    }

    /**
     * A jar holding the H2 driver class, as a user would upload a vendor's driver.
     */
    private static byte[] driverJar() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes);
                InputStream driver = org.h2.Driver.class.getResourceAsStream("Driver.class")) {
            // The jar's only entry is that class at its package path, which is enough for the
            // dialog to read a driver class name from it.
            jar.putNextEntry(new JarEntry("org/h2/Driver.class"));
            driver.transferTo(jar);
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

}
