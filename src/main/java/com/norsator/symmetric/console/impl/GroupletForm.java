/*
 * Edit form for one or more Grouplet records, built on AbstractEditForm's shared state (binder,
 * itemSet, newItem, fieldList, isBulk, formListener). initFields must run first: it builds the
 * binder and fields that save reads. A single edit writes the binder onto the selected grouplet or
 * a fresh copy and then saves, copies or renames through the grouplet service. A bulk edit applies
 * only the ticked fields to every selected grouplet. Each save and delete logs an event and then
 * notifies the form listener.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class GroupletForm extends AbstractEditForm<Grouplet> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Snapshot of the grouplet as loaded, used by save to tell a rename from an ordinary update;
     * it stays null for new and bulk edits.
     */
    private Grouplet originalGrouplet;

    public GroupletForm(ConsoleController controller, Set<Grouplet> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initFields() {
        // The Gson JSON round trip builds a separate object, so binder writes onto the edited item
        // leave this snapshot holding the old id.
        if (!newItemFlag && !isBulk) {
            Gson gson = new Gson();
            originalGrouplet = gson.fromJson(gson.toJson(itemSet.iterator().next(), Grouplet.class), Grouplet.class);
        }
                        
        binder = new Binder<Grouplet>(Grouplet.class);
        
        TextField groupletId = new TextField();
        groupletId.setId("groupletId");
        // In bulk mode the validator always passes, so a blank id is allowed there; a single edit
        // rejects a blank or whitespace-only id.
        binder.forField(groupletId).withValidator((value) -> !StringUtils.isBlank(value) || isBulk, controller.getMessage("%s is required.", "Grouplet Id")).bind("groupletId");
        groupletId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(groupletId, controller.getMessage("Grouplet Id")));
        
        List<Grouplet.GroupletLinkPolicy> policyList = new ArrayList<Grouplet.GroupletLinkPolicy>();
        policyList.add(Grouplet.GroupletLinkPolicy.I);
        policyList.add(Grouplet.GroupletLinkPolicy.E);
        Select<Grouplet.GroupletLinkPolicy> groupletLinkPolicy = new Select<Grouplet.GroupletLinkPolicy>();
        groupletLinkPolicy.setItems(policyList);
        groupletLinkPolicy.setItemLabelGenerator((value) -> {
            if (value == Grouplet.GroupletLinkPolicy.I) {
                return "Inclusive";
            } else if (value == Grouplet.GroupletLinkPolicy.E) {
                return "Exclusive";
            }
            return "";
        });
        groupletLinkPolicy.setId("groupletLinkPolicy");
        formatComboBox(groupletLinkPolicy);
        // As with the id, a null policy only fails validation outside bulk mode.
        binder.forField(groupletLinkPolicy).withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Link Policy")).bind("groupletLinkPolicy");
        groupletLinkPolicy.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(groupletLinkPolicy, controller.getMessage("Link Policy")));
        
        advancedFieldList = new ArrayList<>();
        
        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        // The description area is shown only in bulk mode.
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));
    }

    @Override
    protected void generateNewItem() {
        // A blank Grouplet with no defaults; save creates it on demand when saving a copy.
        newItem = new Grouplet();
    }
    
    /**
     * Returns false without writing anything when binder validation fails; otherwise it persists,
     * logs an event, notifies the listener and returns true.
     */
    @Override
    public boolean save(boolean saveAsCopy) {

        Grouplet grouplet;
        if (binder.validate().isOk()) {
            IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        if (saveAsCopy) {
                            // newItem is created lazily here, so repeated copy saves reuse the
                            // same object.
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        // On a write failure a notification is shown and the save still goes on
                        // with the bean as it stands.
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    if (saveAsCopy) {
                        grouplet = newItem;    
                    } else {
                        grouplet = itemSet.iterator().next();
                    }
                    grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    
                    // Chooses between copy, rename and plain save: for example, with the original
                    // id g1 edited to g2, renameGrouplet receives the g1 snapshot and the edited
                    // grouplet.
                    if (saveAsCopy) {
                        groupletService.saveGroupletAsCopy(grouplet);
                    } else if (originalGrouplet != null && !originalGrouplet.getGroupletId().equals(grouplet.getGroupletId())) {
                        groupletService.renameGrouplet(originalGrouplet, grouplet);
                    } else {
                        groupletService.saveGrouplet(grouplet);   
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    grouplet = newItem;
                    grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    groupletService.saveGrouplet(grouplet);
                }
                // The label follows newItemFlag alone, so a save-as-copy of an existing grouplet
                // is logged as Modified.
                addEvent(newItemFlag ? "Grouplet Created" : "Grouplet Modified", grouplet.getGroupletId());
            } else {
                // Bulk edits skip the binder and copy only the ticked fields onto each selected
                // grouplet, saving them one at a time.
                for (Grouplet selectedGrouplet : itemSet) {
                    saveFieldsToGrouplet(fieldList, selectedGrouplet);
                    saveFieldsToGrouplet(advancedFieldList, selectedGrouplet);
                    selectedGrouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    groupletService.saveGrouplet(selectedGrouplet);
                }
                addEvent("Grouplet Modified", itemSet.stream().map(Grouplet::getGroupletId).collect(Collectors.toSet()));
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
     * Copies a field's value onto the grouplet only when its checkbox exists and is ticked,
     * matching fields by component id; groupletId has no case, so a bulk edit never changes ids.
     */
    @SuppressWarnings("unchecked")
    private void saveFieldsToGrouplet(List<FormField> fields, Grouplet grouplet) {
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null &&
                checkbox.getValue() &&
                field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
                case ("groupletLinkPolicy"):
                    grouplet.setGroupletLinkPolicy((Grouplet.GroupletLinkPolicy)(field.getValue()));
                    break;
                case ("description"):
                    grouplet.setDescription((String)(field.getValue()));
                    break;
                }
            }
        }
    }

    /**
     * Deletes every grouplet in the selection, logs one event with the set of their ids, then
     * notifies the listener.
     */
    @Override
    public void delete() {
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        
        for (Grouplet grouplet : itemSet) {
            groupletService.deleteGrouplet(grouplet);
        }
        addEvent("Grouplet Deleted", itemSet.stream().map(Grouplet::getGroupletId).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    /**
     * Fixed display order keyed by the component ids set in initFields.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();

        orderedFields.add("groupletId");
        orderedFields.add("groupletLinkPolicy");
        orderedFields.add("description");

        return orderedFields;
    }

    /**
     * The grouplet id field is the form's key field.
     */
    @Override
    public String getKeyId() {
        return "groupletId";
    }

}
