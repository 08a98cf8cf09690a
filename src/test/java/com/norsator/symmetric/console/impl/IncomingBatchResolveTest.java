package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.nodefeature.ElementData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.vaadin.ui.common.TabSheet;

/**
 * Manage › Incoming Batches on a PostgreSQL node (F21): a batch that failed on a duplicate key keeps
 * the database's SQL state (S8), so it opens with Resolve Data, whose Apply saves the edited row as
 * the error's resolve data and takes the batch out of error.
 */
class IncomingBatchResolveTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngine() throws Exception {
        console = new ConsoleWindow().engine("corp-000", "db.driver=org.postgresql.Driver",
                "db.url=" + System.getenv().getOrDefault("PG_URL", "jdbc:postgresql://localhost:5432/symtest"),
                "db.user=" + System.getenv().getOrDefault("DB_TEST_USER", "symtest"),
                "db.password=" + System.getenv().getOrDefault("DB_TEST_PASSWORD", "symtest")).start();
    }

    @SuppressWarnings("unchecked")
    @Test
    void batchFailedOnADuplicateKeyIsResolvedWithAnEditedRow() {
        console.engine().getSqlTemplate().update("drop table if exists resolve_item");
        console.engine().getSqlTemplate().update("create table resolve_item (id integer, name varchar(50), "
                + "constraint resolve_item_pk primary key (id) deferrable initially deferred)");
        // the incoming batch of an earlier run would be taken as already loaded
        console.engine().getSqlTemplate().update("delete from sym_incoming_batch where batch_id = ?", 61);
        console.engine().getDatabasePlatform().resetCachedTableModel();
        console.engine().getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,61\n"
                + "table,resolve_item\nkeys,id\ncolumns,id,name\ninsert,\"1\",\"apple\"\ninsert,\"1\",\"pear\"\ncommit,61\n");

        IncomingBatchPanel panel = console.open("Manage", "Incoming Batches", IncomingBatchPanel.class);
        Grid<IncomingBatch> grid = _get(panel, Grid.class);
        List<IncomingBatch> batches = GridKt._findAll(grid);
        GridKt._clickItem(grid, batches.indexOf(batches.stream().filter(b -> b.getBatchId() == 61).findFirst().get()), "details");
        BatchWindow<?> window = _get(BatchWindow.class);
        _get(window, Tabs.class).setSelectedTab(_get(window, TabSheet.class).getTab("Resolve Data"));
        // the RESOLVE row's fields, as the grid renders them for the browser, start from the failed row
        MockVaadin.clientRoundtrip();
        List<TextField> fields = new ArrayList<>();
        window.getElement().getNode().visitNodeTree(n -> {
            if (n.hasFeature(ElementData.class)) {
                Element.get(n).getComponent().filter(c -> c instanceof TextField).ifPresent(c -> fields.add((TextField) c));
            }
        });
        _setValue(fields.stream().filter(f -> "pear".equals(f.getValue())).findFirst().get(), "plum");
        _click(_get(window, Button.class, s -> s.withText("Apply")));

        assertEquals(List.of("1", "plum"),
                List.of(console.engine().getDataLoaderService().getCurrentIncomingError(61, "001").getParsedResolveData()));
        IncomingBatch batch = console.engine().getIncomingBatchService().findIncomingBatch(61, "001");
        assertEquals(AbstractBatch.Status.LD, batch.getStatus());
        assertFalse(batch.isErrorFlag());
    }
}
