package com.norsator.symmetric.console.ui;

import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.mock.MockVaadinServlet;
import com.norsator.symmetric.console.impl.ConnectDatabaseWizard;
import com.norsator.symmetric.console.impl.DashboardScreen;
import com.norsator.symmetric.console.impl.LicenseKeyEditPanel;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;

/**
 * The console's main window at /app/ (A4, B1, C3, A13, B13), with the engines that the host puts in
 * the servlet context.
 */
class MainWindowTest {

    Path engines;

    SymmetricEngineHolder holder = new SymmetricEngineHolder();

    @BeforeEach
    void setUp() throws Exception {
        engines = Files.createTempDirectory("main-window-test");
        System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        holder.stop();
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    private void startOneEngine() throws Exception {
        Files.writeString(engines.resolve("corp-000.properties"), String.join("\n", "engine.name=corp-000",
                "group.id=corp", "external.id=000", "sync.url=http://localhost:1/sync/corp-000",
                "db.driver=org.h2.Driver", "db.url=jdbc:h2:mem:main-window-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1",
                "db.user=sa", "db.password="));
        holder.start();
        long end = System.currentTimeMillis() + 60000;
        while ((holder.getEngineCount() < 1 || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(holder.getEnginesFailedNames().isEmpty(), holder.getEnginesFailedNames().toString());
    }

    private MainWindow open() {
        MockVaadin.setup(UI::new, new MockVaadinServlet(new Routes(Set.of(MainWindow.class), Set.of(), true)) {
            private static final long serialVersionUID = 1L;

            @Override
            public void init(ServletConfig servletConfig) throws ServletException {
                servletConfig.getServletContext().setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, holder);
                super.init(servletConfig);
            }
        });
        return _get(MainWindow.class);
    }

    @Test
    void firstRunOpensTheConnectDatabaseWizard() {
        open();
        _get(ConnectDatabaseWizard.class);
    }

    @Test
    void withoutUsersTheBuiltInAdminSeesOnlyTheLicencePanel() throws Exception {
        startOneEngine();
        MainWindow window = open();
        ConsoleUser user = window.getConsoleUser();
        assertEquals("no_user", user.getUserId());
        assertEquals("ADMIN", user.getRole());
        assertFalse(user.getPrivileges().isEmpty());

        List<Component> main = _get(PanelLayout.class, s -> s.withClasses("main_background")).getChildren()
                .collect(Collectors.toList());
        assertEquals(1, main.size());
        assertTrue(main.get(0) instanceof LicenseKeyEditPanel);
        _assertNone(DashboardScreen.class);

        // Every piece of the bundle is read: keys are the English texts.
        assertEquals("Use Row Data to Route", window.getMessage(Messages.Channel_UseRowDataToRoute));
        assertEquals("<b>3</b> missing source table", window.getMessage(Messages.MissingTableScreen_MissingSourceTable, 3));
        ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getName(), UI.getCurrent().getLocale());
        assertTrue(bundle.containsKey(Messages.SymmetricDS) && bundle.containsKey(Messages.MissingTableScreen_MissingSourceTable));
    }

    @Test
    void logoutRecordsTheEventStopsTheWindowAndOpensANewOne() throws Exception {
        startOneEngine();
        MainWindow window = open();
        assertTrue(window.getBackgroundRefresherService().isRunning());

        window.logout();
        MockVaadin.clientRoundtrip();

        assertFalse(window.getBackgroundRefresherService().isRunning());
        assertTrue(window.getConsoleEventService().getEvents(null).stream()
                .anyMatch(e -> "Console User Logout".equals(e.getEventCode()) && "no_user".equals(e.getUserId())));
        assertNotSame(window, _get(MainWindow.class));
    }

}
