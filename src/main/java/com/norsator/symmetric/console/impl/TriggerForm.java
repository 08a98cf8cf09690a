/*
 * A Vaadin form for creating, editing, copying, bulk-editing and deleting table-capture Trigger
 * definitions. initFields builds inputs bound through a Binder to Trigger properties and splits
 * them into main, advanced and hidden lists. save validates, then either writes the bound values
 * into one Trigger or, in bulk mode, copies only the ticked fields into every selected Trigger. It
 * then hands the set to a background WorkerDialog that inserts, updates, renames or copies them
 * through the trigger router service and may resync triggers. originalId is captured in initFields
 * and read in saveTriggers, so initFields must run before save; delete uses the same worker
 * pattern and then refreshes the owning view.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ChangeIndicatorField;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.MultiEditorDialog;
import com.norsator.symmetric.console.ui.common.MultiEditorIndicatorDialog;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Edit form for Trigger items that runs in two modes: single-item editing, where required-field
 * validators apply and most advanced inputs start hidden, and bulk editing, where validators are
 * bypassed and only fields whose FormField checkbox is ticked get copied onto each selected
 * Trigger.
 */
@SuppressWarnings("serial")
public class TriggerForm extends AbstractEditForm<Trigger> {

    private static final long serialVersionUID = 1L;
    /**
     * Serves as the component id of the identifier field, as the key id returned by getKeyId, and
     * as the first entry of the single-item field order.
     */
    private static final String IDENTIFIER = "identifier";
    /**
     * View that delete refreshes through onRefresh once the deletion has finished.
     */
    private ConsoleView panel;   
    /**
     * Held as a field, together with streamRow, so updateCheckboxState can read and change both
     * boxes from either box's listener.
     */
    private Checkbox useStreamLobs;
    private Checkbox streamRow;
    /**
     * Held as a field because the channelId listener and this field's own validator both need it
     * after initFields returns.
     */
    private TextField channelExpression;
    private TextField timeBasedCaptureColumn;
    /**
     * The five plain custom SQL inputs: bound to the Binder but never put in fieldList or
     * advancedFieldList, so they are edited only through the multi-editor dialog, and in bulk mode
     * they are copied by saveFieldsToTrigger from this list.
     */
    private List<FormField> hiddenFieldList;
    /**
     * Trigger id of the edited item as it was loaded. It stays null for new items and bulk edits,
     * which switches off the rename check in saveTriggers; for save-as-copy it is passed as the
     * source id.
     */
    private String originalId;

    public TriggerForm(ConsoleController controller, Set<Trigger> itemSet, boolean newItemFlag, boolean deleteFlag,
            ConsoleView panel) {
        super(controller, itemSet, newItemFlag, deleteFlag);
        this.panel = panel;
    }

    /**
     * Builds every input, binds it to the same-named Trigger property and puts it in a list; the
     * component id set on each input must match its Trigger property and its case label in
     * saveFieldsToTrigger.
     */
    @Override
    public void initFields() {
        
        // Only a single existing item has one meaningful id to remember; for bulk or new items
        // originalId keeps its null default.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getTriggerId();
        }
        
        binder = new Binder<>(Trigger.class);

        TextField identifier = new TextField();
        identifier.setId(IDENTIFIER);
        identifier.setClassName("input-long");
        binder.forField(identifier)
            .withValidator((SerializablePredicate<String>) value -> !StringUtils.isBlank(value) || isBulk, controller.getMessage("%s is required.", "Identifier"))
            .bind("triggerId");
        identifier.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(identifier, controller.getMessage("Identifier")));

        TextField sourceCatalogName = new TextField();
        sourceCatalogName.setId("sourceCatalogName");
        sourceCatalogName.setClassName("input-long");
        binder.forField(sourceCatalogName)
            .bind("sourceCatalogName");
        fieldList.add(new FormField(sourceCatalogName, controller.getMessage("Source Catalog")));
        
        TextField sourceSchemaName = new TextField();
        sourceSchemaName.setId("sourceSchemaName");
        sourceSchemaName.setClassName("input-long");
        binder.forField(sourceSchemaName)
            .bind("sourceSchemaName");
        fieldList.add(new FormField(sourceSchemaName, controller.getMessage("Source Schema")));
        
        TextField sourceTableName = new TextField();
        sourceTableName.setId("sourceTableName");
        sourceTableName.setClassName("input-long");
        binder.forField(sourceTableName)
            .withValidator((SerializablePredicate<String>) value -> !value.equals(sourceTableName.getEmptyValue()) || isBulk, 
                        controller.getMessage("%s is required.", "Source Table"))
            .bind("sourceTableName");
        sourceTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(sourceTableName, controller.getMessage("Source Table")));
        
        // Passing false lists only channels without the reload flag; reloadChannelId below passes
        // true for the opposite set.
        Select<String> channelId = getChannelIdSelect(controller.getMessage("Channel Id"), "channelId", false);
        // The listener is attached after getChannelIdSelect has already set the initial value, so
        // that first selection fires nothing while channelExpression is still unassigned; the
        // lambda reads the field only when a later change happens.
        if (!isBulk) {
            channelId.addValueChangeListener(
                    event -> channelExpression.setRequiredIndicatorVisible(
                            "dynamic".equals(event.getValue())));
        }
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));
        
        
        // Advanced fields
        advancedFieldList = new ArrayList<>();
        
        Checkbox syncOnInsert = new Checkbox();
        syncOnInsert.setId("syncOnInsert");
        binder.forField(syncOnInsert)
        .bind("syncOnInsert");
        // Advanced inputs start visible only in bulk mode, where each row is driven by its own
        // checkbox; the same pattern repeats for most advanced fields below.
        syncOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnInsert, controller.getMessage("Sync on Insert")));
        
        Checkbox syncOnUpdate = new Checkbox();
        syncOnUpdate.setId("syncOnUpdate");
        binder.forField(syncOnUpdate)
        .bind("syncOnUpdate");
        syncOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnUpdate, controller.getMessage("Sync on Update")));
        
        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete)
        .bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDelete, controller.getMessage("Sync on Delete")));

        Select<String> reloadChannelId = getChannelIdSelect(controller.getMessage("Reload Channel Id"), "reloadChannelId", true);
        reloadChannelId.setVisible(isBulk);
        advancedFieldList.add(new FormField(reloadChannelId, controller.getMessage("Reload Channel Id")));
       
        TextField syncOnInsertCondition = new TextField();
        syncOnInsertCondition.setId("syncOnInsertCondition");
        syncOnInsertCondition.setClassName("input-long");
        binder.forField(syncOnInsertCondition)
            .withValidator((SerializablePredicate<String>) value -> !value.equals(syncOnInsertCondition.getEmptyValue()) || isBulk, 
                        controller.getMessage("%s is required.", "Sync on Insert Condition"))
            .bind("syncOnInsertCondition");
        syncOnInsertCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnInsertCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnInsertCondition, controller.getMessage("Sync on Insert Condition")));
        
        TextField syncOnUpdateCondition = new TextField();
        syncOnUpdateCondition.setId("syncOnUpdateCondition");
        syncOnUpdateCondition.setClassName("input-long");
        binder.forField(syncOnUpdateCondition)
            .withValidator((SerializablePredicate<String>) value -> !value.equals(syncOnUpdateCondition.getEmptyValue()) || isBulk, 
                        controller.getMessage("%s is required.", "Sync on Update Condition"))
            .bind("syncOnUpdateCondition");
        syncOnUpdateCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnUpdateCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnUpdateCondition, controller.getMessage("Sync on Update Condition")));
        
        TextField syncOnDeleteCondition = new TextField();
        syncOnDeleteCondition.setId("syncOnDeleteCondition");
        syncOnDeleteCondition.setClassName("input-long");
        binder.forField(syncOnDeleteCondition)
            .withValidator((SerializablePredicate<String>) value -> !value.equals(syncOnDeleteCondition.getEmptyValue()) || isBulk, 
                        controller.getMessage("%s is required.", "Sync on Delete Condition"))
            .bind("syncOnDeleteCondition");
        syncOnDeleteCondition.setRequiredIndicatorVisible(!isBulk);
        syncOnDeleteCondition.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDeleteCondition, controller.getMessage("Sync on Delete Condition")));

        // Custom Trigger SQL changes handled manually

        hiddenFieldList = new ArrayList<FormField>();
        
        TextField customOnInsertText = new TextField();
        customOnInsertText.setId("customOnInsertText");
        binder.forField(customOnInsertText).bind("customOnInsertText");
        hiddenFieldList.add(new FormField(customOnInsertText));
        
        TextField customOnDeleteText = new TextField();
        customOnDeleteText.setId("customOnDeleteText");
        binder.forField(customOnDeleteText).bind("customOnDeleteText");
        hiddenFieldList.add(new FormField(customOnDeleteText));

        TextField customBeforeInsertText = new TextField();
        customBeforeInsertText.setId("customBeforeInsertText");
        binder.forField(customBeforeInsertText).bind("customBeforeInsertText");
        hiddenFieldList.add(new FormField(customBeforeInsertText));

        TextField customBeforeUpdateText = new TextField();
        customBeforeUpdateText.setId("customBeforeUpdateText");
        binder.forField(customBeforeUpdateText).bind("customBeforeUpdateText");
        hiddenFieldList.add(new FormField(customBeforeUpdateText));
        
        TextField customBeforeDeleteText = new TextField();
        customBeforeDeleteText.setId("customBeforeDeleteText");
        binder.forField(customBeforeDeleteText).bind("customBeforeDeleteText");
        hiddenFieldList.add(new FormField(customBeforeDeleteText));
        
        // The one visible custom SQL input: clicking it opens the dialog that edits all six custom
        // SQL texts, with the other five held only in hiddenFieldList.
        ChangeIndicatorField customOnUpdateText = new ChangeIndicatorField(null);
        // The fields list and the descriptions list are paired by index, so the dialog shows the
        // three customBefore* texts as Before Insert, Update and Delete and the three customOn*
        // texts as After Insert, Update and Delete; reordering one list without the other
        // mislabels the editors.
        List<HasValue<?, String>> fields = new ArrayList<>();
        fields.add(customBeforeInsertText);
        fields.add(customBeforeUpdateText);
        fields.add(customBeforeDeleteText);
        fields.add(customOnInsertText);
        fields.add(customOnUpdateText);
        fields.add(customOnDeleteText);
        List<String> descriptions = new ArrayList<String>();
        descriptions.add("Before Insert");
        descriptions.add("Before Update");
        descriptions.add("Before Delete");
        descriptions.add("After Insert");
        descriptions.add("After Update");
        descriptions.add("After Delete");
        MultiEditorDialog dialog = new MultiEditorIndicatorDialog("Custom Trigger SQL", descriptions, customOnUpdateText, fields, 3, true, controller);
        // The form's cancel shortcut is switched off while the dialog is open and switched back on
        // when it closes, so the shortcut does not act on the form underneath the dialog.
        dialog.addOpenedChangeListener(event -> {
            formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
        });
        customOnUpdateText.addClickListener(dialog);
        // The dialog listens to value changes of all five hidden inputs; the visible indicator
        // field is wired through its click listener instead.
        customOnInsertText.addValueChangeListener(dialog);
        customOnDeleteText.addValueChangeListener(dialog);
        customBeforeInsertText.addValueChangeListener(dialog);
        customBeforeUpdateText.addValueChangeListener(dialog);
        customBeforeDeleteText.addValueChangeListener(dialog);

        customOnUpdateText.setId("customOnUpdateText");
        customOnUpdateText.getElement().getClassList().add("input-long");
        binder.forField(customOnUpdateText).bind("customOnUpdateText");
        advancedFieldList.add(new FormField(customOnUpdateText, controller.getMessage("Custom Trigger SQL")));

        Checkbox syncOnIncomingBatch = new Checkbox();
        syncOnIncomingBatch.setId("syncOnIncomingBatch");
        binder.forField(syncOnIncomingBatch).bind("syncOnIncomingBatch");
        syncOnIncomingBatch.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnIncomingBatch, controller.getMessage("Sync on Incoming")));

        Checkbox useCaptureLobs = new Checkbox();
        useCaptureLobs.setId("useCaptureLobs");
        binder.forField(useCaptureLobs).bind("useCaptureLobs");
        useCaptureLobs.setVisible(isBulk);
        advancedFieldList.add(new FormField(useCaptureLobs, controller.getMessage("Capture Row As Lob")));
                
        useStreamLobs = new Checkbox();
        useStreamLobs.setId("useStreamLobs");
        binder.forField(useStreamLobs).bind("useStreamLobs");
        // Both stream checkboxes run the same state check on every change, including programmatic
        // changes made by updateCheckboxState itself.
        useStreamLobs.addValueChangeListener(event -> {
            updateCheckboxState();
        });
        useStreamLobs.setVisible(isBulk);
        advancedFieldList.add(new FormField(useStreamLobs, controller.getMessage("Stream Lobs")));

        streamRow = new Checkbox();
        streamRow.setId("streamRow");
        binder.forField(streamRow).bind("streamRow");
        streamRow.addValueChangeListener(event -> {
            updateCheckboxState();
        });
        streamRow.setVisible(isBulk);
        advancedFieldList.add(new FormField(streamRow, controller.getMessage("Stream Row")));

        Checkbox useCaptureOldData = new Checkbox();
        useCaptureOldData.setId("useCaptureOldData");
        binder.forField(useCaptureOldData).bind("useCaptureOldData");
        useCaptureOldData.setVisible(isBulk);
        advancedFieldList.add(new FormField(useCaptureOldData, controller.getMessage("Capture Old Data")));

        TextField externalSelect = new TextField();
        externalSelect.setId("externalSelect");
        externalSelect.setClassName("input-long");
        binder.forField(externalSelect)
            .bind("externalSelect");
        externalSelect.setVisible(isBulk);
        advancedFieldList.add(new FormField(externalSelect, controller.getMessage("External Select")));
        
        TextField excludedColumnNames = new TextField();
        excludedColumnNames.setId("excludedColumnNames");
        excludedColumnNames.setClassName("input-long");
        binder.forField(excludedColumnNames)
            .bind("excludedColumnNames");
        excludedColumnNames.setVisible(isBulk);
        advancedFieldList.add(new FormField(excludedColumnNames, controller.getMessage("Excluded Column Names")));
        
        TextField includedColumnNames = new TextField();
        includedColumnNames.setId("includedColumnNames");
        includedColumnNames.setClassName("input-long");
        binder.forField(includedColumnNames)
            .bind("includedColumnNames");
        includedColumnNames.setVisible(isBulk);
        advancedFieldList.add(new FormField(includedColumnNames, controller.getMessage("Included Column Names")));
        
        TextField syncKeyNames = new TextField();
        syncKeyNames.setId("syncKeyNames");
        syncKeyNames.setClassName("input-long");
        binder.forField(syncKeyNames)
            .bind("syncKeyNames");
        syncKeyNames.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncKeyNames, controller.getMessage("Sync Key Names")));
        
        channelExpression = new TextField();
        channelExpression.setId("channelExpression");
        channelExpression.setClassName("input-long");
        binder.forField(channelExpression)
            .withValidator((SerializablePredicate<String>) value -> 
                        !value.equals(channelExpression.getEmptyValue()) || !"dynamic".equals(channelId.getValue()),
                        "Channel expression is required when the channel is set to dynamic")
            .bind("channelExpression");
        // Always hidden, even in bulk mode, and getOrderedFieldIds lists it only for single-item
        // mode.
        channelExpression.setVisible(false);
        advancedFieldList.add(new FormField(channelExpression, controller.getMessage("Channel Expression")));

        timeBasedCaptureColumn = new TextField();
        timeBasedCaptureColumn.setId("timeBasedCaptureColumn");
        timeBasedCaptureColumn.setClassName("input-long");
        binder.forField(timeBasedCaptureColumn)
            .bind("timeBasedCaptureColumn");
        timeBasedCaptureColumn.setVisible(isBulk);
        advancedFieldList.add(new FormField(timeBasedCaptureColumn, controller.getMessage("Time-Based Capture Column")));
        
    }
    
    /**
     * Builds a channel select that lists the engine's node channels after filtering. The config,
     * heartbeat and system channels are always dropped, and so are file-sync channels. A channel
     * is kept only when its reload flag matches includeReload. When hiding system info is on,
     * dynamic and monitor are dropped too. The select is bound to the Trigger property named by id
     * and is required outside bulk mode.
     */
    private Select<String> getChannelIdSelect(String caption, String id, boolean includeReload) {

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info");
        List<String> channelIdList = new ArrayList<String>();
        String firstChannelId = null;
        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            if (!channelId.equals("config") && !channelId.equals("heartbeat") && !channelId.equals("system")) {
                Channel channel = nodeChannel.getChannel();
                boolean include = true;
                include &= !channel.isFileSyncFlag();
                // Keeps reload-flagged channels only when includeReload is true and non-reload
                // channels only when it is false, so each channel appears in exactly one of the
                // two selects.
                include &= (channel.isReloadFlag() && includeReload) || (!channel.isReloadFlag() && !includeReload);
                include &= !hideSystemChannels || (!channelId.equals("dynamic") && !channelId.equals("monitor"));
                if (include) {
                    // The default pick is the first kept channel in service order, taken before
                    // sorting; with kept channels "zeta" then "alpha", the list shows alpha first
                    // but "zeta" is preselected.
                    if (firstChannelId == null) {
                        firstChannelId = channelId;
                    }
                    channelIdList.add(channelId);
                }
            }
        }
        // A null comparator sorts by the natural String order.
        channelIdList.sort(null);

        Select<String> channelIdSelect = new Select<String>();
        channelIdSelect.setItems(channelIdList);
        channelIdSelect.setId(id);
        formatComboBox(channelIdSelect);
        binder.forField(channelIdSelect)
            .withValidator((SerializablePredicate<String>) value -> value != null || isBulk, controller.getMessage("%s is required.", caption))
            .bind(id);
        channelIdSelect.setRequiredIndicatorVisible(!isBulk);
        // Runs after binding, so the default value is what the field holds when the Binder later
        // reads the bean. If no channel survived the filter it stays null and fails validation
        // outside bulk mode.
        channelIdSelect.setValue(firstChannelId);

        return channelIdSelect;
    }
    
    // Stream row and stream lobs are mutually exclusive
    protected void updateCheckboxState() {
        if (streamRow.getValue()) {
            useStreamLobs.setEnabled(false);
            useStreamLobs.setValue(false);
        } else if (useStreamLobs.getValue()) {
            streamRow.setEnabled(false);
            streamRow.setValue(false);
        } else {
            streamRow.setEnabled(true);
            useStreamLobs.setEnabled(true);
        }
    }

    /**
     * Creates the Trigger that a new-item or save-as-copy edit writes into, stamped with the
     * current time and the console user. The empty id fails the identifier validator until the
     * user types one.
     */
    @Override
    protected void generateNewItem() {
        Trigger trigger = new Trigger();
        trigger.setTriggerId("");
        trigger.setCreateTime(new Date());
        trigger.setLastUpdateTime(new Date());
        trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = trigger;
    }

    @Override
    public boolean save(boolean saveAsCopy) {

        boolean isSaved = false;
        Trigger trigger;
        if (binder.validate().isOk()) {
            if (!isBulk) {
                // Editing an existing single item: save-as-copy writes the form into a separate
                // new Trigger so the loaded item keeps its values, while a normal save writes
                // straight into the loaded item.
                if (!newItemFlag) {
                    try {
                        if (saveAsCopy) {
                            // newItem is created lazily here because an existing-item edit does
                            // not otherwise generate one.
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
                        trigger = newItem;
                    } else {
                        trigger = itemSet.iterator().next();
                    }
                    Set<Trigger> newTriggerSet = new HashSet<>();
                    newTriggerSet.add(trigger);
                    saveTriggers(saveAsCopy, newTriggerSet);
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    trigger = newItem;
                    Set<Trigger> newTriggerSet = new HashSet<>();
                    newTriggerSet.add(trigger);
                    saveTriggers(saveAsCopy, newTriggerSet);
                }
            } else {
                // here we will only save the fields whose checkbox is selected
                for (Trigger t : itemSet) {
                    saveFieldsToTrigger(fieldList, t);
                    saveFieldsToTrigger(advancedFieldList, t);
                    saveFieldsToTrigger(hiddenFieldList, t);
                }
                saveTriggers(saveAsCopy, itemSet);
            }
            isSaved = true;
        }
        
        return isSaved;
    }
    
    /**
     * Copies a field's value onto the trigger only when its FormField checkbox exists and is
     * ticked. It dispatches on the component id and casts the value to String or Boolean to match
     * the setter. Ids with no case, such as identifier and channelExpression, and fields that are
     * not Components are skipped without error.
     */
    private void saveFieldsToTrigger(List<FormField> fields, Trigger t) {
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue()) {
                if (field instanceof Component) {
                    switch (((Component) field).getId().orElse("")) {
                        case "sourceCatalogName":
                            t.setSourceCatalogName((String) field.getValue());
                            break;
                        case "sourceSchemaName":
                            t.setSourceSchemaName((String) field.getValue());
                            break;
                        case "sourceTableName":
                            t.setSourceTableName((String) field.getValue());
                            break;
                        case "channelId":
                            t.setChannelId((String) field.getValue());
                            break;
                        case "syncOnInsert":
                            t.setSyncOnInsert((Boolean) field.getValue());
                            break;
                        case "syncOnUpdate":
                            t.setSyncOnUpdate((Boolean) field.getValue());
                            break;
                        case "syncOnDelete":
                            t.setSyncOnDelete((Boolean) field.getValue());
                            break;
                        case "reloadChannelId":
                            t.setReloadChannelId((String) field.getValue());
                            break;
                        case "syncOnInsertCondition":
                            t.setSyncOnInsertCondition((String) field.getValue());
                            break;
                        case "syncOnUpdateCondition":
                            t.setSyncOnUpdateCondition((String) field.getValue());
                            break;
                        case "syncOnDeleteCondition":
                            t.setSyncOnDeleteCondition((String) field.getValue());
                            break;
                        case "customOnInsertText":
                            t.setCustomOnInsertText((String) field.getValue());
                            break;
                        case "customOnUpdateText":
                            t.setCustomOnUpdateText((String) field.getValue());
                            break;
                        case "customOnDeleteText":
                            t.setCustomOnDeleteText((String) field.getValue());
                            break;
                        case "customBeforeInsertText":
                            t.setCustomBeforeInsertText((String) field.getValue());
                            break;
                        case "customBeforeUpdateText":
                            t.setCustomBeforeUpdateText((String) field.getValue());
                            break;
                        case "customBeforeDeleteText":
                            t.setCustomBeforeDeleteText((String) field.getValue());
                            break;
                        case "syncOnIncomingBatch":
                            t.setSyncOnIncomingBatch((Boolean) field.getValue());
                            break;
                        case "useCaptureLobs":
                            t.setUseCaptureLobs((Boolean) field.getValue());
                            break;
                        case "useStreamLobs":
                            t.setUseStreamLobs((Boolean) field.getValue());
                            break;
                        case "streamRow":
                            t.setStreamRow((Boolean) field.getValue());
                            break;
                        case "useCaptureOldData":
                            t.setUseCaptureOldData((Boolean) field.getValue());
                            break;
                        case "externalSelect":
                            t.setExternalSelect((String) field.getValue());
                            break;
                        case "excludedColumnNames":
                            t.setExcludedColumnNames((String) field.getValue());
                            break;
                        case "includedColumnNames":
                            t.setIncludedColumnNames((String) field.getValue());
                            break;
                        case "syncKeyNames":
                            t.setSyncKeyNames((String) field.getValue());
                            break;
                        case "timeBasedCaptureColumn":
                            t.setTimeBasedCaptureColumn((String) field.getValue());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Persists triggers in a background worker. For each trigger it stamps the console user. With
     * saveAsCopy it calls saveTriggerAsCopy with originalId. Otherwise, when originalId is set and
     * differs from the trigger id, it calls renameTrigger. Plain insert or update runs only when
     * neither copy nor rename happened.
     */
    private void saveTriggers(boolean saveAsCopy, Set<Trigger> triggers) {
        WorkerDialog<Object> dialog = new WorkerDialog<Object>("Saving Table Capture...", 
                new WorkerDialog.Worker<Object>() {
                    // Written in doWork and read in doUI, so a failed trigger sync can be reported
                    // after the work finishes.
                    boolean lockNotAcquired;
                    Lock lock;

                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                        boolean isRename = false;

                        for (Trigger trigger : triggers) {
                            trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            if (saveAsCopy) {
                                triggerRouterService.saveTriggerAsCopy(originalId, trigger);
                            } else {
                                // Example: an item loaded as "orders" and saved as "orders_v2"
                                // takes the rename path, and the later insert/update step is
                                // skipped for the whole set.
                                if (originalId != null && !originalId.equals(trigger.getTriggerId())) {
                                    triggerRouterService.renameTrigger(originalId, trigger);
                                    isRename = true;
                                }
                            }
                        }
                        // newItemFlag decides between insert and update here, not whether
                        // originalId is null.
                        if (!saveAsCopy && !isRename) {
                            if (newItemFlag) {
                                triggerRouterService.insertTriggers(triggers);
                            } else {
                                triggerRouterService.updateTriggers(triggers);
                            }
                        }

                        // Triggers are resynced here only when the engine parameter for automatic
                        // resync after config changes is off. A false result from syncTriggers is
                        // treated as not getting the SyncTriggers lock, and the current holder is
                        // looked up from the cluster locks for the notice.
                        if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
                            if (!triggerRouterService.syncTriggers(new ArrayList<Trigger>(triggers), null, false, true)) {
                                lockNotAcquired = true;
                                lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                            }
                        }
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        // The event records the ids of every saved trigger as a set, so duplicate
                        // ids collapse to one entry.
                        addEvent(newItemFlag ? "Table Capture Created" : "Table Capture Modified", triggers.stream().map(Trigger::getTriggerId).collect(Collectors.toSet()));
                        if (lockNotAcquired) {
                            ButtonFactory.notifySyncTriggersLockNotAcquired(lock);
                        }
                        // formListener may be unset, so the saved callback is guarded.
                        if (formListener != null) {
                            formListener.formSaved();
                        }
                    }
                },
                controller.getBackgroundRefresherService());
        dialog.show();
    }
    
    @Override
    public void delete() {
        WorkerDialog<Object> dialog = new WorkerDialog<Object>("Deleting Table Capture...", 
                new WorkerDialog.Worker<Object>() {
                    boolean lockNotAcquired;
                    Lock lock;
                    
                    @Override
                    public Object doWork() {
                        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                        triggerRouterService.deleteTriggers(itemSet);
                        
                        if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
                            // syncTriggers receives the triggers that were just deleted so their
                            // database triggers are brought in line with the removal.
                            if (!triggerRouterService.syncTriggers(new ArrayList<Trigger>(itemSet), null, false, true)) {
                                lockNotAcquired = true;
                                lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                            }
                        }
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        addEvent("Table Capture Deleted", itemSet.stream().map(Trigger::getTriggerId).collect(Collectors.toSet()));
                        if (lockNotAcquired) {
                            ButtonFactory.notifySyncTriggersLockNotAcquired(lock);
                        }
                        
                        panel.onRefresh();
                    }
                },
                controller.getBackgroundRefresherService());
        dialog.show();
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if (!isBulk) {
            orderedFields.add(IDENTIFIER);
            orderedFields.add("sourceCatalogName");
            orderedFields.add("sourceSchemaName");
        }
        orderedFields.add("sourceTableName");
        orderedFields.add("channelId");
        orderedFields.add("syncOnInsert");
        orderedFields.add("syncOnUpdate");
        orderedFields.add("syncOnDelete");
        orderedFields.add("reloadChannelId");
        if (isBulk) {
            orderedFields.add("sourceCatalogName");
            orderedFields.add("sourceSchemaName");
        }
        orderedFields.add("syncOnInsertCondition");
        orderedFields.add("syncOnUpdateCondition");
        orderedFields.add("syncOnDeleteCondition");
        orderedFields.add("customOnInsertText");
        orderedFields.add("customOnUpdateText");
        orderedFields.add("customOnDeleteText");
        orderedFields.add("customBeforeInsertText");
        orderedFields.add("customBeforeUpdateText");
        orderedFields.add("customBeforeDeleteText");
        orderedFields.add("syncOnIncomingBatch");
        orderedFields.add("useCaptureLobs");
        orderedFields.add("useStreamLobs");
        orderedFields.add("streamRow");
        orderedFields.add("useCaptureOldData");
        orderedFields.add("externalSelect");
        orderedFields.add("excludedColumnNames");
        orderedFields.add("includedColumnNames");
        orderedFields.add("syncKeyNames");
        orderedFields.add("timeBasedCaptureColumn");
        if (!isBulk) {
            orderedFields.add("channelExpression");
        }
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return IDENTIFIER;
    }

    @Override
    public String getHelpSectionName() {
        return "_table_triggers";
    }

}
