/*
 * Lets the user keep or drop the configuration for tables the deploy context could not find in the
 * source database, then chooses the next wizard step. The embedded MissingTablesLayout holds the
 * choice and updates the Next tooltip. getNextStep applies the choice, sets the source-existence
 * flags and refreshes the context's changes. It then routes to the endpoint screen, the first
 * time-based column step or the summary, or closes the wizard when nothing is left.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.MissingTablesLayout;

import java.util.Set;

public class MissingTablesStep extends AbstractWizardScreen3 {
    private static final long serialVersionUID = 1L;

    private ConfigCanvasDeployer model;
    private MissingTablesLayout missingTablesPanel;
    private boolean tablesRemoved;

    public MissingTablesStep(DeployWizard wizard, ConsoleController controller) {
        super(wizard, controller, "Tables Missing from Database",
                "The following tables couldn't be found in the source database." +
                        " For time-based endpoints, it won't be possible to configure change capture for" +
                        " these tables. Would you like to keep their configuration or remove it?");
        model = wizard.getContext();
        missingTablesPanel = new MissingTablesLayout(controller, wizard.getCanvas(), model.getEndpoints(), model.getMissingSourceTables()) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void optionSelected(boolean removeTables) {
                wizard.setNextTooltip(this.controller.getMessage(removeTables ?
                        "Remove the table configuration and proceed to the next screen or close the wizard" :
                            "Keep the table configuration and proceed to the next screen"));
            }
        };
        missingTablesPanel.setPadding(false);
        add(missingTablesPanel);
    }

    @Override
    public void activate() {
        // Resets the tooltip to the wording for the keep option each time the step is activated.
        wizard.setNextTooltip(controller.getMessage(
                "Keep the table configuration and proceed to the next screen"));
    }

    /**
     * Becomes true once getNextStep removes tables and is never set back to false.
     */
    public boolean getTablesRemoved() {
        return tablesRemoved;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public WizardStep2 getNextStep() {
        // When tables were removed, the canvas is redrawn before the flags below are updated.
        if (missingTablesPanel.removeTablesIfNecessary()) {
            wizard.getCanvas().refresh();
            tablesRemoved = true;
        }
        // Every non-removed endpoint is marked as having its source tables. Each table recorded as
        // missing is then marked as absent on its own.
        for (ConfigCanvasEndpoint endpoint : model.getEndpoints()) {
            if (!endpoint.isRemoved()) {
                endpoint.setSourceTablesExist(true);
            }
        }
        for (Set<ConfigCanvasTable> missingTableSet : model.getMissingSourceTables().values()) {
            for (ConfigCanvasTable missingTable : missingTableSet) {
                missingTable.setSourceTableExists(false);
            }
        }
        // Runs after the removals and flag updates and before the endpoint lists used for routing
        // are read.
        model.refreshChanges();
        if (!model.getDeployEndpoints().isEmpty()) {
            return new EndpointScreen(wizard, controller);
        } else if (!model.getChangedEndpoints().isEmpty()) {
            if (!model.getTimeBasedEndpointIds().isEmpty()) {
                // The first time-based endpoint id serves as both the group id and the display
                // name of the next step.
                String firstGroupId = model.getTimeBasedEndpointIds().get(0);
                return new TimeBasedColumnStep2(wizard, controller, firstGroupId, firstGroupId);
            } else {
                return new ConfigSummaryScreen(wizard, controller);
            }
        } else {
            // With nothing to deploy and nothing changed, the wizard closes and null means there
            // is no next step.
            wizard.close();
            return null;
        }
    }

    @Override
    public String getHelpUrl() {
        return "/doc/html/user-guide.html#_missing_table_check";
    }

}
