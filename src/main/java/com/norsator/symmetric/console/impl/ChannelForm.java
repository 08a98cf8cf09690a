/*
 * Edits one or more node channels in a console form built on a Vaadin Binder. initFields builds
 * the bound components into a main list and an advanced list, and for a single existing item it
 * records that item's id, reload flag and file-sync flag; save reads that captured state, so
 * initFields must run first. For one item, save validates the form, writes it into either the
 * edited bean or a generated copy, and persists the result as a save, a copy or a rename. For
 * several items, only the ticked fields are copied onto each channel through saveFieldsToChannel
 * before each channel is saved. A change to either flag is refused while any table or file capture
 * refers to the channel.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToBigDecimalConverter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.validator.BigDecimalRangeValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ChannelForm extends AbstractEditForm<NodeChannel> {

    private static final long serialVersionUID = 1L;
                
    /**
     * Id of the single edited channel as it was before editing. It stays null for a new item or a
     * bulk edit, and save then never takes the rename path.
     */
    private String originalId;
    /**
     * Flag values captured when the form was built. save compares the checkboxes against them to
     * detect a change; in bulk mode each channel's own flags are used instead.
     */
    private boolean originalReloadFlag;
    private boolean originalFileSyncFlag;
    /**
     * Kept as fields because save reads these two checkboxes directly, both for the flag-change
     * checks and for their bulk tick boxes.
     */
    private FormField reloadFlagField;
    private FormField fileSyncFlagField;

    public ChannelForm (ConsoleController controller, Set<NodeChannel> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);        
    }

    @Override
    public void initFields() {
        // Values are captured only when exactly one existing item is edited; iterator().next()
        // would read an arbitrary element of a bulk set.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getChannelId();
            originalReloadFlag = itemSet.iterator().next().isReloadFlag();
            originalFileSyncFlag = itemSet.iterator().next().isFileSyncFlag();
        }
	    
	    binder = new Binder<>(NodeChannel.class);
	    
	    TextField channelId = new TextField();
	    channelId.setId("channelId");
	    // The "|| isBulk" term lets the field stay blank in bulk mode, where a blank or unticked
	    // field means "leave unchanged". The same pattern repeats for every required field below.
	    binder.forField(channelId).withValidator(value -> 
	        !StringUtils.isBlank(value) || isBulk, controller.getMessage("%s is required.", "Channel Id")).bind("channelId");
	    channelId.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));
	    
	    TextField processingOrder = new TextField();
	    processingOrder.setId("processingOrder");
	    // A blank entry converts to null, so the required validator that follows rejects it unless
	    // in bulk. Text such as "12a" fails at the converter with the integer message.
	    binder.forField(processingOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Processing Order must be an integer."))).
	            withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Processing Order")).bind("processingOrder");
	    processingOrder.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(processingOrder, controller.getMessage("Processing Order")));
	    
	    IRouterService routerService = controller.getSymmetricEngine().getRouterService();

	    Select<String> batchAlgorithm = new Select<>();
	    batchAlgorithm.setItems(routerService.getAvailableBatchAlgorithms());
	    batchAlgorithm.setId("batchAlgorithm");
	    formatComboBox(batchAlgorithm);
	    binder.forField(batchAlgorithm).withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Batch Algorithm")).bind("batchAlgorithm");
	    batchAlgorithm.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(batchAlgorithm, controller.getMessage("Batch Algorithm")));
	    
	    TextField maxBatchSize = new TextField();
	    maxBatchSize.setId("maxBatchSize");
	    binder.forField(maxBatchSize).withConverter(new StringToIntegerConverter(controller.getMessage("Max. Batch Size must be an integer."))).
	            withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Max. Batch Size")).bind("maxBatchSize");
	    maxBatchSize.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(maxBatchSize, controller.getMessage("Max. Batch Size")));
	    
	    TextField maxBatchToSend = new TextField();
	    maxBatchToSend.setId("maxBatchToSend");
	    binder.forField(maxBatchToSend).withConverter(new StringToIntegerConverter(controller.getMessage("Max. Batch to Send must be an integer."))).
	            withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Max. Batch to Send")).bind("maxBatchToSend");
	    maxBatchToSend.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(maxBatchToSend, controller.getMessage("Max. Batch to Send")));
	    
	    TextField maxDataToRoute = new TextField();
	    maxDataToRoute.setId("maxDataToRoute");
	    binder.forField(maxDataToRoute).withConverter(new StringToIntegerConverter(controller.getMessage("Max. Data to Route must be an integer."))).
	            withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Max. Data to Route")).bind("maxDataToRoute");
	    maxDataToRoute.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(maxDataToRoute, controller.getMessage("Max. Data to Route")));
	    
	    TextField maxKBytesPerSecond = new TextField();
	    maxKBytesPerSecond.setId("maxKBytesPerSecond");
	    // The range validator accepts 0 through 1,000,000,000 inclusive. A value of 1000000001 is
	    // rejected before the required check runs.
	    binder.forField(maxKBytesPerSecond).withConverter(new StringToBigDecimalConverter(controller.getMessage("Max. KB/s must be an integer."))).
	            withValidator(new BigDecimalRangeValidator(controller.getMessage("Max. KB/s must be between 0 and 1,000,000,000."), BigDecimal.ZERO, new BigDecimal(1000000000))).
	            withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Max. KB/s")).bind("maxKBytesPerSecond");
	    maxKBytesPerSecond.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(maxKBytesPerSecond, controller.getMessage("Max. KB/s")));
	    
	    IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();

	    Select<String> dataLoaderType = new Select<>();
	    dataLoaderType.setItems(dataLoaderService.getAvailableDataLoaderFactories());
	    dataLoaderType.setId("dataLoaderType");
	    formatComboBox(dataLoaderType);
	    binder.forField(dataLoaderType).withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Data Loader Type")).bind("dataLoaderType");
	    dataLoaderType.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(dataLoaderType, controller.getMessage("Data Loader Type")));
	  
	    TextField queue = new TextField();
	    queue.setId("queue");
	    binder.forField(queue).withValidator(new QueueNameValidator()).bind("queue");
	    queue.setRequiredIndicatorVisible(!isBulk);
	    fieldList.add(new FormField(queue, controller.getMessage("Queue Name")));
	    
	    // Fields from here on go to the advanced list. saveFieldsToChannel handles both lists the
	    // same way.
	    advancedFieldList = new ArrayList<>();
	    
        Select<String> dataEventActionShortName = new Select<>();
        // The leading empty entry allows the direction to be cleared rather than forced to push or
        // pull.
        dataEventActionShortName.setItems(Arrays.asList("", "push", "pull"));
        dataEventActionShortName.setId("dataEventActionShortName");
	    formatComboBox(dataEventActionShortName);
	    binder.forField(dataEventActionShortName).bind("dataEventActionShortName");
	    advancedFieldList.add(new FormField(dataEventActionShortName, controller.getMessage("Group Link Direction")));
	    
	    Checkbox enabled = new Checkbox();
	    enabled.setId("enabled");
	    binder.forField(enabled).bind("enabled");
	    advancedFieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
	    
	    Checkbox reloadFlag = new Checkbox();
	    reloadFlag.setId("reloadFlag");
	    binder.forField(reloadFlag).bind("reloadFlag");
	    // The FormField wrapper is kept so save can reach both the checkbox value and its bulk
	    // tick box.
	    reloadFlagField = new FormField(reloadFlag, controller.getMessage("Reload Channel"));
	    advancedFieldList.add(reloadFlagField);
	    
	    Checkbox fileSyncFlag = new Checkbox();
	    fileSyncFlag.setId("fileSyncFlag");
	    binder.forField(fileSyncFlag).bind("fileSyncFlag");
	    fileSyncFlagField = new FormField(fileSyncFlag, controller.getMessage("File Sync Channel"));
	    advancedFieldList.add(fileSyncFlagField);
	    
	    Checkbox useOldDataToRoute = new Checkbox();
	    useOldDataToRoute.setId("useOldDataToRoute");
	    binder.forField(useOldDataToRoute).bind("useOldDataToRoute");
	    advancedFieldList.add(new FormField(useOldDataToRoute, controller.getMessage("Use Old Data to Route")));
	    
	    Checkbox useRowDataToRoute = new Checkbox();
	    useRowDataToRoute.setId("useRowDataToRoute");
	    binder.forField(useRowDataToRoute).bind("useRowDataToRoute");
	    advancedFieldList.add(new FormField(useRowDataToRoute, controller.getMessage("Use Row Data to Route")));
	    
	    Checkbox usePkDataToRoute = new Checkbox();
	    usePkDataToRoute.setId("usePkDataToRoute");
	    binder.forField(usePkDataToRoute).bind("usePkDataToRoute");
	    advancedFieldList.add(new FormField(usePkDataToRoute, controller.getMessage("Use Primary Key (PK) Data to Route")));
	    
	    Checkbox containsBigLob = new Checkbox();
	    containsBigLob.setId("containsBigLob");
	    binder.forField(containsBigLob).bind("containsBigLob");
	    advancedFieldList.add(new FormField(containsBigLob, controller.getMessage("Contains Lob or Wide Row Data")));
    }

    @Override
    protected void generateNewItem() {
        // Defaults for a new or copied channel: enabled, order 50, batch size 10000, 10 batches to
        // send. The empty channel id fails the required validator, so the user must enter one
        // before save succeeds.
        NodeChannel nodeChannel = new NodeChannel();
        nodeChannel.setEnabled(true);
        nodeChannel.setProcessingOrder(50);
        nodeChannel.setMaxBatchSize(10000);
        nodeChannel.setMaxBatchToSend(10);
        nodeChannel.setChannelId("");
        nodeChannel.setQueue("");
        newItem = nodeChannel;        
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written or saved unless every binder validator passes; otherwise save returns
        // false with the form left as it is.
        if (binder.validate().isOk()) {

            IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();

            // Single-item path: the binder writes directly into a bean. The bulk path below
            // applies only the ticked fields.
            if (!isBulk) {
                Channel channel;
                if (!newItemFlag) {

                    // The comparison is between the form's flag fields and the flags captured in
                    // initFields, before anything is written to a bean.
                    boolean reloadFlagChanged = ((Checkbox) reloadFlagField.getField()).getValue() != originalReloadFlag;

                    if (reloadFlagChanged || ((Checkbox) fileSyncFlagField.getField()).getValue() != originalFileSyncFlag) {

                        // Both lists are loaded only when a flag actually changed, so an edit that
                        // leaves the flags alone avoids these lookups.
                        List<Trigger> allTriggers = controller.getSymmetricEngine().getTriggerRouterService().getTriggers();
                        List<FileTrigger> allFileTriggers = controller.getSymmetricEngine().getFileSyncService().getFileTriggers();

                        // The check uses originalId, the id before editing, even when saving as a
                        // copy. If it fails, nothing has been written or persisted.
                        if (!validateFlagChanges(allTriggers, allFileTriggers, originalId, reloadFlagChanged)) {
                            return false;
                        }
                    }

                    try {
                        // For a copy, the form values go into newItem (generated on first use), so
                        // the edited channel's bean stays unchanged.
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        // A write failure only shows a notification; the code still goes on to
                        // persist whichever bean it selected below.
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    if (saveAsCopy) {
                        channel = newItem.getChannel();
                    } else {
                        channel = itemSet.iterator().next().getChannel();
                    }

                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    if (saveAsCopy) {
                        configService.saveChannelAsCopy(channel, true);
                    } else {
                        // A changed id is persisted as a rename. For example, originalId "sales"
                        // with the field now "sales2" calls renameChannel("sales", channel)
                        // instead of saveChannel.
                        if (originalId != null && !originalId.equals(channel.getChannelId())) {
                            configService.renameChannel(originalId, channel);
                        } else {
                            configService.saveChannel(channel, true);
                        }
                    }

                } else {

                    try {
                        // New-item path: the binder writes into newItem, which is expected to be
                        // set for new items. A new channel is always stored with saveChannel,
                        // never renamed.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    channel = newItem.getChannel();
                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    configService.saveChannel(channel, true);

                }
                
                // A save-as-copy runs with newItemFlag false, so it is logged as "Channel
                // Modified" under the copy's id.
                addEvent(newItemFlag ? "Channel Created" : "Channel Modified", channel.getChannelId());

            } else {

                // Flag checks run only when a flag's bulk tick box is set. An unticked flag is
                // never applied, so it cannot change.
                if (reloadFlagField.getCheckbox().getValue() || fileSyncFlagField.getCheckbox().getValue()) {

                    List<Trigger> allTriggers = controller.getSymmetricEngine().getTriggerRouterService().getTriggers();
                    List<FileTrigger> allFileTriggers = controller.getSymmetricEngine().getFileSyncService().getFileTriggers();

                    for (NodeChannel nodeChannel : itemSet) {
                        // A channel counts as changed only if the form value differs from its own
                        // current flag. With the form's reload set to true, a channel whose reload
                        // flag is already true is skipped.
                        boolean reloadFlagChanged = reloadFlagField.getCheckbox().getValue() && nodeChannel.isReloadFlag() != ((Checkbox) reloadFlagField.getField()).getValue();
                        boolean fileSyncFlagChanged = fileSyncFlagField.getCheckbox().getValue() && nodeChannel.isFileSyncFlag() != ((Checkbox) fileSyncFlagField.getField()).getValue();

                        if (reloadFlagChanged || fileSyncFlagChanged) {
                            // The first channel that fails stops the whole bulk save before any
                            // channel has been written.
                            if (!validateFlagChanges(allTriggers, allFileTriggers, nodeChannel.getChannelId(), reloadFlagChanged)) {
                                return false;
                            }
                        }
                    }
                }

                for (NodeChannel nodeChannel : itemSet) {
                    // Both lists are applied, so main and advanced fields share one rule: only
                    // ticked fields are copied.
                    saveFieldsToChannel(fieldList, nodeChannel);
                    saveFieldsToChannel(advancedFieldList, nodeChannel);
                    Channel channel = nodeChannel.getChannel();
                    channel.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    configService.saveChannel(channel, true);
                }
                
                // One event covers the whole bulk edit, keyed by the set of channel ids.
                addEvent("Channel Modified", 
                        itemSet.stream().map(NodeChannel::getChannelId).collect(Collectors.toSet()));
            }

            // The listener is told only after a successful save; every false return above skips
            // it.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }

        return false;
    }

    /**
     * Returns false at the first table capture, then the first file capture, whose channel id or
     * reload channel id equals channelId, after showing one message. When both flags changed,
     * reloadFlagChanged is true, so the reload wording is used. Only the first conflict is
     * reported.
     */
    private boolean validateFlagChanges(List<Trigger> allTriggers, List<FileTrigger> allFileTriggers, String channelId, boolean reloadFlagChanged) {
        for (Trigger trigger : allTriggers) {
            if (channelId.equals(trigger.getChannelId()) || channelId.equals(trigger.getReloadChannelId())) {
                if (reloadFlagChanged) {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' table capture.",
                            channelId, trigger.getTriggerId()));
                } else {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' table capture.",
                            channelId, trigger.getTriggerId()));
                }
                return false;
            }
        }

        for (FileTrigger trigger : allFileTriggers) {
            // File captures are searched only after no table capture matched, so a table conflict
            // always takes precedence in the message.
            if (channelId.equals(trigger.getChannelId()) || channelId.equals(trigger.getReloadChannelId())) {
                if (reloadFlagChanged) {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' file capture.",
                            channelId, trigger.getTriggerId()));
                } else {
                    CommonUiUtils.notify(controller.getMessage("The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' file capture.",
                            channelId, trigger.getTriggerId()));
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Copies a field onto the bean only when its tick box exists and is ticked. The component id
     * picks the setter, so these cases must match the ids set in initFields. channelId has no
     * case, so a bulk edit never changes a channel's id.
     */
    private void saveFieldsToChannel (List<FormField> fields, NodeChannel nodeChannel) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                // A component with no id maps to "" and matches no case, so it is ignored.
                switch (((Component) field).getId().orElse("")) {
                    case "processingOrder":
                        nodeChannel.setProcessingOrder(toInteger(field, nodeChannel.getProcessingOrder()));
                        break;
                    case "batchAlgorithm":
                        nodeChannel.setBatchAlgorithm((String) field.getValue());
                        break;
                    case "maxBatchSize":
                        nodeChannel.setMaxBatchSize(toInteger(field, nodeChannel.getMaxBatchSize()));
                        break;
                    case "maxBatchToSend":
                        nodeChannel.setMaxBatchToSend(toInteger(field, nodeChannel.getMaxBatchToSend()));
                        break;
                    case "maxDataToRoute":
                        nodeChannel.setMaxDataToRoute(toInteger(field, nodeChannel.getMaxDataToRoute()));
                        break;
                    case "maxKBytesPerSecond":
                        // Strip thousands separators before parsing
                        String value = ((String) field.getValue()).replaceAll(",", "");
                        if (StringUtils.isNotBlank(value)) {
                            nodeChannel.setMaxKBytesPerSecond(new BigDecimal(value));
                        }
                        break;
                    case "dataLoaderType":
                        nodeChannel.setDataLoaderType((String) field.getValue());
                        break;
                    case "queue":
                        nodeChannel.setQueue((String) field.getValue());
                        break;
                    case "dataEventActionShortName":
                        nodeChannel.setDataEventActionShortName((String) field.getValue());
                        break;
                    case "enabled":
                        nodeChannel.setEnabled((Boolean) field.getValue());
                        break;
                    case "reloadFlag":
                        nodeChannel.setReloadFlag((Boolean) field.getValue());
                        break;
                    case "fileSyncFlag":
                        nodeChannel.setFileSyncFlag((Boolean) field.getValue());
                        break;
                    case "useOldDataToRoute":
                        nodeChannel.setUseOldDataToRoute((Boolean) field.getValue());
                        break;
                    case "useRowDataToRoute":
                        nodeChannel.setUseRowDataToRoute((Boolean) field.getValue());
                        break;
                    case "usePkDataToRoute":
                        nodeChannel.setUsePkDataToRoute((Boolean) field.getValue());
                        break;
                    case "containsBigLob":
                        nodeChannel.setContainsBigLob((Boolean) field.getValue());
                        break;
                }
            }
        }
    }
    
    /**
     * Parses the field's text with a fresh converter. A blank entry converts to null and the
     * currentValue passed in is returned: for example, a blank processing order keeps the
     * channel's existing order, while "25" returns 25. Text that is not an integer throws
     * IllegalArgumentException through getOrThrow.
     */
    private int toInteger(HasValue<?, ?> field, int currentValue) {
        Integer value = new StringToIntegerConverter("").convertToModel((String) field.getValue(), new ValueContext((Component) field))
                .getOrThrow(IllegalArgumentException::new);
        return value != null ? value : currentValue;
    }

    @Override
    public void delete() {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        
        // Each selected channel is deleted in turn through the configuration service. A single
        // event then records all of the deleted ids together.
        for (NodeChannel nodeChannel : itemSet) {
            configService.deleteChannel(nodeChannel.getChannel());
        }
        
        addEvent("Channel Deleted", 
                itemSet.stream().map(NodeChannel::getChannelId).collect(Collectors.toSet()));
        
        // The listener is notified only after every channel in the set has been deleted.
        if (formListener != null) {
            formListener.formDeleted();
        }        
    }
    
    @Override
    protected List<String> getOrderedFieldIds() {
        // Display order of the 17 fields, using the same ids set in initFields and matched in
        // saveFieldsToChannel; a new field needs its id in all three places.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("channelId");
        orderedFields.add("processingOrder");
        orderedFields.add("batchAlgorithm");
        orderedFields.add("maxBatchSize");
        orderedFields.add("maxBatchToSend");
        orderedFields.add("maxDataToRoute");
        orderedFields.add("maxKBytesPerSecond");
        orderedFields.add("dataLoaderType");
        orderedFields.add("queue");
        orderedFields.add("dataEventActionShortName");
        orderedFields.add("enabled");
        orderedFields.add("reloadFlag");
        orderedFields.add("fileSyncFlag");
        orderedFields.add("useOldDataToRoute");
        orderedFields.add("useRowDataToRoute");
        orderedFields.add("usePkDataToRoute");
        orderedFields.add("containsBigLob");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Names the bound property that identifies an item, the same property bound to the
        // channelId field.
        return "channelId";
    }

    @Override
    public String getHelpSectionName() {
        return "_channels";
    }
}
