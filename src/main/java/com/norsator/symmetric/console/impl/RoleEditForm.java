package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RoleEditForm extends AbstractEditForm<ConsoleRole> {
    
    //Serial UID
    private static final long serialVersionUID = 1L;
    
    //Role ID before editing
    private String originalId;
    
    /**
     * 
     * Public Constructor for Role Edit Form
     * 
     * @param controller
     * @param item
     * @param newItemFlag
     * @param bulkFlag
     */
    public RoleEditForm(ConsoleController controller,
            Set<ConsoleRole> item, boolean newItemFlag, boolean bulkFlag) {
        super(controller, item, newItemFlag, bulkFlag);
    } //end RoleEditForm constructor
    
    /**
     * initFields
     * 
     * Set the Role ID, Description, and Parent Role ID fields
     */
    @Override
    public void initFields() {
        
        //If the form is not new or a bulk item, grab the original ID
        if (!newItemFlag && !isBulk) {
            // The ID is captured before any edit so that updateConsoleRole can spot a change of
            // key and rename instead of saving a second role. It is only set for a single existing
            // role, so it stays null for new and bulk forms.
            originalId = itemSet.iterator().next().getRoleId();
        } 
        
        //Initiate the binder
        binder = new Binder<>(ConsoleRole.class);
        
        //Create a new role ID field in the Edit Form
        TextField roleId = new TextField();
        roleId.setId("roleId");
        
        //Set the field
        binder.forField(roleId).withValidator(value -> StringUtils.isNotBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Role Id")).bind("roleId");
        roleId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(roleId, controller.getMessage("Role Id")));
        
        //Create a new role description field in the Edit Form
        TextField roleDescription = new TextField();
        roleDescription.setId("roleDescription");
        
        //Set the field
        binder.forField(roleDescription).withValidator(value -> 
                !value.equals(roleDescription.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Role Description")).bind("roleDescription");
        roleDescription.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(roleDescription, controller.getMessage("Role Description")));
        
        //Get the role hierarchy and generate a role list
        ConsoleRoleHierarchy roleHierarchyUtils = new ConsoleRoleHierarchy(controller.getConsoleUserService());
        List<String> roleIds = roleHierarchyUtils.getAllRoleIds();
        
        //If the original ID is not null or the form is bulk
        if (originalId != null || isBulk) {
            
            //Remove each edited role's own ID and its descendant role IDs
            //from the parent choices
            for(ConsoleRole role : itemSet) {
                // Dropping each edited role and all its descendants from the parent choices means
                // no role can be made its own ancestor, which keeps the hierarchy free of cycles.
                roleIds.remove(role.getRoleId());
                roleIds.removeAll(roleHierarchyUtils.getDescendantRoleIds(role.getRoleId()));
            }
        }
        
        //Finally sort the roleIds list
        Collections.sort(roleIds, String.CASE_INSENSITIVE_ORDER);
        
        //Create a drop-down menu for the Role IDs
        Select<String> parentRoleId = new Select<>();
        
        //Add the role IDs to the drop-down menu
        parentRoleId.setItems(roleIds);
        
        //Allow empty selection
        parentRoleId.setEmptySelectionAllowed(true);
        
        //Set the field ID
        parentRoleId.setId("parentRoleId");
        
        //Set the parentRoleId field
        binder.forField(parentRoleId).bind("parentRoleId");
        fieldList.add(new FormField(parentRoleId, controller.getMessage("Parent Role Id")));
    } //end initFields()
    
    /**
     * generateNewItem
     * 
     * Generate a new item within the Role Edit Form
     */
    @Override
    protected void generateNewItem() {
        // A new role starts with an empty ID and description. The required validators reject these
        // until the user fills them in.
        newItem = new ConsoleRole("","");
    } //end generateNewItem()
    
    /**
     * save
     * 
     * Saves the new/edited item
     * 
     * @param saveAsCopy
     * @return true if the fields passed validation
     */
    @Override
    public boolean save(boolean saveAsCopy) {
        
        //Validate the binder's fields
        if (binder.validate().isOk()) {
            
            //If the save is not bulk, write to the ConsoleRole bean
            if (!isBulk) {
                
                ConsoleRole consoleRole;
                
                if (!newItemFlag) {
                    try {
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            // Saving as a copy writes the form into a separate new bean, so the
                            // role that was opened keeps its values.
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    if (saveAsCopy) {
                        consoleRole = newItem;
                    } else {
                        consoleRole = itemSet.iterator().next();
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    consoleRole = newItem;
                }
                
                updateConsoleRole(consoleRole, saveAsCopy);
                
                addEvent(newItemFlag ? "Console Role Created" : "Console Role Modified", 
                        consoleRole.getRoleId());
            } else {
                //Only the checked description field is applied to each role
                for (ConsoleRole role : itemSet) {
                    // In bulk mode only a checked description field is copied onto each role. The
                    // ID and the parent are never changed in bulk, and the loop stops after the
                    // first match.
                    for (FormField formField : fieldList) {
                        HasValue<?, ?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        if (checkbox != null && checkbox.getValue() && field instanceof Component
                                && "roleDescription".equals(((Component)field).getId().orElse(null))) {
                            role.setRoleDescription((String) field.getValue());
                            break;
                        }
                    }
                    updateConsoleRole(role, saveAsCopy);
                }
                // One event is logged for the whole bulk edit, carrying the set of all affected
                // role IDs.
                addEvent("Console Role Modified", itemSet.stream().map(
                		ConsoleRole::getRoleId).collect(Collectors.toSet()));
        
            }
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    } //end save(boolean saveAsCopy)

    /**
     * 
     * updateConsoleRole
     * 
     * Update an edited ConsoleRole
     * 
     * @param consoleRole
     * @param saveAsCopy
     */
    protected void updateConsoleRole(ConsoleRole consoleRole, boolean saveAsCopy) {
        IConsoleUserService userService = controller.getConsoleUserService();
        // Every save, rename and copy records the current console user as the last updater.
        consoleRole.setLastUpdateBy(controller.getConsoleUser().getUserId());
        
        // The creation time is filled in only when it is missing, so it is set once and later
        // edits keep it.
        if (consoleRole.getCreateTime() == null) {
            consoleRole.setCreateTime(new Date());
        }
        if (saveAsCopy) {
            // A copy is saved together with the source role's ID. In bulk mode originalId is null
            // here.
            userService.saveAsCopy(originalId, consoleRole);
        } else if (!isBulk && !newItemFlag && originalId != null && !originalId.equals(consoleRole.getRoleId())) {
            // The role ID is the key, so a changed ID on a single existing role is passed to the
            // service together with the old one rather than saved as a fresh row.
            userService.rename(originalId, consoleRole);
        } else {
            userService.save(consoleRole);
        }
    } //end updateConsoleRole(ConsoleRole consoleRole, boolean saveAsCopy)

    /**
     * delete
     * 
     * Delete a ConsoleRole
     */
    @Override
    public void delete() {
        IConsoleUserService userService = controller.getConsoleUserService();
        for (ConsoleRole role : itemSet) {
            userService.delete(role);
        }
        // One event lists every deleted role ID, and it is logged only after all of the deletes
        // have run.
        addEvent("Console Role Deleted", itemSet.stream().map(
        		ConsoleRole::getRoleId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    } //end delete()

    /**
     * getOrderedFieldIds
     * 
     * Return a list of ordered field IDs
     */
	@Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<String>();
        // The form lays out its fields in this order, which must use the same IDs set on the
        // fields in initFields.
        orderedFields.add("roleId");
        orderedFields.add("roleDescription");
        orderedFields.add("parentRoleId");
        return orderedFields;
    } //end getOrderedFieldIds()

	/**
	 * getKeyId
	 * 
	 * Return the ID of the key field
	 */
    @Override
    public String getKeyId() {
        return "roleId";
    } //end getKeyId()
    
    /**
     * getHelpSectionName
     * 
     * Get the Help Section Name
     */
    @Override
    public String getHelpSectionName() {
        return "_roles";
    } //end getHelpSectionName()
    
} //end RoleEditForm class
