/*
 * These tests check the screens the console window shows before a login. A static block writes two
 * engine property files into a temp directory and points PropertiesUtil.ENGINES_DIR_PROPERTY at
 * it. Engine corp-000 uses a file-backed H2 database, and lost-001 uses an H2 TCP URL on localhost
 * port 1, which the tests expect to fail. setUp waits for engine startup and makes sure corp-000
 * has the console user ann. Each test then opens a mock Vaadin UI through MockConsole at the root
 * route, and the teardown methods release the session and the engines-directory property.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.SymmetricConsole;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.server.VaadinSession;


import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * What the main window shows before a login: the failed engines screen when an engine cannot
 * start, and the console-disabled placeholder when the engine turns the web console off.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "engine.start.screens.test=true")
@DirtiesContext
class EngineStartScreensTest {

    static {
        try {
            Path home = Files.createTempDirectory("engine-start-test");
            Path engines = Files.createDirectories(home.resolve("engines"));
            // Each property file starts with these shared settings. The trailing empty element
            // gives a final newline, so the appended engine lines begin on a new line.
            String common = String.join("\n", "db.driver=org.h2.Driver", "db.user=sa", "db.password=", "");
            Files.writeString(engines.resolve("corp-000.properties"), common + String.join("\n", "engine.name=corp-000",
                    "group.id=corp", "external.id=000", "sync.url=http://localhost:1/sync/corp-000",
                    "db.url=jdbc:h2:file:" + home.resolve("corp"), ""));
            // This engine's database is an H2 TCP URL on localhost port 1, and it registers
            // against corp-000. The tests expect it to appear as the one failed engine.
            Files.writeString(engines.resolve("lost-001.properties"), common + String.join("\n", "engine.name=lost-001",
                    "group.id=store", "external.id=001", "sync.url=http://localhost:1/sync/lost-001",
                    "registration.url=http://localhost:1/sync/corp-000", "db.url=jdbc:h2:tcp://localhost:1/lost", ""));
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        } catch (Exception e) {
            // Any failure to create the directory or write the files fails class initialization.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    SymmetricEngineHolder holder;

    @BeforeEach
    void setUp() throws Exception {
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        // Polls every 100 ms for at most 60000 ms. If engines are still starting at the deadline,
        // setUp carries on regardless.
        long end = System.currentTimeMillis() + 60000;
        while (holder.areEnginesStarting() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        ISymmetricEngine engine = holder.getEngines().get("corp-000");
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        // The tests share one Spring context, so the user is added only when a lookup finds none.
        // A second run of setUp then does not try to add ann again.
        if (users.findConsoleUser("ann") == null) {
            new SymmetricConsole(engine).addUser("ann", "A", "User", "ADMIN", null, "Secret-pass1");
        }
    }

    private void openWindow() {
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
    }

    @AfterEach
    void tearDown() {
        // A test that failed before opening a window may leave no current session to unregister.
        if (VaadinSession.getCurrent() != null) {
            SessionRegistry.unregister(VaadinSession.getCurrent());
        }
        MockVaadin.tearDown();
    }

    @AfterAll
    static void clearEnginesDir() {
        // Removes the property after all tests so later classes in the same JVM do not read this
        // temp directory.
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    @SuppressWarnings("unchecked")
    @Test
    void failedEngineIsListedAndContinueLeadsToTheLogin() throws Exception {
        openWindow();
        // Waits up to 30000 ms for the failed-engines panel to appear.
        ConsoleWindow.waitFor(() -> !_find(FailedEnginesPanel.class).isEmpty(), 30000);
        FailedEnginesPanel panel = _get(FailedEnginesPanel.class);
        // The summary line confirms that corp-000 started and lost-001 did not. _get fails if no
        // span has exactly this text.
        _get(panel, Span.class, s -> s.withText("1 of 2 engines were successfully started."));
        Grid<FailedEngineInfo> grid = _get(panel, Grid.class);
        assertEquals("lost-001", grid.getListDataView().getItem(0).getEngineName());

        // Its failure message opens from the row; Take Ownership is offered only for a failed
        // ownership claim, which this is not.
        Component more = ((ComponentRenderer<Component, FailedEngineInfo>) grid.getColumns().get(grid.getColumns().size() - 1)
                .getRenderer()).createComponent(grid.getListDataView().getItem(0));
        // The button for row 0 is built from the last column's ComponentRenderer and clicked
        // directly.
        _click((Button) more);
        FailedEnginesPanel.FailureMessageDialog dialog = _get(FailedEnginesPanel.FailureMessageDialog.class);
        assertTrue(_get(dialog, TextArea.class).getValue().contains("Could not reach the database"));
        assertTrue(_find(dialog, Button.class, s -> s.withText("Take Ownership")).isEmpty());
        dialog.close();

        // Continue moves past the panel, and the login dialog is expected within 30000 ms.
        _click(_get(panel, Button.class, s -> s.withText("Continue")));
        ConsoleWindow.waitFor(() -> !_find(LoginDialog.class).isEmpty(), 30000);
    }

    @Test
    void disabledWebConsoleShowsOnlyThePlaceholder() throws Exception {
        ISymmetricEngine engine = holder.getEngines().get("corp-000");
        // The shared engine's parameter is turned off before the window opens. The finally block
        // restores it to true so that other tests in the same context see the console enabled.
        engine.getParameterService().saveParameter("console.web.enabled", false, "test");
        try {
            openWindow();
            // lost-001 still fails to start, so the failed-engines panel comes first here too and
            // must be continued past.
            ConsoleWindow.waitFor(() -> !_find(FailedEnginesPanel.class).isEmpty(), 30000);
            _click(_get(_get(FailedEnginesPanel.class), Button.class, s -> s.withText("Continue")));
            ConsoleWindow.waitFor(() -> !_find(ConsoleDisabledScroller.class).isEmpty(), 30000);
            // With the console disabled, only the placeholder is shown and no login dialog is
            // created.
            assertTrue(_find(LoginDialog.class).isEmpty());
        } finally {
            engine.getParameterService().saveParameter("console.web.enabled", true, "test");
        }
    }
}
