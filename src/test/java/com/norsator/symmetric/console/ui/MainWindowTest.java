/*
 * Each test builds its own ConsoleWindow on a fresh, empty engines folder and closes it
 * afterwards, so no engine, session or engines-folder property leaks between tests. The tests open
 * /app/ with show(), which stops before initializeTabs, and check what the window puts up first.
 * With no engine that is the Connect Database wizard. With one engine it is the built-in admin and
 * the licence panel alone. The last test checks that logout stops background refreshing, records
 * an event and replaces the window.
 */
package com.norsator.symmetric.console.ui;

import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.impl.ConnectDatabaseWizard;
import com.norsator.symmetric.console.impl.DashboardScreen;
import com.norsator.symmetric.console.impl.LicenseKeyEditPanel;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The console's main window at /app/, with the engines that the host puts in
 * the servlet context.
 */
class MainWindowTest {

    ConsoleWindow console;

    @BeforeEach
    void setUp() throws Exception {
        // A new ConsoleWindow creates a new temporary folder and points the engines-dir system
        // property at it, so a test that writes no engine file leaves the holder empty.
        console = new ConsoleWindow();
    }

    @AfterEach
    void tearDown() {
        // close tears down the mock session, stops any started engines and clears the engines-dir
        // property, so the next test's constructor sets it again.
        console.close();
    }

    @Test
    void firstRunOpensTheConnectDatabaseWizard() {
        // No engine file is written and start is never called, so the window opens with an empty
        // holder; _get fails unless exactly one wizard is present.
        console.show();
        _get(ConnectDatabaseWizard.class);
    }

    @Test
    void withoutUsersTheBuiltInAdminSeesOnlyTheLicencePanel() throws Exception {
        // The name is split on "-", giving group corp and external id 000; start waits up to 60 s
        // and fails if any engine failed.
        console.engine("corp-000").start();
        // show skips initializeTabs, so the main area holds only what is shown before the tabs.
        MainWindow window = console.show();
        ConsoleUser user = window.getConsoleUser();
        assertEquals("no_user", user.getUserId());
        assertEquals("ADMIN", user.getRole());
        assertFalse(user.getPrivileges().isEmpty());

        // Only the direct children of the main_background layout are counted, so the licence panel
        // must be the single top-level child there.
        List<Component> main = _get(PanelLayout.class, s -> s.withClasses("main_background")).getChildren()
                .collect(Collectors.toList());
        assertEquals(1, main.size());
        assertTrue(main.get(0) instanceof LicenseKeyEditPanel);
        _assertNone(DashboardScreen.class);

        // Every piece of the bundle is read: keys are the English texts.
        assertEquals("Use Row Data to Route", window.getMessage(Messages.Channel_UseRowDataToRoute));
        // The argument 3 is formatted into the bold placeholder of the bundle text.
        assertEquals("<b>3</b> missing source table", window.getMessage(Messages.MissingTableScreen_MissingSourceTable, 3));
        // The bundle is loaded by the Messages class name for the UI's locale, the same lookup the
        // window's getMessage results must agree with.
        ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getName(), UI.getCurrent().getLocale());
        assertTrue(bundle.containsKey(Messages.SymmetricDS) && bundle.containsKey(Messages.MissingTableScreen_MissingSourceTable));
    }

    @Test
    void logoutRecordsTheEventStopsTheWindowAndOpensANewOne() throws Exception {
        console.engine("corp-000").start();
        MainWindow window = console.show();
        // Showing the window alone is enough to start the background refresher.
        assertTrue(window.getBackgroundRefresherService().isRunning());

        window.logout();
        // The round trip runs the UI work queued by logout; the new window and the stopped
        // refresher are only checked after it.
        MockVaadin.clientRoundtrip();

        assertFalse(window.getBackgroundRefresherService().isRunning());
        assertTrue(window.getConsoleEventService().getEvents(null).stream()
                .anyMatch(e -> "Console User Logout".equals(e.getEventCode()) && "no_user".equals(e.getUserId())));
        // _get now finds the MainWindow of the reopened /app/, which must be a different instance
        // from the one logged out.
        assertNotSame(window, _get(MainWindow.class));
    }

}
