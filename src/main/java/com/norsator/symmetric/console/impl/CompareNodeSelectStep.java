/*
 * Lets the user choose which nodes the local node is compared against, and in which direction. It
 * then checks that some replication configuration links the chosen node groups before moving on.
 * The constructor builds a radio group for the local node's role and a node grid, preselected from
 * any target nodes already stored in the shared wizard context. saveSelection writes the local
 * node and the grid's selected nodes into the context's source and target lists according to the
 * role. It runs on both back and next, so the choice survives navigation. getNextScreen scans
 * table trigger routers, then file trigger routers, for a link between the context's source and
 * target node group ids, and either advances to the options screen or offers the add-tables
 * wizard.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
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
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.NodeSelectionGrid;

public class CompareNodeSelectStep extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Radio choice of whether the local node is the comparison source or target. Its labels are
     * matched by exact string equality in the listener and in saveSelection, so a label change
     * must be made in all three places.
     */
    private RadioButtonGroup<String> roleGroup;

    /**
     * Grid where the user picks the other side of the comparison. The role listener switches its
     * title between target and source.
     */
    private NodeSelectionGrid nodeSelector;

    /**
     * Engine identity, set in the constructor. saveSelection puts it on whichever side the role
     * radio names.
     */
    private Node localNode;

    public CompareNodeSelectStep(CompareWizard compareWizard, final ConsoleController controller,
            CompareWizardContext properties) {
        super(compareWizard, controller, "Node Selection", null, properties);

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();

        List<Node> nodes = symmetricEngine.getNodeService().findAllNodes();
        List<Node> preselectedNodes = new ArrayList<Node>();

        // Sort nodes by node id.
        Collections.sort(nodes, new Comparator() {
            public int compareNodes(Node o1, Node o2) {
                return o1.getNodeId().compareTo(o2.getNodeId());
            }

            @Override
            public int compare(Object o1, Object o2) {
                // The raw Comparator receives Objects, so both are cast to Node. Ordering is plain
                // string comparison of node ids, so "10" sorts before "9".
                return compareNodes((Node) o1, (Node) o2);
            }
        });

        // Must be loaded before the span below, which shows its node id.
        localNode = symmetricEngine.getNodeService().findIdentity();

        // If target nodes were already chosen, preselect them again.
        if (properties.getTargetNodes() != null && properties.getTargetNodes().size() > 0) {
            // Reuses the list stored by an earlier saveSelection, so a return visit shows the
            // previous choice. A null or empty list gives an empty preselection.
            preselectedNodes = properties.getTargetNodes();
        } else {
            preselectedNodes = new ArrayList<Node>();
        }

        nodeSelector = new NodeSelectionGrid(controller, preselectedNodes, "Target Nodes", true);        

        Span loadOptionsSpan = new Span(controller.getMessage("The %s node will:", localNode.getNodeId()));
        
        roleGroup = new RadioButtonGroup<>();
        roleGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        roleGroup.setItems("be source of comparison to", "be target of comparison from");

        // Source is the default role, which matches the grid's initial "Target Nodes" title.
        roleGroup.setValue("be source of comparison to");
        // The intersection cast with Serializable makes the lambda serializable along with the
        // component that holds it.
        roleGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
            if (roleGroup.getValue().equals("be source of comparison to")) {
                nodeSelector.getTitleCell().setText("Target Nodes");
            } else {
                nodeSelector.getTitleCell().setText("Source Nodes");
            }
        });

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(loadOptionsSpan, roleGroup, nodeSelector);
        // The grid takes the remaining height below the span and radio group.
        vLayout.expand(nodeSelector);

        addAndExpand(vLayout);

        setHorizontalComponentAlignment(Alignment.CENTER, vLayout);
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
        return true;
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
    public boolean canGoBack() {
        // Stores the current choice before leaving, so the constructor can preselect it if this
        // step is built again.
        saveSelection();
        return true;
    }

    @Override
    public WizardStep getNextScreen() {
        saveSelection();

        // Once a role is set, saveSelection always puts the local node on one side, so an empty
        // grid selection is what normally stops here.
        if (properties.getSourceNodes().size() == 0 || properties.getTargetNodes().size() == 0) {
            CommonUiUtils.notify("Please select at least one target node.",
                event -> {
                    // The callback gets a boolean: true turns the wizard's escape shortcut off and
                    // false turns it back on.
                    getWizard().setEscapeShortcutEnabled(!event.booleanValue());
                });

            return null;
        } else {
            
            boolean tableFound = false;

            // The group ids come from the context, not from the nodes just saved. They must equal
            // a router's link ids exactly and in the same direction.
            String sourceNodeGroup = properties.getSourceNodeGroupId();
            String targetNodeGroup = properties.getTargetNodeGroupId();
            
            List<TriggerRouter> triggerRouterList = controller.getSymmetricEngine()
                    .getTriggerRouterService().getTriggerRouters(false);
             
            for (TriggerRouter triggerRouter : triggerRouterList) {
                NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();

                // A table trigger router counts only when its link matches both groups and its
                // initial load order is zero or more. For example, an order of -1 is skipped.
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup)
                        && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)
                        && (triggerRouter.getInitialLoadOrder() >= 0)) {

                    Trigger trigger = triggerRouter.getTrigger();
                    // A trigger without a wildcarded source is enough on its own. A wildcarded one
                    // counts only if getUserTriggerHistories returns an entry with the same
                    // trigger id.
                    if (!triggerRouter.getTrigger().isSourceWildCarded()) {
                        tableFound = true;
                        break;
                    }
                    else {
                        for (TriggerHistory hist : getUserTriggerHistories()) {
                            if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                                tableFound = true;
                                break;
                            }
                        }
                    }
                    
                    // The break inside the history loop leaves only that loop, so this check is
                    // what ends the router scan.
                    if (tableFound) {
                        break;
                    }                    
                }
            }

            // File sync routers are tried only when no table router matched. They need just the
            // matching group link, with no load order test.
            if (!tableFound) {

                List<FileTriggerRouter> fileTriggerRouterList =
                        controller.getSymmetricEngine().getFileSyncService()
                        .getFileTriggerRouters(false);

                for (FileTriggerRouter fileTriggerRouter : fileTriggerRouterList) {
                    NodeGroupLink groupLink = fileTriggerRouter.getRouter().getNodeGroupLink();
                    if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup)
                            && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
                        tableFound = true;
                        break;
                    }
                }
                
            }

            if (tableFound) {
                // The same context goes forward, carrying the lists written by saveSelection.
                return new CompareOptionsScreen(getWizard(), controller, properties);
            } else {
                String description = controller.getMessage("There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
                // Escape stays off while the dialog is open. "No" turns it back on; "Yes" closes
                // this wizard and opens the add-tables wizard in its place.
                getWizard().setEscapeShortcutEnabled(false);
                new ConfirmDialog(controller.getMessage("There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?"),
                        description, controller.getMessage("Yes"),
                        event -> {
                                    getWizard().close();
                                    new AddTablesWizard(controller, false, false).open();
                                },
                        controller.getMessage("No"),
                        event -> {
                                    getWizard().setEscapeShortcutEnabled(true);
                                }).open();
                return null;
            }

        }
    }

    protected void saveSelection() {
        // With no role chosen, the context lists are left as they were.
        if (roleGroup.getValue() == null) {
            return;
        }

        // Each branch replaces both lists with new ones. For example, with grid selection {B, C},
        // source role gives sources [local] and targets [B, C]; target role gives targets [local]
        // and sources [B, C].
        if (roleGroup.getValue().equals("be source of comparison to")) {
            properties.setSourceNodes(new ArrayList<Node>());
            properties.getSourceNodes().add(localNode);

            Set<Node> otherItemIds = nodeSelector.getSelectedItems();

            properties.setTargetNodes(new ArrayList<Node>());
            for (Object itemId : otherItemIds) {
                properties.getTargetNodes().add((Node) itemId);
            }

        } else {

            properties.setTargetNodes(new ArrayList<Node>());
            properties.getTargetNodes().add(localNode);

            Set<Node> otherItemIds = nodeSelector.getSelectedItems();

            properties.setSourceNodes(new ArrayList<Node>());
            for (Object itemId : otherItemIds) {
                properties.getSourceNodes().add((Node) itemId);
            }

        }

    }

}
