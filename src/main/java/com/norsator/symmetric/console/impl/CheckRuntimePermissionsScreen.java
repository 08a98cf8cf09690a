package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.PermissionType;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.properties.TypedProperties;

import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Connect Database wizard step that checks the permissions of the separate runtime database that
 * RuntimeDatabaseScreen saved: it holds the node's tables, so their permissions are checked.
 */
public class CheckRuntimePermissionsScreen extends CheckDatabasePermissionsScreen {

    private static final long serialVersionUID = 1L;

    public CheckRuntimePermissionsScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(connectDatabaseWizard, controller, properties);
    }

    /**
     * The runtime connection is kept under the unprefixed "db." keys; the captured database keeps
     * the "target." ones.
     */
    @Override
    protected TypedProperties getDbProperties() {
        if (dbProperties == null) {
            dbProperties = new TypedProperties();
            for (String key : new String[] { "db.driver", "db.url", "db.user", "db.password", "db.validation.query" }) {
                dbProperties.setProperty(key, nodeProperties.getProperty(key));
            }
        }
        return dbProperties;
    }

    @Override
    protected PermissionType[] getPermissionTypes(ISymmetricDialect dialect) {
        return dialect.getSymTablePermissions();
    }

    /**
     * Goes on as RuntimeDatabaseScreen does without a separate runtime database.
     */
    @Override
    public WizardScreen getNextStep() {
        if (!canGoNext()) {
            return null;
        } else if (!nodeProperties.isServerInstall()) {
            return new ReadyToInstallScreen(controller, nodeProperties);
        } else if (!nodeProperties.hasLicense()) {
            return new LicenseKeyScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            return new ConsoleUserScreen(getConnectWizard(), controller, nodeProperties);
        }
    }
}
