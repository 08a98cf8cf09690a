/*
 * A load-data wizard screen where the user picks whether the local node sends data to or receives
 * data from other nodes, and which remote nodes take part. The constructor reads every node and
 * the local identity, keeps the non-local nodes sorted by ID, and builds a radio group and a node
 * grid preselected from the shared wizard model. On next or finish, syncSelectedNodes writes the
 * local node and the grid selection into the model's source and target lists. nextScreen then
 * checks the selection, looks for trigger or file trigger routers on the source-to-target group
 * link, and either moves on or offers the Add Table(s) Wizard.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.NodeSelectionGrid;

public class NodeSelectScreen extends AbstractWizardScreen4 {
    
    private static final long serialVersionUID = 1L;
    
    private RadioButtonGroup<String> directionGroup;
    private NodeSelectionGrid nodeGrid;
    /**
     * Every node except the local identity, sorted by ID; it is only used to preselect the grid
     * row when exactly one such node exists.
     */
    List<Node> otherNodes = new ArrayList<>();
    private Node localNode;
    /**
     * Returned as the Previous button's enabled state; it starts true and changes only through
     * setLastEnabled.
     */
    private boolean lastEnabled = true;
    
    /**
     * These labels are both the radio items and the values compared in the listener, in
     * syncSelectedNodes and in nextScreen, which also tests the receive text as a literal, so
     * editing either label changes those checks.
     */
    public static final String DIRECTION_SEND = "send data to";
    public static final String DIRECTION_RECEIVE = "receive data from";

    public NodeSelectScreen(final LoadDataWizard loadDataWizard, final ConsoleController controller, LoadDataWizardModel properties) {
        super(loadDataWizard, controller, "Where will the data be going?", null, properties);      
        
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        List<Node> nodes = symmetricEngine.getNodeService().findAllNodes();
        List<Node> preselectedNodes = new ArrayList<>();
        
        // Sort by node ID
        Collections.sort(nodes, new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                return o1.getNodeId().compareTo(o2.getNodeId());
            }
        });        
        
        // The local identity is shown in the prompt, left out of otherNodes and put on one side of
        // every synced source/target pair.
        localNode = symmetricEngine.getNodeService().findIdentity();
        
        for (Node n : nodes) {            
            if (!n.getNodeId().equals(localNode.getNodeId())) {                
                otherNodes.add(n);
            }
        }      
        
        // Only the model's target nodes feed the preselection, whatever the direction; a null or
        // empty list gives an empty preselection.
        if (properties.getTargetNodes() != null && properties.getTargetNodes().size() > 0) {
            preselectedNodes = properties.getTargetNodes();
        } else {
            preselectedNodes = new ArrayList<>();
        }
        
        nodeGrid = new NodeSelectionGrid(controller, preselectedNodes, properties.isFromOutgoing() ? "Target Nodes" : "Source Nodes", true);
        
        Span loadOptionsSpan = new Span(controller.getMessage("The %s node will:", localNode.getNodeId()));
        
        directionGroup = new RadioButtonGroup<>();   
        directionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        directionGroup.setItems(DIRECTION_SEND, DIRECTION_RECEIVE);
        // Starting from the model's isFromOutgoing flag means the group always holds a value when
        // the screen opens.
        directionGroup.setValue(properties.isFromOutgoing() ? DIRECTION_SEND : DIRECTION_RECEIVE);
        // The listener only relabels the grid title; the model's source and target lists change
        // only when syncSelectedNodes runs. The Serializable intersection cast keeps the lambda
        // serializable with the component.
        directionGroup.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>>) event -> {            
            if (directionGroup.getValue().equals(DIRECTION_SEND)) {                
                nodeGrid.getTitleCell().setText("Target Nodes");                
            } else {
                nodeGrid.getTitleCell().setText("Source Nodes");
            }
        });

        // If there is only one other node, preselect it
        if (otherNodes != null && otherNodes.size() == 1) {
            nodeGrid.select(otherNodes.get(0));
        }

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(loadOptionsSpan, directionGroup, nodeGrid);
        // The grid takes the height left over after the prompt and the radio group.
        vLayout.expand(nodeGrid);
        addAndExpand(vLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public boolean isPreviousVisible() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return lastEnabled;
    }

    public void setLastEnabled(boolean lastEnabled) {
        this.lastEnabled = lastEnabled;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean finish() {
        // The choice is synced into the model before finishing; no selection check is made, so
        // finishing always reports success.
        syncSelectedNodes();
        return true;
    }

    @Override
    public WizardScreen3 nextScreen() {
        // Syncing first makes the checks below see the current radio value and grid selection.
        syncSelectedNodes();

        // After a sync one list holds just the local node, so this catches a grid with no selected
        // row.
        if (properties.getSourceNodes().size() == 0 || properties.getTargetNodes().size() == 0) {
            // The callback sets the wizard's Escape shortcut to the inverse of the flag it
            // receives.
            CommonUiUtils.notify("Please select at least one source and at least one target.", consumer -> {
                getWizard().setEscapeShortcutEnabled(!consumer);
            });            
            return null;
        } else {
            // Check that triggers or file triggers are configured for the selected node group link
            boolean tableFound = false;
            String sourceNodeGroup = properties.getSourceNodeGroupId();
            String targetNodeGroup = properties.getTargetNodeGroupId();
            
            // The label lets a match inside the trigger history loop leave both loops at once.
            outer: for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService()
                    .getTriggerRouters(false)) {
                NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup)
                        && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
                    // Only routers with a non-negative initial load order count as configured
                    // tables.
                    if (triggerRouter.getInitialLoadOrder() >= 0) {
                        Trigger trigger = triggerRouter.getTrigger();
                        // A trigger with a fixed source table counts at once; a wildcarded one
                        // counts only if some history from getUserTriggerHistories carries its
                        // trigger ID.
                        if (!triggerRouter.getTrigger().isSourceWildCarded()) {
                            tableFound = true;
                            // This break sits directly in the outer loop's body, so it ends the
                            // router search.
                            break;
                        } else {
                            for (TriggerHistory hist : getUserTriggerHistories()) {
                                if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                                    tableFound = true;
                                    break outer;
                                }
                            }
                        }
                    }
                }
            }
            if (!tableFound) {
                // File trigger routers are a fallback; a matching group link is enough, with no
                // load order check.
                for (FileTriggerRouter fileTriggerRouter : controller.getSymmetricEngine().getFileSyncService()
                    .getFileTriggerRouters(false)) {
                    NodeGroupLink groupLink = fileTriggerRouter.getRouter().getNodeGroupLink();
                    if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup)
                            && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
                        tableFound = true;
                        break;
                    }
                }
            }
            if (tableFound) {
                // On a receive load in a legacy installation the criteria screen is skipped and a
                // full load goes straight to the summary. Delete-first takes precedence over
                // create-first when both parameters are enabled.
                if (directionGroup.getValue().equals("receive data from") && isLegacyInstallation()) {
                    if (isParameterEnabled("initial.load.delete.first")) {
                        properties.setBeforeOption("Purge data in the table(s). (initial load delete or delete all)");
                    } else if (isParameterEnabled("initial.load.create.first")) {
                        properties.setBeforeOption("Create table(s) or alter them to match the source.");
                    } else {
                        properties.setBeforeOption("Nothing, just send the data.");
                    }
                    properties.setCustomBeforeSql((String)null);
                    properties.setFullLoad(true);
                    return new LoadDataSummaryScreen(getWizard(), controller, properties);
                } else {
                    // Every other case with tables found, including all send loads, goes on to the
                    // criteria screen.
                    return new CriteriaScreen(getWizard(), controller, properties, false);
                }
            } else {
                // The "to" wording is the default; a receive direction switches it to "from".
                String description = controller.getMessage("There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
                
                if (directionGroup.getValue() != null && directionGroup.getValue().equals(DIRECTION_RECEIVE)) {
                    description = controller.getMessage("There are no tables configured for replication from the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
                }
                
                // The Escape shortcut is off while the dialog is open. "Yes" swaps this wizard for
                // the Add Table(s) Wizard, and "No" turns the shortcut back on.
                getWizard().setEscapeShortcutEnabled(false);
                new ConfirmDialog(controller.getMessage("No Tables Configured"), 
                        description, 
                        controller.getMessage("Yes"),
                        (Serializable & ComponentEventListener<ConfirmDialog.ConfirmEvent>) event -> {
                            // The current wizard is closed before the Add Table(s) Wizard opens,
                            // so the two are never open together.
                            getWizard().close();
                            new AddTablesWizard(controller, false, false).open();                            
                        }, 
                        controller.getMessage("No"),
                        (Serializable & ComponentEventListener<ConfirmDialog.CancelEvent>) event -> {
                            getWizard().setEscapeShortcutEnabled(true);
                        })
                    .open();
                // The user's answer is handled in the dialog callbacks, so no next screen is
                // returned here.
                return null;
            }
        }
    }
    
    /**
     * For each source node in turn, a value is looked for with this precedence: exact external ID
     * and node group, then external ID "ALL" in the node's group, then "ALL" for both. The first
     * match ends the search and is parsed by parseFlag; with no source nodes, or no match, the
     * result is false. For example, with only an ALL/ALL entry of "1", the first source node hits
     * the third loop and the result is true.
     */
    protected boolean isParameterEnabled(String parameterName) {
        List<DatabaseParameter> params = controller.getSymmetricEngine().getParameterService()
            .getDatabaseParametersFor(parameterName);
        
        for (Node remoteNode : properties.getSourceNodes()) {
            for (DatabaseParameter param : params) {
                if (remoteNode.getExternalId().equals(param.getExternalId()) && remoteNode.getNodeGroupId().equals(param.getNodeGroupId())) {
                    return parseFlag(param.getValue());
                }
            }
            for (DatabaseParameter param : params) {
                if (param.getExternalId().equals("ALL") && remoteNode.getNodeGroupId().equals(param.getNodeGroupId())) {
                    return parseFlag(param.getValue());
                }                
            }
            for (DatabaseParameter param : params) {
                if (param.getExternalId().equals("ALL") && param.getNodeGroupId().equals("ALL")) {
                    return parseFlag(param.getValue());
                }                
            }            
        }
        return false;
    }

    /**
     * Surrounding spaces are trimmed, "1" counts as true, and otherwise only a case-insensitive
     * "true" does: " TRUE " gives true, while "0", "yes" and null give false.
     */
    protected boolean parseFlag(String val) {
        if (val != null) {
            val = val.trim();
            if (val.equals("1")) {
                return true;
            }
            return Boolean.parseBoolean(val);
        }
        return false;
    }
    
    /**
     * With no direction selected the model is left as it was. Fresh lists are made on each call,
     * so repeated syncs replace the previous selection instead of adding to it; the order of
     * remote nodes follows the grid's selected-item set.
     */
    protected void syncSelectedNodes() {
        if (directionGroup.getValue() == null) {
            return;
        }
        
        // Sending makes the local node the only source and the grid selection the targets; the
        // else branch swaps those roles.
        if (directionGroup.getValue().equals(DIRECTION_SEND)) {
            properties.setSourceNodes(new ArrayList<Node>());
            properties.getSourceNodes().add(localNode);
            
            Set<Node> otherItemIds = nodeGrid.getSelectedItems();
            
            properties.setTargetNodes(new ArrayList<Node>());
            for (Object itemId : otherItemIds)
                properties.getTargetNodes().add((Node) itemId);            
        } else {
            properties.setTargetNodes(new ArrayList<Node>());
            properties.getTargetNodes().add(localNode);
            
            Set<Node> otherItemIds = nodeGrid.getSelectedItems();
            
            properties.setSourceNodes(new ArrayList<Node>());
            for (Object itemId : otherItemIds)
                properties.getSourceNodes().add((Node) itemId);  
        }
    }
}
