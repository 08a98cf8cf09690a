/*
 * Builds and runs the edit form for file routing entries, each pairing a file capture id with a
 * router id plus a target directory, a conflict strategy and two flags. initFields fills the
 * select lists from the engine's file sync, trigger router and extension services and binds every
 * control to a FileTriggerRouter property by name. save validates, writes the bound values and
 * stores them through the file sync service, and delete removes each selected entry. The form runs
 * in three modes set by the base class flags: a new item, a single edit, and a bulk edit over
 * several selected entries, where required checks are relaxed and only ticked fields are copied.
 * initFields must run before save, because save reads the binder, the field list and the original
 * key captured there.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class FileTriggerRouterForm extends AbstractEditForm<FileTriggerRouter> {
    private static final long serialVersionUID = 1L;
    /**
     * Component id of the capture select; the field order list and getKeyId both use it, so the
     * key field is found through this one value.
     */
    private static final String CAPTURE_ID = "captureId";
    /**
     * Key of the entry as it was when the form opened in single edit mode, which save compares
     * with the edited values to choose between rename and save. It stays null for a new item or a
     * bulk edit, so those modes always take a plain save.
     */
    private String originalTriggerId;
    private String originalRouterId;
    public FileTriggerRouterForm(ConsoleController controller, Set<FileTriggerRouter> itemSet, boolean newItemFlag,
            boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
    	// Only a single existing entry has a key to remember, and the first entry of itemSet is
    	// taken as the one being edited.
    	if (!newItemFlag && !isBulk) {
    		originalTriggerId = itemSet.iterator().next().getTriggerId();
    		originalRouterId = itemSet.iterator().next().getRouterId();
    	}
        // Built from the bean class, so each string passed to bind below must name a
        // FileTriggerRouter property.
        this.binder = new Binder<>(FileTriggerRouter.class);
        List<String> triggerIds = new ArrayList<>();
        for (FileTrigger trigger : controller.getSymmetricEngine().getFileSyncService().getFileTriggers()) {
        	triggerIds.add(trigger.getTriggerId());
        }
        Select<String> triggerId = new Select<>();
        triggerId.setItems(triggerIds);
        triggerId.setId(CAPTURE_ID);
        formatComboBox(triggerId);
        // In bulk mode the validator accepts null, so a bulk save never fails on an empty capture
        // select; in other modes a missing choice blocks save with the required message.
        binder.forField(triggerId)
                .withValidator(triggers -> triggers != null || isBulk, controller.getMessage("%s is required.", "File Capture"))
                .bind("triggerId");
        triggerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(triggerId, controller.getMessage("File Capture")));

        List<String> routerIds = new ArrayList<>();
        for (Router router : controller.getSymmetricEngine().getTriggerRouterService().getRouters()) {
        	routerIds.add(router.getRouterId());
        }
        Select<String> routerId = new Select<>();
        routerId.setItems(routerIds);
        routerId.setId("routerId");
        formatComboBox(routerId);
        binder.forField(routerId)
                .withValidator(routers -> routers != null || isBulk, controller.getMessage("%s is required.", "Routers"))
                .bind("routerId");
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Routers")));

        TextField targetBaseDir = new TextField();
        targetBaseDir.setId("targetBaseDir");
        targetBaseDir.setClassName("input-long");
        // The text is compared with the field's own empty value, so an untouched field is rejected
        // except in bulk mode.
        binder.forField(targetBaseDir)
                .withValidator(target -> !target.equals(targetBaseDir.getEmptyValue()) || isBulk, 
                		controller.getMessage("%s is required.", "Target Base Directory"))
                .bind("targetBaseDir");
        targetBaseDir.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetBaseDir, controller.getMessage("Target Base Directory")));

        // The choices are every built-in strategy name first, then the name of each registered
        // file conflict resolver extension, so the stored string may be either kind.
        List<String> conflictStrategies = new ArrayList<>();
        for (FileConflictStrategy conflictStrategy : FileConflictStrategy.values()) {
        	conflictStrategies.add(conflictStrategy.name());
        }
        for (IFileConflictResolver conflictResolver : controller.getSymmetricEngine().getExtensionService().
        		getExtensionPointList(IFileConflictResolver.class)) {
        	conflictStrategies.add(conflictResolver.getName());
        }
        Select<String> conflictStrategyString = new Select<>();
        conflictStrategyString.setItems(conflictStrategies);
        conflictStrategyString.setId("conflictStrategyString");
        formatComboBox(conflictStrategyString);
        binder.forField(conflictStrategyString)
                .withValidator(strategy -> strategy != null || isBulk, controller.getMessage("%s is required.", "Conflict Strategy"))
                .bind("conflictStrategyString");
        conflictStrategyString.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(conflictStrategyString, controller.getMessage("Conflict Strategy")));
        
        // The two checkboxes have no validator and no required marker, so they are optional in
        // every mode.
        Checkbox initialLoadEnabled = new Checkbox();
        initialLoadEnabled.setId("initialLoadEnabled");
        binder.forField(initialLoadEnabled).bind("initialLoadEnabled");
        fieldList.add(new FormField(initialLoadEnabled, controller.getMessage("Initial Load Enabled")));
        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }

    @Override
    protected void generateNewItem() {
    	// New entries start with creation and update times set to now and the current console user
    	// as last updater; save stamps the update fields again just before storing.
    	FileTriggerRouter triggerRouter = new FileTriggerRouter();
    	triggerRouter.setCreateTime(new Date());
    	triggerRouter.setLastUpdateTime(new Date());
    	triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
        this.newItem = triggerRouter;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // When validation fails, false is returned before any bean is written or anything is
        // stored.
        if (binder.validate().isOk()) {
        	IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
            if (!isBulk) {
            	FileTriggerRouter fileTriggerRouter;
            	if (!newItemFlag) {
            		try {
            			// The bound values are written into the selected entry object itself, and
            			// that same object is then stamped and passed to the service.
            			binder.writeBean(itemSet.iterator().next());
            		} catch (ValidationException e) {
            			CommonUiUtils.notify("Failed to write to bean");
            		}
            		fileTriggerRouter = itemSet.iterator().next();
            		fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
            		fileTriggerRouter.setLastUpdateTime(new Date());
            		// a changed trigger or router id changes the key, so rename instead of a plain save
            		if (originalRouterId != null 
            				&& originalTriggerId != null
            				&& (!originalTriggerId.equals(fileTriggerRouter.getTriggerId()) || 
            					!originalRouterId.equals(fileTriggerRouter.getRouterId()))) {
            			// Example: opened as t1/r1 and saved as t1/r2, the router id differs, so
            			// the service renames the t1/r1 entry to the edited one; saved unchanged
            			// as t1/r1, the else branch stores it in place.
            			fileSyncService.renameFileTriggerRouter(originalTriggerId, originalRouterId, fileTriggerRouter);
            		} else {
            			fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
            		}
            	} else {
            		try {
            			binder.writeBean(newItem);
            		} catch (ValidationException e) {
            			CommonUiUtils.notify("Failed to write to bean");
            		}
            		fileTriggerRouter = newItem;
            		fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
            		fileTriggerRouter.setLastUpdateTime(new Date());
            		fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
            	}    
                // The event detail is the entry key joined with a colon; for example, capture docs
                // and router main give docs:main.
                addEvent((newItemFlag ? "File Routing Created" : "File Routing Modified"),
                		fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId());                
                // The target base directory and the controller are passed to a
                // CloudStorageConfigurator only on single-item saves; bulk saves skip this step.
                CloudStorageConfigurator fileSyncChecker = new CloudStorageConfigurator();
                fileSyncChecker.configure(fileTriggerRouter.getTargetBaseDir(), controller);
            } else {
                // Each field is applied only when its checkbox is ticked, and fields are matched
                // by component id. The capture and router selects have no case, so a bulk edit
                // never changes an entry's key, and a field without an id falls back to the empty
                // string and matches nothing.
                for (FileTriggerRouter fileTriggerRouter : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?, ?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                            switch (((Component) field).getId().orElse("")) {
                            	case ("targetBaseDir"):
                            		fileTriggerRouter.setTargetBaseDir((String) field.getValue());
                            		break;
                            	case ("conflictStrategyString"):
                            		fileTriggerRouter.setConflictStrategyString((String) field.getValue());
                            		break;
                            	case ("initialLoadEnabled"):
                            		fileTriggerRouter.setInitialLoadEnabled((Boolean) field.getValue());
                            		break;
                            	case ("enabled"):
                            		fileTriggerRouter.setEnabled((Boolean) field.getValue());
                                break;
                            }
                        }
                    }
            		// Every entry in the set is stamped and saved, even when no checkbox was
            		// ticked.
            		fileTriggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
            		fileTriggerRouter.setLastUpdateTime(new Date());
            		fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                }
                // A single event covers the whole bulk save, with every entry key collected into a
                // set.
                addEvent("File Routing Modified", itemSet.stream()
                        .map(item -> item.getTriggerId() + ":" + item.getRouterId())
                        .collect(Collectors.toSet()));
            }
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void delete() {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        // Each selected entry is deleted on its own through the file sync service; the one event
        // that follows lists all their keys.
        for (FileTriggerRouter fileTriggerRouter : itemSet) {
        	fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
        }
        addEvent("File Routing Deleted", itemSet.stream()
                .map(item -> item.getTriggerId() + ":" + item.getRouterId())
                .collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids must match the setId values in initFields. Bulk mode leaves out the capture
        // and router selects, in line with bulk save never changing them.
        List<String> orderedFields = new ArrayList<>();
        if (!isBulk) {
            orderedFields.add(CAPTURE_ID);
            orderedFields.add("routerId");
        }
        orderedFields.add("targetBaseDir");
        orderedFields.add("conflictStrategyString");
        orderedFields.add("initialLoadEnabled");
        orderedFields.add("enabled");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return CAPTURE_ID;
    }

    @Override
    public String getHelpSectionName() {
        return "_file_routing";
    }
}
