package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;

/**
 * Manage › System screens (F26–F29), each opened from the Manage tab behind the licence check.
 */
class ManageSystemScreensTest {

    static ConsoleWindow console;

    @BeforeAll
    static void startEngine() throws Exception {
        console = new ConsoleWindow().engine("corp-000").start();
    }

    @AfterAll
    static void stopEngine() {
        console.close();
    }

    @BeforeEach
    void login() {
        console.login();
    }

    @AfterEach
    void logout() {
        MockVaadin.tearDown();
    }

    private boolean eventRecorded(String code) {
        return console.window.getConsoleEventService().getEvents(null).stream().anyMatch(e -> code.equals(e.getEventCode()));
    }

    @Test
    void processesListsARunningProcessAndInterruptsIt() throws Exception {
        Thread worker = new Thread(() -> {
            ProcessInfo info = console.engine().getStatisticManager().newProcessInfo(new ProcessInfoKey("000", "001", ProcessType.PUSH_JOB_EXTRACT));
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                info.setEndTime(new java.util.Date());
            }
        });
        worker.start();
        Thread.sleep(200);
        ProcessInfoPanel panel = console.open("Manage", "Processes", ProcessInfoPanel.class);
        @SuppressWarnings("unchecked")
        Grid<ProcessInfo> grid = _get(panel, Grid.class);
        List<ProcessInfo> rows = GridKt._findAll(grid);
        ProcessInfo row = rows.stream().filter(p -> p.getThread() == worker).findFirst().get();
        grid.select(row);
        _click(_get(panel, Button.class, s -> s.withText("Interrupt")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        worker.join(5000);
        assertTrue(!worker.isAlive());
        assertTrue(eventRecorded("Interrupt Process"));
    }

    @Test
    void pullAndPushThreadsListTheQueuesTheNodeFilterKeeps() {
        console.engine().getNodeCommunicationService().find("001", "default", CommunicationType.PULL);
        console.engine().getNodeCommunicationService().find("002", "default", CommunicationType.PULL);
        console.engine().getNodeCommunicationService().find("003", "default", CommunicationType.PUSH);

        PullActivityPanel pull = console.open("Manage", "Pull Threads", PullActivityPanel.class);
        @SuppressWarnings("unchecked")
        Grid<NodeCommunication> grid = _get(pull, Grid.class);
        assertEquals(2, GridKt._size(grid));
        _setValue(_get(pull, TextField.class, s -> s.withPlaceholder("Filter Nodes")), "002");
        assertEquals(1, GridKt._size(grid));
        assertEquals("002", GridKt._get(grid, 0).getNodeId());

        PushActivityPanel push = console.open("Manage", "Push Threads", PushActivityPanel.class);
        @SuppressWarnings("unchecked")
        Grid<NodeCommunication> pushGrid = _get(push, Grid.class);
        assertEquals(1, GridKt._size(pushGrid));
        assertEquals("003", GridKt._get(pushGrid, 0).getNodeId());
    }

    @Test
    void jvmPropertiesAreListedAndFiltered() {
        SystemPropertiesPanel panel = console.open("Manage", "JVM Properties", SystemPropertiesPanel.class);
        @SuppressWarnings("unchecked")
        Grid<Object> grid = _get(panel, Grid.class);
        assertEquals(System.getProperties().size(), GridKt._size(grid));
        _setValue(_get(panel, TextField.class, s -> s.withPlaceholder("Filter Parameters")), "java.version");
        assertTrue(GridKt._findAll(grid).contains("java.version"));
        assertTrue(GridKt._size(grid) < System.getProperties().size());
    }

    @Test
    void jvmThreadsShowsThisThreadAndExportIsRecorded() {
        JvmThreadsPanel panel = console.open("Manage", "JVM Threads", JvmThreadsPanel.class);
        _setValue(_get(panel, Checkbox.class, s -> s.withLabel("Active Only")), false);
        TreeGrid<?> grid = _get(panel, TreeGrid.class);
        assertTrue(GridKt._size(grid) > 1);
        _click(_get(panel, Button.class, s -> s.withText("Export")));
        assertTrue(eventRecorded("Export JVM Threads"));
    }
}
