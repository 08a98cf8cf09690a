/*
 * Shows the wizard's final summary of selected tables and, through getParentStep, persists the
 * configuration. The constructor walks the context's router-to-tables map. It adds one explanatory
 * header before the first non-empty router, then a source-to-target heading and a table count for
 * each such router, collecting distinct table names along the way. A guidance message appears when
 * nothing was selected, and a warning appears when the license check fails for the distinct-name
 * count. getParentStep does the saving rather than returning a step. It runs a background worker
 * that logs an event, saves routers together with any missing node groups and links, may sync
 * triggers, and has every trigger-router screen save; it always returns null. canGoBack and
 * canGoNext return false, and isSkippable is true only when there is no license violation.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;

public class ConfigurationSummaryStep extends AbstractWizardScreen2 {

    private static final long serialVersionUID = 1L;

    /**
     * The sum of table-set sizes across routers, so a table selected under two routers counts
     * twice here; it is only used to detect an empty selection.
     */
    private int selectedTableCount;

    /**
     * Distinct table names, keyed by plain name without catalog or schema, so same-named tables in
     * different schemas collapse into one. The license checks, the warning text and the logged
     * event all use this set.
     */
    private Set<String> selectedTableNames;

    public ConfigurationSummaryStep(final AddTablesWizard window, final ConsoleController controller,
            final WizardContext context, String title, String finishButtonValue) {
        super(controller, context, "Configuration Summary", "");
        setWindow(window);

        boolean addedHeader = false;
        selectedTableCount = 0;
        selectedTableNames = new HashSet<String>();

        for (Map.Entry<Router, Set<Table>> entry : context.getTriggerRouters()
                .entrySet()) {
            Router router = entry.getKey();
            int tableCount = entry.getValue().size();

            // Routers with an empty table set contribute nothing: no heading, no count, no names.
            if (tableCount > 0) {

                for (Table t : entry.getValue()) {
                    selectedTableNames.add(t.getName());
                }
                selectedTableCount += tableCount;

                // The header is added once, before the first non-empty router's heading; it never
                // appears when no router has tables.
                if (!addedHeader) {
                    addedHeader = true;

                    String headerText = "The following tables have been selected for synchronization. "
                            + "New changes will be captured for these tables.";

                    // The load-data sentence is appended only when the window reports missing
                    // configuration, matching the condition under which doUI opens the Load Data
                    // wizard.
                    if (getWindow().isMissingConfig()) {
                        headerText +=
                                " The Load Data Wizard will walk you through loading existing data next.";
                    }
                    Span header = new Span(headerText);
                    add(header);
                }

                VerticalLayout initialLoadWrapper = new VerticalLayout();
                initialLoadWrapper.addClassName("initial-load-wrapper");
                Label summaryHeader;
                // Bidirectional is one context-wide flag, so when it is set every router heading
                // gets the bidirectional tag.
                if (context.isBidirectional()) {
                    summaryHeader = new Label(controller.getMessage("<span>%s</span> to <span>%s</span> <span class=\"successGreen\">(Bidirectional)</span>",
                            router.getNodeGroupLink().getSourceNodeGroupId().toUpperCase(),
                            router.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
                } else {
                    summaryHeader = new Label(controller.getMessage("<span>%s</span> to <span>%s</span>",
                            router.getNodeGroupLink().getSourceNodeGroupId().toUpperCase(),
                            router.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
                }

                summaryHeader.setClassName("wizard_summary_header");
                add(summaryHeader);

                // This is the per-router count; a table under several routers is listed under each
                // of them.
                Label summaryItem = new Label(controller.getMessage("<span>%s</span> Table(s)", tableCount));
                summaryItem.setClassName("wizard_summary_item");
                add(summaryItem);

            }
        }

        // True only when the map is empty or every router's table set is empty.
        if (selectedTableCount == 0) {
            Span summaryHeader = new Span(
                    "No tables have been selected for synchronization.  Please continue your SymmetricDS"
                            + " configuration using the screens under the Configure tab.");
            summaryHeader.setWidth("650px");
            add(summaryHeader);
        }

        // The check passes 0, the distinct-name count and null. Those same arguments are repeated
        // in getParentStep and isSkippable, so the warning shown here and the blocking of the save
        // agree.
        if (controller.checkLicenseViolations(0, selectedTableNames.size(), null)) {
            HorizontalLayout violationLayout = new HorizontalLayout();
            violationLayout.setMargin(true);
            violationLayout.setSpacing(true);
            violationLayout.addClassName("violation-display");
            Icon warningIcon = new Icon(VaadinIcon.WARNING);
            warningIcon.addClassName("violation-type");
            violationLayout.add(warningIcon);
            Span violationsMessage = new Span("Adding " + selectedTableNames.size()
                    + " more tables exceeds your license count of " + controller.getLicenseService().getMaxTables()
                    + " total tables.  Use the previous button to remove some tables.");
            violationsMessage.addClassName("violation-message");
            violationsMessage.setWidth("650px");
            violationLayout.addAndExpand(violationsMessage);
            violationLayout.setWidth(null);
            add(violationLayout);
        }

        // An expanding empty span takes the remaining space so the summary content stays at the
        // top.
        addAndExpand(new Span());
    }

    @Override
    public WizardScreen getParentStep() {
        // With a license violation nothing is saved, the window stays open, and null is returned.
        if (!controller.checkLicenseViolations(0, selectedTableNames.size(), null)) {
            WorkerDialog<Object> dialog = new WorkerDialog<Object>(
                    "Saving Table Triggers...", new WorkerDialog.Worker<Object>() {
                        // Both fields are set in doWork and read in doUI on the same worker
                        // instance, carrying the trigger-sync result to the UI step.
                        boolean lockNotAcquired;
                        Lock syncTriggersLock;
                        @Override
                        public Object doWork() {

                            if (selectedTableNames != null && selectedTableNames.size() > 0) {
                                // Joins names with ", " (for A and B, "A, B"); the order follows
                                // HashSet iteration and is not defined.
                                String tables = "";
                                for (String table : selectedTableNames) {
                                    if (tables.equals("")) {
                                        tables = table;
                                    } else {
                                        tables += ", " + table;
                                    }
                                }
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                // The event uses the engine's node id in both node positions and
                                // the joined table names as its detail.
                                controller.getConsoleEventService()
                                        .addEvent(
                                                new ConsoleEvent(controller.getConsoleUser()
                                                        .getUserId(),
                                                        "Reconfigure table for capture",
                                                        nodeId, nodeId, null, tables));

                                if (context.isSkipForeignKeyCheck()) {
                                    logger.warn("The foreign key check was skipped when adding the "
                                            + "above tables to replication");
                                }
                            }

                            // Routers, with their node groups and links, are saved before the
                            // trigger-router screens save below, so those rows exist by the time
                            // trigger routers reference them.
                            if ( context.getRouters() != null ) {
                                for (Router router : context.getRouters()) {
                                    saveRouterAndNodeGroups(router);
                                }
                                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                                        .getTriggerRouterService();
                                // Triggers are synced here only when the auto-sync parameter is
                                // off and there are no active trigger histories. A false result
                                // from syncTriggers is recorded, and the SyncTriggers lock is
                                // looked up so doUI can report it.
                                if (!controller.getSymmetricEngine().getParameterService()
                                        .is("auto.sync.triggers.after.config.change")
                                        && triggerRouterService.getActiveTriggerHistories()
                                                .size() == 0) {
                                    if (!triggerRouterService.syncTriggers()) {
                                        lockNotAcquired = true;
                                        syncTriggersLock = controller.getSymmetricEngine()
                                                .getClusterService().findLocks()
                                                .get("SyncTriggers");
                                    }
                                }
                            }

                            for (Map.Entry<Router, WizardScreen> entry : context.getTriggerRouterScreens()
                                    .entrySet()) {
                                // The cast assumes every screen in this map is a
                                // TriggerRouterScreen; any other type throws ClassCastException
                                // and stops the remaining saves.
                                TriggerRouterScreen triggerRouterScreen = (TriggerRouterScreen) entry
                                        .getValue();
                                // For each screen, configuration is saved before its trigger
                                // routers.
                                triggerRouterScreen.saveConfiguration();
                                triggerRouterScreen.saveTriggerRouters();
                            }
                            return null;
                        }

                        @Override
                        public void doUI(Object data) {
                            // doUI runs after doWork, so the load-data display and lock notice
                            // reflect the completed save.
                            if (getWindow().isMissingConfig()) {
                                controller.displayLoadData(false);
                            }
                            if (lockNotAcquired) {
                                ButtonFactory.notifySyncTriggersLockNotAcquired(syncTriggersLock);
                            }
                            getWindow().notifyRefresh();
                        }
                    },
                    controller.getBackgroundRefresherService());
            dialog.show();
            // The wizard window closes right after the dialog is shown, without waiting for the
            // worker to finish.
            getWindow().close();
        }
        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return !controller.checkLicenseViolations(0, selectedTableNames.size(), null);
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean canGoNext() {
        return false;
    }

    @Override
    public WizardScreen nextScreen() {
        return null;
    }

    /**
     * Saves a router together with its node group link, adding a node group first if the link's
     * source or target group does not exist. Each missing group is created.
     */
    protected void saveRouterAndNodeGroups(Router router) {
        // A single pass over all node groups sets both flags; when source and target ids are
        // equal, one group sets both.
        NodeGroupLink link = router.getNodeGroupLink();
        boolean sourceFound = false;
        boolean targetFound = false;
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            if (nodeGroup.getNodeGroupId().equals(link.getSourceNodeGroupId())) {
                sourceFound = true;
            }

            if (nodeGroup.getNodeGroupId().equals(link.getTargetNodeGroupId())) {
                targetFound = true;
            }
        }

        // Groups are created before the link is saved, so the link never refers to a group that
        // was not saved first.
        if (!sourceFound) {
            saveNewNodeGroup(link.getSourceNodeGroupId());
        }
        // When the target equals the source and is missing, only the source branch creates it, so
        // the same group is not saved twice.
        if (!targetFound && !link.getTargetNodeGroupId().equals(link.getSourceNodeGroupId())) {
            saveNewNodeGroup(link.getTargetNodeGroupId());
        }

        controller.getSymmetricEngine().getConfigurationService().saveNodeGroupLink(link);

        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();


        // An existing router id is kept; only a null id gets a generated default name.
        if (router.getRouterId() == null) {
            router.setRouterId(router.createDefaultName());
        }

        // Every saved router, new or existing, is stamped with the current console user as last
        // updater.
        router.setLastUpdateBy(controller.getConsoleUser().getUserId());

        triggerRouterService.saveRouter(router);

    }

    private void saveNewNodeGroup(String nodeGroupId) {
        // Builds the group with a fixed description and the current user as updater, then saves it
        // through the configuration service.
        NodeGroup newNodeGroup = new NodeGroup();
        newNodeGroup.setDescription("Node group generated through Add Tables Wizard");
        newNodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newNodeGroup.setNodeGroupId(nodeGroupId);
        controller.getSymmetricEngine().getConfigurationService().saveNodeGroup(newNodeGroup);
    }

}
