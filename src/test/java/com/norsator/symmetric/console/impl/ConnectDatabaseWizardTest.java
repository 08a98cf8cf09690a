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
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;


import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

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
 * replication (D13, D14, D15, D19) and installs and starts its engine.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "wizard.test=true")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectDatabaseWizardTest {

    static Path home;

    static {
        try {
            home = Files.createTempDirectory("wizard-test");
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, Files.createDirectories(home.resolve("engines")).toString());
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
    }

    private static void next() {
        _click(_get(Button.class, s -> s.withText("Next")));
    }

    /**
     * Setting up a new replication opens the Configure Canvas alone (A18), where the details view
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

    @SuppressWarnings("unchecked")
    @Test
    @Order(2)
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
     * second node (D9), Nodes › Add… chooses where it runs (D10), then a node group (D13) and an
     * external id that no node has yet (D14).
     */
    @Test
    @Order(3)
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
            _get(ChooseRegistrationUrlScreen.class);
            next();
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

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
            assertEquals("store", _get(ConnectDatabaseWizard.class).context.getProperty("group.id"));
        } finally {
            c.close();
        }
    }
}
