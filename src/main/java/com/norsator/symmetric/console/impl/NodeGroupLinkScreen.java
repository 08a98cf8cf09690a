/*
 * Asks for the name of a node group that the local node group will sync with, then builds two
 * routers whose links point in opposite directions between the two groups. The constructor
 * prefills the field and binds a validator that only checks for a non-empty value. nextScreen runs
 * that validation. On failure it shows a notice and returns null. On success it stores the routers
 * in the shared wizard context and returns a SelectGroupLinkScreen.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class NodeGroupLinkScreen extends AbstractWizardScreen2 {
    
    private static final long serialVersionUID = 1L;
         
    TextField groupNameField;
    
    String localNodeGroupId;
    
    Binder<String> binder;
    
    public NodeGroupLinkScreen(AddTablesWizard window, final ConsoleController controller, WizardContext context,
            List<Router> allRouters, Router lastRouter, String titleKey, String descriptionKey) {
        super(controller, context, "", "");
        setWindow(window);
        // The parameter-service group id is used only to skip that group when prefilling. The
        // cached identity's group id is the local end of both links and appears in the
        // description.
        String groupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        localNodeGroupId = controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId();
        groupNameField = new TextField(controller.getMessage("Node Group"));
        List<NodeGroup> groups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
        // Prefills the field with the first group, in list order, whose id differs from groupId.
        // For example, with groups [corp, store] and groupId corp, the field shows store. If no
        // group qualifies, the field stays empty and validation fails until one is typed.
        for (NodeGroup nodeGroup : groups) {
            if (!nodeGroup.getNodeGroupId().equals(groupId)) {
                groupNameField.setValue(nodeGroup.getNodeGroupId());
                break;
            }
        }
        
        // The binder only validates the field; its setter does not store anything
        binder = new Binder<>();
        // Any value equal to the field's empty value fails with the required-field message. Every
        // other value passes.
        binder.forField(groupNameField)
        .withValidator(value -> !value.equals(groupNameField.getEmptyValue()),
                controller.getMessage("%s is required.","Node Group"))
            .bind(value -> value, (value, newValue) -> value = newValue);
        
        Span description = new Span("In order to configure synchronization a Node Group Link must exist.  " + 
                "A Node Group Link represents the communication link between two Node Groups.  " +
                "Synchronization is configured at a Node Group level.  There are currently no Node Group Links configured.  " +
                "Please provide a name for the Node Group that the " + localNodeGroupId.toUpperCase() + " Node Group " +
                "will sync data with and we will automatically create Node Group Links.");
        description.setWidth("725px");
        add(description, groupNameField);

        // The expanded empty span takes up the screen's remaining space below the field.
        addAndExpand(new Span());
        groupNameField.focus();
    }
    
    @Override
    public WizardScreen nextScreen() {
        // Validation runs the binder's validator against the field's current value. A failure ends
        // the method with null instead of a next screen.
        if (!binder.validate().isOk()) {
            CommonUiUtils.notify("Please provide a valid node group.",
                    opened -> getWindow().setEscapeShortcutEnabled(!opened));
            return null;
        }
        
        List<Router> newRouters = new ArrayList<>();
        String newNodeGroup = groupNameField.getValue();
        // With local group corp and entered store, the links are store to corp and corp to store.
        newRouters.add(createRouter(createNodeGroupLink(newNodeGroup, localNodeGroupId)));
        newRouters.add(createRouter(createNodeGroupLink(localNodeGroupId, newNodeGroup)));
        // Replaces the context's routers with exactly these two before the next screen is built.
        context.setRouters(newRouters);
        return new SelectGroupLinkScreen(getWindow(), controller, context);
    }
    
    @Override
    public boolean isValid() {
        // Returns false whatever the field holds.
        return false;
    }
    
    protected Router createRouter(NodeGroupLink link) {
        Router router = new Router();
        router.setNodeGroupLink(link);
        // The id comes from createDefaultName after the link is attached.
        router.setRouterId(router.createDefaultName());
        return router;
    }
    
    protected NodeGroupLink createNodeGroupLink(String source, String target) {
        NodeGroupLink link = new NodeGroupLink();
        link.setSourceNodeGroupId(source);
        link.setTargetNodeGroupId(target);
        // Every link built here uses action P.
        link.setDataEventAction(NodeGroupLinkAction.P);
        return link;
    }

}
