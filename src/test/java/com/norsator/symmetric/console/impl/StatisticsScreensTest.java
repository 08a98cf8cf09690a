package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.vaadin.ui.common.Label;

/**
 * Statistics the engine records, as the console shows them behind the licence check: rows of a
 * loaded batch in Help › Statistics (I20) and a job's runs in Manage › Jobs › History (F11).
 */
class StatisticsScreensTest {

    static ConsoleWindow console;

    @BeforeAll
    static void startEngine() throws Exception {
        console = new ConsoleWindow().engine("corp-000").start();
    }

    @AfterAll
    static void stopEngine() {
        console.close();
    }

    @Test
    void loadedRowsShowInHelpStatistics() {
        console.engine().getSqlTemplate().update("create table s2b_item (id integer primary key, name varchar(20))");
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,7\ntable,s2b_item\nkeys,id\n"
                + "columns,id,name\ninsert,\"1\",\"a\"\ninsert,\"2\",\"b\"\ncommit,7\n");
        try {
            console.login();
            StatisticsPanel panel = console.open("Help", "Statistics", StatisticsPanel.class);
            panel.onRefresh();
            // Less than a minute of statistics counts as one minute, extrapolated to the whole day.
            assertTrue(_find(panel, Label.class).stream().anyMatch(l -> (2 * 1440 + " <span>rows</span>").equals(l.getText())));
        } finally {
            MockVaadin.tearDown();
        }
    }

    @Test
    void jobRunShowsInJobHistory() {
        try {
            console.login();
            JobManagePanel panel = console.open("Manage", "Jobs", JobManagePanel.class);
            @SuppressWarnings("unchecked")
            Grid<IJob> grid = _get(panel, Grid.class);
            List<IJob> jobs = GridKt._findAll(grid);
            int purge = jobs.indexOf(jobs.stream().filter(j -> "Purge Incoming".equals(j.getName())).findFirst().get());
            grid.select(jobs.get(purge));
            _click(_get(panel, Button.class, s -> s.withText("Run Now")));
            ConsoleWindow.finishWork();
            GridKt._clickItem(grid, purge, "history");
            @SuppressWarnings("unchecked")
            Grid<JobStats> runs = _get(_get(JobManagePanel.JobHistoryDialog.class), Grid.class);
            assertEquals(1, GridKt._size(runs));
            assertFalse(GridKt._get(runs, 0).isErrorFlag());
            assertEquals("000", GridKt._get(runs, 0).getNodeId());
        } finally {
            MockVaadin.tearDown();
        }
    }
}
