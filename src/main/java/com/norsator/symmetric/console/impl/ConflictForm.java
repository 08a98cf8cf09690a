/*
 * Builds the console form for conflict detection and resolution settings tied to a node group
 * link, and saves or deletes them through the data loader service. initFields creates the Vaadin
 * fields and binds each to a property of ConflictNodeGroupLink through one Binder. Basic fields go
 * into fieldList and target fields into advancedFieldList. A listener on the detection type calls
 * updateResolverOptions, which narrows the resolution choices and decides whether a detection
 * expression is required; lastDetect keeps the previous detection type so stale expression text
 * can be cleared. save validates the binder first, then either writes the binder into one bean
 * (create, edit, copy or rename) or, in bulk mode, copies selected field values into every item of
 * itemSet.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Binder.Binding;
import com.vaadin.flow.data.binder.BinderValidationStatus;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.writer.Conflict.DetectConflict;
import org.norsator.symmetric.io.data.writer.Conflict.PingBack;
import org.norsator.symmetric.io.data.writer.Conflict.ResolveConflict;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ConflictForm extends AbstractEditForm<ConflictNodeGroupLink> {
    private static final long serialVersionUID = 1L;
    protected TextField detectExpression;
    /**
     * Read by the detectExpression validator at validation time; updateResolverOptions sets it to
     * true only for USE_TIMESTAMP and USE_VERSION.
     */
    protected boolean requireDetectExpression;
    protected Select<DetectConflict> detectType;
    protected Select<ResolveConflict> resolveType;
    /**
     * Created on first use and afterwards cleared and refilled in place by updateResolverOptions.
     */
    protected List<ResolveConflict> resolveTypeList;
    /**
     * Holds the detection type from before the latest change, because the value listener updates
     * it only after updateResolverOptions has run.
     */
    protected DetectConflict lastDetect;
    /**
     * Set only when a single existing item is edited; it stays null for new items and bulk edits,
     * which keeps the rename branch in save from being taken.
     */
    protected String originalId;
    
    public ConflictForm(ConsoleController controller, Set<ConflictNodeGroupLink> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }
    
    @Override
    public void initFields() {
        // Captures the id before any binder write, so save can tell whether the user changed the
        // id and must rename rather than save.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getConflictId();
        }
        
        binder = new Binder<>(ConflictNodeGroupLink.class);
        TextField conflictId = new TextField();
        conflictId.setId("conflictId");
        // Blank ids pass in bulk mode, as does every other "required" check here, because bulk
        // edits only apply fields that are picked.
        binder.forField(conflictId)
                .withValidator((value) -> !StringUtils.isBlank(value) || isBulk,
                        controller.getMessage("%s is required.", "Conflict Id")).bind("conflictId");
        conflictId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(conflictId, controller.getMessage("Conflict Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        Select<NodeGroupLink> nodeGroupLink = new Select<>();
      {
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        nodeGroupLink.setWidth("20em");
        binder.forField(nodeGroupLink)
                .withValidator((value) -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Group")).bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));
      }

        detectType = new Select<>();
        detectType.setItems(Arrays.asList(DetectConflict.values()));
        detectType.setId("detectType");
        formatComboBox(detectType);
        // The second validator checks the items already in itemSet, not the selected value: it
        // fails if any stored item uses timestamp or version detection with a blank expression.
        binder.forField(detectType)
                .withValidator((value) -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Detection Type"))
                .withValidator((value, context) -> {
                    for (ConflictNodeGroupLink conflict : itemSet) {
                        if (conflict != null && 
                                (conflict.getDetectType() == DetectConflict.USE_TIMESTAMP
                                        || conflict.getDetectType() == DetectConflict.USE_VERSION)) {
                            if (StringUtils.isBlank(conflict.getDetectExpression())) {
                                return ValidationResult.error(controller.getMessage("Please specify the column to be used in conflict detection and resolution"));
                            }
                        }
                    }
                    return ValidationResult.ok();
                }).bind("detectType");
        // The default is set before the listener is attached, so no event fires; lastDetect is
        // seeded by hand to match because updateResolverOptions dereferences it.
        detectType.setValue(DetectConflict.USE_CHANGED_DATA);
        lastDetect = DetectConflict.USE_CHANGED_DATA;
        detectType.setRequiredIndicatorVisible(!isBulk);
        // The order matters: updateResolverOptions compares the new value with lastDetect, so
        // lastDetect must still hold the old type during that call.
        detectType.addValueChangeListener((event) -> {
            updateResolverOptions();
            lastDetect = event.getValue();
        });
        fieldList.add(new FormField(detectType, controller.getMessage("Detection Type")));

        detectExpression = new TextField();
        detectExpression.setId("detectExpression");
        detectExpression.setClassName("input-long");
        // An empty value fails only while requireDetectExpression is true, so the same binding
        // becomes required or optional as the detection type changes.
        binder.forField(detectExpression)
                .withValidator((value) -> !value.equals(detectExpression.getEmptyValue()) || !requireDetectExpression,
                        controller.getMessage("Please specify the column to be used in conflict detection and resolution")).bind("detectExpression");
        fieldList.add(new FormField(detectExpression, controller.getMessage("Detection Expression")));

        resolveType = new Select<>();
        resolveType.setId("resolveType");
        formatComboBox(resolveType);
        binder.forField(resolveType)
                .withValidator((value) -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Resolution Type")).bind("resolveType");
        resolveType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(resolveType, controller.getMessage("Resolution Type")));
        // Must run after resolveType exists, since the method does nothing while either select is
        // null; it fills the resolution list for the default USE_CHANGED_DATA and selects
        // NEWER_WINS.
        updateResolverOptions();

        Select<PingBack> pingBack = new Select<>();
        pingBack.setItems(Arrays.asList(PingBack.values()));
        pingBack.setId("pingBack");
        formatComboBox(pingBack);
        binder.forField(pingBack)
                .withValidator((value) -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Ping Back")).bind("pingBack");
        pingBack.setValue(PingBack.REMAINING_ROWS);
        pingBack.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(pingBack, controller.getMessage("Ping Back")));
        
        advancedFieldList = new ArrayList<>();
        
      {
        List<String> targetChannelIdList = new ArrayList<>();
        String firstChannelId = null;
        // When this parameter is on, the dynamic and monitor channels are also left out of the
        // choices.
        boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info");
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            // Since && binds tighter than ||, config, heartbeat and system are always skipped, and
            // the parameter affects only dynamic and monitor.
            if (channelId.equals("config") ||
                    channelId.equals("heartbeat") ||
                    channelId.equals("system") ||
                    hideSystemChannels && (channelId.equals("dynamic") || channelId.equals("monitor"))) {
                continue;
            }
            Channel channel = nodeChannel.getChannel();
            // File sync and reload channels are not offered as targets.
            if (!(channel.isFileSyncFlag() || channel.isReloadFlag())) {
                // The default is the first kept channel in the service's order, taken before
                // sorting. For example, if the kept channels come back as "orders", "default", the
                // default is "orders" even though "default" is listed first.
                if (firstChannelId == null) {
                    firstChannelId = channelId;
                }
                targetChannelIdList.add(channelId);
            }
        }
        // A null comparator sorts the ids by their natural String order.
        targetChannelIdList.sort(null);

        Select<String> targetChannelId = new Select<>();
        targetChannelId.setItems(targetChannelIdList);
        targetChannelId.setId("targetChannelId");
        formatComboBox(targetChannelId);
        binder.forField(targetChannelId).bind("targetChannelId");
        targetChannelId.setValue(firstChannelId);
        // The target fields are bound in every mode but shown only in bulk mode.
        targetChannelId.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetChannelId, controller.getMessage("Channel")));
      }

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
        binder.forField(targetTableName).bind("targetTableName");
        targetTableName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
    }

    @Override
    protected void generateNewItem() {
        newItem = new ConflictNodeGroupLink();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Runs every binding validator, including the itemSet check on detection type; if any
        // fails, nothing is saved and false is returned.
        BinderValidationStatus<ConflictNodeGroupLink> validate = binder.validate();
        if (validate.isOk()) {
            IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
            if (!isBulk) {
                ConflictNodeGroupLink conflict;
                if (!newItemFlag) {
                    try {
                        // A copy writes into newItem, created on demand, so the item being edited
                        // keeps its stored values.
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
                        conflict = newItem;
                    } else {
                        conflict = itemSet.iterator().next();
                    }
                    conflict.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    if (saveAsCopy) {
                        dataLoaderService.saveAsCopy(conflict);
                    } else if (originalId != null && !originalId.equals(conflict.getConflictId())) {
                        dataLoaderService.rename(originalId, conflict);
                    } else { 
                        dataLoaderService.save(conflict);
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    conflict = newItem;
                    conflict.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    dataLoaderService.save(conflict);
                }
                // The label depends only on newItemFlag, so a copy made from an existing item is
                // logged as "Conflict Modified".
                addEvent(
                        newItemFlag ? "Conflict Created" : "Conflict Modified",
                        conflict.getConflictId());
            } else {
                // Bulk mode never writes the binder into the beans; each item receives only the
                // field values chosen in saveFieldsToConflict and keeps its own id.
                for (ConflictNodeGroupLink conflict : itemSet) {
                    saveFieldsToConflict(fieldList, conflict);
                    saveFieldsToConflict(advancedFieldList, conflict);
                    conflict.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    dataLoaderService.save(conflict);
                }
                addEvent("Conflict Modified", itemSet.stream().map(c -> c.getConflictId()).collect(Collectors.toSet()));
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
     * Copies a value only when the field has a checkbox that is ticked or shows a required
     * indicator, matching fields by component id. In bulk mode most indicators are hidden, but
     * detectExpression shows one under timestamp or version detection, so it is copied even
     * unticked. conflictId has no case and is never copied.
     */
    private void saveFieldsToConflict(List<FormField> fields, ConflictNodeGroupLink conflict) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && (checkbox.getValue() || field.isRequiredIndicatorVisible())
                    && field instanceof Component) {
                // A field without an id maps to "" and matches no case, so it is skipped.
                switch (((Component) field).getId().orElse("")) {
                    case "nodeGroupLink":
                        conflict.setNodeGroupLink((NodeGroupLink) field.getValue());
                        break;
                    case "detectType":
                        conflict.setDetectType((DetectConflict) field.getValue());
                        break;
                    case "detectExpression":
                        conflict.setDetectExpression((String) field.getValue());
                        break;
                    case "resolveType":
                        conflict.setResolveType((ResolveConflict) field.getValue());
                        break;
                    case "pingBack":
                        conflict.setPingBack((PingBack) field.getValue());
                        break;
                    case "targetChannelId":
                        conflict.setTargetChannelId((String) field.getValue());
                        break;
                    case "targetCatalogName":
                        conflict.setTargetCatalogName((String) field.getValue());
                        break;
                    case "targetSchemaName":
                        conflict.setTargetSchemaName((String) field.getValue());
                        break;
                    case "targetTableName":
                        conflict.setTargetTableName((String) field.getValue());
                        break;
                }
            }
        }
    }

    @Override
    public void delete() {
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        // Each selected item is deleted one by one, then a single event records the set of their
        // ids.
        for (ConflictNodeGroupLink conflict : itemSet) {
            dataLoaderService.delete(conflict);
        }
        addEvent("Conflict Deleted", itemSet.stream().map(c -> c.getConflictId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    protected void updateResolverOptions() {
        // Guards the calls made while initFields is still building fields; nothing happens until
        // both selects exist.
        if (resolveType != null && detectType != null) {
            if (resolveTypeList != null) {
                resolveTypeList.clear();
            } else {
                resolveTypeList = new ArrayList<>();
            }
            // NEWER_WINS is offered in every mode and is the only choice for column-based
            // detection.
            resolveTypeList.add(ResolveConflict.NEWER_WINS);
            if (detectType.getValue().equals(DetectConflict.USE_TIMESTAMP) || detectType.getValue().equals(DetectConflict.USE_VERSION)) {
                detectExpression.setEnabled(true);
                detectExpression.setPlaceholder(detectType.getValue().equals(DetectConflict.USE_TIMESTAMP) ? "Timestamp Column Name" : "Version Column Name");
                // The column name is cleared only when coming from a mode without a column, so
                // switching between timestamp and version keeps what was typed.
                if (!lastDetect.equals(DetectConflict.USE_TIMESTAMP) && !lastDetect.equals(DetectConflict.USE_VERSION)) {
                    detectExpression.setValue(detectExpression.getEmptyValue());
                }
                requireDetectExpression = true;
            } else {
				// Primary key detection takes no expression, so the field is disabled and emptied.
				if (detectType.getValue().equals(DetectConflict.USE_PK_DATA)) {
					detectExpression.setEnabled(false);
					detectExpression.setPlaceholder(null);
					detectExpression.setValue(detectExpression.getEmptyValue());
				} else {
					detectExpression.setEnabled(true);
					detectExpression.setPlaceholder("Excluded Column Names");
				}
                requireDetectExpression = false;
                ((Binding<?,?>) binder.getBinding("detectExpression").get()).validate();
				// When leaving timestamp or version detection, the old column name is cleared
				// rather than kept as the excluded column names.
				if (lastDetect.equals(DetectConflict.USE_TIMESTAMP)
						|| lastDetect.equals(DetectConflict.USE_VERSION)) {
                    detectExpression.setValue(detectExpression.getEmptyValue());
                }
                resolveTypeList.add(ResolveConflict.FALLBACK);
                resolveTypeList.add(ResolveConflict.IGNORE);
                resolveTypeList.add(ResolveConflict.MANUAL);
            }
            detectExpression.setRequiredIndicatorVisible(requireDetectExpression);
            resolveType.setItems(resolveTypeList);
            // Every change of detection type resets the resolution to NEWER_WINS, dropping any
            // earlier choice.
            resolveType.setValue(ResolveConflict.NEWER_WINS);
        }   
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // This order differs from the order the fields are created in: the target fields follow
        // the group link here.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("conflictId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("targetChannelId");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("targetTableName");
        orderedFields.add("detectType");
        orderedFields.add("detectExpression");
        orderedFields.add("resolveType");
        orderedFields.add("pingBack");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "conflictId";
    }

    @Override
    public String getHelpSectionName() {
        return "_conflicts";
    }

}
