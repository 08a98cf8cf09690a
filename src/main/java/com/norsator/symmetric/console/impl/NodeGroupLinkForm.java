/*
 * Edit form for node group links, the source group, action and target group that define one link,
 * built on AbstractEditForm's shared binder, item set and field lists. initFields must run before
 * save: it fills the group choices from the configuration service and captures the link's original
 * endpoints. Each saved link goes through saveGroupLink, which saves or renames it and adds a
 * default router when the link has none. Saves and deletes then call syncTriggers, log an event
 * and notify the form listener. Bulk mode hides the endpoint fields and changes only the ticked
 * flags and action.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class NodeGroupLinkForm extends AbstractEditForm<NodeGroupLink> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Source and target group ids of the link as loaded, kept as plain strings so that binder
     * writes onto the link leave them unchanged; both stay null for new and bulk edits.
     */
    private String originalSourceId;
    private String originalTargetId;

    public NodeGroupLinkForm(ConsoleController controller, Set<NodeGroupLink> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initFields() {
        if (!newItemFlag && !isBulk) {
            originalSourceId = itemSet.iterator().next().getSourceNodeGroupId();
            originalTargetId = itemSet.iterator().next().getTargetNodeGroupId();
        }
        
        binder = new Binder<NodeGroupLink>(NodeGroupLink.class);
        
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // The source and target selects share this list, built once from every node group the
        // configuration service returns.
        List<String> nodeGroupIds = new ArrayList<String>();
        for (NodeGroup nodeGroup : configService.getNodeGroups()) {
            nodeGroupIds.add(nodeGroup.getNodeGroupId());
        }
        
        Select<String> sourceNodeGroupId = new Select<String>();
        sourceNodeGroupId.setItems(nodeGroupIds);
        sourceNodeGroupId.setId("sourceNodeGroupId");
        formatComboBox(sourceNodeGroupId);
        // Outside bulk mode a link needs a source group, an action and a target group; in bulk
        // mode these validators always pass.
        binder.forField(sourceNodeGroupId).withValidator((value) -> value != null || isBulk, controller.getMessage("%s is required.", "Source Group Id")).bind("sourceNodeGroupId");
        sourceNodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(sourceNodeGroupId, controller.getMessage("Source Group Id")));
        
        // P, W and R are the only actions offered, in that order; generateNewItem defaults a new
        // link to P.
        List<NodeGroupLinkAction> actionList = new ArrayList<NodeGroupLinkAction>();
        actionList.add(NodeGroupLinkAction.P);
        actionList.add(NodeGroupLinkAction.W);
        actionList.add(NodeGroupLinkAction.R);
        Select<NodeGroupLinkAction> dataEventAction = new Select<NodeGroupLinkAction>();
        dataEventAction.setItems(actionList);
        dataEventAction.setId("dataEventAction");
        formatComboBox(dataEventAction);
        binder.forField(dataEventAction).withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Link")).bind("dataEventAction");
        dataEventAction.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(dataEventAction, controller.getMessage("Link")));
        
        Select<String> targetNodeGroupId = new Select<String>();
        targetNodeGroupId.setItems(nodeGroupIds);
        targetNodeGroupId.setId("targetNodeGroupId");
        formatComboBox(targetNodeGroupId);
        binder.forField(targetNodeGroupId).withValidator((value) -> value != null || isBulk, controller.getMessage("%s is required.", "Target Group Id")).bind("targetNodeGroupId");
        targetNodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNodeGroupId, controller.getMessage("Target Group Id")));
        
        // These three checkboxes have no validators, so only the required selects above can block
        // a save.
        advancedFieldList = new ArrayList<>();
        
        Checkbox syncConfigEnabled = new Checkbox();
        syncConfigEnabled.setId("syncConfigEnabled");
        binder.forField(syncConfigEnabled).bind("syncConfigEnabled");
        advancedFieldList.add(new FormField(syncConfigEnabled, controller.getMessage("Sync Configuration")));
        
        Checkbox syncSqlEnabled = new Checkbox();
        syncSqlEnabled.setId("syncSqlEnabled");
        binder.forField(syncSqlEnabled).bind("syncSqlEnabled");
        advancedFieldList.add(new FormField(syncSqlEnabled, controller.getMessage("Sync SQL/DDL")));
        
        Checkbox reversible = new Checkbox();
        reversible.setId("reversible");
        binder.forField(reversible).bind("reversible");
        advancedFieldList.add(new FormField(reversible, controller.getMessage("Reversible")));
    }

    @Override
    protected void generateNewItem() {
        NodeGroupLink groupLink = new NodeGroupLink();
        groupLink.setDataEventAction(NodeGroupLinkAction.P);
        groupLink.setSourceNodeGroupId(null);
        groupLink.setTargetNodeGroupId(null);
        newItem = groupLink;
    }
    
    /**
     * Returns false with nothing saved when validation fails; otherwise it saves, syncs triggers,
     * logs and returns true.
     */
    @Override
    public boolean save(boolean saveAsCopy) {

        NodeGroupLink link;
        if (binder.validate().isOk()) {
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        // On a write failure a notification is shown and the save continues with
                        // whatever the bean holds.
                        CommonUiUtils.notify("Failed to write to bean");
                    } 
                    link = itemSet.iterator().next();   
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    link = newItem;
                }
                // The link is stored, with its default router, before syncTriggers runs.
                saveGroupLink(link);
                syncTriggers();
                addEvent(newItemFlag ? "Group Link Created" : "Group Link Modified", link.toString());
            } else {
                // Each selected link gets only the ticked fields copied onto it and is saved
                // separately.
                for (NodeGroupLink selectedLink : itemSet) {
                    saveFieldsToGroupLink(fieldList, selectedLink);
                    saveFieldsToGroupLink(advancedFieldList, selectedLink);
                    saveGroupLink(selectedLink);
                }
                // Triggers are synced once after the whole batch rather than once per link.
                syncTriggers();
                addEvent("Group Link Modified", itemSet.stream().map(NodeGroupLink::toString).collect(Collectors.toSet()));
            }

            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies a field only when its checkbox is present and ticked; the endpoint ids have no case,
     * so bulk edits never move a link.
     */
    @SuppressWarnings("unchecked")
    private void saveFieldsToGroupLink(List<FormField> fields, NodeGroupLink link) {
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null &&
                checkbox.getValue() &&
                field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
                case ("dataEventAction"):
                    link.setDataEventAction((NodeGroupLinkAction)(field.getValue()));
                    break;
                case ("syncConfigEnabled"):
                    link.setSyncConfigEnabled((Boolean)field.getValue());
                    break;
                case ("syncSqlEnabled"):
                    link.setSyncSqlEnabled((Boolean)field.getValue());
                    break;
                case ("reversible"):
                    link.setReversible((Boolean)field.getValue());
                    break;
                }
            }
        }
    }
    
    /**
     * Stores one link and guarantees it has at least one router afterwards.
     */
    private void saveGroupLink(NodeGroupLink link) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        
        // The current console user is recorded on every save path, new, edited or bulk.
        link.setLastUpdateBy(controller.getConsoleUser().getUserId());
        // Renames only for a single edit of an existing link whose source or target changed: for
        // example, a link A to B edited to A to C gives renameNodeGroupLink with A and B and the
        // edited link.
        if (!isBulk && !newItemFlag && originalSourceId != null && originalTargetId != null &&
                (                        
                        !originalSourceId.equals(link.getSourceNodeGroupId()) ||
                        !originalTargetId.equals(link.getTargetNodeGroupId())                        
                )
                ) {
            configService.renameNodeGroupLink(originalSourceId, originalTargetId, link);
        } else {
            configService.saveNodeGroupLink(link);
        }
        
        // If the group link doesn't already have a router, create a new default router 
        if (triggerRouterService.getRoutersByGroupLink(link).size() == 0) {
            Router router = new Router();
            router.setNodeGroupLink(link);
            // The router id comes from the router itself after it is tied to this link.
            router.setRouterId(router.createDefaultName());
            router.setLastUpdateBy(controller.getConsoleUser().getUserId());
            triggerRouterService.saveRouter(router);
        }
    }

    /**
     * Deletes each selected link, syncs triggers once, logs the set of link strings and notifies
     * the listener.
     */
    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        
        for (NodeGroupLink link : itemSet) {
            configService.deleteNodeGroupLink(link);
        }
        syncTriggers();
        addEvent("Group Link Deleted", itemSet.stream().map(NodeGroupLink::toString).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    /**
     * Runs a trigger sync only when the parameter auto.sync.triggers.after.config.change is not
     * on.
     */
    protected void syncTriggers() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
            triggerRouterService.syncTriggers();
        }
    }
    
    /**
     * Bulk mode leaves out both endpoint ids, matching the fields saveFieldsToGroupLink can
     * change.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();

        if (!isBulk) {
            orderedFields.add("sourceNodeGroupId");
        }
        orderedFields.add("dataEventAction");
        if (!isBulk) {
            orderedFields.add("targetNodeGroupId");
        }
        orderedFields.add("syncConfigEnabled");
        orderedFields.add("syncSqlEnabled");
        orderedFields.add("reversible");
        
        return orderedFields;
    }

    /**
     * The source group field serves as the key field, though the link is defined by source and
     * target together.
     */
    @Override
    public String getKeyId() {
        return "sourceNodeGroupId";
    }
    
    /**
     * Names the help section opened for this form.
     */
    @Override
    public String getHelpSectionName() {
        return "_group_links";
    }
}
