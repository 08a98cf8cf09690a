/*
 * Runs the shell against one shared pair of started engines, corp-000 and store-001, in
 * method-name order: a_, b_, c_, cc_, cd_, e_, z_. Database rows, context values and engine files
 * written by one test stay for the later ones; only the mock Vaadin session is torn down after
 * each test. Each test opens a new session through login, which runs initializeTabs, and then
 * drives the components with Karibu's locator calls. The last test adds an engine file that cannot
 * start, so that engine's failure reaches no earlier test.
 */
package com.norsator.symmetric.console.ui;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.ShortcutsKt;
import com.norsator.symmetric.console.impl.AboutPanel;
import com.norsator.symmetric.console.impl.BatchWindow;
import com.norsator.symmetric.console.impl.BatchWindowDataLayout;
import com.norsator.symmetric.console.impl.ConfigureMenu;
import com.norsator.symmetric.console.impl.ChooseExternalIdScreen;
import com.norsator.symmetric.console.impl.ChooseRegistrationUrlScreen;
import com.norsator.symmetric.console.impl.ConnectDatabaseWizard;
import com.norsator.symmetric.console.impl.LicenseKeyScreen;
import com.norsator.symmetric.console.impl.VerifySyncUrlScreen;
import com.norsator.symmetric.console.impl.WizardSettings;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.norsator.symmetric.console.impl.RouterForm;
import com.norsator.symmetric.console.impl.ViolationEditPanel;
import com.norsator.symmetric.console.model.Violation;
import com.vaadin.flow.component.UI;
import com.norsator.symmetric.console.ui.common.VariableMenuField;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import de.f0rce.ace.AceEditor;
import com.norsator.symmetric.console.impl.DashboardScreen;
import com.norsator.symmetric.console.impl.NodesPanel;
import com.norsator.symmetric.console.impl.OutgoingBatchPanel;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.BadgeLayout;
import com.norsator.symmetric.console.ui.common.PropertyFilterField;
import com.norsator.symmetric.console.ui.common.UnroutedLabelSelect;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import com.norsator.symmetric.console.ui.common.DataBatchPanel;
import com.norsator.symmetric.console.ui.common.EngineStartupFailureDialog;
import com.norsator.symmetric.console.ui.common.LicenseExpireReminder;
import com.norsator.symmetric.console.ui.common.TlsCertificateReminder;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * The shell behind the licence check on a registration server and a client. The test with a failing engine runs last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ShellTest {

    /**
     * Static so every test uses the same engines; the order set by the method names decides which
     * state a test sees.
     */
    static ConsoleWindow c;

    @BeforeAll
    static void start() throws Exception {
        // Both engine files name corp-000 as registration URL; start asserts that no engine failed
        // before any test runs.
        c = new ConsoleWindow().engine("corp-000", "registration.url=http://localhost:1/sync/corp-000")
                .engine("store-001", "registration.url=http://localhost:1/sync/corp-000").start();
    }

    @AfterAll
    static void stop() {
        c.close();
    }

    @AfterEach
    void tearDown() {
        // Without this teardown the next login would set up a second mock session over the first.
        MockVaadin.tearDown();
    }

    /** Notifications shown over a modal dialog sit inside it, where Karibu's own list does not look. */
    private static List<String> notifications() {
        // Tests index this list by position, so it follows the order of the Notification
        // components in the tree, oldest first as shown below.
        return _find(Notification.class).stream().map(n -> n.getElement().getProperty("text")).collect(Collectors.toList());
    }

    @Test
    void a_tabsSideMenusAndShortcuts() {
        // The window starts on corp-000, as the engine switch test confirms.
        MainWindow window = c.login();
        // The first MenuBar holds the main tabs; their captions must match in exactly this order.
        assertEquals(List.of("Dashboard", "Manage", "Configure", "Explore", "Help"),
                _find(MenuBar.class).get(0).getItems().stream().map(MenuItem::getText).collect(Collectors.toList()));
        _get(DashboardScreen.class);
        // A registration server alone gets the Connect Database wizard to add a node.
        _get(ConnectDatabaseWizard.class).close();
        c.open("Manage", "Nodes", NodesPanel.class);
        // Alt+Left, fired at the UI, brings the Dashboard screen back from the Nodes panel.
        ShortcutsKt.fireShortcut(Key.ARROW_LEFT, KeyModifier.ALT);
        _get(DashboardScreen.class);
        c.open("Help", "About", AboutPanel.class);

        c.tab("Configure");
        // The canvas option without the selected class is the one not currently shown; clicking it
        // brings up ConfigureMenu.
        _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option").withoutClasses("selected")));
        _get(ConfigureMenu.class);

        assertFalse(window.isExperimentOn());
        // Ctrl+Alt+X turns experiment mode on in the window.
        ShortcutsKt.fireShortcut(Key.KEY_X, KeyModifier.CONTROL, KeyModifier.ALT);
        assertTrue(window.isExperimentOn());
    }

    @Test
    void b_progressBadgeAndReminders() throws Exception {
        MainWindow window = c.login();
        ISymmetricEngine engine = window.getSymmetricEngine();
        // The badge change is queued for the UI and shows only after the round trip.
        window.triggerChecked(4, 1);
        MockVaadin.clientRoundtrip();
        assertTrue(_get(Span.class, s -> s.withText("Preparing replication")).getParent().get().isVisible());
        // Ending the trigger sync removes the Preparing replication span once its queued update
        // runs.
        window.syncTriggersEnded();
        MockVaadin.clientRoundtrip();
        assertTrue(_find(Span.class, s -> s.withText("Preparing replication")).isEmpty());

        // One monitor event row is inserted for this engine's node, with severity 300 and type
        // batchError.
        engine.getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, type, severity_level, "
                + "event_value, threshold) values (?, ?, ?, ?, ?, ?, ?)", "Data Error", engine.getNodeId(), new Date(), "batchError", 300, 1, 1);
        window.refreshAlerts();
        // waitFor keeps making round trips for up to 20 s until a badge appears; its value is
        // expected to be "1" for the one inserted row.
        ConsoleWindow.waitFor(() -> !_find(BadgeLayout.class).isEmpty(), 20000);
        assertEquals("1", _get(BadgeLayout.class).getValue());

        // 10 × 24 × 3600 × 1000 = 864,000,000 ms, ten days from now.
        long inTenDays = System.currentTimeMillis() + 10 * 24 * 3600 * 1000L;
        // The refreshers are inner classes of the window, so window.new binds each to this window.
        window.new LicenseExpiryRefresher().promptLicenseRenewal(new Date(inTenDays));
        _get(LicenseExpireReminder.class);
        window.new CertExpiryRefresher().promptCertRenewal(new Date(inTenDays));
        // Dismissed for a week on a server whose default locale is not English, it stays closed.
        Locale locale = Locale.getDefault();
        try {
            // The default locale is restored in finally so that later tests keep the original.
            Locale.setDefault(Locale.GERMANY);
            _click(_get(_get(TlsCertificateReminder.class), Button.class, s -> s.withText("Dismiss")));
            window.new CertExpiryRefresher().promptCertRenewal(new Date(inTenDays));
            // After Dismiss a second prompt with the same date shows no reminder.
            assertTrue(_find(TlsCertificateReminder.class).isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void c_capturedRowsOfABatchShowTheirColumns() throws Exception {
        // The batch is set up on the engine directly, before any session is opened.
        ISymmetricEngine engine = c.holder.getEngines().get("corp-000");
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        Trigger trigger = new Trigger("item", "default");
        Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
        triggers.saveTrigger(trigger);
        triggers.saveRouter(router);
        triggers.saveTriggerRouter(new TriggerRouter(trigger, router), false);
        // syncTriggers installs capture for the item table; its history is then looked up as ITEM,
        // the upper-case name H2 gives to an unquoted identifier.
        triggers.syncTriggers();
        TriggerHistory history = triggers.findTriggerHistory(null, null, "ITEM");
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        // One insert of row "1","pen" with key "1" is queued for node 001 as an outgoing batch in
        // status ER, committed and then closed in the same transaction.
        engine.getDataService().insertDataAndDataEventAndOutgoingBatch(transaction,
                new Data("ITEM", DataEventType.INSERT, "\"1\",\"pen\"", "\"1\"", history, "default", null, null), "001",
                false, -1, "test", OutgoingBatch.Status.ER, null, 1);
        transaction.commit();
        transaction.close();

        c.login();
        OutgoingBatchPanel batches = c.open("Manage", "Outgoing Batches", OutgoingBatchPanel.class);
        // Grid is found by its raw class, which is why the method suppresses unchecked warnings.
        Grid<OutgoingBatch> grid = _get(batches, Grid.class);
        // Clicking the details column of row 0 opens the BatchWindow for that batch.
        GridKt._clickItem(grid, 0, grid.getColumnByKey("details"));
        BatchWindow<?> batch = _get(BatchWindow.class);
        org.norsator.vaadin.ui.common.TabSheet tabs = _get(batch, org.norsator.vaadin.ui.common.TabSheet.class);
        tabs.setSelectedTab("Captured Data");
        DataBatchPanel rows = _get(batch, DataBatchPanel.class);
        // Of the grids in the panel, the one whose bean type is Data must list the single captured
        // row.
        assertEquals(1, GridKt._size(_get(rows, Grid.class, g -> g.withPredicate(x -> x.getBeanType() == Data.class))));
        Grid<List<Object>> columns = _get(_get(rows, BatchWindowDataLayout.class), Grid.class);
        // The column grid's first row reads the event type as New, then the values 1 and pen.
        assertEquals(List.of("New", "1", "pen"), GridKt._get(columns, 0));
        batch.close();

        // An advanced filter on the channel leaves the batch out when negated.
        _click(_get(batches, Button.class, s -> s.withText("Advanced Filter")));
        AdvancedFilterWindow filter = _get(AdvancedFilterWindow.class);
        // The first PropertyFilterField that is not an UnroutedLabelSelect is taken; its two
        // selects hold the operator and the value.
        PropertyFilterField channel = _find(filter, PropertyFilterField.class).stream()
                .filter(f -> !(f instanceof UnroutedLabelSelect)).findFirst().get();
        List<Select> selects = _find(channel, Select.class);
        _setValue(selects.get(0), FilterOption.NOT_EQUALS);
        _setValue(selects.get(1), "default");
        _click(_get(channel, Button.class, s -> s.withText("Apply")));
        _click(_get(filter, Button.class, s -> s.withText("OK")));
        // With channel not equal to default, the only batch, which is on channel default, drops
        // out and the grid is empty.
        assertEquals(0, GridKt._size(grid));
    }

    /**
     * A server added from the registration server's wizard, with no registration URL,
     * stops at the licence key step, which refuses an uploaded or pasted key that does not parse.
     */
    @Test
    void cd_addedServerStopsAtTheLicenceKeyStep() throws Exception {
        c.login();
        ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);
        // What the browser at /app/ reports when the wizard asks for the page's URL.
        java.lang.reflect.Field context = ConnectDatabaseWizard.class.getDeclaredField("context");
        context.setAccessible(true);
        ((WizardSettings) context.get(wizard)).setDefaultSyncUrl(new java.net.URL("http://localhost:31415/sync/"));
        _click(_get(Button.class, s -> s.withText("Next")));
        _setValue(_get(Select.class, s -> s.withLabel("Database")), DatabaseTypes.H2);
        // DB_CLOSE_DELAY=-1 keeps the H2 memory database alive after its last connection closes.
        _setValue(_get(TextField.class, s -> s.withLabel("Url")), "jdbc:h2:mem:added-server;DB_CLOSE_DELAY=-1");
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "sa");
        _click(_get(Button.class, s -> s.withText("Next")));
        // Two more Next clicks lead to the registration URL step.
        _click(_get(Button.class, s -> s.withText("Next")));
        _get(ChooseRegistrationUrlScreen.class);
        _click(_get(Button.class, s -> s.withText("Edit")));
        // Clearing the Registration URL combo to null gives the server without a registration URL.
        _setValue(_get(ComboBox.class, s -> s.withLabel("Registration URL")), null);
        // Next is clicked until the external id step appears, so the number of steps in between is
        // not fixed; _get fails the test if no Next button is left.
        while (_find(ChooseExternalIdScreen.class).isEmpty()) {
            _click(_get(Button.class, s -> s.withText("Next")));
        }
        _setValue(_get(TextField.class, s -> s.withLabel("Name")), "001");
        _click(_get(Button.class, s -> s.withText("Next")));
        _get(VerifySyncUrlScreen.class);
        _click(_get(Button.class, s -> s.withText("Next")));

        LicenseKeyScreen screen = _get(LicenseKeyScreen.class);
        // No key has been given yet, so the step must refuse to advance.
        assertFalse(screen.canGoNext());
        UploadKt._upload(_get(screen, Upload.class), "license.txt", "not a licence key".getBytes());
        _click(_get(screen, Button.class, s -> s.withText("Paste License Key Text")));
        _setValue(_get(TextArea.class, s -> s.withLabel("Paste the license key here:")), "not a licence key either");
        _click(_get(Button.class, s -> s.withText("Save")));
        // One Invalid key notification is expected per rejected key, upload and paste, so the
        // count is 2.
        assertEquals(2, notifications().stream().filter(n -> n.startsWith("Invalid key.")).count(), notifications().toString());
        assertFalse(screen.canGoNext());
        // The wizard is still on the licence key step after both refusals.
        _get(LicenseKeyScreen.class);
    }

    @Test
    void e_beanShellRouterExpressionIsValidated() {
        c.login();
        _get(ConnectDatabaseWizard.class).close();
        c.tab("Configure");
        _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option").withoutClasses("selected")));
        // The Routers entry is matched on its innerHTML property, the same way ConsoleWindow.open
        // matches side-menu entries.
        _click(_get(_get(ConfigureMenu.class), Button.class,
                s -> s.withPredicate(b -> "Routers".equals(b.getElement().getProperty("innerHTML")))));
        _click(_get(Button.class, s -> s.withText("New")));
        RouterForm form = _get(RouterForm.class);
        // With router type bsh, focusing the expression area opens the VariableMenuField editor.
        _setValue(_get(form, Select.class, s -> s.withId("routerType")), "bsh");
        TextArea expression = _get(form, TextArea.class, s -> s.withId("routerExpression"));
        // The focus event is fired by hand because no browser sends one to the mock TextArea.
        ComponentUtil.fireEvent(expression, new FocusNotifier.FocusEvent<>(expression, true));
        VariableMenuField editor = _get(VariableMenuField.class);
        _get(editor, AceEditor.class).setValue("return nodes;");
        // Each Validate adds one notification, so results are read at indexes 0, 1 and 2 in click
        // order.
        _click(_get(editor, Button.class, s -> s.withText("Validate")));
        assertEquals(List.of("Valid Bean Shell script."), notifications());
        _get(editor, AceEditor.class).setValue("return nodes");
        _click(_get(editor, Button.class, s -> s.withText("Validate")));
        assertTrue(notifications().get(1).contains("Encountered \"}\" at line 2"), notifications().toString());
        // A trailing line comment after the statement still validates.
        _get(editor, AceEditor.class).setValue("return nodes; // every node");
        _click(_get(editor, Button.class, s -> s.withText("Validate")));
        assertEquals("Valid Bean Shell script.", notifications().get(2));
    }

    /**
     * The remedy for a row-count violation, in the tab that onLogin shows when a valid key's
     * limits are exceeded, resets the statistics and logs out, three times a year at most.
     */
    @Test
    void cc_rowStatisticsAreResetThreeTimesAYear() {
        // Four rounds, each on a new session; the first three click Reset and the fourth finds the
        // button disabled.
        for (int i = 0; i < 4; i++) {
            MockVaadin.tearDown();
            MainWindow window = c.login();
            // The panel is built from one rows violation and added to the UI directly, not reached
            // through onLogin.
            ViolationEditPanel panel = new ViolationEditPanel(window, List.of(new Violation("rows", 100, 500, "Rows")));
            UI.getCurrent().add(panel);
            Button reset = _get(panel, Button.class, s -> s.withText("Reset Statistics"));
            if (i < 3) {
                _click(reset);
                MockVaadin.clientRoundtrip();
                // Reset logs out, so after the round trip a different MainWindow is found.
                assertNotSame(window, _get(MainWindow.class));
            } else {
                assertFalse(reset.isEnabled());
            }
        }
        ISymmetricEngine engine = c.holder.getEngines().get("corp-000");
        // The count of year in the stored value is taken as split length minus one: "a year b year
        // c year d" splits into 4 pieces, giving 3.
        assertEquals(3, engine.getContextService().getString("stat.reset").split("year").length - 1);
        // One Reset Row Statistics event must be recorded per reset, three in all.
        assertEquals(3, _get(MainWindow.class).getConsoleEventService().getEvents(null).stream()
                .filter(e -> "Reset Row Statistics".equals(e.getEventCode())).count());
    }

    @Test
    void z_engineSwitchMenuAndAFailedEngine() throws Exception {
        MainWindow window = c.login();
        // The new engine's H2 URL names a TCP server on port 1, and the loop below waits up to 30
        // s for the holder to list a failed engine.
        Files.writeString(c.engines.resolve("lost-002.properties"), String.join("\n", "engine.name=lost-002",
                "group.id=store", "external.id=002", "sync.url=http://localhost:1/sync/lost-002",
                "registration.url=http://localhost:1/sync/corp-000", "db.driver=org.h2.Driver",
                "db.url=jdbc:h2:tcp://localhost:1/lost", "db.user=sa", "db.password="));
        // Only lost-002 is restarted; the two running engines stay up.
        c.holder.restart("lost-002");
        long end = System.currentTimeMillis() + 30000;
        while (c.holder.getEnginesFailedNames().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        c.tab("Dashboard");
        // The second MenuBar is the engine switch; its first item's submenu lists each engine,
        // with a failed one marked failed.
        MenuBar nodes = _find(MenuBar.class).get(1);
        MenuItem node = nodes.getItems().get(0);
        assertEquals(List.of("corp-000", "store-001", "lost-002 failed"), node.getSubMenu().getItems().stream()
                .map(i -> i.getElement().getTextRecursively()).collect(Collectors.toList()));
        assertEquals("corp-000", window.getSymmetricEngine().getEngineName());

        // Choosing store-001 switches the window's engine and renames the menu item to it.
        ContextMenuKt._click(nodes, node.getSubMenu().getItems().get(1));
        assertEquals("store-001", window.getSymmetricEngine().getEngineName());
        assertEquals("store-001", node.getText());

        // Choosing the failed engine opens the startup failure dialog instead of switching.
        ContextMenuKt._click(nodes, node.getSubMenu().getItems().get(2));
        EngineStartupFailureDialog dialog = _get(EngineStartupFailureDialog.class);
        _click(_get(dialog, Button.class, s -> s.withText("Restart Engine")));
        // Restart may fail again quickly, so either starting or failed is accepted.
        assertTrue(c.holder.getEnginesStartingNames().contains("lost-002") || c.holder.getEnginesFailedNames().contains("lost-002"));
    }
}
