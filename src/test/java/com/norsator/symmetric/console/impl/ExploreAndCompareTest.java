/*
 * Tests the Explore tab against three engines that are started once for the class: corp-000,
 * store-001 and the load-only engine load-002. startEngines creates the same cmp_items table in
 * each engine's database. Row 1 is the same everywhere, and row 2 is 'nut' only in corp-000, so a
 * compare from corp-000 finds one matching row and one differing row. Each test first reopens the
 * Explore tab. compareDialog takes the DB Compare dialog as far as the action choice and leaves
 * the Compare click to the caller.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import de.f0rce.ace.AceEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.vaadin.ui.sqlexplorer.IDb;

/**
 * The Explore tab behind the licence check: the SQL explorer over both engines'
 * databases, and DB Compare between them; its Apply towards a load-only engine (H2 runtime,
 * PostgreSQL target) changes the PostgreSQL tables.
 */
class ExploreAndCompareTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngines() throws Exception {
        // The static console field comes from the base class and is shared by every test here, so
        // all tests see the same three engines and their tables.
        console = new ConsoleWindow().engine("corp-000").engine("store-001").loadOnlyEngine("load-002").start();
        for (ISymmetricEngine engine : console.holder.getEngines().values()) {
            // Runs through each engine's own template, which for load-002 is its runtime database;
            // the apply test builds the table in that engine's target database separately.
            engine.getSqlTemplate().update("create table cmp_items (id integer primary key, name varchar(20))");
            engine.getSqlTemplate().update("insert into cmp_items values (1, 'bolt')");
            // Only corp-000 gets 'nut'. Comparing corp-000 with store-001 therefore gives 1
            // matched row (id 1, 'bolt') and 1 different row (id 2, 'nut' vs 'washer').
            engine.getSqlTemplate().update("insert into cmp_items values (2, "
                    + (engine.getEngineName().equals("corp-000") ? "'nut'" : "'washer'") + ")");
        }
    }

    @BeforeEach
    void openExplore() {
        // The DB Compare dialog is opened from this tab's menu bar, so each test must start here.
        console.tab("Explore");
    }

    @Test
    void queryRunsOnTheChosenEnginesDatabase() {
        ExploreScreen screen = _get(ExploreScreen.class);
        @SuppressWarnings("unchecked")
        ListBox<IDb> databases = _get(screen, ListBox.class);
        // Selects store-001 by name; get() throws if it is missing. Expecting 'washer' proves the
        // query ran on store-001 and not on corp-000, which holds 'nut'.
        databases.setValue(databases.getListDataView().getItems().filter(db -> db.getName().equals("store-001")).findFirst().get());
        _get(screen, AceEditor.class).setValue("select name from cmp_items where id = 2");
        ContextMenuKt._clickItemWithCaption(_get(screen, MenuBar.class), "Execute");
        @SuppressWarnings("unchecked")
        Grid<List<Object>> results = _get(screen, Grid.class);
        assertEquals("washer", GridKt._get(results, 0).get(0));
    }

    /**
     * Opens DB Compare from the first menu bar of the Explore screen, fixes corp-000 as source,
     * sets the target, goes one step on with Next and picks the action. The action text must equal
     * a radio label exactly.
     */
    @SuppressWarnings("unchecked")
    static DbCompareDialog compareDialog(String target, String action) {
        ContextMenuKt._clickItemWithCaption(_find(_get(ExploreScreen.class), MenuBar.class).get(0), "DB Compare");
        DbCompareDialog dialog = _get(DbCompareDialog.class);
        _get(dialog, ComboBox.class, s -> s.withLabel("Source Engine")).setValue("corp-000");
        _get(dialog, ComboBox.class, s -> s.withLabel("Target Engine")).setValue(target);
        _click(_get(dialog, Button.class, s -> s.withText("Next")));
        _get(dialog, RadioButtonGroup.class).setValue(action);
        return dialog;
    }

    @Test
    void dbCompareReportsTheDifferingRowAndWritesItsSql() {
        DbCompareDialog dialog = compareDialog("store-001", "Show report");
        _click(_get(dialog, Button.class, s -> s.withText("Compare")));
        @SuppressWarnings("unchecked")
        Grid<TableReport> report = _get(_get(DbCompareResultLayout.class), Grid.class);
        // Compares table names without case, because a database may report them in upper case.
        TableReport items = GridKt._findAll(report).stream().filter(r -> r.getSourceTable().equalsIgnoreCase("cmp_items"))
                .findFirst().get();
        assertEquals(1, items.getMatchedRows());
        assertEquals(1, items.getDifferentRows());

        // A second run with the SQL action puts its statements into the Explore editor. To turn
        // store-001's row 2 into the source's value, they must include an update carrying 'nut'.
        dialog = compareDialog("store-001", "Write differences to SQL editor");
        _click(_get(dialog, Button.class, s -> s.withText("Compare")));
        String sql = _get(_get(ExploreScreen.class), AceEditor.class).getValue();
        assertTrue(sql.toLowerCase().contains("update") && sql.contains("nut"), sql);
    }

    /** A decimal scale that the field accepts with surrounding spaces is used for the compare. */
    @Test
    void dbCompareTakesAScaleWithSurroundingSpaces() {
        // Repeats compareDialog's steps by hand, because the scale field has to be filled before
        // Next.
        ContextMenuKt._clickItemWithCaption(_find(_get(ExploreScreen.class), MenuBar.class).get(0), "DB Compare");
        DbCompareDialog dialog = _get(DbCompareDialog.class);
        _get(dialog, ComboBox.class, s -> s.withLabel("Source Engine")).setValue("corp-000");
        _get(dialog, ComboBox.class, s -> s.withLabel("Target Engine")).setValue("store-001");
        // The value has spaces around it. The compare must still run and report row 2 as
        // different, since 'nut' vs 'washer' differs at any scale.
        _get(dialog, TextField.class, s -> s.withLabel("Decimal scale for comparison")).setValue(" 2 ");
        _click(_get(dialog, Button.class, s -> s.withText("Next")));
        _get(dialog, RadioButtonGroup.class).setValue("Show report");
        _click(_get(dialog, Button.class, s -> s.withText("Compare")));
        @SuppressWarnings("unchecked")
        Grid<TableReport> report = _get(_get(DbCompareResultLayout.class), Grid.class);
        assertEquals(1, GridKt._findAll(report).stream().filter(r -> r.getSourceTable().equalsIgnoreCase("cmp_items"))
                .findFirst().get().getDifferentRows());
    }

    /** Apply writes the differences into the load-only target engine's PostgreSQL table, not its runtime database. */
    @Test
    void dbCompareAppliesDifferencesToTheTargetEnginesTargetDatabase() throws Exception {
        // The template of load-002's target platform, which is where Apply writes, as opposed to
        // its runtime database.
        ISqlTemplate target = console.holder.getEngines().get("load-002").getTargetDialect().getPlatform().getSqlTemplate();
        // Dropping and recreating gives a known state holding only row 1, so Apply must insert row
        // 2 from corp-000.
        target.update("drop table if exists cmp_items");
        target.update("create table cmp_items (id integer primary key, name varchar(20))");
        target.update("insert into cmp_items values (1, 'bolt')");
        _click(_get(compareDialog("load-002", "Apply differences to target tables"), Button.class, s -> s.withText("Compare")));
        // string_agg ordered by id gives "bolt,nut" only if row 2 arrived with the source's value.
        assertEquals("bolt,nut", target.queryForString("select string_agg(name, ',' order by id) from cmp_items"));
        // Apply leaves its SQL file in the working directory.
        try (var files = Files.newDirectoryStream(Path.of("."), "DB-Compare-*")) {
            // Deletes every matching file so that repeated runs leave nothing behind.
            for (Path file : files) {
                Files.delete(file);
            }
        }
    }
}
