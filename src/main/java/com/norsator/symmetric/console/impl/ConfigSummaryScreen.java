/*
 * Builds the read-only summary shown before deployment, with one link block per source-to-target
 * pair listing counts of tables, subset rules and transforms. The constructor marks the summary as
 * visited, shows a license-violation layout when there are no deploy endpoints, and notes an
 * imported configuration. Each link of each changed endpoint gets a block with counts and added or
 * removed names. If SQL was imported, links not already shown get count-only blocks. A set of
 * concatenated source and target GUIDs keeps a link from appearing twice. Next leads to the
 * license key step, the web user setup screen, or straight to deployment.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasContext;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Summary screen of the deployment wizard.  This screen shows a summary of the modifications 
 * that are going to be deployed.
 */
public class ConfigSummaryScreen extends AbstractWizardScreen3 {

    private static final long serialVersionUID = 1L;
    
    /**
     * Non-null only while the license-violation layout is shown, and isComplete uses it to keep
     * Next disabled.
     */
    private VerticalLayout emptyStateLayout;
    
    public ConfigSummaryScreen(DeployWizard wizard, ConsoleController controller) {
        super(wizard, controller, controller.getMessage("Configuration Summary"));
        // Recorded on the shared deployer context as soon as the screen is built.
        wizard.getContext().setSummaryVisited(true);
        
        // The violation layout is added only when there are no deploy endpoints and
        // layoutLicenseViolations returns something. Otherwise emptyStateLayout stays null and the
        // screen counts as complete.
        if (wizard.getContext().getDeployEndpoints().isEmpty()) {
            emptyStateLayout = layoutLicenseViolations(false);
            if (emptyStateLayout != null) {
                add(emptyStateLayout);
            }
        }

        ConfigCanvasContext canvasContext = wizard.getCanvas().getContext();        
        if (wizard.getContext().hasImportSql()) {
            String importInfoMessage = controller.getMessage("Configuration was imported from a file");
            String importedFileName = canvasContext.getImportedFileName();
            if (importedFileName != null) {
                importInfoMessage = controller.getMessage(
                        "Configuration was imported from the following file: %s", importedFileName);
            }
            add(ConfigCanvas.createInfoLayout(importInfoMessage));
        }
        
        // Keys are source GUID plus target GUID as one string, so endpoint "A" linked to "B" is
        // stored as "AB".
        Set<String> changedGuidSet = new HashSet<String>();
        for (ConfigCanvasEndpoint changedEndpoint : wizard.getContext().getChangedEndpoints()) {
            for (ConfigCanvasLink changedLink : changedEndpoint.getLinkList()) {            
                addLinkChanges(changedEndpoint, changedLink);
                // Recording the key lets the import loop below skip this link, which already has a
                // change block.
                changedGuidSet.add(changedEndpoint.getGuid() + changedLink.getTargetEndpointGuid());
            }
        }
        
        // Only imported configurations list unchanged links. Their count rows pass 0 added and 0
        // removed.
        if (wizard.getContext().hasImportSql()) {
            for (ConfigCanvasEndpoint endpoint : wizard.getContext().getEndpoints()) {
                for (ConfigCanvasLink link : endpoint.getLinkList()) {
                    String targetEndpointGuid = link.getTargetEndpointGuid();
                    if (!changedGuidSet.contains(endpoint.getGuid() + targetEndpointGuid)) {
                        int transformCount = 0;
                        // Each set holds transforms, and their sizes are summed, so sets of 2 and
                        // 3 give 5.
                        for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                            transformCount += transformSet.size();
                        }
                        VerticalLayout configItemLayout = new VerticalLayout(
                                ButtonFactory.createCountLayout(controller,
                                        "<b>%d</b> table", link.getAllTables().size(), 0, 0),
                                ButtonFactory.createCountLayout(controller,
                                        "<b>%d</b> subset rule", link.getSubsetRuleList().size(), 0, 0),
                                ButtonFactory.createCountLayout(controller,
                                        "<b>%d</b> transform", transformCount, 0, 0));
    
                        add(ButtonFactory.createLinkLayout(controller, endpoint,
                                canvasContext.getEndpointByGuid(targetEndpointGuid), configItemLayout));
                    }
                }
            }
        }
        
        // Reducing to the last child gives only the bottom-most block a 16px bottom margin. With
        // no children, nothing is styled.
        getChildren().reduce((first, second) -> second).ifPresent(lastChild -> {
            lastChild.getStyle().setMarginBottom("16px");
        });
    }
    
    /**
     * Current totals come from the endpoint in the context with the same GUID and its link to the
     * same target. When either is missing, for example because the endpoint was removed, all three
     * counts stay 0. The names added or removed come from the changed link itself, and each
     * category gets a count row followed by its name rows.
     */
    private void addLinkChanges(ConfigCanvasEndpoint changedEndpoint, ConfigCanvasLink changedLink) {
        String targetEndpointGuid = changedLink.getTargetEndpointGuid();
        int tableCount = 0, subsetRuleCount = 0, transformCount = 0;
        // If several endpoints share the GUID, findAny may return any one of them. With none, the
        // counts stay zero.
        ConfigCanvasEndpoint endpoint = wizard.getContext().getEndpoints().stream().filter(
                e -> e.getGuid().equals(changedEndpoint.getGuid())).findAny().orElse(null);
        if (endpoint != null) {
            ConfigCanvasLink link = endpoint.getLink(targetEndpointGuid);
            if (link != null) {
                tableCount = link.getAllTables().size();
                subsetRuleCount = link.getSubsetRuleList().size();
                for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                    transformCount += transformSet.size();
                }
            }
        }
        
        List<String> addedTableNameList = new ArrayList<String>();
        List<String> addedSubsetRuleNameList = new ArrayList<String>();
        List<String> addedTransformNameList = new ArrayList<String>();
        List<String> removedTableNameList = new ArrayList<String>();
        List<String> removedSubsetRuleNameList = new ArrayList<String>();
        List<String> removedTransformNameList = new ArrayList<String>();
        // The six lists start empty and are filled by checkForConfigChanges, which is also told
        // whether the whole source endpoint was removed.
        changedLink.checkForConfigChanges(changedEndpoint.isRemoved(), 
                addedTableNameList, addedSubsetRuleNameList, addedTransformNameList,
                removedTableNameList, removedSubsetRuleNameList, removedTransformNameList);
        
        VerticalLayout configItemLayout = new VerticalLayout(
                ButtonFactory.createCountLayout(controller,
                        "<b>%d</b> table", tableCount, addedTableNameList.size(), removedTableNameList.size()));
        // Name rows follow their category's count row. Added names come before removed ones, and
        // empty lists add nothing.
        addNonEmptyLayouts(configItemLayout,
                createItemsLayout(addedTableNameList, false),
                createItemsLayout(removedTableNameList, true));
        
        configItemLayout.add(ButtonFactory.createCountLayout(controller,
                        "<b>%d</b> subset rule", subsetRuleCount, addedSubsetRuleNameList.size(), 
                        removedSubsetRuleNameList.size()));
        addNonEmptyLayouts(configItemLayout,
                createItemsLayout(addedSubsetRuleNameList, false),
                createItemsLayout(removedSubsetRuleNameList, true));
        
        configItemLayout.add(ButtonFactory.createCountLayout(controller,
                        "<b>%d</b> transform", transformCount, addedTransformNameList.size(), 
                        removedTransformNameList.size()));
        addNonEmptyLayouts(configItemLayout,
                createItemsLayout(addedTransformNameList, false),
                createItemsLayout(removedTransformNameList, true));

        ConfigCanvasContext canvasContext = wizard.getCanvas().getContext();        
        ConfigCanvasEndpoint targetEndpoint = canvasContext.getEndpointByGuid(targetEndpointGuid);
        // A target no longer on the canvas is looked up among the original endpoints, so links to
        // deleted endpoints can still be drawn.
        if (targetEndpoint == null) {
            targetEndpoint = canvasContext.getOriginalEndpointByGuid(targetEndpointGuid);
        }
        add(ButtonFactory.createLinkLayout(controller, changedEndpoint, targetEndpoint,
                configItemLayout));
    }
    
    private FlexLayout createItemsLayout(List<String> itemList, boolean removed) {
        // Removed names get the "error" theme and added names the "success" theme.
        return ButtonFactory.createItemLayout(controller, itemList, 
                (removed ? "error" : "success"), 1000);
    }
    
    private void addNonEmptyLayouts(VerticalLayout parentLayout, FlexLayout... layouts) {
        for (FlexLayout layout : layouts) {
            // Skips item layouts with no children, so a category with no added or removed names
            // adds no row.
            if (layout.getChildren().count() > 0) {
                parentLayout.add(layout);
            }
        }
    }

    @Override
    public boolean isComplete() {
        // False while the empty-state layout is shown, which makes DeployWizard.showScreen disable
        // Next.
        return emptyStateLayout == null;
    }
    
    @Override
    public boolean isSkippable() {
        // True when not everything is deployable, which makes the wizard label the button
        // "Finish".
        return !wizard.getContext().isAllDeployable();
    }
    
    @Override
    public WizardStep2 getNextStep() {
        // The license check is made first. After that, a fully deployable context goes to admin
        // user setup, and anything else deploys right away.
        if (!wizard.getContext().isLicenseMissing()) {
            return new LicenseKeyStep(wizard, controller);
        }
        
        if (wizard.getContext().isAllDeployable()) {
            return new WebUserSetupScreen(wizard, controller);
        }
        
        // Returning null after deploy means DeployWizard.advance shows no further screen, and
        // deploy has already closed the dialog.
        wizard.deploy();
        return null;
    }

    @Override
    public String getHelpUrl() {
        return "/doc/html/user-guide.html#_configuration_change_overview";
    }
    
}
