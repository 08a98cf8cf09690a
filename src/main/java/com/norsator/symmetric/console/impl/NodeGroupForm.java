/*
 * Edit form for node groups that binds a group id and a description to a NodeGroup and stores
 * changes through the configuration service. In single edit mode, canEditName either blocks a
 * changed id with a warning dialog or, when the caller allowed deletion, first removes the stored
 * group under its old id so the save stores it under the edited id. Bulk edit changes only the
 * description, and only when its checkbox is ticked. delete removes each selected group by id and
 * records one event.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.MessageDialog;

public class NodeGroupForm extends AbstractEditForm<NodeGroup> {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a field so that canEditName can read the edited id after initFields has built the
	 * control.
	 */
	private TextField nodeGroupId;
	/**
	 * Supplied by the caller; canEditName treats it as permission both to change the id and to
	 * delete the stored group under its old id.
	 */
	private boolean canDelete;
	public NodeGroupForm(ConsoleController controller, Set<NodeGroup> itemSet, boolean newItemFlag,
	        boolean deleteFlag, boolean canDelete) {
		super(controller, itemSet, newItemFlag, deleteFlag);
		this.canDelete = canDelete;
	}

	@Override
    public void initFields() {
        this.binder = new Binder<>(NodeGroup.class);
        this.nodeGroupId = new TextField();
        nodeGroupId.setId("nodeGroupId");
        // Outside bulk mode, an id that is empty or only whitespace fails validation, following
        // StringUtils.isBlank.
        binder.forField(nodeGroupId)
                .withValidator(id -> (!StringUtils.isBlank(id) || isBulk), controller.getMessage("%s is required.", "Group Id"))
                .bind("nodeGroupId");
        nodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupId, controller.getMessage("Group Id")));
        // The advanced list is rebuilt on every initFields call, and bulk save relies on the
        // description being its first entry.
        this.advancedFieldList = new ArrayList<>();
        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        // The description is hidden outside bulk mode, so a single edit shows only the group id.
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));
	}
	
	@Override
	protected void generateNewItem() {
		NodeGroup group = new NodeGroup();
		group.setNodeGroupId("");
		group.setDescription("");
		this.newItem = group;
	}
	
	//Enables editing of the node group id in the form for single mode if the group is not linked in a group link
    private boolean canEditName() { 
		if (isBulk || newItemFlag) {
			return true;
		} else {
			IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
			Set<NodeGroup> oldGroupList = itemSet;		
			NodeGroup oldNode = newItem;
			// After the loop, oldNode is a fresh NodeGroup holding only the id of the last group
			// in itemSet, which in single edit mode is the group being edited.
			for (NodeGroup old : oldGroupList) {
				oldNode = new NodeGroup(old.getNodeGroupId());
			}
			Boolean canEditName =canDelete; //if canDelete is true then group id can be edited
			String groupId=oldNode.getNodeGroupId();
			String newId=nodeGroupId.getValue();
			// Example: with canDelete false, stored id east and field id west, the ids differ, so
			// the warning opens and false stops the save; with the field still east, true is
			// returned and nothing is deleted.
			if(!canEditName) {
				if(!groupId.equals(newId)) { //error warning if user is trying to change id and can't
					groupIdWarning();
				}
				else {
					canEditName=true; //else they aren't in conflict so can edit
				}		
			}
			else { //if can be changed then deletes the old group
				// Deleting under the old id before saveNodeGroup lets the save store the group
				// under the edited id; this also runs when the id is unchanged, and the group is
				// then saved again under the same id.
				configService.deleteNodeGroup(oldNode.getNodeGroupId());
			}
			return canEditName;
		}
	}
	    
	@Override
    public boolean save(boolean saveAsCopy) {	
		// canEditName runs only once validation has passed. With canDelete true it deletes the
		// stored group under its old id. With canDelete false and a changed id, it shows a warning
		// and the save returns false.
        if (binder.validate().isOk() && canEditName()) { //saves only if validations are fulfilled and cannot edit if there is an existing link
        	
            IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
            if (!isBulk) {
            	NodeGroup nodeGroup;
            	if (!newItemFlag) {
            		try {
            			binder.writeBean(itemSet.iterator().next());
            		} catch (ValidationException e) {
            			CommonUiUtils.notify("Failed to write to bean");
            		}
            		nodeGroup = itemSet.iterator().next();
            	} else {
            		try {
            			binder.writeBean(newItem);
            		} catch (ValidationException e) {
            			CommonUiUtils.notify("Failed to write to bean");
            		}
            		nodeGroup = newItem;
            	}         
            	nodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
            	configService.saveNodeGroup(nodeGroup);
                addEvent((newItemFlag ? "Group Created" : "Group Modified"),
                		nodeGroup.getNodeGroupId());
            } else {
                for (NodeGroup nodeGroup : itemSet) {
                	// The description is copied to each group only when its checkbox is ticked,
                	// but every group is stamped and saved either way.
                	FormField descriptionField = advancedFieldList.get(0);
                	Checkbox checkbox = descriptionField.getCheckbox();
                	if (checkbox != null && checkbox.getValue()) {
                		nodeGroup.setDescription(descriptionField.getField().getValue().toString());
                	}
            		nodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    configService.saveNodeGroup(nodeGroup);
                }
                addEvent("Group Modified", itemSet.stream()
                        .map(NodeGroup::getNodeGroupId)
                        .collect(Collectors.toSet()));
            }
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }
    
	//error warning if group Id is in conflict with a group link
    private void groupIdWarning() {                            
		MessageDialog dialog = new MessageDialog(controller,
		        "Group Id Error", null, "Group Id cannot be modified. Group has a group link");
		dialog.setHeight("20em");                  
		dialog.show();
	}

    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Groups are deleted one by one by id; the event and the listener call come only after the
        // loop finishes.
        for (NodeGroup nodeGroup : itemSet) {
            configService.deleteNodeGroup(nodeGroup.getNodeGroupId());
        }
        addEvent("Group Deleted", itemSet.stream()
                .map(NodeGroup::getNodeGroupId)
                .collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids must match the setId values given in initFields.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("nodeGroupId");
        orderedFields.add("description");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "nodeGroupId";
    }

    @Override
    public String getHelpSectionName() {
        return "_groups";
    }
}
