/*
 * Base for the deploy wizard's per-endpoint screens: it builds an optional header and description,
 * and decides which screen follows the current one. getNextStep moves through fixed phases. First
 * come advanced settings screens for endpoints that require local infile. Next come install checks
 * for endpoints whose database already holds a node or duplicates another endpoint. Then come
 * time-based column screens, and finally summary, license key, web user setup or deployment.
 * findGroupIdForScreen does the search for each phase, resuming after the current screen's group,
 * and detectExistingNode supplies the install-check test, caching its result on each endpoint.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.sql.SqlException;
import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWizardScreen3 extends VerticalLayout implements WizardStep2 {
    private static final long serialVersionUID = 1L;

    /**
     * Created per instance through getClass(), so log lines carry the concrete subclass name
     * rather than this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected DeployWizard wizard;
    protected ConsoleController controller;
    /**
     * Together with groupId this identifies the screen's group for getNextStep; endpoint wins when
     * set, and groupId is read only when endpoint is null.
     */
    protected DatabaseEndpoint endpoint;
    protected String groupId;
    
    public AbstractWizardScreen3(DeployWizard wizard, ConsoleController controller) {
        this(wizard, controller, null, null);
    }
    
    public AbstractWizardScreen3(DeployWizard wizard, ConsoleController controller, String headerMsgKey) {
        this(wizard, controller, headerMsgKey, null);
    }    

    /**
     * A null key omits that element, so the shorter constructors yield a screen with no
     * description, or with neither header nor description.
     */
    public AbstractWizardScreen3(DeployWizard wizard, ConsoleController controller, String headerMsgKey,
            String descriptionMsgKey) {
        this.wizard = wizard;
        this.controller = controller;

        setPadding(false);

        if (headerMsgKey != null) {
            add(ButtonFactory.createSubHeader(controller, headerMsgKey));
        }
        if (descriptionMsgKey != null) {
            Label label = new Label(controller.getMessage(descriptionMsgKey));
            label.getStyle().set("margin", null);
            label.setWidth("95%");
            add(label);
        }
    }
    
    /**
     * Returns null during initial setup, so callers must handle a missing layout. Otherwise the
     * count of local (non-remote) endpoints is passed only when showAddEndpoint is true; with it
     * false the count argument is 0.
     */
    protected VerticalLayout layoutLicenseViolations(boolean showAddEndpoint) {
        if (!wizard.getContext().isInitialSetup()) {
            int configuredEndpoints = (int) wizard.getContext().getEndpoints().stream().filter(e -> !e.isRemote()).count();
            return wizard.getCanvas().getLicenseViolationLayout(showAddEndpoint ? configuredEndpoints : 0, null, showAddEndpoint, true, false, null);
        }
        return null;
    }
    
    /**
     * Only local endpoints with a known type, a non-H2 runtime type and a non-blank URL are
     * checked; all others return false without touching the database. The first full check stores
     * its result on the endpoint, so later calls answer from that cache and do not reconnect.
     */
    protected boolean detectExistingNode(DatabaseEndpoint endpoint) {
        if (!endpoint.isRemote() && endpoint.getType() != null && !endpoint.getRuntimeType(true).equals(DatabaseTypes.H2)
                && !StringUtils.isBlank(endpoint.getUrl())) {
            if (endpoint.hasCheckedForExistingNode()) {
                return endpoint.getExistingNode() != null || endpoint.getDuplicateEndpoint() != null;
            }
            
            NodeEngine node = null;
            TypedProperties properties = endpoint.createEngineProperties(controller);
            // A failure leaves node null: SQL errors are treated as no node and logged at info,
            // any other throwable is logged as an error, and the method carries on to the
            // engine-file and duplicate checks.
            try {
                node = DatabaseTypes.checkForNodeInDatabase(properties);
            } catch (SqlException ex) {
                logger.info("No existing node was detected in the database");
                logger.debug("Checking for node in database got exception {}: {}", ex.getClass().getName(), ex.getMessage());
            } catch (Throwable ex) {
                logger.error("Failed to check for node in database", ex);
            }

            String dbUrl = properties.getProperty("db.url");
            String dbUser = properties.getProperty("db.user");
            // Outside initial setup, existing engine files are also searched by URL and user. A
            // node found only there is used as is; when both sources find one, the database node
            // is kept and just takes the engine file name.
            if (!wizard.getContext().isInitialSetup() && dbUrl
                    != null) {
                NodeEngine nodeEngine = DatabaseTypes.checkForNodeInEngineFile(controller.getSymmetricEngineHolder(), dbUrl, dbUser);
                if (node == null) {
                    node = nodeEngine;
                } else if (nodeEngine != null) {
                    node.setEngineFileName(nodeEngine.getEngineFileName()); 
                }
            }
            // The duplicate search runs only when no engine file claims the database. It takes the
            // first other deploy endpoint whose URL and user both match ignoring case, with two
            // null users counting as equal. A duplicate set earlier is not cleared here.
            if ((node == null || node.getEngineFileName() == null) && dbUrl != null) {
                // Another endpoint already configured against the same database and user
                for (DatabaseEndpoint e : wizard.getContext().getDeployEndpoints()) {
                    if (!endpoint.equals(e) && dbUrl.equalsIgnoreCase(e.getUrl()) && Strings.CI.equals(dbUser, e.getUserId())) {
                        endpoint.setDuplicateEndpoint(e);
                        break;
                    }
                }
            }
            // Stored before returning so the cached branch above gives the same answer next time.
            endpoint.setCheckedForExistingNode(true);
            endpoint.setExistingNode(node);
            return node != null || endpoint.getDuplicateEndpoint() != null;
        }
        return false;
    }

    @Override
    public void activate() {
    }

    @Override
    public boolean isSkippable() {
        return false;
    }
    
    @Override
    public boolean canFinish() {
        return true;
    }

    /**
     * Each branch resumes from this screen's position. Advanced screens continue after their
     * group, then fall back to install checks from the first endpoint. Install-check screens skip
     * the advanced search and continue after their group, and time-based screens skip both. When
     * nothing is left, summary and license key come first, initial setup then shows web user
     * setup, and otherwise deploy() runs and null is returned.
     */
    @Override
    public WizardStep2 getNextStep() {
        String groupId = endpoint != null ? endpoint.getGroupId() : this.groupId;
        boolean isTimeBasedScreen = this instanceof TimeBasedColumnStep2;
        if (!isTimeBasedScreen) {
            boolean isInstallCheckScreen = this instanceof InstallCheckStep;
            if (!isInstallCheckScreen) {
                DatabaseEndpoint next = wizard.getContext().findEndpoint(findGroupIdForScreen(groupId, true, false));
                if (next != null) {
                    return new AdvancedSettingsScreen2(wizard, controller, next);
                }
            }
            DatabaseEndpoint next = wizard.getContext().findEndpoint(findGroupIdForScreen(isInstallCheckScreen ? groupId : null, false, false));
            if (next != null) {
                return new InstallCheckStep(wizard, controller, next);
            }
        }
        String timeBasedGroupId = findGroupIdForScreen(isTimeBasedScreen ? groupId : null, false, true);
        if (timeBasedGroupId != null) {
            DatabaseEndpoint next = wizard.getContext().findEndpoint(timeBasedGroupId);
            // The title argument falls back to the group ID when no deploy endpoint has that
            // group.
            return new TimeBasedColumnStep2(wizard, controller, timeBasedGroupId, next != null ? next.getEngineName() : timeBasedGroupId);
        }
        if (!wizard.getContext().isSummaryVisited()) {
            return new ConfigSummaryScreen(wizard, controller);
        } else if (!wizard.getContext().isLicenseKeyVisited()) {
            return new LicenseKeyStep(wizard, controller);
        } else if (wizard.getContext().isInitialSetup()) {
            return new WebUserSetupScreen(wizard, controller);
        } else {
            wizard.deploy();
        }

        return null;
    }
    
    /**
     * A null groupId tests every deploy endpoint from the start; otherwise endpoints are skipped
     * up to and including the one with that group, and the first later match wins, so with groups
     * A, B, C and groupId A only B and C are tested. If groupId matches no endpoint, the first
     * loop finds nothing. When neither advanced nor timeBased is set, the test is
     * detectExistingNode, which may query the database.
     */
    protected String findGroupIdForScreen(String groupId, boolean advanced, boolean timeBased) {
        boolean foundEndpoint = false;
        for (DatabaseEndpoint e : wizard.getContext().getDeployEndpoints()) {
            if (!(groupId == null || foundEndpoint)) {
                if (groupId != null && groupId.equals(e.getGroupId())) {
                    foundEndpoint = true;
                }
            } else if (advanced ? e.requiresLocalInfile()
                    : timeBased ? ("Time-based (read-only)".equals(e.getCaptureType()) && e.isAnyTablesConfigured() && StringUtils.isNotBlank(e.getUrl()))
                    : detectExistingNode(e)) {
                return e.getGroupId();                
            }
        }
        // A second pass over the time-based endpoint IDs applies the same skip rule, so with IDs
        // X, Y and groupId X the result is Y, and with groupId null it is X.
        if (timeBased) {
            foundEndpoint = false;
            for (String timeGroupId : wizard.getContext().getTimeBasedEndpointIds()) {
                if (!(groupId == null || foundEndpoint)) {
                    if (groupId != null && groupId.equals(timeGroupId)) {
                        foundEndpoint = true;
                    }
                } else {
                    return timeGroupId;
                }
            }
        }
        return null;
    }
}
