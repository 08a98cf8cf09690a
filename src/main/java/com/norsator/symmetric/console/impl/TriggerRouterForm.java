/*
 * Builds and runs the Vaadin form that creates, edits, bulk-edits and deletes trigger-router
 * links, shown to users as table routing. initFields builds the fields, binds them to a
 * TriggerRouter Binder, and splits them between fieldList and advancedFieldList. save validates
 * the form. It then either writes the binder into one item or copies the checked fields onto every
 * item of a bulk set, and hands the result to saveTriggerRouters. That method and delete do their
 * service work inside a WorkerDialog and then notify the form listener. The trigger and router ids
 * that initFields records from a single existing item are what saveTriggerRouters later compares
 * against to detect a rename, so initFields must run before save.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Works in one of three modes taken from the base class flags: new item, single existing item, or
 * bulk edit of itemSet (isBulk). The mode decides which fields are required, visible and saved.
 */
public class TriggerRouterForm extends AbstractEditForm<TriggerRouter> {
    private static final long serialVersionUID = 1L;
    
    /**
     * This one id serves as the component id of the Table Capture select, the first entry of the
     * single-item field order, and the value returned by getKeyId.
     */
    private static final String CAPTURE_ID = "captureId";
    
    Select<String> captureId;
    Select<String> routerId;
    /**
     * Set only when one existing item is edited, and null for new or bulk forms.
     * saveTriggerRouters reads it and oldRouterId to choose between rename, insert and update.
     */
    String oldTriggerId;
    String oldRouterId;

    public TriggerRouterForm(ConsoleController controller, Set<TriggerRouter> itemSet, boolean newItemFlag,
            boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }
    
    @Override
    public void initFields() {
        // A new item has no previous ids, and a bulk set has no single pair of them, so both keep
        // null here.
        if (!newItemFlag && ! isBulk) {
            TriggerRouter triggerRouter = itemSet.iterator().next();
            oldTriggerId = triggerRouter.getTriggerId();
            oldRouterId = triggerRouter.getRouterId();
        }
        this.binder = new Binder<>(TriggerRouter.class);

        List<String> triggerIdList = new ArrayList<>();
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        List<Trigger> triggers = triggerRouterService.getTriggers();
        for (Trigger trigger : triggers) {
            triggerIdList.add(trigger.getTriggerId());
        }
        captureId = new Select<>();
        captureId.setItems(triggerIdList);
        captureId.setId(CAPTURE_ID);
        formatComboBox(captureId);
        // Required only outside bulk mode. In a bulk edit a null capture id passes validation.
        binder.forField(captureId)
                .withValidator((s) -> s != null || isBulk, controller.getMessage("%s is required.", "Table Capture"))
                .bind("triggerId");
        captureId.setRequiredIndicatorVisible(! isBulk);
        fieldList.add(new FormField(captureId, controller.getMessage("Table Capture")));
        
        List<String> routerIdList = new ArrayList<>();
        // Remembers the first router returned by the service. It stays null when no routers exist.
        String firstRouterId = null;
        List<Router> routers = triggerRouterService.getRouters();
        for (Router router : routers) {
            routerIdList.add(router.getRouterId());
            if (firstRouterId == null) {
                firstRouterId = router.getRouterId();
            }
        }
        routerId = new Select<>();
        routerId.setItems(routerIdList);
        routerId.setId("routerId");
        formatComboBox(routerId);
        binder.forField(routerId).withValidator((s) -> s != null || isBulk, controller.getMessage("%s is required.", "Router"))
                .bind("routerId");
        // Puts back the previous value when the new one is not a loaded router id but the old one
        // was. For example, a change from "r1" to null returns the select to "r1", because the
        // list never contains null.
        routerId.addValueChangeListener(e -> {
            if (! routerIdList.contains(e.getValue()) && routerIdList.contains(e.getOldValue())) {
                routerId.setValue(e.getOldValue());
            }
        });
        // Preselects the first router so the select starts with a valid choice. With no routers
        // this sets null.
        routerId.setValue(firstRouterId);
        routerId.setRequiredIndicatorVisible(! isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Router")));

        TextArea initialLoadSelect = new TextArea();
        initialLoadSelect.setId("initialLoadSelect");
        initialLoadSelect.setWidth("80%");
        initialLoadSelect.setHeight("124px");
        binder.forField(initialLoadSelect).bind("initialLoadSelect");
        fieldList.add(new FormField(initialLoadSelect, controller.getMessage("Initial Load Select")));

        advancedFieldList = new ArrayList<>();
        
        TextArea initialLoadDeleteStmt = new TextArea();
        initialLoadDeleteStmt.setId("initialLoadDeleteStmt");
        initialLoadDeleteStmt.setWidth("80%");
        initialLoadDeleteStmt.setHeight("124px");
        binder.forField(initialLoadDeleteStmt).bind("initialLoadDeleteStmt");
        // The delete statement is visible only in bulk mode, although it is still bound in every
        // mode.
        initialLoadDeleteStmt.setVisible(isBulk);
        advancedFieldList
                .add(new FormField(initialLoadDeleteStmt, controller.getMessage("Initial Load Delete")));
        
        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("8em");
        if (isBulk) {
            initialLoadOrder.getStyle().set("padding-left", "16px");
        }
        initialLoadOrder.setId("initialLoadOrder");
        // The converter turns non-numeric text into a validation error before save, and blank text
        // into null, which only a bulk edit accepts.
        binder.forField(initialLoadOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
                .withValidator((s) -> s != null || isBulk, controller.getMessage("%s is required.", "Initial Load Order"))  
                .bind("initialLoadOrder");
        initialLoadOrder.setRequiredIndicatorVisible(! isBulk);
        // True for new and bulk forms. For a single existing item it is true only when its order
        // is above -1, so an item with order -1 opens with the field disabled and the checkbox
        // cleared.
        boolean isInitialLoadOrderSet = newItemFlag || isBulk || itemSet.iterator().next().getInitialLoadOrder() > -1;
        initialLoadOrder.setEnabled(isInitialLoadOrderSet);
        Checkbox enabledForInitialLoad = new Checkbox(controller.getMessage("Enabled for initial load"));
        enabledForInitialLoad.setValue(isInitialLoadOrderSet);
        // Clearing the checkbox writes "-1" and disables the field. Ticking it again re-enables
        // the field and replaces a "-1" with "50", while any other value is kept as it is.
        enabledForInitialLoad.addValueChangeListener(e -> {
            Boolean isEnabled = e.getValue();
            if (isEnabled) {
                initialLoadOrder.setEnabled(true);
                String oldOrder = initialLoadOrder.getValue();
                if (oldOrder != null && oldOrder.equals("-1")) {
                    initialLoadOrder.setValue("50");
                }
            } else {
                initialLoadOrder.setEnabled(false);
                initialLoadOrder.setValue("-1");
            }
        });
        // The checkbox travels with the field, and saveFieldsToTriggerRouter reads it to decide
        // whether a bulk save copies this value.
        advancedFieldList.add(new FormField(initialLoadOrder, controller.getMessage("Initial Load Order"), enabledForInitialLoad));
        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        enabled.setVisible(isBulk);
        advancedFieldList.add(new FormField(enabled, controller.getMessage("Enabled")));

        Checkbox pingBackEnabled = new Checkbox();
        pingBackEnabled.setId("pingBackEnabled");
        binder.forField(pingBackEnabled).bind("pingBackEnabled");
        pingBackEnabled.setVisible(isBulk);
        advancedFieldList.add(new FormField(pingBackEnabled, controller.getMessage("Ping Back Enabled")));
        
        Select<String> dataRefreshType = new Select<>();
        dataRefreshType.setItems(Arrays.asList("auto", "differences", "full"));
        dataRefreshType.setId("dataRefreshType");
        dataRefreshType.setRequiredIndicatorVisible(false);
        // Allowing empty selection lets the refresh type be left unset, which binds null.
        dataRefreshType.setEmptySelectionAllowed(true);
        binder.forField(dataRefreshType).bind("dataRefreshType");
        advancedFieldList.add(new FormField(dataRefreshType, controller.getMessage("Data Refresh Type")));        
    }

    @Override
    protected void generateNewItem() {
        TriggerRouter triggerRouter = new TriggerRouter();
        triggerRouter.setCreateTime(new Date());
        triggerRouter.setLastUpdateTime(new Date());
        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());        
        newItem = triggerRouter;
    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        // An invalid form returns false at once and saves nothing.
        if (binder.validate().isOk()) {
            if (! isBulk) {
                TriggerRouter triggerRouter;
                if (!newItemFlag) {
                    // A changed Table Capture or Router is written to a new item and saved as a rename.
                    TriggerRouter tr = itemSet.iterator().next();
                    // Editing t1/r1 and picking router r2 makes isRename true. The values go into
                    // a fresh item while oldTriggerId and oldRouterId still hold t1/r1, so
                    // saveTriggerRouters renames instead of updating.
                    boolean isRename = ! tr.getTriggerId().equals(captureId.getValue()) || ! tr.getRouterId().equals(routerId.getValue());
                    if (isRename) {
                        generateNewItem();
                        triggerRouter = newItem;
                    } else {
                        triggerRouter = itemSet.iterator().next();
                    }                    
                    try {
                        binder.writeBean(triggerRouter);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    triggerRouter = newItem;
                }
                // A disabled item needs confirmation first. Returning false here tells the caller
                // the save has not finished. Only the "Yes" handler saves and closes the form.
                if (!triggerRouter.isEnabled()) {
                    // The cancel shortcut stays off while the dialog is open, and the "No" handler
                    // turns it back on.
                    formListener.getFormLayout().enableCancelShortcut(false);
                    ConfirmDialog confirmDelete = new ConfirmDialog(controller.getMessage("Disable Table Routing?"),
                            controller.getMessage(
                                    "Disabled table routing means that changes will no longer be captured or routed for this table capture/router combination.  Are you sure it should be disabled?"),
                            controller.getMessage("Yes"),
                            e -> {
                                saveTriggerRouters(Collections.singleton(triggerRouter));
                                if (formListener != null) {
                                    formListener.closeForm(true);
                                }
                            },
                            controller.getMessage("No"), e -> formListener.getFormLayout().enableCancelShortcut(true));
                    confirmDelete.open();
                    return false;
                }
                
                saveTriggerRouters(Collections.singleton(triggerRouter));
            } else {
                // Bulk mode never writes the binder. Each item receives only the values of fields
                // whose checkbox is ticked, so untouched properties keep their per-item values.
                for (TriggerRouter triggerRouter : itemSet) {
                    saveFieldsToTriggerRouter(fieldList, triggerRouter);
                    saveFieldsToTriggerRouter(advancedFieldList, triggerRouter);
                }
                saveTriggerRouters(itemSet);
            }
            return true;
        } else {
            return false;
        }
    }
    
    @SuppressWarnings("unchecked")
    private void saveFieldsToTriggerRouter(List<FormField> fields, TriggerRouter triggerRouter) {
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // Only fields paired with a ticked checkbox are copied.
            if (checkbox != null && (boolean)checkbox.getValue()) {
                if (field instanceof Component) {
                    String id = ((Component) field).getId().orElse("");
                    switch (id) {
                    case "initialLoadSelect":
                        triggerRouter.setInitialLoadSelect((String)field.getValue());
                        break;
                    case "initialLoadDeleteStmt":
                        triggerRouter.setInitialLoadDeleteStmt((String)field.getValue());
                        break;
                    case "initialLoadOrder":
                        // The raw text is parsed here, for example "-1" becomes -1. Blank text
                        // leaves the order unchanged.
                        if (StringUtils.isNotBlank((String)field.getValue())) {
                            triggerRouter.setInitialLoadOrder(Integer.parseInt((String)field.getValue()));
                        }
                        break;
                    case "enabled":
                        triggerRouter.setEnabled((boolean)field.getValue());
                        break;
                    case "pingBackEnabled":
                        triggerRouter.setPingBackEnabled((boolean)field.getValue());
                        break;
                    case "dataRefreshType":
                        triggerRouter.setDataRefreshType((String)field.getValue());
                    }
                }
            }
        }        
    }
    
    /**
     * Saves the given items through a WorkerDialog. doWork persists them, syncs triggers and
     * records an event, then doUI shows any lock notice and tells the listener the form was saved.
     */
    private void saveTriggerRouters(Set<TriggerRouter> triggerRouters) {
        WorkerDialog<Object> dialog = new WorkerDialog<>("Saving Table Routing...", new WorkerDialog.Worker<Object>() {
            // Set by doWork and read by doUI, so the lock notice shows only after a failed trigger
            // sync.
            boolean lockNotAcquired;
            Lock lock;

            @Override
            public Object doWork() {
                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                // The form syncs triggers itself only when the engine parameter for automatic sync
                // after configuration changes is off.
                boolean syncTriggers = ! controller.getSymmetricEngine().getParameterService()
                        .is("auto.sync.triggers.after.config.change");
                Set<Trigger> savedTriggers = new HashSet<>();
                String myGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
                boolean isRename = false;
                for (TriggerRouter triggerRouter : triggerRouters) {
                    triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    // A rename needs both old ids and a change in either id. The service call
                    // replaces the old link with this item.
                    if (oldTriggerId != null && oldRouterId != null && (! oldTriggerId.equals(triggerRouter.getTriggerId()) || ! oldRouterId.equals(triggerRouter.getRouterId()))) {
                        triggerRouterService.renameTriggerRouter(oldTriggerId, oldRouterId, triggerRouter);
                        isRename = true;
                    }
                    // Only triggers whose router starts from this node's own group are collected
                    // for syncing, and the HashSet drops duplicates.
                    if (syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                        savedTriggers.add(triggerRouter.getTrigger());
                    }
                }
                // After a rename nothing more is written. Otherwise new items, or a single item
                // with no recorded ids, are inserted, and everything else is updated.
                if (! isRename) {
                    if (newItemFlag || (! isBulk && oldTriggerId == null && oldRouterId == null)) {
                        triggerRouterService.insertTriggerRouters(triggerRouters);
                    } else {
                        triggerRouterService.updateTriggerRouters(triggerRouters);
                    }
                }
                // A false result from syncTriggers is treated as the sync lock not being taken.
                // The current "SyncTriggers" lock is looked up so doUI can report it.
                if (syncTriggers && savedTriggers.size() > 0 && ! triggerRouterService.syncTriggers(
                        new ArrayList<>(savedTriggers), null, false, true)) {
                    lockNotAcquired = true;
                    lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                }
                // Records one event per save, with every item's string form, labelled by whether
                // the form created or modified.
                addEvent((newItemFlag ? "Table Routing Created" : "Table Routing Modified"), 
                        triggerRouters.stream().map(tr -> tr.toString()).collect(Collectors.toSet()));
                return null;
            }

            @Override
            public void doUI(Object data) {
                if (lockNotAcquired) {
                    ButtonFactory.notifySyncTriggersLockNotAcquired(lock);
                }
                if (formListener != null) {
                    formListener.formSaved();
                }
            }
        }, controller.getBackgroundRefresherService());
        dialog.show();
    }
    
    @Override
    public void delete() {
        // Deletes every item in itemSet in one service call. It then syncs the local triggers of
        // the deleted links in the same way as saveTriggerRouters and reports the result through
        // doUI.
        WorkerDialog<Object> dialog = new WorkerDialog<>("Deleting Table Routing...", new WorkerDialog.Worker<Object>() {
            boolean lockNotAcquired;
            Lock lock;

            @Override
            public Object doWork() {
                boolean syncTriggers = ! controller.getSymmetricEngine().getParameterService()
                        .is("auto.sync.triggers.after.config.change");
                Set<Trigger> savedTriggers = new HashSet<>();
                String myGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                triggerRouterService.deleteTriggerRouters(itemSet);
                for (TriggerRouter triggerRouter : itemSet) {
                    // The deleted items are still in memory, so their routers' source groups can
                    // be read after the delete.
                    if (syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                        savedTriggers.add(triggerRouter.getTrigger());
                    }
                }
                if (syncTriggers && savedTriggers.size() > 0 && ! triggerRouterService.syncTriggers(
                        new ArrayList<>(savedTriggers), null, false, true)) {
                    lockNotAcquired = true;
                    lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                }
                addEvent("Table Routing Deleted", itemSet.stream().map(tr -> tr.toString()).collect(Collectors.toSet()));
                return null;
            }

            @Override
            public void doUI(Object data) {
                if (lockNotAcquired) {
                    ButtonFactory.notifySyncTriggersLockNotAcquired(lock);
                }
                if (formListener != null) {
                    formListener.formDeleted();
                }
            }
        }, controller.getBackgroundRefresherService());
        dialog.show();        
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        if (! isBulk) {
            orderedFields.add(CAPTURE_ID);
            orderedFields.add("routerId");
        } else {
            orderedFields.add("initialLoadOrder");
        }
        orderedFields.add("initialLoadSelect");
        orderedFields.add("initialLoadDeleteStmt");
        if (! isBulk) {
            orderedFields.add("initialLoadOrder");
            orderedFields.add("enabled");
        }
        orderedFields.add("pingBackEnabled");
        if (isBulk) {
            orderedFields.add("enabled");
        }
        orderedFields.add("dataRefreshType");
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
        return CAPTURE_ID;
    }

    @Override
    public String getHelpSectionName() {
        return "_table_routing";
    }
}
