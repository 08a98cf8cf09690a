/*
 * Builds and saves the edit form for monitors: a new monitor, one existing monitor, or several
 * selected monitors edited together in bulk mode. initFields creates each input and binds most of
 * them to Monitor properties through a Binder. It also records the starting id, the insight flag
 * and the highest severity, so later saves can compare against them. save validates the form and
 * may ask the user to confirm turning monitors into insights. It then writes the values into the
 * beans and passes each one to saveMonitor. saveMonitor and delete change the monitor id lists of
 * cached notifications through updateNotifications, and saveNotifications then stores every
 * notification that was changed.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.EditableTextField;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.RunPeriodDialog;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.converter.StringToLongConverter;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Edit form for Monitor beans. The state fields below are filled in initFields and read later by
 * save, saveMonitor and the notification helpers, so initFields must run before any of them.
 */
public class MonitorForm extends AbstractEditForm<Monitor> {
    private static final long serialVersionUID = 1L;

    /**
     * Slider that shows severity as 1 to 3. It is not bound to the binder, so save copies its
     * value times 100 into the monitor by hand.
     */
    Slider severityLevel;
    /**
     * Kept so save can read the insight checkbox and, in bulk mode, the bulk-edit checkbox
     * attached to it.
     */
    AbstractEditForm<Monitor>.FormField isInsightField;
    /**
     * Id of the single monitor being edited. It stays null for a new monitor or a bulk edit, and
     * the rename check in saveMonitor relies on that.
     */
    String originalId;
    /**
     * True only when editing and every selected monitor was already an insight; see initFields.
     */
    boolean originalIsInsight;
    /**
     * Highest severity among the selected monitors, in stored units such as 100, 200 or 300. It
     * starts at 0.
     */
    int originalSeverityLevel;
    /**
     * Loaded on the first updateNotifications call and reused after that, so several edits in one
     * save act on the same Notification objects.
     */
    List<Notification> notificationList;
    /**
     * Notifications whose monitor lists were changed, saved together by saveNotifications.
     * Changing one notification twice still stores it once.
     */
    Set<Notification> changedNotificationSet = new HashSet<Notification>();

    public MonitorForm(ConsoleController controller, Set<Monitor> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        // The original id is only needed for a single existing monitor, where a changed id means a
        // rename.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getMonitorId();
        }
        // Starting from !newItemFlag and AND-ing each item's flag makes this true only when
        // editing and all selected monitors are insights. One non-insight in a bulk set makes it
        // false.
        originalIsInsight = !newItemFlag;
        for (Monitor item : itemSet) {
            originalIsInsight &= item.isInsight();
            // Taking the maximum means a bulk set with levels 100 and 300 records 300, so lowering
            // the set to 200 still counts as a drop.
            originalSeverityLevel = Math.max(originalSeverityLevel, item.getSeverityLevel());
        }

        // A new Binder is built on each call, and every field below is bound to the Monitor
        // property named in its bind call.
        binder = new Binder<Monitor>(Monitor.class);

        // Monitor Id
        TextField monitorId = new TextField();
        monitorId.setId("monitorId");
        // Blank ids fail validation except in bulk mode, where the bulk save has no case for the
        // id and never writes it.
        binder.forField(monitorId)
            .withValidator((value -> !StringUtils.isBlank(value) || isBulk), controller.getMessage(
                "%s is required.", "Monitor Id"))
            .bind("monitorId");
        monitorId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(monitorId, controller.getMessage("Monitor Id")));

        // Target Node
        List<String> targetNodeList = new ArrayList<String>();
        // The first choice stands for the local node alone, and saveMonitor recognises it by its "
        // only" suffix. "ALL" and then each node group id follow it.
        targetNodeList.add(controller.getSymmetricEngine().getParameterService().getExternalId()
            + " only");
        targetNodeList.add("ALL");
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService()
            .getNodeGroups()) {
            targetNodeList.add(nodeGroup.getNodeGroupId());
        }
        Select<String> targetNode = new Select<String>();
        targetNode.setItems(targetNodeList);
        // If a single monitor's stored target is not one of the choices, that value is appended to
        // the list so the select can still show it.
        if (itemSet.size() == 1
            && !targetNodeList.contains(itemSet.iterator().next().getTargetNode())) {
            // Add current target node
            String currentTargetNode = itemSet.iterator().next().getTargetNode();
            targetNodeList.add(currentTargetNode);
            targetNode.setItems(targetNodeList);
            targetNode.setValue(currentTargetNode);
        }
        targetNode.setId("targetNode");
        formatComboBox(targetNode);
        // The null check lets a bulk edit leave the target empty.
        binder.forField(targetNode)
            .withValidator((value -> value != null || isBulk),
                controller.getMessage("%s is required.", "Target Nodes"))
            .bind("targetNode");
        targetNode.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNode, controller.getMessage("Target Nodes")));

        // Type
        List<String> typeList = new ArrayList<String>();
        // The offered types come from the registered MonitorListener extensions.
        for (MonitorListener type : controller.getSymmetricEngine().getExtensionService()
            .getExtensionPointList(MonitorListener.class)) {
            typeList.add(type.getMonitorType());
        }
        // Sorted by the same label the select displays, ignoring case, so the list reads
        // alphabetically on screen.
        typeList.sort((t0, t1) -> {
            return ButtonFactory.formatMonitorType(t0).compareToIgnoreCase(ButtonFactory.formatMonitorType(t1));
        });
        Select<String> type = new Select<String>();
        type.setItems(typeList);
        type.setId("type");
        formatComboBox(type);
        type.setItemLabelGenerator((value -> ButtonFactory.formatMonitorType(value)));
        binder.forField(type)
            .withValidator((value -> value != null || isBulk),
                controller.getMessage("%s is required.", "Monitor Type"))
            .bind("type");
        type.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(type, controller.getMessage("Monitor Type")));

        // Expression
        TextField expression = new TextField();
        expression.setId("expression");
        binder.forField(expression).bind("expression");
        fieldList.add(new FormField(expression, controller.getMessage("Expression")));

        // Threshold
        TextField threshold = new TextField();
        threshold.setId("threshold");
        // The text goes through a long converter, so a non-integer fails with the converter's
        // message before the required check runs.
        binder.forField(threshold)
            .withConverter(
                new StringToLongConverter(controller.getMessage("Threshold must be an integer.")))
            .withValidator((value -> value != null || isBulk),
                controller.getMessage("%s is required.", "Threshold"))
            .bind("threshold");
        threshold.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(threshold, controller.getMessage("Threshold")));

        // Run Period
        IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
        // A schedule that contains a space is treated as a cron expression, which has no fixed
        // period to compare with, so a plain integer field is used. Otherwise the schedule is
        // parsed as a number further down.
        if (monitorJob.getSchedule().trim().contains(" ")) {
            // The monitor job runs on a cron schedule, so use a plain text field
            HasValue<?, String> runPeriod = new TextField();
            ((Component) runPeriod).setId("runPeriod");
            runPeriod.setRequiredIndicatorVisible(!isBulk);
            binder.forField(runPeriod)
                .withConverter(new StringToIntegerConverter(
                    controller.getMessage("Run Period must be an integer.")))
                .withValidator((value -> value != null || isBulk),
                    controller.getMessage("%s is required.", "Run Period (seconds)"))
                .bind("runPeriod");
            fieldList.add(new FormField(runPeriod, controller.getMessage("Run Period (seconds)")));
        } else {
            // This editable field has a Customize button that opens RunPeriodDialog on the same
            // field.
            HasValue<?, String> runPeriod = new EditableTextField(null);
            ((Component) runPeriod).setId("runPeriod");
            ((EditableTextField) runPeriod).setButtonCaption(controller.getMessage("Customize"));
            ((EditableTextField) runPeriod).addClickListener((event) -> {
                RunPeriodDialog dialog = new RunPeriodDialog(controller, runPeriod);
                dialog.addOpenedChangeListener((e) -> {
                    // The form's cancel shortcut is turned off while the dialog is open and back
                    // on once it closes, so the shortcut does not act on the form behind the
                    // dialog.
                    formListener.getFormLayout().enableCancelShortcut(!e.isOpened());
                });
                dialog.open();
            });
            Span runPeriodSpan = new Span();
            // The schedule is parsed as an integer and compared with the field's seconds times
            // 1000, so it is read here in milliseconds.
            int jobPeriod = Integer.parseInt(monitorJob.getSchedule());
            // Updates the hint next to the field. With a 60000 ms job, entering 30 gives 30000,
            // which is not above the job period, so the monitor runs with every monitor job.
            // Entering 90 gives 90000, a multiplier of 1.5 rounded up to 2, so it runs every
            // 120000 ms.
            HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> listener = (event) -> {
                final String fieldValue = event.getValue();
                if (StringUtils.isBlank(fieldValue)) {
                    runPeriodSpan.setText("");
                    return;
                }
                // Grouping commas are stripped before parsing, so "1,200" becomes 1200 seconds, or
                // 1200000 ms.
                final int monitorPeriod = Integer.parseInt(fieldValue.replace(",", "")) * 1000;
                if (monitorPeriod <= jobPeriod) {
                    runPeriodSpan.setText("Runs every " + ButtonFactory.formatDurationFull(jobPeriod)
                        + " with monitor job");
                } else {
                    double multiplier = (double) monitorPeriod / (double) jobPeriod;
                    long truePeriod = (long) Math.ceil(multiplier) * jobPeriod;
                    runPeriodSpan.setText("Runs every " + ButtonFactory.formatDurationFull(truePeriod));

                }
            };
            runPeriod.addValueChangeListener(listener);
            // Bound with its own getter and setter instead of a converter, and strips commas the
            // same way the hint does.
            binder.forField(runPeriod)
                .bind(monitor -> String.valueOf(monitor.getRunPeriod()),
                    (monitor, fieldValue) -> monitor.setRunPeriod(Integer.parseInt(fieldValue.replace(",", ""))));
            fieldList.add(
                new FormField(runPeriod, controller.getMessage("Run Period"), runPeriodSpan));
        }

        // Run Count
        TextField runCount = new TextField();
        runCount.setWidth("8em");
        if (isBulk) {
            runCount.getStyle().set("padding-left", "16px");
        }
        // Starts at 0 and stays disabled unless averaging is switched on.
        runCount.setValue("0");
        runCount.setId("runCount");
        binder.forField(runCount)
            .withConverter(
                new StringToIntegerConverter(controller.getMessage("Run Count must be an integer.")))
            .withValidator((value -> value != null || isBulk),
                controller.getMessage("%s is required.", "Run Count"))
            .bind("runCount");
        runCount.setRequiredIndicatorVisible(!isBulk);
        // Averaging counts as on only for a single existing monitor whose stored run count is
        // above 1.
        boolean isRunCountSet =
            !newItemFlag && !isBulk && itemSet.iterator().next().getRunCount() > 1;
        runCount.setEnabled(isRunCountSet);
        HorizontalLayout runCountComponents = new HorizontalLayout();
        Checkbox takeAverage = new Checkbox(controller.getMessage("Take an average from multiple runs"));
        takeAverage.setValue(isRunCountSet);
        // Unchecking resets the count to 0 as well as disabling the field, so the saved value no
        // longer asks for an average.
        takeAverage.addValueChangeListener((e) -> {
            if ((boolean) e.getValue()) {
                runCount.setEnabled(true);
            } else {
                runCount.setEnabled(false);
                runCount.setValue("0");
            }
        });
        runCountComponents.add(takeAverage);
        fieldList.add(
            new FormField(runCount, controller.getMessage("Run Count"), runCountComponents));

        // Severity Level
        severityLevel = new Slider(1, 3);
        severityLevel.setId("severityLevel");
        Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();
        Span severityLevelSpan = new Span(severityLevelNames.get(100));
        severityLevel.addValueChangeListener((e) -> {
            severityLevelSpan.setText(severityLevelNames.get(e.getValue() * 100));
        });
        // For an existing monitor the stored level is divided by 100, so 200 puts the slider at 2.
        // In bulk mode the first item of the set decides where the slider starts.
        severityLevel.setValue(newItemFlag ? 1 : itemSet.iterator().next().getSeverityLevel() / 100);
        fieldList.add(
            new FormField(severityLevel, controller.getMessage("Severity Level"), severityLevelSpan));

        // Display Order
        TextField displayOrder = new TextField();
        displayOrder.setId("displayOrder");
        binder.forField(displayOrder)
            .withConverter(new StringToIntegerConverter(
                controller.getMessage("Display Order must be an integer.")))
            .withValidator((value -> value != null || isBulk),
                controller.getMessage("%s is required.", "Display Order"))
            .bind("displayOrder");
        displayOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(displayOrder, controller.getMessage("Display Order")));

        // Is Insight
        Checkbox isInsight = new Checkbox();
        isInsight.setId("insight");
        binder.forField(isInsight).bind("insight");
        // Kept in a field so save can check whether this box turns monitors into insights.
        isInsightField = new FormField(isInsight, controller.getMessage("Is Insight"));
        fieldList.add(isInsightField);

        // Is Pinned
        Checkbox isPinned = new Checkbox();
        isPinned.setId("pinned");
        binder.forField(isPinned).bind("pinned");
        fieldList.add(new FormField(isPinned, controller.getMessage("Is Pinned")));

        // Enabled
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }

    @Override
    protected void generateNewItem() {
        Monitor monitor = new Monitor();
        // New monitors start aimed at all nodes and all groups, and they start enabled.
        monitor.setExternalId("ALL");
        monitor.setNodeGroupId("ALL");
        // The default severity is the first key that the names map's key set yields.
        monitor.setSeverityLevel(Monitor.getSeverityLevelNames().keySet().iterator().next());
        monitor.setEnabled(true);
        newItem = monitor;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written unless every binder validator passes. Otherwise save returns false
        // and the form stays open.
        if (binder.validate().isOk()) {
            // Wrapped as a serializable Command so it can run at once or later from the confirm
            // dialog's Yes button.
            Command callback = (Command & Serializable) () -> {
                if (!isBulk) {
                    Monitor monitor;
                    if (!newItemFlag) {
                        try {
                            // Save as copy writes the form into a fresh bean, creating it on first
                            // use, and leaves the loaded monitor as it was.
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
                            monitor = newItem;
                        } else {
                            monitor = itemSet.iterator().next();
                        }
                    } else {
                        try {
                            // A new monitor always writes into newItem.
                            binder.writeBean(newItem);
                        } catch (ValidationException e) {
                            CommonUiUtils.notify("Failed to write to bean");
                        }
                        monitor = newItem;
                    }
                    // The slider is outside the binder, so its value is copied in after writeBean;
                    // position 3 becomes level 300.
                    monitor.setSeverityLevel(((int) severityLevel.getValue()) * 100);
                    saveMonitor(saveAsCopy, monitor);
                    // The event names the id of the single monitor that was saved.
                    addEvent(newItemFlag ? "Monitor Created" : "Monitor Modified",
                        monitor.getMonitorId());
                } else {
                    // Bulk mode applies only the fields whose bulk checkbox is ticked. Each field
                    // is matched by the component id set in initFields.
                    for (Monitor monitor : itemSet) {
                        for (FormField formField : fieldList) {
                            HasValue<?, ?> field = formField.getField();
                            Checkbox checkbox = formField.getCheckbox();
                            if (checkbox != null && Boolean.valueOf(checkbox.getValue())
                                && field instanceof Component) {
                                // A field without an id maps to the empty string, matches no case
                                // and is skipped.
                                String fieldId = ((Component) field).getId().orElse("");
                                switch (fieldId) {
                                    case "targetNode":
                                        monitor.setTargetNode((String) field.getValue());
                                        break;
                                    case "type":
                                        monitor.setType((String) field.getValue());
                                        break;
                                    case "expression":
                                        monitor.setExpression((String) field.getValue());
                                        break;
                                    // Blank text in a number field leaves the value unchanged.
                                    case "threshold":
                                        if (StringUtils.isNotBlank((String) field.getValue())) {
                                            monitor.setThreshold(
                                                Long.valueOf((String) field.getValue()));
                                        }
                                        break;
                                    case "runPeriod":
                                        // The run period may hold grouping commas, as in its binding.
                                        if (StringUtils.isNotBlank((String) field.getValue())) {
                                            monitor.setRunPeriod(
                                                Integer.valueOf(((String) field.getValue()).replace(",", "")));
                                        }
                                        break;
                                    case "runCount":
                                        if (StringUtils.isNotBlank((String) field.getValue())) {
                                            monitor.setRunCount(
                                                Integer.valueOf((String) field.getValue()));
                                        }
                                        break;
                                    // Reads the slider directly, so position 2 gives every
                                    // selected monitor level 200.
                                    case "severityLevel":
                                        monitor.setSeverityLevel(((int) severityLevel.getValue())
                                            * 100);
                                        break;
                                    case "displayOrder":
                                        if (StringUtils.isNotBlank((String) field.getValue())) {
                                            monitor.setDisplayOrder(
                                                Integer.valueOf((String) field.getValue()));
                                        }
                                        break;
                                    case "insight":
                                        monitor.setInsight((boolean) field.getValue());
                                        break;
                                    case "pinned":
                                        monitor.setPinned((boolean) field.getValue());
                                        break;
                                    case "enabled":
                                        monitor.setEnabled((boolean) field.getValue());
                                        break;
                                }
                            }
                        }
                        // Each monitor is saved as soon as its fields are applied, so saveMonitor
                        // compares its changes against the originals recorded for the whole set.
                        saveMonitor(saveAsCopy, monitor);
                    }
                    addEvent("Monitor Modified",
                        itemSet.stream().map(Monitor::getMonitorId).collect(Collectors.toSet()));
                }
                // Notification changes collected by the saveMonitor calls above are stored once,
                // after all monitors are saved.
                saveNotifications();
                if (formListener != null) {
                    formListener.formSaved();
                }
            };
            // Confirmation is asked only when the insight box is checked and the monitors were not
            // all insights before. In bulk mode the box's bulk checkbox must also be ticked,
            // because otherwise the value would not be applied.
            if (!originalIsInsight && (boolean) ((Checkbox) isInsightField.getField()).getValue()
                && (!isBulk || (isInsightField.getCheckbox() != null
                    && (boolean) isInsightField.getCheckbox().getValue()))) {
                // The cancel shortcut is disabled while the dialog shows and is turned back on
                // only by No. Yes runs the save and closes the form.
                formListener.getFormLayout().enableCancelShortcut(false);
                new ConfirmDialog(controller.getMessage("Confirm Changes"),
                    controller.getMessage(
                        "You checked the \"Is Insight\" box. Insights don't trigger notifications and "
                            + "they're displayed via the Dashboard tab's Insight Manager and Insights Dialog instead of "
                            + "the Manage Monitors screen. Are you sure that you want to save your changes?"),
                    controller.getMessage("Yes"), (e) -> {
                        callback.execute();
                        formListener.closeForm(true);
                    }, controller.getMessage("No"),
                    (e) -> {
                        formListener.getFormLayout().enableCancelShortcut(true);
                    }).open();
                // Returns false because the save now waits on the dialog; the Yes handler closes
                // the form itself.
                return false;
            } else {
                callback.execute();
            }
            return true;
        } else {
            return false;
        }
    }

    public void saveMonitor(boolean saveAsCopy, Monitor monitor) {
        // The " only" suffix marks the local-node choice from the target list and maps to this
        // node's external id and group. Any other target, such as "ALL" or a group id, becomes the
        // node group with external id "ALL".
        if (monitor.getTargetNode().endsWith(" only")) {
            monitor.setExternalId(
                controller.getSymmetricEngine().getParameterService().getExternalId());
            monitor.setNodeGroupId(
                controller.getSymmetricEngine().getParameterService().getNodeGroupId());
        } else {
            monitor.setNodeGroupId(monitor.getTargetNode());
            monitor.setExternalId("ALL");
        }
        monitor.setLastUpdateBy(controller.getConsoleUser().getUserId());
        monitor.setLastUpdateTime(new Date());
        IMonitorService monitorService = controller.getMonitorService();
        // A copy is saved without changing notifications or renaming anything, since no existing
        // monitor is altered.
        if (saveAsCopy) {
            monitorService.saveMonitorAsCopy(monitor);
        } else {
            if (!newItemFlag) {
                // A monitor that becomes an insight is taken out of every notification. In bulk
                // mode originalId is null, so the monitor's own id is used instead.
                if (!originalIsInsight && monitor.isInsight()) {
                    // If current monitor (or multi-selected monitors) changes
                    // to an insight then remove it from all existing
                    // notifications
                    updateNotifications(isBulk ? monitor.getMonitorId() : originalId);
                } else {
                    // If the severity level was lowered then remove the monitor
                    // from notifications with a higher severity level
                    int newSeverityLevel = monitor.getSeverityLevel();
                    // Compared with the highest original level in the set. For example, 300
                    // lowered to 100 removes the id from notifications at levels above 100, such
                    // as 200 and 300.
                    if (originalSeverityLevel > newSeverityLevel) {
                        updateNotifications(isBulk ? monitor.getMonitorId() : originalId,
                            newSeverityLevel);
                    }
                }
            }
            // A changed id on a single existing monitor is a rename. Notifications are then
            // rewritten to point at the new id.
            if (!isBulk && !newItemFlag && originalId != null
                && !originalId.equals(monitor.getMonitorId())) {
                // Rename Monitor
                monitorService.renameMonitor(originalId, monitor);
                updateNotifications(originalId, monitor.getMonitorId());
            } else {
                monitorService.saveMonitor(monitor);
            }
        }
    }

    @Override
    public void delete() {
        IMonitorService monitorService = controller.getMonitorService();
        // Monitors are deleted one at a time. Insights skip the notification cleanup, matching the
        // confirm text in save that says insights don't trigger notifications.
        for (Monitor monitor : itemSet) {
            String monitorId = monitor.getMonitorId();
            monitorService.deleteMonitor(monitorId);
            if (!monitor.isInsight()) {
                // Remove monitor from existing notifications
                updateNotifications(monitorId);
            }
        }
        addEvent("Monitor Deleted",
            itemSet.stream().map(Monitor::getMonitorId).collect(Collectors.toSet()));
        // All notification edits made in the loop are saved together afterwards.
        saveNotifications();
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /* utility methods for manipulating notifications */

    protected void updateNotifications(String monitorIdToRemove) {
        // Removes the id from every notification and adds no replacement.
        updateNotifications(monitorIdToRemove, null, null);
    }

    protected void updateNotifications(String monitorIdToRemove, String monitorIdToAdd) {
        // Replaces the old id with the new one in each notification that lists it, as after a
        // rename.
        updateNotifications(monitorIdToRemove, monitorIdToAdd, null);
    }

    protected void updateNotifications(String monitorIdToRemove, Integer monitorSeverity) {
        // Removes the id only from notifications whose severity is above the given level.
        updateNotifications(monitorIdToRemove, null, monitorSeverity);
    }

    protected void updateNotifications(String monitorIdToRemove, String monitorIdToAdd,
        Integer monitorSeverity) {
        // Fetched once and cached in notificationList, so later calls edit the same objects that
        // saveNotifications later stores.
        if (notificationList == null) {
            notificationList = controller.getMonitorService().getNotifications();
        }
        for (Notification notification : notificationList) {
            // A null severity means every notification; otherwise only notifications with a
            // strictly higher level are changed. For example, severity 100 affects levels 200 and
            // 300 but not 100.
            if (monitorSeverity == null || monitorSeverity < notification.getSeverityLevel()) {
                Notification.Expression expression = notification.getExpression();
                List<String> monitorIdList = expression.getMonitorIds();
                if (monitorIdList.contains(monitorIdToRemove)) {
                    // remove receives the String as an object, so it drops the first matching id.
                    // The new id, if any, is appended at the end of the list.
                    monitorIdList.remove(monitorIdToRemove);
                    if (monitorIdToAdd != null) {
                        monitorIdList.add(monitorIdToAdd);
                    }
                    // The edited expression is set back on the notification, and the notification
                    // is queued for saving.
                    notification.setExpression(expression);
                    changedNotificationSet.add(notification);
                }
            }
        }
    }

    protected void saveNotifications() {
        // When no notification changed, nothing is saved and no event is logged.
        if (!changedNotificationSet.isEmpty()) {
            IMonitorService monitorService = controller.getMonitorService();
            for (Notification notification : changedNotificationSet) {
                monitorService.saveNotification(notification);
            }
            addEvent("Notification Modified", changedNotificationSet.stream()
                .map(Notification::getNotificationId).collect(Collectors.toSet()));
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids match the ones set on each component in initFields, and the bulk switch in
        // save matches fields by the same ids.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("monitorId");
        orderedFields.add("targetNode");
        orderedFields.add("type");
        orderedFields.add("expression");
        orderedFields.add("threshold");
        orderedFields.add("runPeriod");
        orderedFields.add("runCount");
        orderedFields.add("severityLevel");
        orderedFields.add("displayOrder");
        orderedFields.add("insight");
        orderedFields.add("pinned");
        orderedFields.add("enabled");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The monitor id is the key, matching the binder property and the component id
        // "monitorId".
        return "monitorId";
    }

    @Override
    public String getHelpSectionName() {
        return "_monitors";
    }
}
