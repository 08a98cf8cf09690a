package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Shows the bulk loader settings for the chosen database type and saves them into the wizard's
 * table properties once the next step is requested. The install merges those over the schema
 * properties that the advanced settings screen saved.
 */
public class BulkLoaderScreen extends AdvancedSettingsScreen {

    private static final long serialVersionUID = 1L;

    public BulkLoaderScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(connectDatabaseWizard, controller, properties, "Bulk Loader",
                "Below are some settings for this node's bulk loader.<p/>", properties.getTableProperties(), false, true);
    }

    @Override
    public WizardScreen getNextStep() {
        settingsPanel.saveSettings();
        if (nodeProperties.isServerInstall() && !nodeProperties.isVisitedProfileScreen()) {
            return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            return new ChooseNodeGroupScreen(getConnectWizard(), controller, nodeProperties);
        }
    }
}
