/*
 * Lets the user choose a time-based column for each table selected earlier in the wizard. An
 * anonymous AbstractTimeBasedLayout fills its tables from every table set in the context. It
 * records each choice into timeBasedColumns, keyed by fully qualified table name, and clears that
 * map when it reloads tables. Table definitions are looked up in the target platform's cache.
 * nextScreen stores the map in the context and moves on to BidirectionalScreen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TimeBasedTable;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TableDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;

public class TimeBasedColumnStep extends AbstractWizardScreen2 {

    private static final long serialVersionUID = 1L;

    /**
     * Maps fully qualified table name to chosen column; choosing again for the same table replaces
     * the earlier entry.
     */
    Map<String, String> timeBasedColumns = new HashMap<String, String>();

    public TimeBasedColumnStep(AddTablesWizard window, ConsoleController controller,
            WizardContext ctx, String title, String finishButtonValue) {
        super(controller, ctx, controller.getMessage("Time-Based Column Per Table"), null);
        setWindow(window);
        AbstractTimeBasedLayout<Table> timeBased = new AbstractTimeBasedLayout<Table>(controller, false) {

            private static final long serialVersionUID = 1L;

            @Override
            protected void initColumnNames() {
                // Pulls tables from every router's set in the context, so all tables selected
                // across routers are offered.
                for (Set<Table> tableSet : context.getTriggerRouters().values()) {
                    tables.addAll(tableSet);
                }
            }

            @Override
            protected void setTimeBasedColumn(Table table, String column) {
                timeBasedColumns.put(table.getFullyQualifiedTableName(), column);
            }

            @Override
            protected void loadTables() {
                // Reloading discards every choice made so far, leaving the map empty until columns
                // are chosen again.
                timeBasedColumns.clear();
            }

            @Override
            protected TableDescriptor<Table> toTimeBasedTable(Table table) {
                return new TimeBasedTable(table);
            }

            @Override
            protected Table findSourceTable(Table table) {
                // Looks up the table in the target platform's cache by catalog, schema and name,
                // passing false as the last argument.
                return controller.getSymmetricEngine().getSymmetricDialect()
                        .getTargetPlatform()
                        .getTableFromCache(table.getCatalog(),
                                table.getSchema(),
                                table.getName(), false);
            }

        };
        add(timeBased);
    }

    @Override
    public boolean isValid() {
        return false;
    }


    @Override
    public WizardScreen nextScreen() {
        // The choices are stored in the context before the next screen is built, so they are in
        // place when the wizard continues.
        context.setTableTimeBasedColumns(timeBasedColumns);
        return new BidirectionalScreen(getWindow(), controller, context, null, null);
    }

}
