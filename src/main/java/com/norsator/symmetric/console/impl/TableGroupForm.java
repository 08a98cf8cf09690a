/*
 * An edit form for table groups that binds an id, a node group link, a description and a writer
 * type to a TableGroup. In single-item mode, save writes the binder into either the edited item or
 * a fresh copy. It then calls saveTableGroupAsCopy, renameTableGroup or saveTableGroup, depending
 * on the copy flag and whether the id changed since the form opened. In bulk mode, validators
 * always pass and only fields whose checkbox is ticked are copied onto each selected group before
 * it is saved. originalId, captured in initFields, connects the two steps: it is the source of a
 * copy and the old name in a rename.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroup.WriterType;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class TableGroupForm extends AbstractEditForm<TableGroup> {
    private static final long serialVersionUID = 1L;

    /**
     * The id the edited group had when the form opened; it stays null for new items and in bulk
     * mode.
     */
    private String originalId;

    public TableGroupForm(ConsoleController controller, Set<TableGroup> itemSet, boolean newItemFlag,
            boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {

        if (!newItemFlag && !isBulk) {
            // Captured before the binder is built, because writeBean later overwrites the item's
            // id with whatever the user typed.
            originalId = itemSet.iterator().next().getId();
        }

        binder = new Binder<>(TableGroup.class);

        TextField id = new TextField();
        id.setId("id");
        binder.forField(id)
           .withValidator(value -> !StringUtils.isBlank(value) || isBulk,
               controller.getMessage("%s is required.", "Table Group Id"))
           .bind("id");
        id.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(id, controller.getMessage("Table Group Id")));

        List<String> nodeGroupIds = new ArrayList<>();
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            nodeGroupIds.add(nodeGroup.getNodeGroupId());
        }
        Select<NodeGroupLink> nodeGroupLink = new Select<>();
        nodeGroupLink.setItems(controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        binder.forField(nodeGroupLink)
           .withValidator(value -> value != null || isBulk,
               controller.getMessage("%s is required.", "Group Link"))
           .bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        advancedFieldList = new ArrayList<>();
        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        // The description is bound even while hidden, so writeBean still copies its value in
        // single-item saves.
        binder.forField(description).bind("description");
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));

        Select<WriterType> writerType = new Select<>();
        writerType.setItems(WriterType.values());
        writerType.setId("writerType");
        // Empty selection is allowed, so the generator is also called with null and must return ""
        // for that entry.
        writerType.setEmptySelectionAllowed(true);
        // The intersection cast makes the lambda Serializable like the form. capitalizeFully
        // splits only on whitespace, so a constant named ABC_DEF is shown as "Abc_def".
        writerType.setItemLabelGenerator((ItemLabelGenerator<WriterType> & Serializable) type -> {
            return type != null ? WordUtils.capitalizeFully(type.toString()) : "";
        });
        binder.forField(writerType).bind("writerType");
        fieldList.add(new FormField(writerType, controller.getMessage("Writer Type")));
    }

    @Override
    protected void generateNewItem() {
        newItem = new TableGroup();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // A failed validation returns false before any service call is made.
        if (binder.validate().isOk()) {
            ITableGroupService tableGroupService = controller.getTableGroupService();

            if (!isBulk) {
                TableGroup group;
                if (!newItemFlag) {
                    try {
                        // A copy is written into newItem, created on demand, so the original item
                        // in itemSet keeps its values.
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    if (saveAsCopy) {
                        group = newItem;
                    } else {
                        group = itemSet.iterator().next();
                    }
                    group.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    // For example, if the form opened on "g1" and the id was changed to "g2", this
                    // calls renameTableGroup("g1", group). If the id is still "g1", saveTableGroup
                    // is called instead. A copy always goes through saveTableGroupAsCopy with "g1"
                    // as the source.
                    if (saveAsCopy) {
                        tableGroupService.saveTableGroupAsCopy(originalId, group);
                    } else if (originalId != null && !originalId.equals(group.getId())) {
                        tableGroupService.renameTableGroup(originalId, group);
                    } else {
                        tableGroupService.saveTableGroup(group);
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    group = newItem;
                    group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    // Only a new group gets createBy; edits, renames and copies set lastUpdateBy
                    // alone.
                    group.setCreateBy(controller.getConsoleUser().getUserId());
                    tableGroupService.saveTableGroup(group);
                }

                // newItemFlag is false for copies, so a saved copy is logged as "Table Group
                // Modified" under its new id.
                addEvent(newItemFlag ? "Table Group Created" : "Table Group Modified", group.getId());
            } else {
                for (TableGroup group : itemSet) {
                    // Both the main and the advanced lists are checked, so the hidden description
                    // can still be applied in bulk mode.
                    saveFieldsToTableGroup(fieldList, group);
                    saveFieldsToTableGroup(advancedFieldList, group);
                    group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    tableGroupService.saveTableGroup(group);
                }

                addEvent("Table Group Modified", itemSet.stream().map(TableGroup::getId).collect(Collectors.toSet()));
            }

            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    // Bulk edit: only fields whose checkbox is ticked are copied to the group
    private void saveFieldsToTableGroup(List<AbstractEditForm<TableGroup>.FormField> fields, TableGroup group) {
        for (AbstractEditForm<TableGroup>.FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // Fields without a checkbox, unticked fields and fields that are not Components are
            // skipped, leaving the group's current value.
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                // A missing id becomes "", which matches no case, so the field is ignored.
                switch (((Component) field).getId().orElse("")) {
                    case "nodeGroupLink":
                        group.setNodeGroupLink((NodeGroupLink) field.getValue());
                        break;
                    case "description":
                        group.setDescription((String) field.getValue());
                        break;
                    case "writerType":
                        group.setWriterType((WriterType) field.getValue());
                        break;
                }
            }
        }
    }

    @Override
    public void delete() {
        // Each group is deleted by id through the service, one call per group, before a single
        // event lists all deleted ids.
        for (TableGroup group : itemSet) {
            controller.getTableGroupService().deleteTableGroup(group.getId());
        }

        addEvent("Table Group Deleted", itemSet.stream().map(TableGroup::getId).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // The order must use the same ids passed to setId in initFields.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("id");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("description");
        orderedFields.add("writerType");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The table group id field serves as this form's key field.
        return "id";
    }

    @Override
    public String getHelpSectionName() {
        // The help section name for this form is "_table_groups".
        return "_table_groups";
    }
}
