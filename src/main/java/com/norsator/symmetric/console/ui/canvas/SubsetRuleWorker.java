/*
 * Reloads table metadata for a subset rule dialog and then updates its layout. doWork reads every
 * table the source endpoint holds for the target endpoint and replaces each table's columns, and
 * also its foreign keys when subsetting through a related table. It reports progress after each
 * table. doUI then shows the matching tables or puts an error on the column field.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.select.Select;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;

class SubsetRuleWorker implements WorkerDialog.Worker<Object> {

    final Button previousButton;
    final SubsetDataScreen.SubsetRuleDialog dialog;

    SubsetRuleWorker(final SubsetDataScreen.SubsetRuleDialog dialog, final Button previousButton) {
        this.dialog = dialog;
        this.previousButton = previousButton;
    }

    @Override
    public Object doWork() {
        // Same-table mode is detected by comparing the selected option with that option's
        // localized text, so the two must match exactly; any other value means joining a related
        // table.
        boolean joiningRelatedTable = !dialog.subsetOptions.getValue().equals(dialog.screen.controller.getMessage("Subset by a column on <b>the same table</b> to determine target endpoints."));
        Set<ConfigCanvasTable> tableSet = dialog.sourceEndpoint.getAllTables(dialog.targetEndpoint.getGuid());
        int tableCount = tableSet.size();
        int i = 0;
        for (ConfigCanvasTable table : tableSet) {
            String catalog = table.getCatalog();
            String schema = table.getSchema();
            String tableName = table.getName();
            Table dbTable = dialog.sourceEndpoint.getDatabasePlatform().getDdlReader().readTable(catalog, schema, tableName);
            if (joiningRelatedTable) {
                table.removeAllForeignKeys();
                if (dbTable != null) {
                    table.addForeignKeys(dbTable.getForeignKeys());
                }
            }
            // Columns are always cleared first, so a table the DDL reader cannot find ends up with
            // no columns, and also with no foreign keys when joining.
            table.removeAllColumns();
            if (dbTable != null) {
                table.addColumns(dbTable.getColumnsAsList());
            }
            // The pre-increment reports 1 of N after the first table and N of N after the last.
            dialog.metadataDialog.updateProgress(++i, tableCount);
        }
        return null;
    }

    @Override
    public void doUI(Object data) {
        dialog.refreshTableSelector();
        boolean joiningRelatedTable = !dialog.subsetOptions.getValue().equals(dialog.screen.controller.getMessage("Subset by a column on <b>the same table</b> to determine target endpoints."));
        List<ConfigCanvasTable> allMatchingTables = dialog.getTables(false);
        if (!allMatchingTables.isEmpty()) {
            // When there are matches but none is viewable, each visible catalog or schema select
            // is set to the first match's value. A blank value falls back to the source endpoint
            // default, and the selector is refreshed so that match shows.
            if (dialog.viewableTables.isEmpty()) {
                ConfigCanvasTable matchingTable = allMatchingTables.get(0);
                Select<String> catalogSelect = dialog.sourceToTargetLayout.getCatalogSelect(true);
                if (catalogSelect.isVisible()) {
                    String catalog = StringUtils.defaultIfBlank(matchingTable.getCatalog(), dialog.sourceEndpoint.getDefaultCatalog());
                    catalogSelect.setValue(catalog);
                }
                Select<String> schemaSelect = dialog.sourceToTargetLayout.getSchemaSelect(true);
                if (schemaSelect.isVisible()) {
                    String schema = StringUtils.defaultIfBlank(matchingTable.getSchema(), dialog.sourceEndpoint.getDefaultSchema());
                    schemaSelect.setValue(schema);
                }
                dialog.refreshTableSelector();
            }
            dialog.subsetLayout.setVisible(false);
            dialog.tableSelectionLayout.setVisible(true);
            previousButton.setVisible(true);
            // Same-table subsetting ends here, so Next is relabelled Finish; Next stays enabled
            // only while tables are selected.
            if (!joiningRelatedTable) {
                dialog.nextButton.setText("Finish");
            }
            dialog.refreshNextButton(!dialog.selectedTables.isEmpty());
        } else {
            // The error text depends on the mode.
            dialog.columnName.setErrorMessage(dialog.screen.controller.getMessage(joiningRelatedTable ? "No tables were found with a foreign key that references this column"
                    : "No tables were found with this column"));
            dialog.columnName.setInvalid(true);
        }
    }
}
