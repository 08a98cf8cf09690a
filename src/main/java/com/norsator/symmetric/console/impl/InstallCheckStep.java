/*
 * Builds a deployment wizard step for an endpoint that either repeats another endpoint's URL and
 * user id or already has a node installed. With no duplicate, it lists the existing node's engine
 * file (or an overwrite warning), node id, node group, version and sync URL. With a duplicate, it
 * shows only the title and description. The step counts as complete, so deployment can go on, only
 * when there is no duplicate and the existing node has no engine file.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class InstallCheckStep extends AbstractWizardScreen3 {
    private static final long serialVersionUID = 1L;

    public InstallCheckStep(DeployWizard wizard, ConsoleController controller, DatabaseEndpoint endpoint) {
        // The title tests the same condition as isComplete, but the description checks only for a
        // duplicate. So an existing engine file gives the 'Cannot Proceed' title together with the
        // 'already installed' description.
        super(wizard, controller, controller.getMessage(endpoint.getDuplicateEndpoint() == null
                && endpoint.getExistingNode().getEngineFileName() == null
                    ? "Overwrite Existing Installation?"
                            : "Cannot Proceed with Deployment"),
                    endpoint.getDuplicateEndpoint() == null
                    ? controller.getMessage("SymmetricDS is already installed on the '%s' database"
                            + " with the following properties:", endpoint.getEngineName())
                            : controller.getMessage("You have configured the '%s' endpoint"
                                    + " with the same URL and user id as the '%s' endpoint.",
                                    endpoint.getEngineName(), endpoint.getDuplicateEndpoint().getEngineName()));
        // Kept because isComplete, isSkippable and getHelpUrl read it again after construction.
        this.endpoint = endpoint;
        if (endpoint.getDuplicateEndpoint() == null) {
            NodeEngine node = endpoint.getExistingNode();
            Span nodeGroupSpan = new Span("Node Group:");
            nodeGroupSpan.setWidth("150px");
            Span symVersionSpan = new Span("Symmetric Version:");
            symVersionSpan.setWidth("150px");
            Span syncUrlSpan = new Span("Sync Url:");
            syncUrlSpan.setWidth("150px");
            VerticalLayout propsLayout = new VerticalLayout();
            propsLayout.setWidth("100%");
            propsLayout.addClassName("vertical-info-table");
            add(propsLayout);
            // An engine file becomes a row in the table. Without one, the overwrite warning is
            // added to the screen itself after propsLayout, so it appears below the properties.
            if (node.getEngineFileName() != null) {
                Span engineFileSpan = new Span("Engine File:");
                engineFileSpan.setWidth("150px");
                propsLayout.add(new HorizontalLayout(engineFileSpan, new Span(node.getEngineFileName())));
            } else {
                add(new Span(controller.getMessage("If you proceed with deployment, any existing configuration" +
                        " in the '%s' database will be overwritten.", endpoint.getEngineName())));
            }
            // The node id row is skipped when the id is null; the group, version and sync URL rows
            // are added in every case.
            if (node.getNodeId() != null) {
                Span nodeIdSpan = new Span("Node Id:");
                nodeIdSpan.setWidth("150px");
                propsLayout.add(new HorizontalLayout(nodeIdSpan, new Span(node.getNodeId())));
            }
            propsLayout.add(new HorizontalLayout(nodeGroupSpan, new Span(node.getNodeGroupId())));
            propsLayout.add(new HorizontalLayout(symVersionSpan, new Span(node.getSymmetricVersion())));
            propsLayout.add(new HorizontalLayout(syncUrlSpan, new Span(node.getSyncUrl())));
        }
    }

    @Override
    public boolean isComplete() {
        return endpoint.getDuplicateEndpoint() == null && endpoint.getExistingNode().getEngineFileName() == null;
    }

    /**
     * Skippable only when the context is not all-deployable, reports nothing to deploy, and
     * findGroupIdForScreen returns null both for this endpoint's group and for the null-group
     * lookup.
     */
    @Override
    public boolean isSkippable() {
        return !wizard.getContext().isAllDeployable() && wizard.getContext().isNothingToDeploy() &&
                findGroupIdForScreen(endpoint.getGroupId(), false, false) == null &&
                findGroupIdForScreen(null, false, true) == null;
    }

    @Override
    public String getHelpUrl() {
        // The help anchor follows isComplete: an installation that may be overwritten links to the
        // overwrite section, and a blocked one links to the deployment section.
        return "/doc/html/user-guide.html#_" + (isComplete() ? "overwriting_an_existing_installation" : "deployment");
    }
}
