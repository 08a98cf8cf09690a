/*
 * Shows a wizard page where the user picks a time-based capture column for each table of one
 * changed endpoint, identified by groupId. An anonymous AbstractTimeBasedLayout collects the
 * endpoint's non-removed tables from its non-removed links. It records each chosen column in the
 * wizard context's shared table-to-column map and looks up source tables through the endpoint's
 * database platform cache. canvasEndpoint and databasePlatform are set in initColumnNames and then
 * read by the other callbacks and by isSkippable.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTimeBasedTable;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TableDescriptor;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;

public class TimeBasedColumnStep2 extends AbstractWizardScreen3 {
    private static final long serialVersionUID = 1L;

    private ConfigCanvasEndpoint canvasEndpoint;
    private IDatabasePlatform databasePlatform;

    public TimeBasedColumnStep2(final DeployWizard wizard, ConsoleController controller, String groupId, String displayName) {
        super(wizard, controller, controller.getMessage("Time-Based Column Per Table in the '%s' Endpoint", displayName));
        // Stored before the layout is built, because initColumnNames compares endpoint ids against
        // it.
        this.groupId = groupId;
        add(new AbstractTimeBasedLayout<ConfigCanvasTable>(controller, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void initColumnNames() {
                for (ConfigCanvasEndpoint changedEndpoint : wizard.getContext().getChangedEndpoints()) {
                    // The first non-removed changed endpoint whose id equals groupId is used and
                    // the loop stops there. If none matches, canvasEndpoint and databasePlatform stay
                    // null for the methods below.
                    if (!changedEndpoint.isRemoved() && changedEndpoint.getId().equals(groupId)) {
                        canvasEndpoint = changedEndpoint;
                        databasePlatform = changedEndpoint.getDatabasePlatform();
                        // Tables come only from links that are not removed, and only tables that
                        // are not removed are added; a removed link contributes none of its
                        // tables.
                        for (ConfigCanvasLink link : changedEndpoint.getLinkList()) {
                            if (!link.isRemoved()) {
                                for (ConfigCanvasTable table : link.getAllTables()) {
                                    if (!table.isRemoved()) {
                                        canvasEndpoint = changedEndpoint;
                                        tables.add(table);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            protected void setTimeBasedColumn(ConfigCanvasTable table, String input) {
                // Writes into the context's shared map, so the choice outlives this screen, and a
                // later put for the same table replaces the earlier column.
                wizard.getContext().getTimeBasedCaptureColumns().put(table, input);
            }

            @Override
            protected void loadTables() {
                // Empties the whole shared map, which drops the columns recorded for every
                // endpoint, not only this one.
                wizard.getContext().getTimeBasedCaptureColumns().clear();
            }

            @Override
            protected TableDescriptor<ConfigCanvasTable> toTimeBasedTable(ConfigCanvasTable table) {
                // Pairs the table with the endpoint found in initColumnNames.
                return new ConfigCanvasTimeBasedTable(canvasEndpoint, table);
            }

            @Override
            protected Table findSourceTable(ConfigCanvasTable table) {
                // Looks up the table by catalog, schema and name in the metadata cache of the
                // platform taken from the matched endpoint.
                return databasePlatform.getTableFromCache(table.getCatalog(), table.getSchema(), table.getName(), false);
            }
        });
    }

    @Override
    public boolean isComplete() {
        // Always complete, so the step never blocks moving on.
        return true;
    }

    @Override
    public boolean isSkippable() {
        // Requires canvasEndpoint, so initColumnNames must have found a matching endpoint.
        return !wizard.getContext().isAllDeployable() && wizard.getContext().isNothingToDeploy() &&
                findGroupIdForScreen(canvasEndpoint.getId(), false, true) == null;
    }

    @Override
    public String getHelpUrl() {
        return "/doc/html/user-guide.html#_configuring_time_based_replication";
    }
}
