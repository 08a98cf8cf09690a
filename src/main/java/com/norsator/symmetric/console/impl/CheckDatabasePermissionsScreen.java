/*
 * Runs the permission checks against the wizard's database and shows one row per permission: a
 * green check, or a red ban with the suggested solution when the check fails. The results list is
 * the shared state. checkPermissions fills it, and canGoNext and getNextStep read it through
 * hasFailures. The constructor checks once, and the Check Again button checks again and refreshes
 * the wizard's Next button. getPermissionTypes is the hook that decides which permissions are
 * checked.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.WordUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.util.TypedPropertiesFactory;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Connect Database wizard step that checks the permissions the node's tables need in the database
 * and lists the results. Next is enabled once no check fails; Check Again runs them anew.
 */
public class CheckDatabasePermissionsScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Rebuilt from scratch on every check.
     */
    private VerticalLayout resultsLayout = new VerticalLayout();

    /**
     * Stays empty after a failed check, and an empty list counts as failing, so Next stays
     * blocked.
     */
    private List<PermissionResult> results = new ArrayList<>();

    public CheckDatabasePermissionsScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(controller, "Database Permissions",
                "The node needs the following permissions in the database to create and maintain its tables.",
                properties);
        setConnectWizard(connectDatabaseWizard);
        resultsLayout.setPadding(false);
        // After checking again, the wizard's Next button is set from the fresh results.
        Button checkAgainButton = new Button(controller.getMessage("Check Again"), event -> {
            checkPermissions();
            nodeProperties.getWizard().nextButton.setEnabled(canGoNext());
        });
        add(resultsLayout, checkAgainButton);
        // Checking at construction means the screen opens with its results already listed.
        checkPermissions();
    }

    /**
     * Log-based capture needs only the log mining permission; otherwise every permission the
     * dialect's tables need is checked.
     */
    protected void checkPermissions() {
        // Clearing first makes a second check replace the rows instead of appending to them.
        resultsLayout.removeAll();
        try {
            IDatabasePlatform platform = getPlatform(true);
            // The dialect is built here only so that getPermissionTypes can ask which permissions
            // its tables need.
            ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                    new ParameterService(platform, new TypedPropertiesFactory(), "sym_"), platform);
            results = platform.checkSymTablePermissions(getPermissionTypes(dialect));
        } catch (RuntimeException e) {
            log.warn("Failed to check database permissions", e);
            results = new ArrayList<>();
            resultsLayout.add(new Span(controller.getMessage("The permissions could not be checked: %s",
                    ExceptionUtils.getRootCauseMessage(e))));
            return;
        }
        for (PermissionResult result : results) {
            boolean failed = PermissionResult.Status.FAIL.equals(result.getStatus());
            Icon icon = new Icon(failed ? VaadinIcon.BAN : VaadinIcon.CHECK);
            icon.setColor(failed ? "red" : "green");
            // Enum names become readable labels, so LOG_MINE shows as "Log Mine"; a missing type
            // gives an empty label.
            Span permissionSpan = new Span(result.getPermissionType() != null
                    ? WordUtils.capitalizeFully(result.getPermissionType().name().replaceAll("_", " ")) : "");
            // A fixed width keeps the icons of all rows in one column.
            permissionSpan.setWidth("180px");
            HorizontalLayout row = new HorizontalLayout(permissionSpan, icon);
            // A solution is shown only for a failed check that has one.
            if (failed && result.getSolution() != null) {
                row.add(new Span(result.getSolution()));
            }
            resultsLayout.add(row);
        }
    }

    protected PermissionType[] getPermissionTypes(ISymmetricDialect dialect) {
        // Log-based capture checks only LOG_MINE, while every other setup checks the full list the
        // dialect returns.
        return nodeProperties.isLogCapture()
                ? new PermissionType[] { PermissionType.LOG_MINE } : dialect.getSymTablePermissions();
    }

    /**
     * An empty result counts as a failure, so a check that returned nothing, or threw, also blocks
     * progress.
     */
    private boolean hasFailures() {
        return results.isEmpty()
                || results.stream().anyMatch(result -> PermissionResult.Status.FAIL.equals(result.getStatus()));
    }

    @Override
    public boolean canGoNext() {
        return !hasFailures();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * A node already in the database leads to the detected-node step. Otherwise a server install
     * chooses a profile, and anything else goes on with the default step.
     */
    @Override
    public WizardScreen getNextStep() {
        // The results are read again here rather than relying on the Next button's state.
        if (hasFailures()) {
            return null;
        }
        NodeEngine node = findExistingNode();
        if (node != null) {
            return new SymmetricDetectedScreen(node, getConnectWizard(), controller, nodeProperties);
        } else if (nodeProperties.isServerInstall() && !nodeProperties.isJoinExisting()) {
            return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            return createDefaultStep();
        }
    }
}
