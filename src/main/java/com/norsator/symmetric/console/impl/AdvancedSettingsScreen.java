/*
 * Provides the wizard step that shows advanced node settings and then decides which screen
 * follows. The constructor builds an AbstractLoaderSettingsLayout as an anonymous subclass whose
 * callbacks read and write the shared WizardSettings held by BaseWizardScreen, so the panel and
 * the wizard see the same local-infile and platform state. When the user moves on, getNextStep
 * saves the panel into those settings first and then branches on write-only, non-JDBC and
 * server-install flags. The branches lead to a detected existing node, profile selection, the
 * default registration-URL step or a database permissions check.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;

import java.util.Properties;

import org.norsator.db.platform.IDatabasePlatform;

/**
 * A single wizard screen that wraps one settings panel; most behaviour comes from
 * BaseWizardScreen.
 */
public class AdvancedSettingsScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;
    /**
     * Created once in the constructor and shared by the class; getNextStep depends on it being
     * non-null so it can call saveSettings.
     */
    protected AbstractLoaderSettingsLayout settingsPanel;

    /**
     * Uses the node's schema properties as the settings source, shows advanced settings and hides
     * bulk loader settings.
     */
    public AdvancedSettingsScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        this(connectDatabaseWizard, controller, properties, "Advanced Settings",
                "Below are some advanced settings provided for this node.<p/>", properties.getSchemaProperties(), true, false);
    }

    /**
     * titleKey and descriptionKey go to the base constructor, which puts a sub-header above the
     * content and resolves the description through controller.getMessage unless it is blank.
     * setConnectWizard must run before the panel is built, because callbacks may reach base
     * helpers that use the wizard.
     */
    protected AdvancedSettingsScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties, String titleKey, String descriptionKey, Properties settings,
            boolean showAdvancedSettings, boolean showBulkLoaderSettings) {
        super(controller, titleKey, descriptionKey, properties);
        setConnectWizard(connectDatabaseWizard);

        // Each override forwards to this screen or to nodeProperties, so the panel never holds its
        // own copy of connection or local-infile state.
        settingsPanel = new AbstractLoaderSettingsLayout(controller,
                properties.getDatabaseType(), properties.isLogCapture(), settings, showAdvancedSettings, showBulkLoaderSettings) {
            private static final long serialVersionUID = 1L;

            @Override
            protected IDatabasePlatform getDatabasePlatform() {
                // Passing false reuses the cached platform from an earlier call and only opens a
                // new connection when none is cached.
                return AdvancedSettingsScreen.this.getPlatform(false);
            }

            @Override
            protected void loadLocalInfileStatus() {
                // Re-evaluates whether local infile must be set, stores the answer in
                // nodeProperties and marks the check as done.
                AdvancedSettingsScreen.this.updateLocalInfileSetting();
            }

            @Override
            protected boolean isLocalInfileEnabled() {
                return AdvancedSettingsScreen.this.hasLocalInfile();
            }

            @Override
            protected boolean isLocalInfileCheckRequired() {
                return AdvancedSettingsScreen.this.nodeProperties.isLocalInfileNeedsSet();
            }

            @Override
            protected void setLocalInfileEnabled(boolean localInfileNeedsSet) {
                AdvancedSettingsScreen.this.nodeProperties.setLocalInfileNeedsSet(localInfileNeedsSet);
            }

            @Override
            protected boolean isAzureManagedStorageOnly() {
                // The answer comes from the found-bcp flag in nodeProperties, not from any storage
                // check.
                return AdvancedSettingsScreen.this.nodeProperties.getFoundBcp();
            }

            @Override
            protected void onNotificationClosed(boolean opened) {
                // Enter-key shortcuts are turned off while a notification is open and turned back
                // on when it closes.
                connectDatabaseWizard.setEnterShortcutsEnabled(!opened);
            }
        };
        add(settingsPanel);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public WizardScreen getNextStep() {
        // Saving first puts the panel's edits into nodeProperties, which every branch below reads.
        settingsPanel.saveSettings();
        // Non-JDBC types skip the database node lookup. For them the result depends only on the
        // server-install flag.
        if ((nodeProperties.getDatabaseType() != null && nodeProperties.writeOnly)
                || DatabaseTypes.isNonJdbcType(nodeProperties.getDatabaseType())) {
            NodeEngine node = null;
            if (!DatabaseTypes.isNonJdbcType(nodeProperties.getDatabaseType())) {
                node = findExistingNode();
            }
            if (node != null ) {
                return new SymmetricDetectedScreen(node, getConnectWizard(), controller, nodeProperties);
            } else {
                if (nodeProperties.isServerInstall()) {
                    return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
                } else {
                    return createDefaultStep();
                }
            }
        } else if (nodeProperties.isWriteOnly()) {
            // Check to see if this second database had a node installed
            NodeEngine node = findExistingNode();
            if (node != null) {
                return new SymmetricDetectedScreen(node, getConnectWizard(), controller, nodeProperties);
            } else {
                return createDefaultStep();
            }
        } else {
            // Every other node, which is neither write-only nor non-JDBC, goes through a database
            // permissions check.
            return new CheckDatabasePermissionsScreen(getConnectWizard(), controller, nodeProperties);
        }
    }
}
