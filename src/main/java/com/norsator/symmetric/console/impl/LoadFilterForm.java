/*
 * Provides the console's Vaadin edit form for load filter records tied to node group links. It
 * handles a single new item, a single existing item, or a bulk selection. initFields builds the
 * inputs, binds them through a Binder and splits them into a main list and an advanced list. save
 * first validates the binder. It then either writes the bound values into one bean or copies only
 * the ticked fields onto every selected item, persists through the load filter service, records an
 * event and notifies the optional listener. delete removes each selected item by its filter id.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class LoadFilterForm extends AbstractEditForm<LoadFilterNodeGroupLink> {

    private static final long serialVersionUID = 1L;
    /**
     * Id of the item being edited, captured before any edits so save can tell whether the id was
     * changed; stays null for new items and bulk edits.
     */
    private String originalId;

    public LoadFilterForm(ConsoleController controller, Set<LoadFilterNodeGroupLink> itemSet, boolean newItemFlag,
            boolean isBulk) {
        super(controller, itemSet, newItemFlag, isBulk);
    }

    @Override
    public void initFields() {

        // Only a single existing item has an id to remember, so itemSet is expected to hold
        // exactly that item here.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getLoadFilterId();
        }

        binder = new Binder<>(LoadFilterNodeGroupLink.class);

        TextField loadFilterId = new TextField();
        loadFilterId.setId("loadFilterId");
        loadFilterId.setClassName("input-long");
        // In bulk mode every validator passes on empty input, so a bulk edit never forces values
        // for fields the user is not changing; for example a blank id is accepted when isBulk is
        // true and rejected otherwise.
        binder.forField(loadFilterId).withValidator((value) -> {
            return !StringUtils.isBlank(value) || isBulk;
        }, controller.getMessage("%s is required.", "Filter Id")).bind("loadFilterId");
        loadFilterId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterId, controller.getMessage("Filter Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        Select<NodeGroupLink> nodeGroupLink = new Select<>();
        // Items are read once when the form is built, so links added later do not appear until the
        // form is recreated.
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        binder.forField(nodeGroupLink).withValidator((value) -> {
            return value != null || isBulk;
        }, controller.getMessage("%s is required.", "Group Link")).bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));
        
        Select<LoadFilterType> loadFilterType = new Select<>();
        loadFilterType.setItems(LoadFilterType.values());
        loadFilterType.setId("loadFilterType");
        formatComboBox(loadFilterType);
        binder.forField(loadFilterType).withValidator((value) -> {
            return value != null || isBulk;
        }, controller.getMessage("%s is required.", "Type")).bind("loadFilterType");
        loadFilterType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterType, controller.getMessage("Type")));

        // Fields placed in this list are made visible only when isBulk is true, while the required
        // fields stay in fieldList.
        advancedFieldList = new ArrayList<FormField>();
        
        TextField targetCatalogName = new TextField();
        targetCatalogName.setId("targetCatalogName");
        targetCatalogName.setClassName("input-long");
        binder.forField(targetCatalogName).bind("targetCatalogName");
        targetCatalogName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));
        
        TextField targetSchemaName = new TextField();
        targetSchemaName.setId("targetSchemaName");
        targetSchemaName.setClassName("input-long");
        binder.forField(targetSchemaName).bind("targetSchemaName");
        targetSchemaName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));
        
        TextField targetTableName = new TextField();
        targetTableName.setId("targetTableName");
        targetTableName.setClassName("input-long");
        binder.forField(targetTableName).withValidator((value) -> {
            // A TextField's empty value is the empty string, so this rejects an untouched or
            // cleared table name outside bulk mode.
            return !value.equals(targetTableName.getEmptyValue()) || isBulk;
        }, controller.getMessage("%s is required.", "Target Table")).bind("targetTableName");
        targetTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
        
        Checkbox filterOnUpdate = new Checkbox();
        filterOnUpdate.setId("filterOnUpdate");
        binder.forField(filterOnUpdate).bind("filterOnUpdate");
        filterOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField(filterOnUpdate, controller.getMessage("Filter on Update")));
        
        Checkbox filterOnInsert = new Checkbox();
        filterOnInsert.setId("filterOnInsert");
        binder.forField(filterOnInsert).bind("filterOnInsert");
        filterOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField(filterOnInsert, controller.getMessage("Filter on Insert")));
        
        Checkbox filterOnDelete = new Checkbox();
        filterOnDelete.setId("filterOnDelete");
        binder.forField(filterOnDelete).bind("filterOnDelete");
        filterOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(filterOnDelete, controller.getMessage("Filter on Delete")));
        
        TextField loadFilterOrder = new TextField();
        loadFilterOrder.setId("loadFilterOrder");
        loadFilterOrder.setClassName("input-long");
        // The converter runs before the validator: text such as "abc" fails with the integer
        // message, blank text converts to null and then fails the required check unless in bulk
        // mode, and "5" is stored as 5.
        binder.forField(loadFilterOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Filter Order must be an integer."))).withValidator((value) -> {
            return value != null || isBulk;
        }, controller.getMessage("%s is required.", "Filter Order")).bind("loadFilterOrder");
        loadFilterOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterOrder, controller.getMessage("Filter Order")));
        
        Checkbox failOnError = new Checkbox();
        failOnError.setId("failOnError");
        binder.forField(failOnError).bind("failOnError");
        failOnError.setVisible(isBulk);
        advancedFieldList.add(new FormField(failOnError, controller.getMessage("Fail On Error")));
    }

    @Override
    protected void generateNewItem() {
        // Fresh bean that receives the form values when a new filter is created.
        newItem = new LoadFilterNodeGroupLink();
    }

    @Override
    public boolean save(boolean isSaveAs) {
        // Nothing is written or saved when any bound field fails validation, and the caller gets
        // false.
        if (binder.validate().isOk()) {
            ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();
            if (!isBulk) {
                LoadFilterNodeGroupLink loadFilter;

                if (!newItemFlag) {
                    try {
                        // The selected item is updated in place, so the object held in itemSet
                        // carries the edited values into the service call.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    loadFilter = itemSet.iterator().next();
                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    // Save-as takes precedence over renaming, so a changed id with isSaveAs set
                    // produces a copy under the new id instead of renaming the original.
                    if (isSaveAs) {
                        loadFilterService.saveLoadFilterAsCopy(loadFilter);
                    } else {
                        // A changed id goes through rename rather than a plain save; for example
                        // original "f1" edited to "f2" calls renameLoadFilter("f1", loadFilter).
                        if (originalId != null && !originalId.equals(loadFilter.getLoadFilterId())) {
                            loadFilterService.renameLoadFilter(originalId, loadFilter);
                        } else {
                            loadFilterService.saveLoadFilter(loadFilter);
                        }
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    loadFilter = newItem;
                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    loadFilterService.saveLoadFilter(loadFilter);
                }
                // The event label follows newItemFlag, and the logged id is the one after editing.
                addEvent(newItemFlag ? "Load Filter Created" : "Load Filter Modified", loadFilter.getLoadFilterId());
            } else {
                // Bulk edits bypass writeBean, so only fields whose bulk checkbox is ticked
                // change, and each item keeps its other values.
                for (LoadFilterNodeGroupLink loadFilter : itemSet) {
                    saveFieldsToLoadFilter(fieldList, loadFilter);
                    saveFieldsToLoadFilter(advancedFieldList, loadFilter);
                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    loadFilterService.saveLoadFilter(loadFilter);
                }
                // The event records the set of all affected filter ids.
                addEvent("Load Filter Modified", itemSet.stream().map(LoadFilter::getLoadFilterId).collect(Collectors.toSet()));
            }
            // The listener is optional; save still returns true when none is set.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }
    
    // Copies the values of fields whose bulk-edit checkbox is ticked onto the load filter
    private void saveFieldsToLoadFilter(List<FormField> fields, LoadFilterNodeGroupLink loadFilter) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                // The switch keys on the ids assigned in initFields, so those ids and these cases
                // must stay in step. A field without an id maps to "" and is ignored, and
                // loadFilterId has no case, so a bulk edit never changes filter ids.
                switch (((Component) field).getId().orElse("")) {
                case "nodeGroupLink":
                    loadFilter.setNodeGroupLink((NodeGroupLink) field.getValue());
                    break;
                case "loadFilterType":
                    loadFilter.setLoadFilterType((LoadFilterType) field.getValue());
                    break;
                case "targetCatalogName":
                    loadFilter.setTargetCatalogName((String) field.getValue());
                    break;
                case "targetSchemaName":
                    loadFilter.setTargetSchemaName((String) field.getValue());
                    break;
                case "targetTableName":
                    loadFilter.setTargetTableName((String) field.getValue());
                    break;
                case "filterOnUpdate":
                    loadFilter.setFilterOnUpdate((Boolean) field.getValue());
                    break;
                case "filterOnInsert":
                    loadFilter.setFilterOnInsert((Boolean) field.getValue());
                    break;
                case "filterOnDelete":
                    loadFilter.setFilterOnDelete((Boolean) field.getValue());
                    break;
                case "loadFilterOrder":
                    // The binder's integer converter is not used on this path, so the raw text is
                    // parsed directly here. Blank text leaves the order unchanged.
                    if (StringUtils.isNotBlank((String) field.getValue())) {
                        loadFilter.setLoadFilterOrder(Integer.parseInt((String) field.getValue()));
                    }
                    break;
                case "failOnError":
                    loadFilter.setFailOnError((Boolean) field.getValue());
                    break;
                }
            }
        }
    }

    @Override
    public void delete() {
        ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();
        // Each selected filter is removed by id alone, so items sharing an id are deleted by one
        // call.
        for (LoadFilterNodeGroupLink groupLink : itemSet) {
            loadFilterService.deleteLoadFilter(groupLink.getLoadFilterId());
        }
        // One event lists every deleted id, and the listener is told only after all deletes have
        // been issued.
        addEvent("Load Filter Deleted", itemSet.stream().map(LoadFilter::getLoadFilterId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These strings must match the ids set on the components in initFields for the form to
        // place them in this order.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("loadFilterId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("loadFilterType");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("targetTableName");
        orderedFields.add("filterOnUpdate");
        orderedFields.add("filterOnInsert");
        orderedFields.add("filterOnDelete");
        orderedFields.add("loadFilterOrder");
        orderedFields.add("failOnError");
        return orderedFields;

    }

    @Override
    public String getKeyId() {
        // Names the field that holds the record key, matching the id of the first text field.
        return "loadFilterId";
    }
    
    @Override
    public String getHelpSectionName() {
        // Section name for looking up the help content for this form.
        return "_load_filters";
    }
}
