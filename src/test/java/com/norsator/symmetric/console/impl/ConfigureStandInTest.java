package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;

/**
 * Configure screens that rest on the host's members and defaults (G4, G8, G21, G24), opened from
 * the main window behind the licence check on one engine.
 */
class ConfigureStandInTest {

    static ConsoleWindow console;

    @BeforeAll
    static void start() throws Exception {
        console = new ConsoleWindow().engine("corp-000").start();
    }

    @AfterAll
    static void stop() {
        console.close();
    }

    /** Logs in and switches Configure from the canvas to its Details menu. */
    @BeforeEach
    void login() {
        console.login();
        console.tab("Configure");
        _click((HorizontalLayout) _get(Span.class, s -> s.withText("Details")).getParent().get());
    }

    /** Configure › Jobs lists the engine's jobs (G24). */
    @Test
    void jobsListTheEnginesJobs() {
        JobEditPanel jobs = console.open("Configure", "Jobs", JobEditPanel.class);
        @SuppressWarnings("unchecked")
        Grid<Object> grid = _get(jobs, Grid.class);
        assertTrue(GridKt._size(grid) > 0);
    }

    /** Table Capture › New saves with only the shown fields filled: the conditions start as 1=1 (G8). */
    @Test
    void newTableCaptureSaves() {
        TableCaptureEditPanel capture = console.open("Configure", "Table Capture", TableCaptureEditPanel.class);
        _click(_get(capture, Button.class, s -> s.withText("New")));
        _setValue(_get(TextField.class, s -> s.withId("identifier")), "item_capture");
        _setValue(_get(TextField.class, s -> s.withId("sourceTableName")), "item");
        _click(_get(Button.class, s -> s.withText("Save")));
        assertEquals("1=1", console.engine().getTriggerRouterService().getTriggerById("item_capture").getSyncOnUpdateCondition());
    }

    /** Load Filters lists a saved filter with the events it runs on (G21). */
    @Test
    void loadFiltersListTheirEvents() {
        LoadFilterNodeGroupLink filter = new LoadFilterNodeGroupLink();
        filter.setLoadFilterId("item_filter");
        filter.setNodeGroupLink(new NodeGroupLink("corp", "store"));
        filter.setTargetTableName("item");
        filter.setFilterOnDelete(false);
        console.engine().getLoadFilterService().saveLoadFilter(filter);
        LoadFilterEditPanel filters = console.open("Configure", "Load Filters", LoadFilterEditPanel.class);
        @SuppressWarnings("unchecked")
        Grid<LoadFilterNodeGroupLink> grid = _get(filters, Grid.class);
        assertEquals("Insert, Update", GridKt._getFormatted(grid, 0, "events"));
    }
}
