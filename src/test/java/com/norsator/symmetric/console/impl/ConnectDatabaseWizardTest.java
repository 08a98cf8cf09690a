package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.TestingLifecycleHookKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;


import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * On a first run (no engine) the Connect Database wizard joins an H2 database to an existing
 * replication and installs and starts its engine; a runtime database whose
 * user lacks rights holds it; behind the licence check it adds a node.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "wizard.test=true")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectDatabaseWizardTest {

    static Path home;

    static final String TMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * A canvas draft left in the shared temp folder by another run would turn a first run into
     * canvas-only mode, so this test has a temp folder of its own.
     */
    static {
        try {
            home = Files.createTempDirectory("wizard-test");
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, Files.createDirectories(home.resolve("engines")).toString());
            System.setProperty("java.io.tmpdir", Files.createDirectories(home.resolve("tmp")).toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    SymmetricEngineHolder holder;

    @BeforeEach
    void setUp() {
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @AfterAll
    static void clearEnginesDir() {
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
        System.setProperty("java.io.tmpdir", TMP_DIR);
    }

    private static void next() {
        _click(_get(Button.class, s -> s.withText("Next")));
    }

    /**
     * Setting up a new replication opens the Configure Canvas alone, where the details view
     * is not offered.
     */
    @Test
    @Order(1)
    void setupNewOpensTheCanvasAlone() {
        _click(_get(Button.class, s -> s.withText("Setup New Replication")));
        _click(_get(Button.class, s -> s.withText("Finish")));
        try {
            MockVaadin.tearDown();
            MockConsole.setUp(context, holder);
            UI.getCurrent().navigate("");
            _get(ConfigCanvas.class);
            _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option").withoutClasses("selected")));
            assertEquals("Details Unavailable", ConfirmDialogKt.getHeader(_get(ConfirmDialog.class)));
            _get(ConfigCanvas.class);
        } finally {
            MainWindow.setCanvasOnly(false);
        }
    }

    /**
     * Log-based capture with its runtime tables in another database, whose user may not
     * create tables: the runtime permission step holds the wizard until Check Again finds
     * the grant.
     */
    @SuppressWarnings("unchecked")
    @Test
    @Order(2)
    void runtimeDatabasePermissionsHoldTheWizardUntilGranted() throws Exception {
        String runtimeUrl = "jdbc:h2:file:" + home.resolve("runtime");
        try (Connection c = DriverManager.getConnection(runtimeUrl, "sa", "")) {
            c.createStatement().execute("create user rc_limited password 'rc'");
        }
        // Karibu's made-up browser details carry a time zone offset out of range; without them
        // the console formats in UTC.
        MockVaadin.tearDown();
        TestingLifecycleHookKt.setFakeExtendedClientDetails(false);
        try {
            MockConsole.setUp(context, holder);
            UI.getCurrent().navigate("");
            _get(ConnectDatabaseWizard.class).context.setDefaultSyncUrl(new URL("http://localhost:31415/sync/"));
            _click(_get(Button.class, s -> s.withText("Join Existing Replication")));
            _setValue(_get(Select.class, s -> s.withLabel("Database")), DatabaseTypes.H2);
            _setValue(_get(TextField.class, s -> s.withLabel("Url")), "jdbc:h2:file:" + home.resolve("logged"));
            _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "sa");
            _setValue(_get(Select.class, s -> s.withLabel("Replication Mode")), "Time-based (read-only)");
            next();
            _setValue(_get(ComboBox.class, s -> s.withLabel("Registration URL")), "http://localhost:1/sync/corp-000");
            next();
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
            _setValue(_get(TextField.class, s -> s.withLabel("Enter A New Node Group")), "store");
            next();
            _setValue(_get(TextField.class, s -> s.withLabel("Name")), "003");
            next();
            next();

            RuntimeDatabaseScreen runtime = _get(RuntimeDatabaseScreen.class);
            _setValue(_get(runtime, Checkbox.class), true);
            _setValue(_get(runtime, Select.class, s -> s.withLabel("Database")), DatabaseTypes.H2);
            _setValue(_get(runtime, TextField.class, s -> s.withLabel("Url")), runtimeUrl);
            _setValue(_get(runtime, TextField.class, s -> s.withLabel("User Id")), "rc_limited");
            _setValue(_get(runtime, PasswordField.class, s -> s.withLabel("Password")), "rc");
            next();

            CheckRuntimePermissionsScreen permissions = _get(CheckRuntimePermissionsScreen.class);
            Button next = _get(Button.class, s -> s.withText("Next"));
            assertFalse(permissions.canGoNext());
            assertFalse(_find(permissions, Icon.class, s -> s.withIcon(VaadinIcon.BAN)).isEmpty());
            assertEquals(null, permissions.getNextStep());
            try (Connection c = DriverManager.getConnection(runtimeUrl, "sa", "")) {
                c.createStatement().execute("alter user rc_limited admin true");
            }
            _click(_get(permissions, Button.class, s -> s.withText("Check Again")));
            assertTrue(next.isEnabled());
            assertTrue(_find(permissions, Icon.class, s -> s.withIcon(VaadinIcon.BAN)).isEmpty());
            next();
            _get(ReadyToInstallScreen.class);
            assertEquals(runtimeUrl, _get(ConnectDatabaseWizard.class).context.getProperty("db.url"));
        } finally {
            TestingLifecycleHookKt.setFakeExtendedClientDetails(true);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    @Order(3)
    void joinExistingReplicationInstallsAnH2Engine() throws Exception {
        // The browser answers the wizard's request for the page URL; Karibu has no browser.
        _get(ConnectDatabaseWizard.class).context.setDefaultSyncUrl(new URL("http://localhost:31415/sync/"));
        _click(_get(Button.class, s -> s.withText("Join Existing Replication")));

        _get(SetupDatabaseScreen.class);
        _setValue(_get(Select.class, s -> s.withLabel("Database")), DatabaseTypes.H2);
        _setValue(_get(TextField.class, s -> s.withLabel("Url")), "jdbc:h2:file:" + home.resolve("store"));
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "sa");
        next();

        _get(CheckDatabasePermissionsScreen.class);
        next();

        _get(ChooseRegistrationUrlScreen.class);
        _setValue(_get(ComboBox.class, s -> s.withLabel("Registration URL")), "http://localhost:1/sync/corp-000");
        next();
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        _get(ChooseNodeGroupScreen.class);
        _setValue(_get(TextField.class, s -> s.withLabel("Enter A New Node Group")), "store");
        next();

        _get(ChooseExternalIdScreen.class);
        _setValue(_get(TextField.class, s -> s.withLabel("Name")), "001");
        next();

        _get(VerifySyncUrlScreen.class);
        next();

        _get(ReadyToInstallScreen.class);
        _click(_get(Button.class, s -> s.withText("Finish")));

        long end = System.currentTimeMillis() + 60000;
        while ((holder.getEngines().isEmpty() || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        ISymmetricEngine engine = holder.getEngines().values().iterator().next();
        assertTrue(engine.isStarted());
        assertEquals("store", engine.getParameterService().getNodeGroupId());
        assertEquals("001", engine.getParameterService().getExternalId());
    }


    /**
     * Behind the licence check, with a registration server of one node: the wizard asks for a
     * second node, Nodes › Add… chooses where it runs, the bulk loader, then a
     * node group, an external id that no node has yet and the console user.
     */
    @Test
    @Order(4)
    void behindTheLicenceCheckTheWizardAddsANodeToTheReplication() throws Exception {
        MockVaadin.tearDown();
        ConsoleWindow c = new ConsoleWindow().engine("corp-000");
        try {
            c.start().login();
            _get(AddNodePromptScreen.class);
            next();
            _get(SetupDatabaseScreen.class);
            _click(_get(Button.class, s -> s.withText("Cancel")));

            // A second node (an open registration) makes Add… ask where the new node runs.
            c.engine().getRegistrationService().openRegistration("store", "001");
            c.open("Manage", "Nodes", NodesPanel.class);
            _click(_get(Button.class, s -> s.withText("Add...")));
            ChooseNodeLocationScreen location = _get(ChooseNodeLocationScreen.class);
            _get(ConnectDatabaseWizard.class).context.setDefaultSyncUrl(new URL("http://localhost:31415/sync/"));
            _click(_find(location, Button.class, s -> s.withClasses("button-path")).get(0));
            _setValue(_get(Select.class, s -> s.withLabel("Database")), DatabaseTypes.H2);
            _setValue(_get(TextField.class, s -> s.withLabel("Url")), "jdbc:h2:mem:rc_second;DB_CLOSE_DELAY=-1");
            _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "sa");
            next();
            _get(CheckDatabasePermissionsScreen.class);
            next();
            // The registration server named by default is not answering here; the user goes on.
            // For a SQL Server node without bcp this registration server offers the bulk loader
            // settings (no SQL Server runs here, so the wizard is told the type).
            _get(ChooseRegistrationUrlScreen.class);
            ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);
            wizard.context.setDatabaseType(DatabaseTypes.SQL_SERVER);
            next();
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
            _get(BulkLoaderScreen.class);
            next();

            _get(ChooseNodeGroupScreen.class);
            _setValue(_get(TextField.class, s -> s.withLabel("Enter A New Node Group")), "store");
            next();

            // 001 is taken by the open registration, so Next stays off until a free id is typed.
            _get(ChooseExternalIdScreen.class);
            Button next = _get(Button.class, s -> s.withText("Next"));
            _setValue(_get(TextField.class, s -> s.withLabel("Name")), "001");
            assertFalse(next.isEnabled());
            _setValue(_get(TextField.class, s -> s.withLabel("Name")), "002");
            assertTrue(next.isEnabled());
            next();
            _get(VerifySyncUrlScreen.class);
            assertEquals("store", wizard.context.getProperty("group.id"));

            // Past the licence key step: the console's administrator.
            wizard.showScreen(new LicenseKeyScreen(wizard, c.window, wizard.context).getNextStep());
            _get(ConsoleUserScreen.class);
            _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), "Zebra-Kettle-4417!");
            _setValue(_get(PasswordField.class, s -> s.withLabel("Confirm Password")), "Zebra-Kettle-4417!");
            next();
            _get(ReadyToInstallScreen.class);
            assertEquals("admin", wizard.context.getAdminUser().getUserId());
        } finally {
            c.close();
        }
    }
}
