/*
 * Builds the console's edit form for file triggers: a base directory with file filters, sync
 * flags, channel choices and copy scripts. initFields must run before save, because it creates the
 * binder and every bound field, records the id of the single trigger being edited and fills both
 * channel pickers from the node channels. save either writes the binder into one trigger (existing
 * or newly generated) and then saves, copies or renames it, or, in bulk mode, copies only the
 * checked fields onto every selected trigger. delete removes each selected trigger's router links
 * and then the trigger itself, and both paths record an event and notify the form listener.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScriptValidationDialog;

@SuppressWarnings("serial")
public class FileTriggerForm extends AbstractEditForm<FileTrigger> {
    
    private static final long serialVersionUID = 1L;
    
    private static final String IDENTIFIER = "identifier";
    
    /**
     * Trigger id as it was when the form opened, set only when editing one existing trigger; save
     * compares it with the bound id to choose between rename and plain save, and passes it as the
     * source for save-as-copy.
     */
    private String originalId;
    
    /**
     * Passes the controller, the selected triggers and the new and delete flags to the base form;
     * no fields exist until initFields runs.
     */
    public FileTriggerForm(ConsoleController controller, Set<FileTrigger> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        // A new item has no stored id, and in bulk mode there is no single trigger to rename or
        // copy, so originalId stays null in both cases.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getTriggerId();
        }
        
        binder = new Binder<>(FileTrigger.class);
        TextField identifier = new TextField();
        identifier.setId(IDENTIFIER);
        identifier.setWidth("20em");
        // Uses isNotBlank, so an id made only of spaces is rejected; in bulk mode the check always
        // passes because ids are never bulk-edited.
        binder.forField(identifier).withValidator(value -> StringUtils.isNotBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Identifier")).bind("triggerId");
        identifier.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(identifier, controller.getMessage("Identifier")));
        
        // The main channel picker offers only file sync channels without the reload flag, and the
        // reload picker below offers only those with it.
        Select<String> channelId = getChannelIdSelect(controller.getMessage("Channel Id"), "channelId", false);
        fieldList.add(new FormField(channelId, controller.getMessage("Channel Id")));

        Select<String> reloadChannelId = getChannelIdSelect(controller.getMessage("Reload Channel Id"), "reloadChannelId", true);
        fieldList.add(new FormField(reloadChannelId, controller.getMessage("Reload Channel Id")));

        TextField baseDir = new TextField();
        baseDir.setId("baseDir");
        baseDir.setWidth("20em");
        // Compares with the field's empty value rather than checking for blanks, so unlike the
        // identifier, a base directory of "  " passes while "" fails (outside bulk mode).
        binder.forField(baseDir).withValidator(value -> !value.equals(baseDir.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Base Directory")).bind("baseDir");
        baseDir.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(baseDir, controller.getMessage("Base Directory")));
        
        // Advanced fields go in their own list, which the bulk save walks separately from
        // fieldList.
        advancedFieldList = new ArrayList<>();
        
        Checkbox recurse = new Checkbox();
        recurse.setId("recurse");
        binder.forField(recurse).bind("recurse");
        // Every advanced field starts visible only when isBulk is true.
        recurse.setVisible(isBulk);
        advancedFieldList.add(new FormField(recurse, controller.getMessage("Recurse")));

        TextField includesFiles = new TextField();
        includesFiles.setId("includesFiles");
        includesFiles.setWidth("20em");
        binder.forField(includesFiles).bind("includesFiles");
        includesFiles.setVisible(isBulk);
        advancedFieldList.add(new FormField(includesFiles, controller.getMessage("Include Files")));
        
        TextField excludesFiles = new TextField();
        excludesFiles.setId("excludesFiles");
        excludesFiles.setWidth("20em");
        binder.forField(excludesFiles).bind("excludesFiles");
        excludesFiles.setVisible(isBulk);
        advancedFieldList.add(new FormField(excludesFiles, controller.getMessage("Exclude Files")));
        
        Checkbox syncOnCreate = new Checkbox();
        syncOnCreate.setId("syncOnCreate");
        binder.forField(syncOnCreate).bind("syncOnCreate");
        syncOnCreate.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnCreate, controller.getMessage("Sync on Create")));

        Checkbox syncOnModified = new Checkbox();
        syncOnModified.setId("syncOnModified");
        binder.forField(syncOnModified).bind("syncOnModified");
        syncOnModified.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnModified, controller.getMessage("Sync on Modified")));
        
        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete).bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDelete, controller.getMessage("Sync on Delete")));
        
        Checkbox syncOnCtlFile = new Checkbox();
        syncOnCtlFile.setId("syncOnCtlFile");
        binder.forField(syncOnCtlFile).bind("syncOnCtlFile");
        syncOnCtlFile.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnCtlFile, controller.getMessage("Sync on Ctl File")));

        Checkbox deleteAfterSync = new Checkbox();
        deleteAfterSync.setId("deleteAfterSync");
        binder.forField(deleteAfterSync).bind("deleteAfterSync");
        deleteAfterSync.setVisible(isBulk);
        advancedFieldList.add(new FormField(deleteAfterSync, controller.getMessage("Delete After Sync")));
        
        TextArea beforeCopyScript = new TextArea();
        beforeCopyScript.setId("beforeCopyScript");
        beforeCopyScript.setHeight("102px");
        beforeCopyScript.setWidth("20em");
        ScriptValidationDialog beforeDialog = new ScriptValidationDialog(controller.getMessage("Before Copy Script"), controller.getMessage("A bsh script that is run right before the file copy"), beforeCopyScript, controller);
        // While the script dialog is open, the form layout's cancel shortcut is turned off; it is
        // turned back on when the dialog closes.
        beforeDialog.addOpenedChangeListener(event -> {
        	formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
        });
        // The dialog supplies the focus and blur listeners, so it reacts to the text area gaining
        // and losing focus.
        beforeCopyScript.addFocusListener(beforeDialog.getFocusListener());
        beforeCopyScript.addBlurListener(beforeDialog.getBlurListener());
        binder.forField(beforeCopyScript).bind("beforeCopyScript");
        beforeCopyScript.setVisible(isBulk);
        advancedFieldList.add(new FormField(beforeCopyScript, controller.getMessage("Before Copy Script")));

        TextArea afterCopyScript = new TextArea();
        afterCopyScript.setId("afterCopyScript");
        afterCopyScript.setHeight("102px");
        afterCopyScript.setWidth("20em");
        // Set up exactly like the before-copy script field, with its own dialog toggling the same
        // cancel shortcut.
        ScriptValidationDialog afterDialog = new ScriptValidationDialog(controller.getMessage("After Copy Script"), controller.getMessage("A bsh script that is run right after the file copy"), afterCopyScript, controller);
        afterDialog.addOpenedChangeListener(event -> {
        	formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
        });
        afterCopyScript.addFocusListener(afterDialog.getFocusListener());
        afterCopyScript.addBlurListener(afterDialog.getBlurListener());
        binder.forField(afterCopyScript).bind("afterCopyScript");
        afterCopyScript.setVisible(isBulk);
        advancedFieldList.add(new FormField(afterCopyScript, controller.getMessage("After Copy Script")));
    }
    
    /**
     * Builds a channel select bound to the bean property named by id; that id is also the
     * component id that saveFieldsToFileTrigger switches on.
     */
    private Select<String> getChannelIdSelect(String label, String id, boolean includeReload) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();

        List<String> channelIdList = new ArrayList<String>();
        String firstChannelId = null;

        for (NodeChannel nodeChannel : configService.getNodeChannels(false)) {
            String channelId = nodeChannel.getChannelId();
            // The config, heartbeat and system channels are never offered, whatever their flags.
            if (!channelId.equals("config") && !channelId.equals("heartbeat") && !channelId.equals("system")) {
                Channel channel = nodeChannel.getChannel();
                // Only file sync channels whose reload flag matches the requested kind
                boolean include = channel.isFileSyncFlag();
                // Keeps a channel only when its reload flag equals includeReload; with
                // includeReload false, a file sync channel that has the reload flag is dropped.
                include &= (channel.isReloadFlag() && includeReload) || (!channel.isReloadFlag() && !includeReload);
                if (include) {
                    // The default is the first match in the order the service returns, not the
                    // first after sorting; if the service returns "fs_b" then "fs_a", the list
                    // shows [fs_a, fs_b] but fs_b is preselected.
                    if (firstChannelId == null) {
                        firstChannelId = channelId;
                    }

                    channelIdList.add(channelId);
                }
            }
        }

        // A null comparator sorts the ids by their natural String order.
        channelIdList.sort(null);
        Select<String> channelIdSelect = new Select<String>();
        channelIdSelect.setItems(channelIdList);

        channelIdSelect.setId(id);

        formatComboBox(channelIdSelect);

        // A null channel fails validation outside bulk mode; if no channel matches, firstChannelId
        // stays null and the select starts empty.
        binder.forField(channelIdSelect).withValidator(value -> value != null || isBulk,
                controller.getMessage("%s is required.", label)).bind(id);
        channelIdSelect.setRequiredIndicatorVisible(!isBulk);
        channelIdSelect.setValue(firstChannelId);
        
        return channelIdSelect;
    }

    @Override
    protected void generateNewItem() {
        // Stamps the creator and both times, and leaves an empty id, so the required identifier
        // check fails until the user types one.
        FileTrigger fileTrigger = new FileTrigger();
        fileTrigger.setTriggerId("");
        fileTrigger.setCreateTime(new Date());
        fileTrigger.setLastUpdateTime(new Date());
        fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        
        newItem = fileTrigger;
    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        
        
        // Nothing is saved and false is returned when any bound validator fails.
        if (binder.validate().isOk()) {
            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
            if (!isBulk) {
                FileTrigger fileTrigger;
    
                if (!newItemFlag) {
                    try {
                        // Writes the binder's values into the existing trigger object itself, so
                        // the selected item is changed in place before the service call.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    
                    fileTrigger = itemSet.iterator().next();
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    
                    // Save-as-copy wins even when the id was changed; otherwise a changed id
                    // triggers a rename from originalId, and an unchanged id a plain save.
                    if (saveAsCopy) {
                        fileSyncService.saveFileTriggerAsCopy(originalId, fileTrigger);
                    } else if (originalId != null && !originalId.equals(fileTrigger.getTriggerId())) {
                        fileSyncService.renameFileTrigger(originalId, fileTrigger);
                    } else {
                        fileSyncService.saveFileTrigger(fileTrigger);
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
    
                    fileTrigger = newItem;
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    
                    fileSyncService.saveFileTrigger(fileTrigger);
                }
                // newItemFlag picks the event name, and the event carries the single trigger's id.
                addEvent(newItemFlag ? "File Capture Created" : "File Capture Modified", fileTrigger.getTriggerId());
    
                CloudStorageConfigurator fileSyncChecker = new CloudStorageConfigurator();
                // Runs the cloud storage configurator on the saved trigger's base directory, and
                // only for single-trigger saves.
                fileSyncChecker.configure(fileTrigger.getBaseDir(), controller);
            } else {
                // In bulk mode the binder is not written; only the checked fields from both lists
                // are copied onto each trigger, and each trigger is saved separately.
                for (FileTrigger fileTrigger : itemSet) {
                    saveFieldsToFileTrigger(fieldList, fileTrigger);
                    saveFieldsToFileTrigger(advancedFieldList, fileTrigger);
                    fileTrigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    fileTrigger.setLastUpdateTime(new Date());
                    fileSyncService.saveFileTrigger(fileTrigger);
                }
                // Logs one event for the whole batch, carrying the set of affected trigger ids.
                addEvent("File Capture Modified", itemSet.stream().map(FileTrigger::getTriggerId).collect(Collectors.toSet()));
            }
            
            // The listener is optional; when it is absent, the save still returns true.
            if (formListener != null) {
                formListener.formSaved();
            }
            
            return true;
        }
        
        return false;
    }
    
    @SuppressWarnings("unchecked")
    private void saveFieldsToFileTrigger(List<AbstractEditForm<FileTrigger>.FormField> fields, FileTrigger fileTrigger) {
        for (AbstractEditForm<FileTrigger>.FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
                    case "channelId":
                        fileTrigger.setChannelId((String) field.getValue());
                        break;
                    case "reloadChannelId":
                        fileTrigger.setReloadChannelId((String) field.getValue());
                        break;
                    case "baseDir":
                        fileTrigger.setBaseDir((String) field.getValue());
                        break;
                    case "recurse":
                        // Boolean fields come from the Checkbox components, and String fields from
                        // the selects and text inputs, so each cast matches the component created
                        // for that id.
                        fileTrigger.setRecurse((Boolean) field.getValue());
                        break;
                    case "includesFiles":
                        fileTrigger.setIncludesFiles((String) field.getValue());
                        break;
                    case "excludesFiles":
                        fileTrigger.setExcludesFiles((String) field.getValue());
                        break;
                    case "syncOnCreate":
                        fileTrigger.setSyncOnCreate((Boolean) field.getValue());
                        break;
                    case "syncOnModified":
                        fileTrigger.setSyncOnModified((Boolean) field.getValue());
                        break;
                    case "syncOnDelete":
                        fileTrigger.setSyncOnDelete((Boolean) field.getValue());
                        break;
                    case "syncOnCtlFile":
                        fileTrigger.setSyncOnCtlFile((Boolean) field.getValue());
                        break;
                    case "deleteAfterSync":
                        fileTrigger.setDeleteAfterSync((Boolean) field.getValue());
                        break;
                    case "beforeCopyScript":
                        fileTrigger.setBeforeCopyScript((String) field.getValue());
                        break;
                    case "afterCopyScript":
                        fileTrigger.setAfterCopyScript((String) field.getValue());
                        break;
                }
            }
        }
    }

    @Override
    public void delete() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();

        // For each trigger, the router list is fetched again, and every file-trigger-router link
        // found for that trigger id is deleted before the trigger itself.
        for (FileTrigger fileTrigger : itemSet) {
            List<Router> routers = triggerRouterService.getRouters();
    
            for (Router router : routers) {
                FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(
                        fileTrigger.getTriggerId(), router.getRouterId(), true);
                if (fileTriggerRouter != null) {
                    fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
                }
            }
    
            fileSyncService.deleteFileTrigger(fileTrigger);
        }
        // Logs one delete event for all selected ids, then notifies the listener if there is one.
        addEvent("File Capture Deleted", itemSet.stream().map(FileTrigger::getTriggerId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add(IDENTIFIER);
        orderedFields.add("channelId");
        orderedFields.add("reloadChannelId");
        orderedFields.add("baseDir");
        orderedFields.add("recurse");
        orderedFields.add("includesFiles");
        orderedFields.add("excludesFiles");
        orderedFields.add("syncOnCreate");
        orderedFields.add("syncOnModified");
        orderedFields.add("syncOnDelete");
        orderedFields.add("syncOnCtlFile");
        orderedFields.add("deleteAfterSync");
        orderedFields.add("beforeCopyScript");
        orderedFields.add("afterCopyScript");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The key is the component id of the trigger id field.
        return IDENTIFIER;
    }

    @Override
    public String getHelpSectionName() {
        // A fixed help section name for file triggers.
        return "_file_triggers";
    }

}
