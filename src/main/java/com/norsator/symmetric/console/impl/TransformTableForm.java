/*
 * Builds the edit form for transform table definitions tied to a node group link, and saves or
 * deletes them, for a single new item, a single existing item, or a bulk set of items. initFields
 * creates each input, binds it by property name through a Binder, and places it in the main or
 * advanced field list. When the console.remote.meta.data parameter is on, the source and target
 * table inputs become selects. Their items are rebuilt from routers, triggers, extract transforms
 * and the target node group's catalog metadata whenever the group link or transform point changes.
 * On save, saveTransformTable checks whether trigger routers (and, for load transforms, extract
 * transforms) feed the transform's source table, and asks for confirmation before saveModel
 * persists a transform that nothing feeds.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Form to make changes for a transform_table object
 * 
 */
public class TransformTableForm extends AbstractEditForm<TransformTableNodeGroupLink> {
    private static final long serialVersionUID = 1L;

    /**
     * Changing this select rebuilds the source table choices and the target catalog cascade,
     * through onNodeGroupLinkChanged.
     */
    Select<NodeGroupLink> nodeGroupLink;

    /**
     * The value LOAD adds extract transform targets to the source table choices, so changing it
     * also triggers a reload.
     */
    Select<TransformPoint> transformPoint;

    TextField sourceCatalogName;

    TextField sourceSchemaName;

    /**
     * Created by the first loadSourceTables call and reused after that. It is added to the form
     * only when remote metadata is on; otherwise the source table is a plain TextField with the
     * same id.
     */
    Select<QualifiedTableName> sourceTableName;

    Select<String> targetCatalogName;

    /**
     * True only while loadTargetCatalogs replaces the catalog items, so that
     * onTargetCatalogChanged ignores the value changes this causes and does not reload schemas
     * twice.
     */
    boolean settingTargetCatalogs;

    Select<String> targetSchemaName;

    /**
     * Same guard as settingTargetCatalogs, but for loadTargetSchemas and onTargetSchemaChanged.
     */
    boolean settingTargetSchemas;

    Select<String> targetTableName;

    /**
     * Source table of the single item being edited, or null for new and bulk forms.
     * getSourceTables keeps it among the choices so the bound value stays selectable.
     */
    String initialSourceTableName;

    /**
     * Target table of the single item being edited, or null for new and bulk forms.
     * getTargetTables puts it first in the list when metadata does not return it.
     */
    String initialTargetTableName;
    
    /**
     * Transform id of the single existing item as it was when the form opened. saveModel compares
     * the saved id with it to decide on a rename, and passes it to save-as-copy.
     */
    String originalId;

    /**
     * Only stores the arguments through the superclass. All field creation and binding happens in
     * initFields.
     */
    public TransformTableForm(ConsoleController controller,
            Set<TransformTableNodeGroupLink> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    /**
     * Field order here matters. The group link and transform point selects must exist before any
     * source or target table loading, because getSourceTables and the target loaders read their
     * values.
     */
    public void initFields() {
        if (!newItemFlag && !isBulk) {
            // Captured before any binding, because a later writeBean overwrites the item's
            // transform id when the user renames it.
            originalId = itemSet.iterator().next().getTransformId();
        }
        
        // Built from the bean class, so each bind(String) call resolves the named property on
        // TransformTableNodeGroupLink by reflection. A name with no matching property fails when
        // bound.
        binder = new Binder<TransformTableNodeGroupLink>(
                TransformTableNodeGroupLink.class);

        if (!isBulk && !newItemFlag) {
            // Set before the table selects are filled below, because getSourceTables and
            // getTargetTables read these values to keep the existing names listed.
            initialSourceTableName = itemSet.iterator().next().getSourceTableName();
            initialTargetTableName = itemSet.iterator().next().getTargetTableName();
        }

        TextField transformId = new TextField();
        transformId.setId("transformId");
        transformId.setClassName("input-long");
        // isTransformIdValid passes anything in bulk mode, so a bulk edit never demands an id.
        // Single items need a non-blank one.
        binder.forField(transformId)
                .withValidator((String value) -> isTransformIdValid(value), controller.getMessage("%s is required.", "Transform Id"))
                .bind("transformId");
        transformId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(transformId, controller.getMessage("Transform Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        nodeGroupLink = new Select<NodeGroupLink>();
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        binder.forField(nodeGroupLink)
                .withValidator((NodeGroupLink value) -> isNodeGroupLinkValid(value), controller.getMessage("%s is required.", "Group Link"))
                .bind("nodeGroupLink");
        // The listener reloads only once transformPoint exists. transformPoint is created after
        // this line, so no reload happens during construction until both selects are present.
        nodeGroupLink.addValueChangeListener(event -> onNodeGroupLinkChanged(event));
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        transformPoint = new Select<TransformPoint>();
        transformPoint.setItems(TransformPoint.values());
        transformPoint.setId("transformPoint");
        formatComboBox(transformPoint);
        binder.forField(transformPoint)
                .withValidator((TransformPoint value) -> isTransformPointValid(value), controller.getMessage("%s is required.", "Transform Point"))
                .bind("transformPoint");
        // Reloads the same choices as the group link listener, because switching to or from LOAD
        // changes which tables can be sources.
        transformPoint.addValueChangeListener(event -> onTransformPointChanged(event));
        transformPoint.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(transformPoint, controller.getMessage("Transform Point")));

        Select<ColumnPolicy> columnPolicy = new Select<ColumnPolicy>();
        columnPolicy.setItems(ColumnPolicy.values());
        columnPolicy.setValue(ColumnPolicy.SPECIFIED);
        columnPolicy.setId("columnPolicy");
        formatComboBox(columnPolicy);
        binder.forField(columnPolicy)
                .withValidator((ColumnPolicy value) -> isColumnPolicyValid(value), controller.getMessage("%s is required.", "Column Policy"))
                .bind("columnPolicy");
        columnPolicy.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(columnPolicy, controller.getMessage("Column Policy")));
        
        // Created fresh here. Every field added to this list from now on shows in the advanced
        // section instead of the main one.
        advancedFieldList = new ArrayList<>();
        
        sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        sourceCatalogName.setClassName("input-long");
        binder.forField(sourceCatalogName)
                .bind("sourceCatalogName");

        sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        sourceSchemaName.setClassName("input-long");
        binder.forField(sourceSchemaName)
                .bind("sourceSchemaName");
        
        // With remote metadata, the catalog and schema text fields are hidden and moved to the
        // advanced list. onSourceTableChanged fills them from the chosen source table, so they are
        // still bound and saved.
        if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            sourceCatalogName.setVisible(false);
            advancedFieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));

            sourceSchemaName.setVisible(false);
            advancedFieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));

            List<QualifiedTableName> sourceTables = getSourceTables();
            // At this point the group link and transform point usually hold no value. In that case
            // the list holds only the initial source table name, if there is one, and the select
            // stays disabled when the list is empty.
            loadSourceTables(sourceTables);
            sourceTableName.setId("sourceTableName");
            sourceTableName.addValueChangeListener(event -> onSourceTableChanged(event));
            sourceTableName.setRequiredIndicatorVisible(!isBulk);
            if (!isBulk) {
                // The validator comes before the converter, so it checks the QualifiedTableName.
                // The converter then stores its text, for example "ORDERS (c.s)" for table ORDERS
                // in catalog c and schema s. saveModel later cuts that text at the first
                // parenthesis.
                binder.forField(sourceTableName)
                        .withValidator((QualifiedTableName value) -> isSourceTableValid(value), controller.getMessage("%s is required.", "Source Table"))
                        .withConverter(new TableNameConverter())
                        .bind("sourceTableName");
                fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));
            } else {
                // In bulk mode the source table is not required, so it is bound without a
                // validator. saveFieldsToTransformTable applies it only when its checkbox is
                // ticked.
                binder.forField(sourceTableName)
                        .withConverter(new TableNameConverter())
                        .bind("sourceTableName");
                fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));
            }
            
            // loadTargetCatalogs creates targetCatalogName and, through loadTargetSchemas and
            // loadTargetTables, also the schema and table selects. That is why those two fields
            // are non-null in the lines below.
            loadTargetCatalogs(getTargetCatalogs());
            targetCatalogName.setId("targetCatalogName");
            // The empty choice is captioned "<default>". A blank catalog or schema makes
            // getTargetTables fall back to the target node group's default catalog or schema.
            targetCatalogName.setEmptySelectionAllowed(true);
            targetCatalogName.setEmptySelectionCaption("<default>");
            binder.forField(targetCatalogName)
                    .bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));
            
            targetSchemaName.setId("targetSchemaName");
            targetSchemaName.setEmptySelectionAllowed(true);
            targetSchemaName.setEmptySelectionCaption("<default>");
            binder.forField(targetSchemaName)
                    .bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));
            
            targetTableName.setId("targetTableName");
            targetTableName.setRequiredIndicatorVisible(!isBulk);
            if (!isBulk) {
                binder.forField(targetTableName)
                        .withValidator((String value) -> isTargetTableValid(value), controller.getMessage("%s is required.", "Target Table"))
                        .bind("targetTableName");
                fieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
            } else {
                binder.forField(targetTableName)
                        .bind("targetTableName");
                fieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
            }

        } else {

            // Without remote metadata, every table location is typed in plain text fields, and the
            // source catalog and schema stay in the main list.
            fieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));
            fieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));

            TextField sourceTableNameField = new TextField();
            sourceTableNameField.setId("sourceTableName");
            sourceTableNameField.setClassName("input-long");
            // The field is passed in so the validator can compare against its empty value. Only
            // exactly empty text fails, and bulk mode always passes.
            binder.forField(sourceTableNameField)
                    .withValidator(
                            (String value) -> isSourceTableNameValid(
                                    sourceTableNameField, value),
                            controller.getMessage("%s is required.", "Source Table"))
                    .bind("sourceTableName");
            sourceTableNameField.setRequiredIndicatorVisible(!isBulk);
            fieldList.add(new FormField(sourceTableNameField, controller.getMessage("Source Table")));
            
            TextField targetCatalogNameField = new TextField();
            targetCatalogNameField.setId("targetCatalogName");
            targetCatalogNameField.setClassName("input-long");
            binder.forField(targetCatalogNameField)
                    .bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogNameField, controller.getMessage("Target Catalog")));

            TextField targetSchemaNameField = new TextField();
            targetSchemaNameField.setId("targetSchemaName");
            targetSchemaNameField.setClassName("input-long");
            binder.forField(targetSchemaNameField)
                    .bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaNameField, controller.getMessage("Target Schema")));

            TextField targetTableNameField = new TextField();
            targetTableNameField.setId("targetTableName");
            targetTableNameField.setClassName("input-long");
            binder.forField(targetTableNameField)
                    .withValidator(
                            (String value) -> isTargetTableNameValid(
                                    targetTableNameField, value), controller.getMessage("%s is required.", "Target Table"))
                    .bind("targetTableName");
            targetTableNameField.setRequiredIndicatorVisible(!isBulk);
            fieldList.add(new FormField(targetTableNameField, controller.getMessage("Target Table")));
        }

        // The remaining fields go to the advanced list in both metadata modes.
        Checkbox updateFirst = new Checkbox();
        updateFirst.setId("updateFirst");
        binder.forField(updateFirst)
                .bind("updateFirst");
        advancedFieldList.add(new FormField(updateFirst, controller.getMessage("Update First")));

        // Delete actions are limited to NONE, DEL_ROW and UPDATE_COL, with DEL_ROW preselected to
        // match generateNewItem.
        List<TargetDmlAction> deleteActionList = new ArrayList<TargetDmlAction>();
        deleteActionList.add(TargetDmlAction.NONE);
        deleteActionList.add(TargetDmlAction.DEL_ROW);
        deleteActionList.add(TargetDmlAction.UPDATE_COL);
        Select<TargetDmlAction> deleteAction = new Select<TargetDmlAction>();
        deleteAction.setItems(deleteActionList);
        deleteAction.setValue(TargetDmlAction.DEL_ROW);
        deleteAction.setId("deleteAction");
        formatComboBox(deleteAction);
        binder.forField(deleteAction)
                .withValidator((TargetDmlAction value) -> isDeleteActionValid(value), controller.getMessage("%s is required.", "Delete Action"))
                .bind("deleteAction");
        deleteAction.setRequiredIndicatorVisible(!isBulk);
        // Visible only in bulk mode. For a single item the field stays bound but hidden, so a save
        // writes whatever value it holds, for example DEL_ROW on a new item.
        deleteAction.setVisible(isBulk);
        advancedFieldList.add(new FormField(deleteAction, controller.getMessage("Delete Action")));

        // Held as enum names because the model's update action is a String, as setUpdateAction in
        // generateNewItem shows.
        List<String> updateActionList = new ArrayList<String>();
        updateActionList.add(TargetDmlAction.UPD_ROW.name());
        updateActionList.add(TargetDmlAction.INS_ROW.name());
        updateActionList.add(TargetDmlAction.DEL_ROW.name());
        updateActionList.add(TargetDmlAction.NONE.name());
        Select<String> updateAction = new Select<String>();
        updateAction.setItems(updateActionList);
        updateAction.setValue(TargetDmlAction.UPD_ROW.name());
        updateAction.setId("updateAction");
        formatComboBox(updateAction);
        binder.forField(updateAction)
                .withValidator((String value) -> isUpdateActionValid(value), controller.getMessage("%s is required.", "Update Action"))
                .bind("updateAction");
        updateAction.setRequiredIndicatorVisible(!isBulk);
        // Like deleteAction, this is shown only in bulk mode, and the single-item form saves its
        // current hidden value.
        updateAction.setVisible(isBulk);
        advancedFieldList.add(new FormField(updateAction, controller.getMessage("Update Action")));

        TextField transformOrder = new TextField();
        transformOrder.setId("transformOrder");
        transformOrder.setClassName("input-long");
        // The converter runs first, so text such as "1a" fails with the integer message.
        // StringToIntegerConverter turns blank text into null, which isTransformOrderValid rejects
        // unless in bulk mode.
        binder.forField(transformOrder)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Transform Order must be an integer.")))
                .withValidator((Integer value) -> isTransformOrderValid(value), controller.getMessage("%s is required.", "Transform Order"))
                .bind("transformOrder");
        transformOrder.setRequiredIndicatorVisible(!isBulk);
        transformOrder.setVisible(isBulk);
        advancedFieldList.add(new FormField(transformOrder, controller.getMessage("Transform Order")));
    }

    /**
     * The defaults match the preselected delete and update actions, so a fresh item and the form's
     * initial choices agree.
     */
    protected void generateNewItem() {
        TransformTableNodeGroupLink transformTable = new TransformTableNodeGroupLink();
        transformTable.setDeleteAction(TargetDmlAction.DEL_ROW);
        transformTable.setUpdateAction(TargetDmlAction.UPD_ROW.name());
        newItem = transformTable;
    }

    /**
     * Returns true if the form validates and the item is saved, false if
     * validation fails.
     * 
     */
    public boolean save(boolean saveAsCopy) {
        // Validation covers every bound field. Bulk mode then skips writeBean and instead copies
        // only the fields whose checkbox is ticked into each selected item.
        if (binder.validate().isOk()) {

            if (!isBulk) {
                TransformTableNodeGroupLink transformTable;
                if (!newItemFlag) {

                    try {
                        // Save-as-copy writes into a separate new item, so the item from itemSet
                        // keeps its values. originalId is passed along later so the service knows
                        // which transform is being copied.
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
                        transformTable = newItem;
                    } else {
                        transformTable = itemSet.iterator().next();
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    transformTable = newItem;
                }

                // saveTransformTable may only open a confirmation dialog, in which case
                // saveAfterConfirm persists the item later. The event below and formSaved in this
                // method run in either case.
                saveTransformTable(transformTable, saveAsCopy);
                addEvent(newItemFlag ? "Transform Created" : "Transform Modified",
                        transformTable.getTransformId());
            } else {
                // Each item is checked and saved on its own, so a bulk save can open one
                // confirmation dialog for every item that nothing feeds.
                for (TransformTableNodeGroupLink transformTable : itemSet) {
                    saveFieldsToTransformTable(fieldList, transformTable);
                    saveFieldsToTransformTable(advancedFieldList, transformTable);
                    saveTransformTable(transformTable, saveAsCopy);
                }
                // A single event records the set of all affected transform ids, with duplicates
                // collapsed.
                addEvent("Transform Modified", itemSet.stream()
                        .map(TransformTable::getTransformId).collect(Collectors.toSet()));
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
     * Disables the form's cancel shortcut while the dialog is open. onDialogCancelled turns it
     * back on. Confirming calls saveAfterConfirm with the same item and copy flag.
     */
    public void showInvalidTransformDialog(TransformTableNodeGroupLink transformTable, boolean saveAsCopy) {
        formListener.getFormLayout().enableCancelShortcut(false);
        new ConfirmDialog(
                controller.getMessage("Confirm"),
                controller.getMessage("Are you sure you want to save the transform?  There isn't a table routing combination configured yet that will capture the data to be transformed.", "Transform"),
                controller.getMessage("Ok"),
                (ConfirmDialog.ConfirmEvent event) -> saveAfterConfirm(transformTable, saveAsCopy, event),
                controller.getMessage("Cancel"),
                (ConfirmDialog.CancelEvent event) -> onDialogCancelled(event))
                        .open();
    }

    /**
     * Compares names without regard to case and treats null and "" alike. For example, "Sales" and
     * "SALES" match, null and "" match, and null and "x" do not.
     */
    public static boolean transformEquals(String s1, String s2) {
        return (Strings.CI.equals(s1, s2) || (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)));
    }

    /**
     * A transform counts as fed at extract when a trigger router on the same group link delivers
     * its source table. If the router keeps the source catalog and schema, the trigger's source
     * catalog, schema and table must all match the transform's source. Otherwise the router's
     * target catalog and schema must match the transform's source catalog and schema. The router
     * must also either have no target table, which matches any table, or have a target table equal
     * to the transform's source table. For example, a router targeting schema S with no table
     * matches a transform sourced from S.T.
     */
    public boolean isTransformConnectedAtExtract(List<TriggerRouter> triggerRouters,
            TransformTableNodeGroupLink transformLink) {
        // go through list of trigger routers and try to find a match
        for (TriggerRouter triggerRouter : triggerRouters) {
            Router router = triggerRouter.getRouter();
            Trigger t = triggerRouter.getTrigger();
            if (router.getNodeGroupLink().equals(transformLink.getNodeGroupLink())) {
                if (router.isUseSourceCatalogSchema()) {

                    if (transformEquals(t.getSourceCatalogName(),
                            transformLink.getSourceCatalogName()) &&
                            transformEquals(t.getSourceSchemaName(),
                                    transformLink.getSourceSchemaName()) &&
                            transformEquals(t.getSourceTableName(),
                                    transformLink.getSourceTableName())) {
                        return true;
                    }

                } else {
                    if (transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) &&
                            StringUtils.isEmpty(router.getTargetTableName())) {
                        return true;
                    } else if (transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) &&
                            StringUtils.isNotEmpty(router.getTargetTableName()) &&
                            transformEquals(router.getTargetCatalogName(), transformLink.getSourceCatalogName()) &&
                            transformEquals(router.getTargetSchemaName(), transformLink.getSourceSchemaName()) &&
                            transformEquals(router.getTargetTableName(), transformLink.getSourceTableName())) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * A load transform is fed either by an extract transform whose target catalog, schema and
     * table equal its source, or directly by trigger routers, under the same matching rules used
     * at extract time.
     */
    public boolean isLoadTransformConnected(List<TriggerRouter> triggerRouters,
            TransformTableNodeGroupLink loadTransformLink,
            List<TransformTableNodeGroupLink> extractTransformsConnected) {
        for (TransformTableNodeGroupLink extractTransformLink : extractTransformsConnected) {
            if (transformEquals(extractTransformLink.getTargetCatalogName(),
                    loadTransformLink.getSourceCatalogName()) &&
                    transformEquals(extractTransformLink.getTargetSchemaName(),
                            loadTransformLink.getSourceSchemaName()) &&
                    transformEquals(extractTransformLink.getTargetTableName(),
                            loadTransformLink.getSourceTableName())) {
                return true;
            }
        }
        return isTransformConnectedAtExtract(triggerRouters, loadTransformLink);
    }

    /**
     * Dispatches on each component's id. Fields with no checkbox, or with an unticked one, are
     * skipped, so a bulk edit changes only what was ticked. Ids not listed, such as transformId,
     * never change bulk items.
     */
    private void saveFieldsToTransformTable(List<FormField> fields,
            TransformTableNodeGroupLink transformTable) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox == null || !checkbox.getValue()) {
                continue;
            }
            if (field instanceof Component) {
                // A component without an id maps to "" and matches no case.
                switch (((Component) field).getId().orElse("")) {
                case "nodeGroupLink":
                    transformTable.setNodeGroupLink((NodeGroupLink) field.getValue());
                    break;
                case "transformPoint":
                    transformTable.setTransformPoint((TransformPoint) field.getValue());
                    break;
                case "columnPolicy":
                    transformTable.setColumnPolicy((ColumnPolicy) field.getValue());
                    break;
                case "sourceCatalogName":
                    transformTable.setSourceCatalogName((String) field.getValue());
                    break;
                case "sourceSchemaName":
                    transformTable.setSourceSchemaName((String) field.getValue());
                    break;
                case "sourceTableName":
                    // This id belongs to a plain TextField without remote metadata and to a
                    // QualifiedTableName select with it, so both value types are handled here. A
                    // select with no table chosen leaves the source table unchanged.
                    if (field instanceof TextField) {
                        transformTable.setSourceTableName((String) field.getValue());
                    } else if (field.getValue() != null) {
                        transformTable.setSourceTableName(((QualifiedTableName) field.getValue()).toString());
                    }
                    break;
                case "targetCatalogName":
                    transformTable.setTargetCatalogName((String) field.getValue());
                    break;
                case "targetSchemaName":
                    transformTable.setTargetSchemaName((String) field.getValue());
                    break;
                case "targetTableName":
                    transformTable.setTargetTableName((String) field.getValue());
                    break;
                case "updateFirst":
                    transformTable.setUpdateFirst((Boolean)field.getValue());
                    break;
                case "deleteAction":
                    transformTable.setDeleteAction((TargetDmlAction) field.getValue());
                    break;
                case "updateAction":
                    transformTable.setUpdateAction((String) field.getValue());
                    break;
                case "transformOrder":
                    // The field's value is the raw text, not the converted Integer, so it is
                    // parsed here. Blank text leaves the order unchanged.
                    if (StringUtils.isNotBlank((String) field.getValue())) {
                        transformTable.setTransformOrder(Integer.parseInt((String) field.getValue()));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Extract transforms are checked against trigger routers directly. Load transforms first
     * gather every extract transform on the same group link that is itself fed, then check against
     * those and the routers. Any other transform point is saved without a check. When no check
     * passes, only the dialog opens.
     */
    protected void saveTransformTable(TransformTableNodeGroupLink transformTable, boolean saveAsCopy) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService()
                .getTriggerRouters(false);
        if (transformTable.getTransformPoint().equals(TransformPoint.EXTRACT) &&
                !isTransformConnectedAtExtract(triggerRouters, transformTable)) {
            showInvalidTransformDialog(transformTable, saveAsCopy);
        } else if (transformTable.getTransformPoint().equals(TransformPoint.LOAD)) {
            // find if any extract transform that match to
            // correct source triggers

            List<TransformTableNodeGroupLink> validExtractTransforms = new ArrayList<TransformTableNodeGroupLink>();
            if (transformTable.getTransformPoint().equals(TransformPoint.LOAD)) {
                for (TransformTableNodeGroupLink transformTableLink : controller.getSymmetricEngine().getTransformService()
                        .getTransformTables(false)) {
                    if (transformTable.getNodeGroupLink()
                            .equals(transformTableLink.getNodeGroupLink()) &&
                            transformTableLink.getTransformPoint().equals(TransformPoint.EXTRACT) &&
                            isTransformConnectedAtExtract(triggerRouters, transformTableLink)) {
                        validExtractTransforms.add(transformTableLink);
                    }
                }
            }
            if (!isLoadTransformConnected(triggerRouters, transformTable, validExtractTransforms)) {
                showInvalidTransformDialog(transformTable, saveAsCopy);
            } else {
                saveModel(transformTable, saveAsCopy);
            }
        } else {
            saveModel(transformTable, saveAsCopy);
        }
    }

    /**
     * Stamps the console user as the last updater, then picks one of three service calls: copy,
     * rename when the single item's id changed, or a plain save.
     */
    protected void saveModel(TransformTableNodeGroupLink transformTable, boolean saveAsCopy) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        
        transformTable.setLastUpdateBy(controller.getConsoleUser().getUserId());
        
        if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            // Removes the qualifier that TableNameConverter appends. For example, "ORDERS (c.s)"
            // has "(" at index 7, and substring plus trim give "ORDERS". A position of 0 or -1
            // leaves the name unchanged.
            int indexParens = transformTable.getSourceTableName().indexOf("(");
            if (indexParens > 0) {
                transformTable.setSourceTableName(transformTable.getSourceTableName().substring(0, indexParens).trim());
            }
        }
        if (saveAsCopy) {
            transformService.saveTransformTableAsCopy(originalId, transformTable);
        } else if (!isBulk && !newItemFlag && originalId != null && !originalId.equals(transformTable.getTransformId())) {
            transformService.renameTransformTable(originalId, transformTable);
        } else {
            transformService.saveTransformTable(transformTable, false);
        }
    }

    /**
     * Deletes each selected transform by id, then records one event with all the ids and notifies
     * the listener.
     */
    public void delete() {
        ITransformService transformService = controller.getSymmetricEngine()
                .getTransformService();
        for (TransformTableNodeGroupLink transformTable : itemSet) {
            transformService.deleteTransformTable(transformTable.getTransformId());
        }
        addEvent("Transform Deleted", itemSet.stream()
                .map(TransformTable::getTransformId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    /**
     * These entries have to match the setId values in initFields and the ids used in
     * saveFieldsToTransformTable, which dispatches on the same strings.
     */
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("transformId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("transformPoint");
        orderedFields.add("columnPolicy");
        orderedFields.add("sourceCatalogName");
        orderedFields.add("sourceSchemaName");
        orderedFields.add("sourceTableName");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("targetTableName");
        orderedFields.add("updateFirst");
        orderedFields.add("deleteAction");
        orderedFields.add("updateAction");
        orderedFields.add("transformOrder");
        return orderedFields;
    }

    /**
     * Returns null when remote metadata is off or when anything throws, for example when no group
     * link is selected yet. loadTargetCatalogs treats null as an empty list. Null catalog names
     * are dropped and the rest sorted in natural order.
     */
    protected List<String> getTargetCatalogs() {
        try {
            if (!controller.getSymmetricEngine().getParameterService().is(
                    "console.remote.meta.data", false)) {
                return null;
            }

            NodeGroupLink link = nodeGroupLink.getValue();
            List<String> items = new ArrayList<String>();

            List<String> catalogs = controller.getCatalogs(link.getTargetNodeGroupId());
            for (String s : catalogs) {
                if (s != null) {
                    items.add(s);
                }
            }
            items.sort(null);
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Schemas are looked up only for a chosen catalog. A null selection such as "<default>"
     * returns null, and an empty catalog string returns an empty list. Any exception also yields
     * null.
     */
    protected List<String> getTargetSchemas() {
        try {

            if (!controller.getSymmetricEngine().getParameterService().is(
                    "console.remote.meta.data", false)) {
                return null;
            }

            if (targetCatalogName != null && targetCatalogName.getValue() != null) {
                NodeGroupLink link = nodeGroupLink.getValue();
                List<String> items = new ArrayList<String>();

                String catalogValue = targetCatalogName.getValue();
                if (StringUtils.isNotEmpty(catalogValue)) {
                    List<String> schemas = controller.getSchemas(link.getTargetNodeGroupId(), catalogValue);
                    for (String s : schemas) {
                        if (s != null) {
                            items.add(s);
                        }
                    }
                }
                items.sort(null);
                return items;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blank catalog or schema selections fall back to the target node group's defaults before the
     * tables are fetched. Any exception is swallowed, so the list may stay empty, and a null
     * result from getTables ends up as a new empty list below. Names are sorted without regard to
     * case.
     */
    protected List<String> getTargetTables() {
        List<String> tables = new ArrayList<String>();

        try {
            if (controller.getSymmetricEngine().getParameterService().is(
                    "console.remote.meta.data", false) &&
                    targetCatalogName != null && targetSchemaName != null) {
                NodeGroupLink link = nodeGroupLink.getValue();

                String catalogValue = null;
                if (targetCatalogName.getValue() != null && !StringUtils.isBlank(targetCatalogName.getValue())) {
                    catalogValue = targetCatalogName.getValue();
                } else {
                    catalogValue = controller.getDefaultCatalog(link.getTargetNodeGroupId());
                }

                String schemaValue = null;
                if (targetSchemaName.getValue() != null && !StringUtils.isBlank(targetSchemaName.getValue())) {
                    schemaValue = targetSchemaName.getValue();
                } else {
                    schemaValue = controller.getDefaultSchema(link.getTargetNodeGroupId());
                }

                tables = controller.getTables(link.getTargetNodeGroupId(),
                        catalogValue, schemaValue);
                tables.removeIf(table -> table == null);
                tables.sort(String.CASE_INSENSITIVE_ORDER);
            }

        } catch (Exception e) {
        }

        if (tables == null) {
            tables = new ArrayList<String>();
        }

        // Keep the initial target table name in the list so that an existing
        // value is not cleared out when the combo box items are set.
        if (initialTargetTableName != null && !tables.contains(initialTargetTableName)) {
            tables.add(0, initialTargetTableName);
        }

        return tables;
    }

    /**
     * Rebuilds the catalog items, then cascades to schemas and tables before setting the catalog
     * value. A still-listed current value is saved first, because replacing the items can clear
     * the selection. Setting it again at the end fires onTargetCatalogChanged when the value
     * changes, which reloads the schemas for that catalog.
     */
    protected void loadTargetCatalogs(List<String> catalogs) {

        if (catalogs == null) {
            catalogs = new ArrayList<String>();
        }

        String value = null;
        if (targetCatalogName == null) {
            // First call only: creates the select and registers its listener. Later calls reuse
            // it.
            targetCatalogName = new Select<String>();
            targetCatalogName.setItems(catalogs);
            formatComboBox(targetCatalogName);
            targetCatalogName.setClassName("input-long");
            targetCatalogName.addValueChangeListener(event -> onTargetCatalogChanged(event));
        } else {
            if (catalogs.contains(targetCatalogName.getValue())) {
                value = targetCatalogName.getValue();
            }
            settingTargetCatalogs = true;
            targetCatalogName.setItems(catalogs);
            settingTargetCatalogs = false;
        }

        loadTargetSchemas(getTargetSchemas());
        targetCatalogName.setValue(value);
    }

    /**
     * Works like loadTargetCatalogs one level down. A still-listed schema survives the item reset,
     * tables are reloaded, and restoring the schema can trigger onTargetSchemaChanged for another
     * table reload.
     */
    protected void loadTargetSchemas(List<String> schemas) {

        if (schemas == null) {
            schemas = new ArrayList<String>();
        }

        String value = null;
        if (targetSchemaName == null) {
            targetSchemaName = new Select<String>();
            targetSchemaName.setItems(schemas);
            formatComboBox(targetSchemaName);
            targetSchemaName.setClassName("input-long");
            targetSchemaName.addValueChangeListener(event -> onTargetSchemaChanged(event));
        } else {
            if (schemas.contains(targetSchemaName.getValue())) {
                value = targetSchemaName.getValue();
            }
            settingTargetSchemas = true;
            targetSchemaName.setItems(schemas);
            settingTargetSchemas = false;
        }

        loadTargetTables(getTargetTables());
        targetSchemaName.setValue(value);
    }

    /**
     * End of the cascade, so no guard flag is needed. A previously chosen table is kept only if
     * the new list still contains it; otherwise the selection becomes null.
     */
    protected void loadTargetTables(List<String> tables) {

        if (tables == null) {
            tables = new ArrayList<String>();
        }

        String value = null;
        if (targetTableName == null) {
            targetTableName = new Select<String>();
            targetTableName.setItems(tables);
            formatComboBox(targetTableName);
            targetTableName.setClassName("input-long");
        } else {
            if (tables.contains(targetTableName.getValue())) {
                value = targetTableName.getValue();
            }
            targetTableName.setItems(tables);
        }

        targetTableName.setValue(value);
    }

    /**
     * Treats null like an empty list. The select is disabled whenever there is nothing to choose,
     * and it is enabled again by a later load that finds tables.
     */
    protected void loadSourceTables(List<QualifiedTableName> tables) {
        boolean tablesEmpty = tables == null || tables.size() == 0;
        if (tablesEmpty) {
            tables = new ArrayList<QualifiedTableName>();
        }

        if (sourceTableName == null) {
            sourceTableName = new Select<QualifiedTableName>();
            sourceTableName.setItems(tables);
            formatComboBox(sourceTableName);
            sourceTableName.setClassName("input-long");
        } else {
            sourceTableName.setItems(tables);
        }
        sourceTableName.setEnabled(!tablesEmpty);
    }

    /**
     * Collects candidate source tables for the selected group link into a set, which drops
     * duplicates by rendered text. Routers that keep the source catalog and schema contribute each
     * trigger's own location. Other routers pair their target catalog and schema with each
     * trigger's table name. LOAD also adds extract transform targets. The result is sorted by bare
     * table name without regard to case.
     */
    public List<QualifiedTableName> getSourceTables() {

        Set<QualifiedTableName> tables = new HashSet<QualifiedTableName>();
        NodeGroupLink groupLink = nodeGroupLink.getValue();
        if (groupLink != null) {
            Map<String, List<Trigger>> triggerByRouterMap = getTriggerByRouterMap(
                    groupLink.getSourceNodeGroupId());
            if (transformPoint.getValue() != null) {

                if (transformPoint.getValue().equals(TransformPoint.LOAD)) {
                    addSourceTablesBasedOnExtractTransform(tables);
                }

                for (Router router : controller.getSymmetricEngine().getTriggerRouterService()
                        .getRouters()) {
                    if (router.getNodeGroupLink().equals(groupLink)) {
                        if (router.isUseSourceCatalogSchema()) {
                            List<Trigger> triggers = triggerByRouterMap
                                    .get(router.getRouterId());
                            if (triggers != null) {
                                for (Trigger t : triggers) {
                                    QualifiedTableName item = new QualifiedTableName();
                                    String catalog = t.getSourceCatalogName();
                                    String schema = t.getSourceSchemaName();
                                    item.setTable(t.getSourceTableName());
                                    item.setCatalog(catalog);
                                    item.setSchema(schema);
                                    tables.add(item);
                                }
                            }
                        } else {
                            String catalog = router.getTargetCatalogName();
                            String schema = router.getTargetSchemaName();
                            List<Trigger> triggers = triggerByRouterMap
                                    .get(router.getRouterId());
                            if (triggers != null) {
                                for (Trigger t : triggers) {
                                    QualifiedTableName item = new QualifiedTableName();
                                    item.setTable(t.getSourceTableName());
                                    item.setCatalog(catalog);
                                    item.setSchema(schema);
                                    tables.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Keep the initial source table name in the list so that an existing
        // value is not cleared out when the combo box items are set.
        if (initialSourceTableName != null && tables.stream().noneMatch(t -> initialSourceTableName.equals(t.getTable()))) {
            tables.add(new QualifiedTableName(null, null, initialSourceTableName));
        }

        List<QualifiedTableName> tableList = new ArrayList<>(tables);
        tableList.sort(null);
        return tableList;
    }

    /**
     * A load transform on a group link can read whatever an extract transform on the same link
     * produced, so each such extract's target catalog, schema and table becomes a candidate
     * source.
     */
    public void addSourceTablesBasedOnExtractTransform(Set<QualifiedTableName> tables) {
        NodeGroupLink groupLink = nodeGroupLink.getValue();
        List<TransformTableNodeGroupLink> transforms = controller.getSymmetricEngine()
                .getTransformService().getTransformTables(false);
        for (TransformTableNodeGroupLink transform : transforms) {
            if (transform.getTransformPoint().equals(TransformPoint.EXTRACT) &&
                    transform.getNodeGroupLink().equals(groupLink)) {
                tables.add(new QualifiedTableName(transform.getTargetCatalogName(),
                        transform.getTargetSchemaName(), transform.getTargetTableName()));
            }
        }
    }

    /**
     * Groups the triggers of every trigger router for the node group under their router id.
     * getSourceTables then looks up each router's triggers here, and a router with none gives
     * null.
     */
    public Map<String, List<Trigger>> getTriggerByRouterMap(String nodeGroupId) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                .getTriggerRouterService().getAllTriggerRoutersForCurrentNode(nodeGroupId);
        Map<String, List<Trigger>> result = new HashMap<String, List<Trigger>>();
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (result.get(triggerRouter.getRouter().getRouterId()) == null) {
                result.put(triggerRouter.getRouterId(), new ArrayList<Trigger>());
            }
            result.get(triggerRouter.getRouterId()).add(triggerRouter.getTrigger());
        }
        return result;
    }

    /**
     * Names the property the base form treats as the item's key.
     */
    public String getKeyId() {
        return "transformId";
    }


    public String getHelpSectionName() {
        return "_transforms";
    }

    /**
     * Converts between the source table select and the model's String. Going to the model, a value
     * becomes its rendered text. Going back, the whole string becomes the table part with no
     * catalog or schema. Because equality compares rendered text, "ORDERS (c.s)" read back still
     * equals the listed item for ORDERS in c.s.
     */
    public class TableNameConverter implements Converter<QualifiedTableName, String> {

        private static final long serialVersionUID = 1L;

        @Override
        public Result<String> convertToModel(QualifiedTableName value, ValueContext context) {
            return Result.ok(value == null ? null : value.toString());
        }

        @Override
        public QualifiedTableName convertToPresentation(String value, ValueContext context) {
            return value == null ? null : new QualifiedTableName(null, null, value);
        }

    }

    /**
     * Table choice for the source select, rendered as table plus an optional parenthesised
     * location: "ORDERS (c.s)", "ORDERS (c.)" with only a catalog, "ORDERS (s)" with only a
     * schema, and plain "ORDERS" with neither. Equality and hashing use that text, while ordering
     * uses only the table.
     */
    public class QualifiedTableName implements Serializable, Comparable<QualifiedTableName> {

        private static final long serialVersionUID = 1L;

        private String catalog;

        private String schema;

        private String table;

        public QualifiedTableName() {
        }

        public QualifiedTableName(String catalog, String schema, String table) {
            this.table = table;
            this.catalog = catalog;
            this.schema = schema;
        }

        public String toString() {
            // A null table renders as "", so an item with only schema s prints " (s)".
            StringBuilder sb = new StringBuilder(table == null ? "" : table);
            boolean parenAppended = false;

            if (StringUtils.isNotEmpty(catalog)) {
                sb.append(" (").append(catalog).append(".");
                parenAppended = true;
            }

            if (StringUtils.isNotEmpty(schema)) {
                if (!parenAppended) {
                    sb.append(" (");
                    parenAppended = true;
                }
                sb.append(schema);
            }

            if (parenAppended) {
                sb.append(")");
            }

            return sb.toString();
        }

        public String getCatalog() {
            return catalog;
        }

        public void setCatalog(String catalog) {
            this.catalog = catalog;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        /**
         * Any object whose toString gives the same text counts as equal, so two items with the
         * same table, catalog and schema are equal and collapse in a HashSet.
         */
        public boolean equals(Object obj) {
            return obj == null ? false : this.toString().equals(obj.toString());
        }

        public int hashCode() {
            return this.toString().hashCode();
        }

        @Override
        public int compareTo(QualifiedTableName item) {
            return String.CASE_INSENSITIVE_ORDER.compare(table, item.table);
        }

    }

    /**
     * Reloads tables when the user picks a schema. This is skipped while loadTargetSchemas is
     * replacing the items.
     */
    private void onTargetSchemaChanged(AbstractField.ComponentValueChangeEvent event) {
        if (!settingTargetSchemas) {
            this.loadTargetTables(this.getTargetTables());
        }
    }

    /**
     * Reloads schemas, and through them tables, when the user picks a catalog. This is skipped
     * while loadTargetCatalogs is replacing the items.
     */
    private void onTargetCatalogChanged(AbstractField.ComponentValueChangeEvent event) {
        if (!settingTargetCatalogs) {
            this.loadTargetSchemas(this.getTargetSchemas());
        }
    }

    /**
     * Turns the cancel shortcut back on after the user backs out of the confirmation.
     */
    private void onDialogCancelled(ConfirmDialog.CancelEvent e) {
        formListener.getFormLayout().enableCancelShortcut(true);
    }

    /**
     * Persists the item the user confirmed without repeating the connection check, then notifies
     * the listener.
     */
    private void saveAfterConfirm(TransformTableNodeGroupLink transformTable, boolean saveAsCopy, ConfirmDialog.ConfirmEvent e) {
        saveModel(transformTable, saveAsCopy);
        if (formListener != null) {
            formListener.formSaved();
        }
    }

    /**
     * Bulk mode accepts null because an unticked field is never applied.
     */
    private boolean isTransformOrderValid(Integer value) {
        return value != null || isBulk;
    }

    /**
     * Same rule as the other bulk-optional fields: any value passes in bulk mode, otherwise null
     * fails.
     */
    private boolean isUpdateActionValid(String value) {
        return value != null || isBulk;
    }

    /**
     * Null fails only outside bulk mode.
     */
    private boolean isDeleteActionValid(TargetDmlAction value) {
        return value != null || isBulk;
    }

    /**
     * A TextField's empty value is "", so only exactly empty text fails; whitespace passes. Bulk
     * mode always passes.
     */
    private boolean isTargetTableNameValid(TextField targetTableNameField, String value) {
        return !value.equals(targetTableNameField.getEmptyValue()) || isBulk;
    }

    /**
     * Same rule as the target table text field: exactly empty text fails unless in bulk mode.
     */
    private boolean isSourceTableNameValid(TextField sourceTableNameField, String value) {
        return !value.equals(sourceTableNameField.getEmptyValue()) || isBulk;
    }

    /**
     * Attached only outside bulk mode, so it has no bulk exception. A null selection fails.
     */
    private boolean isTargetTableValid(String value) {
        return value != null && !value.equals(targetTableName.getEmptyValue());
    }

    /**
     * Attached only outside bulk mode. Rejects a missing choice.
     */
    private boolean isSourceTableValid(QualifiedTableName value) {
        return value != null && !value.equals(sourceTableName.getEmptyValue());
    }

    /**
     * Copies the chosen table's catalog and schema into the hidden bound text fields, so they are
     * saved with the item. Empty parts leave the previous text in place. For example, choosing
     * ORDERS in schema s sets only the schema field.
     */
    private void onSourceTableChanged(AbstractField.ComponentValueChangeEvent event) {
        QualifiedTableName item = sourceTableName.getValue();
        if (item != null && StringUtils.isNotEmpty(item.getCatalog())) {
            sourceCatalogName.setValue(item.getCatalog());
        }
        if (item != null && StringUtils.isNotEmpty(item.getSchema())) {
            sourceSchemaName.setValue(item.getSchema());
        }
    }

    /**
     * Null fails unless in bulk mode.
     */
    private boolean isColumnPolicyValid(ColumnPolicy value) {
        return value != null || isBulk;
    }

    /**
     * Rebuilds source table choices and the target catalog cascade, because LOAD and other points
     * draw sources differently.
     */
    private void onTransformPointChanged(AbstractField.ComponentValueChangeEvent event) {
        if (nodeGroupLink != null) {
            loadSourceTables(getSourceTables());
            loadTargetCatalogs(getTargetCatalogs());
        }
    }

    /**
     * Null fails unless in bulk mode.
     */
    private boolean isTransformPointValid(TransformPoint value) {
        return value != null || isBulk;
    }

    /**
     * The guard skips events fired before transformPoint is created, since getSourceTables reads
     * it.
     */
    private void onNodeGroupLinkChanged(AbstractField.ComponentValueChangeEvent event) {
        if (transformPoint != null) {
            loadSourceTables(getSourceTables());
            loadTargetCatalogs(getTargetCatalogs());
        }
    }

    /**
     * Null fails unless in bulk mode.
     */
    private boolean isNodeGroupLinkValid(NodeGroupLink value) {
        return value != null || isBulk;
    }

    /**
     * Unlike the table text fields, whitespace-only ids fail here, because isBlank is used. Bulk
     * mode accepts anything.
     */
    private boolean isTransformIdValid(String value) {
        return !StringUtils.isBlank(value) || isBulk;
    }
}
