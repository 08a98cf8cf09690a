package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;

import org.norsator.db.platform.IDatabasePlatform;

/**
 * Shows the bulk loader settings for the chosen database type and saves them into the wizard's
 * table properties once the next step is requested. The install merges those over the schema
 * properties that the advanced settings screen saved.
 */
public class BulkLoaderScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractLoaderSettingsLayout settingsPanel;

    public BulkLoaderScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(controller, "Bulk Loader", "Below are some settings for this node's bulk loader.<p/>", properties);
        setConnectWizard(connectDatabaseWizard);

        settingsPanel = new AbstractLoaderSettingsLayout(controller,
                properties.getDatabaseType(), properties.isLogCapture(), properties.getTableProperties(), false, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected IDatabasePlatform getDatabasePlatform() {
                return BulkLoaderScreen.this.getPlatform(false);
            }

            @Override
            protected void loadLocalInfileStatus() {
                BulkLoaderScreen.this.updateLocalInfileSetting();
            }

            @Override
            protected boolean isLocalInfileEnabled() {
                return BulkLoaderScreen.this.hasLocalInfile();
            }

            @Override
            protected boolean isLocalInfileCheckRequired() {
                return BulkLoaderScreen.this.nodeProperties.isLocalInfileNeedsSet();
            }

            @Override
            protected void setLocalInfileEnabled(boolean localInfileNeedsSet) {
                BulkLoaderScreen.this.nodeProperties.setLocalInfileNeedsSet(localInfileNeedsSet);
            }

            @Override
            protected boolean isAzureManagedStorageOnly() {
                return BulkLoaderScreen.this.nodeProperties.getFoundBcp();
            }

            @Override
            protected void onNotificationClosed(boolean opened) {
                connectDatabaseWizard.setEnterShortcutsEnabled(!opened);
            }
        };
        add(settingsPanel);
    }

    @Override
    public boolean isValid() {
        return false;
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
