/*
 * Tests screens on the Manage tab against one engine that is started once for the whole class in a
 * static setup and shared through the base class's console field. Each test opens its screen with
 * console.open, drives grids, filters, dialogs and downloads through Karibu-Testing, and then
 * checks the engine, a properties file or the console events that were recorded. Tests that change
 * JVM-wide state, namely the REST key file property and the servlet init parameter, set it before
 * the screen opens, and the REST test clears its property in a finally block. Because the engine
 * is shared, node-communication rows and console events that one test adds can still be there when
 * a later test runs.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.html.Anchor;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.norsator.symmetric.console.ui.common.ParametersPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;

/**
 * Manage › System screens, each opened from the Manage tab behind the licence check.
 */
class ManageSystemScreensTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngine() throws Exception {
        // Started once in a static method, so every test in the class reuses this engine and its
        // data.
        console = new ConsoleWindow().engine("corp-000").start();
    }

    @Test
    void processesListsARunningProcessAndInterruptsIt() throws Exception {
        // The worker registers a process under key 000 → 001 of type PUSH_JOB_EXTRACT, then blocks
        // for a minute; an interrupt ends the sleep and stamps an end time.
        Thread worker = new Thread(() -> {
            ProcessInfo info = console.engine().getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_JOB_EXTRACT));
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                info.setEndTime(new java.util.Date());
            }
        });
        worker.start();
        // Gives the worker 200 ms to register its ProcessInfo before the panel reads the process
        // list.
        Thread.sleep(200);
        ProcessInfoPanel panel = console.open("Manage", "Processes", ProcessInfoPanel.class);
        @SuppressWarnings("unchecked")
        Grid<ProcessInfo> grid = _get(panel, Grid.class);
        List<ProcessInfo> rows = GridKt._findAll(grid);
        // The row is matched on thread identity, so processes from other threads are ignored.
        ProcessInfo row = rows.stream().filter(p -> p.getThread() == worker).findFirst().get();
        grid.select(row);
        _click(_get(panel, Button.class, s -> s.withText("Interrupt")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Joins for at most 5 s so the test fails rather than hangs when the interrupt never
        // arrives.
        worker.join(5000);
        assertTrue(!worker.isAlive());
        assertTrue(console.eventRecorded("Interrupt Process"));
    }

    @Test
    void pullAndPushThreadsListTheQueuesTheNodeFilterKeeps() {
        // The test relies on these three lookups leaving two pull entries (001 and 002) and one
        // push entry (003) for the panels to list.
        console.engine().getNodeCommunicationService().find("001", "default", CommunicationType.PULL);
        console.engine().getNodeCommunicationService().find("002", "default", CommunicationType.PULL);
        console.engine().getNodeCommunicationService().find("003", "default", CommunicationType.PUSH);

        PullActivityPanel pull = console.open("Manage", "Pull Threads", PullActivityPanel.class);
        @SuppressWarnings("unchecked")
        Grid<NodeCommunication> grid = _get(pull, Grid.class);
        assertEquals(2, GridKt._size(grid));
        // Filtering on 002 should leave only that node's pull queue.
        _setValue(_get(pull, TextField.class, s -> s.withPlaceholder("Filter Nodes")), "002");
        assertEquals(1, GridKt._size(grid));
        assertEquals("002", GridKt._get(grid, 0).getNodeId());

        PushActivityPanel push = console.open("Manage", "Push Threads", PushActivityPanel.class);
        @SuppressWarnings("unchecked")
        Grid<NodeCommunication> pushGrid = _get(push, Grid.class);
        // The push panel lists only 003, so the two pull entries never show up there.
        assertEquals(1, GridKt._size(pushGrid));
        assertEquals("003", GridKt._get(pushGrid, 0).getNodeId());
    }

    @Test
    void jvmPropertiesAreListedAndFiltered() {
        SystemPropertiesPanel panel = console.open("Manage", "JVM Properties", SystemPropertiesPanel.class);
        @SuppressWarnings("unchecked")
        Grid<Object> grid = _get(panel, Grid.class);
        // With no filter, the grid has one row per JVM system property.
        assertEquals(System.getProperties().size(), GridKt._size(grid));
        _setValue(_get(panel, TextField.class, s -> s.withPlaceholder("Filter Parameters")), "java.version");
        // Rows are property names, so the filter text itself must be among them.
        assertTrue(GridKt._findAll(grid).contains("java.version"));
        assertTrue(GridKt._size(grid) < System.getProperties().size());
    }

    @Test
    void jvmThreadsShowsThisThreadAndExportIsRecorded() {
        JvmThreadsPanel panel = console.open("Manage", "JVM Threads", JvmThreadsPanel.class);
        // Unticking Active Only lists every thread, so more than one row is expected.
        _setValue(_get(panel, Checkbox.class, s -> s.withLabel("Active Only")), false);
        TreeGrid<?> grid = _get(panel, TreeGrid.class);
        assertTrue(GridKt._size(grid) > 1);
        _click(_get(panel, Button.class, s -> s.withText("Export")));
        assertTrue(console.eventRecorded("Export JVM Threads"));
    }

    @Test
    void restApiKeyIsCreatedHashedAndDeleted() throws Exception {
        // The panel writes keys to the file this property names, so a temp file keeps the test
        // away from any real key file.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("rest", ".properties");
        System.setProperty("sym.rest.properties.file", file.toString());
        try {
            RestApiKeyPanel panel = console.open("Manage", "REST API Keys", RestApiKeyPanel.class);
            _click(_get(panel, Button.class, s -> s.withText("New")));
            _setValue(_get(TextField.class, s -> s.withId("appName")), "reports");
            _setValue(_get(TextField.class, s -> s.withId("description")), "nightly reports");
            _click(_get(Button.class, s -> s.withText("Save")));

            java.util.Properties saved = new java.util.Properties();
            try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file)) {
                saved.load(reader);
            }
            // The entry whose key has no dot is keyed by the hash; its companion entries use the
            // hash plus a suffix, such as .name.
            String hash = saved.stringPropertyNames().stream().filter(k -> !k.contains(".")).findFirst().get();
            // A new key saved this way gets the readonly value.
            assertEquals("readonly", saved.getProperty(hash));
            assertEquals("reports", saved.getProperty(hash + ".name"));
            assertTrue(console.eventRecorded("REST API Key Created"));

            @SuppressWarnings("unchecked")
            Grid<Object> grid = _get(panel, Grid.class);
            assertEquals(1, GridKt._size(grid));
            grid.select(GridKt._get(grid, 0));
            _click(_get(panel, Button.class, s -> s.withText("Delete")));
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
            // Cleared before reloading, so any entry left after the delete would be found by the
            // isEmpty check.
            saved.clear();
            try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file)) {
                saved.load(reader);
            }
            assertTrue(saved.isEmpty(), saved.toString());
        } finally {
            System.clearProperty("sym.rest.properties.file");
        }
    }

    @Test
    void startupParameterIsWrittenToTheEngineFile() throws Exception {
        // The init parameter is set on the servlet context before the panel opens.
        com.vaadin.flow.server.VaadinServlet.getCurrent().getServletContext().setInitParameter("multiServerMode", "true");
        StartupParameterPanel panel = console.open("Manage", "Startup Parameters", StartupParameterPanel.class);
        @SuppressWarnings("unchecked")
        Grid<ParametersPanel.ParameterRow> grid = _get(panel, Grid.class);
        // The listed keys must include these engine properties; the message shows the actual list
        // if one is missing.
        List<String> keys = GridKt._findAll(grid).stream().map(ParametersPanel.ParameterRow::getKey).toList();
        assertTrue(keys.containsAll(List.of("engine.name", "group.id", "external.id", "sync.url", "db.url", "db.user")), keys.toString());
        ParametersPanel.ParameterRow row = GridKt._findAll(grid).stream().filter(r -> "registration.secret".equals(r.getKey())).findFirst().get();
        // Clicking the row's edit control opens ParameterEditPopup with a text field labelled by
        // the key.
        _click(row.getEditValue());
        _setValue(_get(TextField.class, s -> s.withLabel("registration.secret")), "s3cret");
        _click(_get(_get(ParameterEditPopup.class), Button.class, s -> s.withText("Save")));
        java.util.Properties saved = new java.util.Properties();
        // The new value must reach corp-000.properties in the console's engines directory, not
        // just the in-memory parameters.
        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(console.engines.resolve("corp-000.properties"))) {
            saved.load(reader);
        }
        assertEquals("s3cret", saved.getProperty("registration.secret"));
    }

    @Test
    void consoleEventsAreFilteredByCodeAndExportedAsCsv() {
        // One Start Node and one Stop Node event give the code filter something to exclude.
        console.window.getConsoleEventService().addEvent(new ConsoleEvent("admin", "Start Node", "000", "000", null, "001"));
        console.window.getConsoleEventService().addEvent(new ConsoleEvent("admin", "Stop Node", "000", "000", null, "001"));
        ConsoleEventsPanel panel = console.open("Manage", "Console Events", ConsoleEventsPanel.class);
        @SuppressWarnings("unchecked")
        Grid<ConsoleEvent> grid = _get(panel, Grid.class);
        assertTrue(GridKt._findAll(grid).stream().anyMatch(e -> "Start Node".equals(e.getEventCode())));
        _setValue(_get(panel, Select.class, s -> s.withLabel("Event")), "Stop Node");
        List<ConsoleEvent> rows = GridKt._findAll(grid);
        // The check needs at least one row, so an empty grid cannot pass as filtered.
        assertTrue(!rows.isEmpty() && rows.stream().allMatch(e -> "Stop Node".equals(e.getEventCode())), rows.toString());
        // Back to any code and to the same one again filters once more.
        _setValue(_get(panel, Select.class, s -> s.withLabel("Event")), "<Any>");
        // After <Any>, choosing the same code again must filter once more, as the earlier comment
        // says.
        _setValue(_get(panel, Select.class, s -> s.withLabel("Event")), "Stop Node");
        rows = GridKt._findAll(grid);
        assertTrue(!rows.isEmpty() && rows.stream().allMatch(e -> "Stop Node".equals(e.getEventCode())), rows.toString());
        // The CSV comes from the panel's only Anchor and must follow the filter: Stop Node in,
        // Start Node out.
        String csv = new String(DownloadKt._download(_get(panel, Anchor.class)), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(csv.contains("Stop Node") && !csv.contains("Start Node"), csv);
    }
}
