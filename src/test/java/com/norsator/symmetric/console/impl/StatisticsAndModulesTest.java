/*
 * Drives one console engine, started before the first test and closed after the last, through Help
 * › Statistics, Manage › Jobs and Help › Modules. Each test loads batches or clicks through a
 * panel opened with console.open, then asserts on the component tree found with Karibu's locators.
 * Every test tears the mock Vaadin session down in finally, so the next login starts from a fresh
 * UI. The engine outlives each test, so statistics and rows loaded by one test are still there in
 * the next. The modules test points ModuleManager's repository property at a temporary directory
 * and clears that property and the installed files in its finally block.
 */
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
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.vaadin.ui.common.Label;

/**
 * Behind the licence check: statistics the engine records, as rows of a loaded batch in Help ›
 * Statistics, split into changes, loads and system channels, and a job's runs in Manage › Jobs › History; and a module of the local
 * module repository installed, upgraded and removed in Help › Modules.
 */
class StatisticsAndModulesTest {

    /**
     * Shared by every test and assigned in startEngine, so statistics recorded by one test remain
     * visible to the tests after it.
     */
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
        console.engine().getSqlTemplate().update("create table stats_item (id integer primary key, name varchar(20))");
        // Batch 7 on the default channel in the loader's line format: node, channel, batch id,
        // table, key and columns, two inserts (ids 1 and 2), then the commit of the same batch id,
        // so two rows load into stats_item.
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,7\ntable,stats_item\nkeys,id\n"
                + "columns,id,name\ninsert,\"1\",\"a\"\ninsert,\"2\",\"b\"\ncommit,7\n");
        try {
            console.login();
            StatisticsPanel panel = console.open("Help", "Statistics", StatisticsPanel.class);
            // The panel reads the engine's statistics only when refreshed, so the labels hold the
            // two rows just loaded only after this call.
            panel.onRefresh();
            // Less than a minute of statistics counts as one minute, extrapolated to the whole day.
            assertTrue(_find(panel, Label.class).stream().anyMatch(l -> (2 * 1440 + " <span>rows</span>").equals(l.getText())));
        } finally {
            // Runs even when an assertion fails, so a broken test does not leave a UI behind for
            // the next test's login.
            MockVaadin.tearDown();
        }
    }

    /** The engine's throughput statistics split what loaded into changes, loads and system channels. */
    @Test
    void loadAndSystemChannelsAreTotalledApartFromChanges() {
        console.engine().getSqlTemplate().update("create table channel_item (id integer primary key)");
        String table = "table,channel_item\nkeys,id\ncolumns,id\n";
        // Batch 41 on the reload channel carries three rows (ids 1 to 3); the shared table header
        // keeps both batches aimed at channel_item.
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,reload\nbatch,41\n" + table
                + "insert,\"1\"\ninsert,\"2\"\ninsert,\"3\"\ncommit,41\n");
        // Batch 42 on the config channel carries two rows (ids 4 and 5), so its ids do not clash
        // with batch 41's primary keys.
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,config\nbatch,42\n" + table
                + "insert,\"4\"\ninsert,\"5\"\ncommit,42\n");
        try {
            console.login();
            StatisticsPanel panel = console.open("Help", "Statistics", StatisticsPanel.class);
            panel.onRefresh();
            @SuppressWarnings("unchecked")
            TreeGrid<ChannelStats> grid = _get(_get(panel, ChannelBreakdownPanel.class), TreeGrid.class);
            // The tree's data provider is cast to TreeDataProvider so the grouped items can be
            // read directly rather than through the rendered rows.
            TreeData<ChannelStats> tree = ((TreeDataProvider<ChannelStats>) grid.getDataProvider()).getTreeData();
            // The root rows are group totals whose channel ids are "Loads", "System" and
            // "Changes"; keying them by id lets each group be picked by name.
            Map<String, ChannelStats> roots = tree.getRootItems().stream().collect(Collectors.toMap(ChannelStats::getChannelId, r -> r));
            // The reload channel must be the only child of Loads, and its three rows make up that
            // group's total.
            assertEquals(List.of("reload"), tree.getChildren(roots.get("Loads")).stream().map(ChannelStats::getChannelId).collect(Collectors.toList()));
            assertEquals(3, roots.get("Loads").getDataLoaded());
            // The config channel must be the only child of System, with two rows loaded.
            assertEquals(List.of("config"), tree.getChildren(roots.get("System")).stream().map(ChannelStats::getChannelId).collect(Collectors.toList()));
            assertEquals(2, roots.get("System").getDataLoaded());
            // Changes may still list the default channel from the earlier statistics test, so the
            // check is only that neither reload nor config appears under it.
            assertTrue(tree.getChildren(roots.get("Changes")).stream().noneMatch(c -> c.getChannelId().equals("reload") || c.getChannelId().equals("config")));
        } finally {
            MockVaadin.tearDown();
            // Dropped in finally so that a later run can create channel_item again.
            console.engine().getSqlTemplate().update("drop table channel_item");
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
            // The row index of the Purge Incoming job is kept because _clickItem addresses a grid
            // row by index; get() fails the test if no job has that name.
            int purge = jobs.indexOf(jobs.stream().filter(j -> "Purge Incoming".equals(j.getName())).findFirst().get());
            grid.select(jobs.get(purge));
            _click(_get(panel, Button.class, s -> s.withText("Run Now")));
            // The job history is read only after finishWork returns, following the Run Now click.
            ConsoleWindow.finishWork();
            // Clicking the "history" column of the Purge Incoming row opens the JobHistoryDialog
            // looked up below.
            GridKt._clickItem(grid, purge, "history");
            @SuppressWarnings("unchecked")
            Grid<JobStats> runs = _get(_get(JobManagePanel.JobHistoryDialog.class), Grid.class);
            // Exactly one run is expected, it carries no error flag, and it is recorded under node
            // 000.
            assertEquals(1, GridKt._size(runs));
            assertFalse(GridKt._get(runs, 0).isErrorFlag());
            assertEquals("000", GridKt._get(runs, 0).getNodeId());
        } finally {
            MockVaadin.tearDown();
        }
    }

    @Test
    void moduleIsInstalledUpgradedAndRemovedInHelpModules() throws Exception {
        // The repository holds one module directory with one jar whose whole content is the text
        // "1.0", so the installed copy can be told apart by its content.
        Path repository = Files.createTempDirectory("module-repository");
        Files.createDirectories(repository.resolve("demo-module"));
        Files.writeString(repository.resolve("demo-module/demo-module.jar"), "1.0");
        // The jar is installed under lib relative to the working directory, and the assertions
        // read it there.
        Path jar = Path.of("lib", "demo-module.jar");
        // Remembered so that cleanup removes the lib directory only if it did not exist before the
        // test.
        boolean libExisted = Files.isDirectory(jar.getParent());
        // Both system properties are set before the panel opens and cleared in finally so they do
        // not leak into later tests.
        System.setProperty(ModuleManager.REPOSITORY_PROPERTY, repository.toString());
        System.setProperty("symmetric.standalone.web", "true");
        try {
            console.login();
            ModulesPanel panel = console.open("Help", "Modules", ModulesPanel.class);
            @SuppressWarnings("unchecked")
            Grid<String> grid = _get(panel, Grid.class);
            // The grid lists modules by name, so the repository's demo-module directory must
            // appear as a row.
            assertTrue(GridKt._findAll(grid).contains("demo-module"));
            grid.select("demo-module");
            _click(_get(panel, Button.class, s -> s.withText("Install")));
            assertEquals("1.0", Files.readString(jar));

            // Rewriting the repository jar as "1.1" makes it possible to prove that Upgrade copied
            // the new file over the installed one.
            Files.writeString(repository.resolve("demo-module/demo-module.jar"), "1.1");
            grid.select("demo-module");
            _click(_get(panel, Button.class, s -> s.withText("Upgrade")));
            assertEquals("1.1", Files.readString(jar));

            grid.select("demo-module");
            _click(_get(panel, Button.class, s -> s.withText("Remove")));
            assertFalse(Files.exists(jar));
            // After removal the module is selected again and Install must be enabled again.
            grid.select("demo-module");
            assertTrue(_get(panel, Button.class, s -> s.withText("Install")).isEnabled());
        } finally {
            MockVaadin.tearDown();
            System.clearProperty(ModuleManager.REPOSITORY_PROPERTY);
            System.clearProperty("symmetric.standalone.web");
            FileUtils.deleteQuietly(repository.toFile());
            // The installed jar and the demo-module.module file next to it are deleted even if an
            // assertion failed midway.
            Files.deleteIfExists(jar);
            Files.deleteIfExists(Path.of("lib", "demo-module.module"));
            if (!libExisted) {
                Files.deleteIfExists(jar.getParent());
            }
        }
    }
}
