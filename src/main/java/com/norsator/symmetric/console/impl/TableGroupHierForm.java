/*
 * Builds and runs the edit form for table group hierarchy entries, covering create, edit,
 * save-as-copy, bulk edit and delete. initFields must run first, because it creates the binder,
 * fills fieldList, loads tableGroupMap and sets up the parentId and relationType selects that
 * later methods use. Choosing a table group triggers tableGroupIdChanged, which reloads the parent
 * choices and sets requireRelationType, and the relation type validator reads that flag. save
 * validates through the binder and then either writes the bound bean for a single item or copies
 * only the ticked fields onto every selected item in bulk mode.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class TableGroupHierForm extends AbstractEditForm<TableGroupHier> {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by table group id and filled once in initFields, so tableGroupIdChanged can read a
     * group's writer type without calling the service again.
     */
    private Map<String, TableGroup> tableGroupMap;
    private Select<String> parentId;
    private Select<TableGroupHier.RelationType> relationType;
    /**
     * Id of the single existing item as it was when the form opened, captured before any writeBean
     * changes it; it stays null for new and bulk forms.
     */
    private String originalId;
    /**
     * Written by tableGroupIdChanged and read by the relation type validator only when validation
     * runs, so the rule follows the group selected at save time.
     */
    private boolean requireRelationType;

    public TableGroupHierForm(ConsoleController controller, Set<TableGroupHier> itemSet, boolean newItemFlag, boolean isDelete) {
        super(controller, itemSet, newItemFlag, isDelete);
    }

    @Override
    public void initFields() {
        // Only a single existing item has one stable id to remember for rename and copy.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getId();
        }

        binder = new Binder<>(TableGroupHier.class);

        TextField id = new TextField();
        id.setId("id");
        // In bulk mode the isBulk term makes the check always pass, because a blank field there
        // means the value is left unchanged rather than missing.
        binder.forField(id).withValidator((SerializablePredicate<String>) value -> StringUtils.isNotBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Table Group Hierarchy Id")).bind("id");
        id.setRequiredIndicatorVisible(!isBulk);

        fieldList.add(new FormField(id, controller.getMessage("Table Group Hierarchy Id")));

        ITableGroupService tableGroupService = controller.getTableGroupService();
        List<TableGroup> tableGroupList = tableGroupService.getTableGroups(true);
        List<String> tableGroupIdList = new ArrayList<>();
        tableGroupMap = new HashMap<>();
        for (TableGroup group : tableGroupList) {
            tableGroupIdList.add(group.getId());
            tableGroupMap.put(group.getId(), group);
        }
        // Case-insensitive order lists "alpha", "Beta", "gamma" instead of putting every
        // upper-case id first.
        tableGroupIdList.sort(String.CASE_INSENSITIVE_ORDER);
        Select<String> tableGroupId = new Select<>();
        tableGroupId.setItems(tableGroupIdList);
        tableGroupId.setId("tableGroupId");
        // The listener is attached to the field itself, so a value set by the binder when it loads
        // an existing bean also refreshes the parent choices and the relation type rule.
        tableGroupId.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent
                <Select<String>, String>>) event -> tableGroupIdChanged(event.getValue()));
        binder.forField(tableGroupId)
                .withValidator((SerializablePredicate<String>) value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Table Group Id"))
                .bind("tableGroupId");
        tableGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(tableGroupId, controller.getMessage("Table Group Id")));

        TextField sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        binder.forField(sourceCatalogName).bind("sourceCatalogName");
        fieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));

        TextField sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        binder.forField(sourceSchemaName).bind("sourceSchemaName");
        fieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));

        TextField sourceTableName = new TextField();
        sourceTableName.setId("sourceTableName");
        binder.forField(sourceTableName)
                .withValidator((SerializablePredicate<String>) value -> !value.equals(sourceTableName.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Source Table"))
                .bind("sourceTableName");
        sourceTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));

        parentId = new Select<>();
        parentId.setId("parentId");
        // Empty selection lets an entry have no parent; the select has no items until
        // tableGroupIdChanged fills it.
        parentId.setEmptySelectionAllowed(true);
        binder.forField(parentId).bind("parentId");
        fieldList.add(new FormField(parentId, controller.getMessage("Parent Id")));

        relationType = new Select<>();
        relationType.setItems(TableGroupHier.RelationType.values());
        relationType.setId("relationType");
        relationType.setEmptySelectionAllowed(true);
        // Fails only when no type is chosen while the selected group requires one.
        binder.forField(relationType)
                .withValidator((SerializablePredicate<TableGroupHier.RelationType>) value ->
                        value != null || !requireRelationType,
                        controller.getMessage("Relation Type is required when the table group has a non-default writer type."))
                .bind("relationType");
        fieldList.add(new FormField(relationType, controller.getMessage("Relation Type")));

        TextField primaryColumnNames = new TextField();
        primaryColumnNames.setId("primaryColumnNames");
        binder.forField(primaryColumnNames)
                .withValidator((SerializablePredicate<String>) value -> !value.equals(primaryColumnNames.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Primary Column Names"))
                .bind("primaryColumnNames");
        primaryColumnNames.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(primaryColumnNames, controller.getMessage("Primary Column Names")));

        TextField localColumnNames = new TextField();
        localColumnNames.setId("localColumnNames");
        binder.forField(localColumnNames).bind("localColumnNames");
        fieldList.add(new FormField(localColumnNames, controller.getMessage("Local Column Names")));

        TextField parentColumnNames = new TextField();
        parentColumnNames.setId("parentColumnNames");
        binder.forField(parentColumnNames).bind("parentColumnNames");
        fieldList.add(new FormField(parentColumnNames, controller.getMessage("Parent Column Names")));
    }

    @Override
    protected void generateNewItem() {
        newItem = new TableGroupHier();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written or saved unless every bound validator passes; on failure the method
        // returns false and the listener is not called.
        if (binder.validate().isOk()) {
            ITableGroupService tableGroupService = controller.getTableGroupService();
            TableGroupHier hier;
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        // Save-as-copy writes into newItem, created here only when needed, so the
                        // edited item in itemSet keeps its loaded values.
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        // After the notification the method goes on to save hier with whatever
                        // values it holds.
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    if (saveAsCopy) {
                        hier = newItem;
                    } else {
                        hier = itemSet.iterator().next();
                    }
                    hier.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    // Copy is checked first, then rename: with originalId "A" and a new id "B",
                    // renameTableGroupHier("A", hier) runs, while an unchanged id falls through to
                    // a plain save.
                    if (saveAsCopy) {
                        tableGroupService.saveTableGroupHierAsCopy(originalId, hier);
                    } else if (originalId != null && !originalId.equals(hier.getId())) {
                        tableGroupService.renameTableGroupHier(originalId, hier);
                    } else {
                        tableGroupService.saveTableGroupHier(hier);
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    hier = newItem;
                    hier.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    // Only a newly created entry gets createBy; edits and copies update
                    // lastUpdateBy alone.
                    hier.setCreateBy(controller.getConsoleUser().getUserId());

                    tableGroupService.saveTableGroupHier(hier);
                }

                // The label follows newItemFlag, so a copy made from an existing item is logged as
                // "Table Group Hier Modified".
                addEvent(newItemFlag ? "Table Group Hier Created" : "Table Group Hier Modified", hier.getId());
            } else {
                // Each selected item receives only the fields whose checkbox is ticked, then its
                // own service save call.
                for (TableGroupHier tghToSave : itemSet) {
                    saveFieldsToTableGroupHier(tghToSave);
                    tghToSave.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    tableGroupService.saveTableGroupHier(tghToSave);
                }

                // One event records the ids of every item touched by the bulk save.
                addEvent("Table Group Hier Modified", itemSet.stream().map(TableGroupHier::getId).collect(Collectors.toSet()));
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
     * Matches each ticked field to a setter by its component id; the id field has no case, so bulk
     * edits never change ids, and a field without an id maps to "" and matches no case.
     */
    protected void saveFieldsToTableGroupHier(TableGroupHier hier) {
        for (FormField formField : fieldList) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();

            // The checkbox is the bulk-mode marker that this field should be applied; unticked
            // fields keep each item's current value.
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
                    case "tableGroupId":
                        hier.setTableGroupId((String) field.getValue());
                        break;
                    case "sourceCatalogName":
                        hier.setSourceCatalogName((String) field.getValue());
                        break;
                    case "sourceSchemaName":
                        hier.setSourceSchemaName((String) field.getValue());
                        break;
                    case "sourceTableName":
                        hier.setSourceTableName((String) field.getValue());
                        break;
                    case "parentId":
                        hier.setParentId((String) field.getValue());
                        break;
                    case "relationType":
                        // The cast holds because the field with this id is the relationType select
                        // bound to the enum.
                        hier.setRelationType((TableGroupHier.RelationType) field.getValue());
                        break;
                    case "primaryColumnNames":
                        hier.setPrimaryColumnNames((String) field.getValue());
                        break;
                    case "localColumnNames":
                        hier.setLocalColumnNames((String) field.getValue());
                        break;
                    case "parentColumnNames":
                        hier.setParentColumnNames((String) field.getValue());
                        break;
                }
            }
        }
    }

    @Override
    public void delete() {
        // Entries are deleted one id at a time, and the event and listener run only after the loop
        // ends.
        for (TableGroupHier hierToDelete : itemSet) {
            controller.getTableGroupService().deleteTableGroupHier(hierToDelete.getId());
        }

        addEvent("Table Group Hier Deleted", itemSet.stream().map(TableGroupHier::getId).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    // Refreshes the parent choices and whether a relation type is required for the selected table group
    private void tableGroupIdChanged(String id) {
        // With no group selected the list stays empty, which leaves the parent select with no
        // choices.
        List<String> hierIdList = new ArrayList<>();
        if (id != null) {
            List<TableGroupHier> hierList = controller.getTableGroupService().getTableGroupHiersByTableGroupId(id, false);
            for (TableGroupHier hier : hierList) {
                hierIdList.add(hier.getId());
            }
            hierIdList.sort(String.CASE_INSENSITIVE_ORDER);
        }

        // The current parent is kept only if it still exists under the new group: with parent "H1"
        // and a switch to a group holding "H2" and "H3", the selection is cleared before the new
        // items are set.
        if (!hierIdList.contains(parentId.getValue())) {
            parentId.clear();
        }
        parentId.setItems(hierIdList);

        TableGroup group = tableGroupMap.get(id);
        // A null id or an unknown group gives a null lookup and so no requirement; the type is
        // required only for a group whose writer type is set and is not DEFAULT.
        requireRelationType = group != null && group.getWriterType() != null &&
                !group.getWriterType().equals(TableGroup.WriterType.DEFAULT);
        relationType.setRequiredIndicatorVisible(requireRelationType);
        // Blocking the empty choice while the type is required keeps the select in line with the
        // validator.
        relationType.setEmptySelectionAllowed(!requireRelationType);
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();

        orderedFields.add("id");
        orderedFields.add("tableGroupId");
        orderedFields.add("sourceCatalogName");
        orderedFields.add("sourceSchemaName");
        orderedFields.add("sourceTableName");
        orderedFields.add("parentId");
        orderedFields.add("relationType");
        orderedFields.add("primaryColumnNames");
        orderedFields.add("localColumnNames");
        orderedFields.add("parentColumnNames");

        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Names the same component id as the hierarchy id field.
        return "id";
    }

    @Override
    public String getHelpSectionName() {
        return "_table_group_hiers";
    }

}
