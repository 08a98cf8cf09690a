/*
 * Finds the tables that foreign keys of the tables selected in an add-tables dialog point to,
 * following those references transitively. Tables already added for the target endpoint and tables
 * already selected are left out. doWork reads each definition through the source endpoint's DDL
 * reader and returns the missing set; doUI hands that set to the dialog and then finishes or
 * switches its screen.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.WorkerDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDdlReader;

class MissingParentTablesWorker implements WorkerDialog.Worker<Set<ConfigCanvasTable>> {

    final ConfigCanvasEndpoint sourceEndpoint;
    final ConfigCanvasEndpoint targetEndpoint;
    final SelectTablesScreen.AddTablesDialog dialog;

    MissingParentTablesWorker(final SelectTablesScreen.AddTablesDialog dialog, final ConfigCanvasEndpoint sourceEndpoint, final ConfigCanvasEndpoint targetEndpoint) {
        this.dialog = dialog;
        this.sourceEndpoint = sourceEndpoint;
        this.targetEndpoint = targetEndpoint;
    }

    @Override
    public Set<ConfigCanvasTable> doWork() {
        IDdlReader ddlReader = sourceEndpoint.getDatabasePlatform().getDdlReader();
        Set<ConfigCanvasTable> missingParentTableSet = new HashSet<>();
        // Iterates over a copy, so inserting parents never changes dialog.selectedTables; inserted
        // parents are scanned in turn, which also finds grandparents.
        ListIterator<ConfigCanvasTable> tablesToCheckIterator = new ArrayList<>(dialog.selectedTables).listIterator();
        while (tablesToCheckIterator.hasNext()) {
            ConfigCanvasTable table = tablesToCheckIterator.next();
            Table dbTable = ddlReader.readTable(table.getCatalog(), table.getSchema(), table.getName());
            if (dbTable != null) {
                for (ForeignKey fk : dbTable.getForeignKeys()) {
                    // A blank foreign catalog or schema becomes null before the ConfigCanvasTable
                    // is built.
                    String foreignCatalog = StringUtils.defaultIfBlank(fk.getForeignTableCatalog(), null);
                    String foreignSchema = StringUtils.defaultIfBlank(fk.getForeignTableSchema(), null);
                    ConfigCanvasTable foreignTable = new ConfigCanvasTable(foreignCatalog, foreignSchema, fk.getForeignTableName());
                    // The add comes last, so only a table that passes both checks enters the
                    // result. It returns false for a table already found, which keeps a cycle of
                    // foreign keys from queuing that table again.
                    if (!sourceEndpoint.hasTableBeenAdded(targetEndpoint.getGuid(), foreignTable)
                            && !dialog.selectedTables.contains(foreignTable)
                            && missingParentTableSet.add(foreignTable)) {
                        foreignTable.setSourceTableExists(true);
                        tablesToCheckIterator.add(foreignTable);
                        // Back it up one from .add() so this
                        // missing parent will be the next one processed
                        tablesToCheckIterator.previous();
                    }
                }
            }
        }
        return missingParentTableSet;
    }

    @Override
    public void doUI(Set<ConfigCanvasTable> missingParentTableSet) {
        dialog.missingParentTableSet = missingParentTableSet;
        boolean missingParentTables = !missingParentTableSet.isEmpty();
        // With nothing missing and a write-only target, the dialog finishes at once; otherwise
        // switchScreens gets the missing flag and its negation.
        if (!missingParentTables && targetEndpoint.getType().isWriteOnly()) {
            dialog.finish();
        } else {
            dialog.switchScreens(missingParentTables, !missingParentTables);
        }
    }
}
