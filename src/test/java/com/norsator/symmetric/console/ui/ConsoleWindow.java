package com.norsator.symmetric.console.ui;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.mock.MockVaadinServlet;
import com.norsator.symmetric.console.ui.common.SideMenuLayout;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.db.TestDatabases;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.VaadinSessionState;
import com.norsator.symmetric.console.impl.LoginDialog;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;

/**
 * Opens the console's main window in a mock Vaadin session as a browser at /app/ in UTC would, on
 * engines started from an engines folder, and goes behind the licence check the way onLogin does
 * after its checks: {@link MainWindow#initializeTabs()}. Then {@link #open(String, String)} clicks
 * a main tab and a side-menu entry as a user would.
 */
public final class ConsoleWindow {

    public final Path engines;

    public final SymmetricEngineHolder holder = new SymmetricEngineHolder();

    public MainWindow window;

    public ConsoleWindow() throws Exception {
        engines = Files.createTempDirectory("console-window");
        System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
    }

    /** Writes an engine file on an H2 memory database, with extra properties as key=value lines. */
    public ConsoleWindow engine(String name, String... properties) throws Exception {
        String[] parts = name.split("-");
        Files.writeString(engines.resolve(name + ".properties"), String.join("\n", "engine.name=" + name,
                "group.id=" + parts[0], "external.id=" + parts[1], "sync.url=http://localhost:1/sync/" + name,
                "db.driver=org.h2.Driver", "db.url=jdbc:h2:mem:" + name + "-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1",
                "db.user=sa", "db.password=", String.join("\n", properties)));
        return this;
    }

    /**
     * Writes the engine file of a load-only engine on an H2 memory database whose target.db.* keys name
     * the test PostgreSQL database, as the canvas deploys a Time-based or Log-based endpoint.
     */
    public ConsoleWindow loadOnlyEngine(String name) throws Exception {
        Properties pg = TestDatabases.postgres();
        return engine(name, "load.only=true", "target.db.driver=" + pg.getProperty("db.driver"), "target.db.url=" + pg.getProperty("db.url"),
                "target.db.user=" + pg.getProperty("db.user"), "target.db.password=" + pg.getProperty("db.password"));
    }

    /** Starts the engines of the folder and waits until they are up. */
    public ConsoleWindow start() throws Exception {
        holder.start();
        long end = System.currentTimeMillis() + 60000;
        while ((holder.getEngineCount() < 1 || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(holder.getEnginesFailedNames().isEmpty(), holder.getEnginesFailedNames().toString());
        return this;
    }

    /**
     * Starts the engines of the folder in the web start's engine holder, as its servlet starts them,
     * waits until they are up and shows them in this window.
     */
    public ConsoleWindow start(SymmetricEngineHolder web) throws Exception {
        web.start();
        waitFor(() -> !web.areEnginesStarting(), 60000);
        try (var files = Files.list(engines)) {
            files.map(f -> f.getFileName().toString().replace(".properties", ""))
                    .forEach(name -> holder.getEngines().put(name, web.getEngines().get(name)));
        }
        return this;
    }

    public ISymmetricEngine engine() {
        return window != null ? window.getSymmetricEngine() : holder.getEngines().values().iterator().next();
    }

    /** Opens /app/ (the built-in admin logs in while there are no users) and shows the tabs. */
    public MainWindow login() {
        open();
        return showTabs();
    }

    /** Opens /app/ and shows what onLogin shows first, such as the Node Registration panel, without the tabs. */
    public MainWindow show() {
        open();
        return window;
    }

    /** Opens /app/, logs the console user in through the login dialog and shows the tabs. */
    public MainWindow login(String userId, String password) {
        open();
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), userId);
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), password);
        _click(_get(_get(LoginDialog.class), Button.class, s -> s.withText("Login")));
        return showTabs();
    }

    private MainWindow showTabs() {
        window.urlPath = "/app/";
        window.timezoneOffset = 0;
        window.initializeTabs();
        return window;
    }

    private void open() {
        MockVaadin.setup(UI::new, new MockVaadinServlet(new Routes(Set.of(MainWindow.class), Set.of(), true)) {
            private static final long serialVersionUID = 1L;

            @Override
            public void init(ServletConfig servletConfig) throws ServletException {
                servletConfig.getServletContext().setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, holder);
                super.init(servletConfig);
            }
        });
        window = _get(MainWindow.class);
    }

    /** Clicks a main tab by its caption. */
    public void tab(String caption) {
        ContextMenuKt._clickItemWithCaption(_find(MenuBar.class).get(0), caption);
    }

    /** Clicks a main tab, then the side-menu entry with that caption, and returns the screen shown. */
    public <T extends Component> T open(String tab, String entry, Class<T> screen) {
        tab(tab);
        SideMenuLayout menu = _find(SideMenuLayout.class).stream().filter(Component::isVisible)
                .filter(m -> m.isAttached()).findFirst().get();
        _click(_get(menu, Button.class, s -> s.withPredicate(b -> entry.equals(b.getElement().getProperty("innerHTML")))));
        return _get(screen);
    }

    /** Runs the queued background work of open WorkerDialogs and its UI part, as the browser's round trips would. */
    public static void finishWork() {
        long end = System.currentTimeMillis() + 30000;
        waitFor(() -> _find(WorkerDialog.class).isEmpty() || System.currentTimeMillis() >= end, 30000);
    }

    /**
     * Lets background work run and its UI part follow (while a UI is current), as the browser's next round
     * trips would, until the condition holds or the time passes, then asserts the condition. A logout ends
     * the round trips: Karibu refuses to close a session from inside UI.access, which a server allows.
     */
    public static void waitFor(BooleanSupplier condition, long millis) {
        VaadinSession session = VaadinSession.getCurrent();
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (UI.getCurrent() != null) {
                try {
                    MockVaadin.clientRoundtrip();
                } catch (Exception e) {
                    if (session == null || session.getState() == VaadinSessionState.OPEN
                            || !(e.getCause() instanceof IllegalStateException)) {
                        throw e;
                    }
                    break;
                }
            }
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the console recorded an event with this code. */
    public boolean eventRecorded(String code) {
        return window.getConsoleEventService().getEvents(null).stream().anyMatch(e -> code.equals(e.getEventCode()));
    }

    public void close() {
        MockVaadin.tearDown();
        holder.stop();
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }
}
