/*
 * A console grid screen for monitors, with a search filter, a computed Notifications column and
 * write-privilege checks on new, edit and delete. It also puts a slider in the button bar that
 * reads and rewrites the periodic schedule of the "Monitor" job. The notifications field is shared
 * state: configureGridColumns resets it to an empty list, onRefresh reloads it from the monitor
 * service, and countNotifications reads it for each row. The job schedule is kept in milliseconds,
 * while the slider, its label and the apply step work in whole seconds.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class MonitorScreen extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * Notifications matched against each monitor row by countNotifications; replaced on every
     * onRefresh.
     */
    protected List<Notification> notifications;

    public MonitorScreen(ConsoleController controller) {
        super("Monitors watch the system for problems and record an event when a configured threshold is exceeded.", controller);
    }

    @Override
    protected AbstractEditForm<Monitor> createForm(boolean newItemFlag,
            boolean deleteFlag) {
        // The form receives the grid's current selection along with the new/delete flags.
        return new MonitorForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return "Monitors";
    }

    @Override
    public String getEditTitle() {
        // Contains a %s placeholder meant to take the monitor being edited.
        return "Edit '%s' Monitor";
    }

    @Override
    public String getNewTitle() {
        return "New Monitor";
    }

    /**
     * Row identity is the monitor id, used by getId below.
     */
    protected String monitorKey(Monitor item) {
        return item.getMonitorId();
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        buttonLayout.setAlignItems(FlexComponent.Alignment.CENTER);

        buttonLayout.add(buildSeperater());

        // Create the label for the slider bar
        Span intervalSpan = new Span("Monitor Job Interval");
        buttonLayout.add(intervalSpan);

        // Create the slider bar
        IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
        String schedule = monitorJob.getSchedule();

        // Fallback of 30000 ms. parseDouble throws on null or on any non-numeric schedule, such as
        // a cron expression, and the empty catch keeps this default.
        double interval = 30000.0;
        try {
            interval = Double.parseDouble(schedule);
        } catch (Exception ex) {
        }
        // The range always contains the current interval: the minimum is the smaller of 5 and the
        // interval in seconds, and the maximum is the larger of 300 and it. For example, a
        // schedule of 600000 gives 5..600, and a schedule of 2000 gives 2..300.
        Slider monitorJobInterval = new Slider((int) Math.min(
                5.0, interval / 1000), (int) Math.max(
                300.0, interval / 1000));
        monitorJobInterval.setPin(true);
        // The cast applies before the division, so this is integer division that truncates. For
        // example, 30500 ms gives 30.
        monitorJobInterval.setValue((int)interval / 1000);
        monitorJobInterval.setId("monitorJobInterval");
        // Strips a trailing ".0" in case the value prints as a decimal, so the label reads like
        // "30 seconds".
        Span intervalValue = new Span(monitorJobInterval.getValue().toString().replace(".0", "")
                + " seconds");
        Button applyButton = new Button(controller.getMessage("Apply"));
        applyButton.getStyle().set("margin", "4px 4px 4px 8px");

        // Every slider move rewrites the label and enables Apply. The intersection cast makes the
        // lambda Serializable for the component's serialization.
        monitorJobInterval.addValueChangeListener((HasValue.ValueChangeListener & Serializable) (valueEvent) -> updateIntervalLabel(intervalValue, applyButton, (AbstractField.ComponentValueChangeEvent<?, Integer>)valueEvent));
        buttonLayout.add(monitorJobInterval);
        buttonLayout.add(intervalValue);

        // Create the Apply Button
        applyButton.setEnabled(false);
        // Apply starts disabled until the slider changes, and applyInterval disables it again
        // after saving.
        applyButton.addClickListener((ComponentEventListener & Serializable)(event) -> applyInterval(monitorJob, monitorJobInterval, applyButton, (ClickEvent)event));

        buttonLayout.add(applyButton);
    }

    @Override
    protected void initGrid() {
        // The bean grid creates a column per Monitor property; those property names are the keys
        // used in setColumnOrder and hideColumns.
        grid = new Grid<>(Monitor.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        IMonitorService monitorService = controller.getMonitorService();
        // Reuses the existing list when there is one. The blank-search branch below replaces it
        // with the service's list instead.
        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<Monitor>();
        }
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Monitor> allMonitors = monitorService.getMonitors();
            for (Monitor monitor : allMonitors) {
                // Only the monitor id is matched against the search text, in line with
                // getFilterColumns.
                if (!CommonUiUtils.isFilteredOut(monitor.getMonitorId(), searchValue)) {
                    itemList.add(monitor);
                }
            }
        } else {
            // No search text: the list from the service is shown unfiltered.
            itemList = monitorService.getMonitors();
        }

        updateItems(itemList);
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();

        // Starts empty, so every row counts 0 until onRefresh loads notifications.
        notifications = new ArrayList<Notification>();

        // Add our custom column 'Notifications'.
        Grid.Column<Monitor> column = grid.addColumn((ValueProvider & Serializable) (monitor -> countNotifications((Monitor) monitor)))
            .setHeader(controller.getMessage("Notifications"))
            .setKey("notifications");
        column.setResizable(true);
        columnVisibilityToggler
                .addColumn(column, controller.getMessage("Notifications"));

        // Places the custom Notifications column after Severity Level. Each key must name a column
        // that exists, either from the bean grid or the one added above.
        grid.setColumnOrder(Arrays.asList(
                grid.getColumnByKey("monitorId"),
                grid.getColumnByKey("targetNode"),
                grid.getColumnByKey("type"),
                grid.getColumnByKey("threshold"),
                grid.getColumnByKey("runPeriod"),
                grid.getColumnByKey("runCount"),
                grid.getColumnByKey("severityLevelName"),
                grid.getColumnByKey("notifications"),
                grid.getColumnByKey("displayOrder"),
                grid.getColumnByKey("insight"),
                grid.getColumnByKey("pinned"),
                grid.getColumnByKey("enabled"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime")
        ));
    }

    @Override
    protected String getKeyColumn() {
        return "monitorId";
    }

    @Override
    protected String[] getFilterColumns() {
        // The monitor id is the only searchable column.
        String[] columns = {
                "monitorId"
        };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, so the columns appear in this order.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("monitorId", controller.getMessage("Monitor Id"));
        columns.put("targetNode", controller.getMessage("Target Nodes"));
        columns.put("type", controller.getMessage("Monitor Type"));
        columns.put("threshold", controller.getMessage("Threshold"));
        columns.put("runPeriod", controller.getMessage("Run Period (seconds)"));
        columns.put("runCount", controller.getMessage("Run Count"));
        columns.put("severityLevelName", controller.getMessage("Severity Level"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("displayOrder", controller.getMessage("Display Order"));
        columns.put("insight", controller.getMessage("Is Insight"));
        columns.put("pinned", controller.getMessage("Is Pinned"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    public void onRefresh(Object... params) {
        // An optional first parameter pre-fills the search box, for example a monitor id passed
        // when navigating to this screen.
        if (params != null && params.length > 0) {
            searchField.setValue(params[0].toString());
        }

        // Notifications are loaded before refreshUI so the Notifications column reflects the
        // current set.
        notifications = controller.getMonitorService().getNotifications();

        refreshUI();
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is off and the tooltip receives the same role message.
        // Here a null role prints as "null" rather than "unknown".
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
                return true;
            } else {
                tooltip.append(String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
            return true;
        } else {
            // Fallback text used when the user has no role.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Configure Monitors Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        boolean canModify = false;
        // The read privilege, not write, decides whether the grid can be modified.
        canModify = controller.getConsoleUser().hasPrivilegeRead("Configure Monitors Screen");

        return canModify;
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected void hideColumns() {
        // These columns exist on the grid but start hidden. The keys must match the property names
        // from the bean grid.
        grid.getColumnByKey("displayOrder").setVisible(false);
        grid.getColumnByKey("insight").setVisible(false);
        grid.getColumnByKey("pinned").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_monitors";
    }

    @Override
    protected String getId(IModelObject item) {
        // Casts without a check, so it expects only Monitor items.
        return monitorKey((Monitor) item);
    }

    private Object countNotifications(Monitor monitor) {
        // Insight monitors always count zero and skip the matching loop.
        if (monitor.isInsight()) {
            return 0;
        }

        int count = 0;
        for (Notification notification : notifications) {
            // An empty id list means the notification applies to every monitor id.
            List<String> filteredMonitorIds = notification.getExpression().getMonitorIds();
            String notificationTarget = notification.getTargetNode();
            String monitorTarget = monitor.getTargetNode();

            /*
             * The monitor is referenced by a notification under the following conditions:
             *   1) The notification is enabled AND
             *   2) the severity level of the notification is less than or equal to the severity level of the monitor AND
             *   3) either the notification has no filters on the monitor ID OR the filter explicitly includes this monitor ID AND
             *   4) ONE of the following conditions for targets is true:
             *       a) the notification target is ALL or the monitor target is ALL
             *       b) the notification target and the monitor target are identical
             *       c) the notification target is the value 'XXXXX only' where 'XXXXX' is the node group ID of the monitor's taget node group
             *       d) the monitor target is the value 'XXXXX only' where 'XXXXX' is the node group ID of the notification's target node group
             */
            if (notification.isEnabled() && (notification.getSeverityLevel() <= monitor
                    .getSeverityLevel())
                    && (filteredMonitorIds.isEmpty() || filteredMonitorIds.contains(monitor
                            .getMonitorId()))
                    && (notificationTarget.equals("ALL") || monitorTarget.equals("ALL")
                            || notificationTarget.equals(monitorTarget)
                            || (notificationTarget.endsWith(" only") && notification
                                    .getNodeGroupId().equals(monitorTarget)) ||
                            (monitorTarget.endsWith(" only") && monitor
                                    .getNodeGroupId().equals(notificationTarget)))) {
                // For example, an enabled notification at severity 100 targeting "ALL" counts for
                // a monitor at severity 200 with any target. A notification targeting "corp only"
                // whose node group is "corp" counts for a monitor targeting "corp".
                count++;
            }
        }
        // The count is returned as a boxed Integer for the grid cell.
        return count;
    }

    private void applyInterval(IJob monitorJob, Slider monitorJobInterval, Button applyButton, ClickEvent event){
        JobDefinition definition = monitorJob.getJobDefinition();
        // Converts the slider's seconds back to milliseconds: 45 becomes "45000". The replace is a
        // no-op on an integer string.
        definition.setSchedule(String.valueOf((int) monitorJobInterval.getValue()*1000).replace(".0", ""));
        
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // Both the start flag and the periodic schedule are stored at the ALL/ALL scope,
        // attributed to the current user.
        parameterService.saveParameter("ALL", "ALL", definition.getStartParameter(), definition.isAutomaticStartup(), controller.getConsoleUser().getUserId());
        parameterService.saveParameter("ALL", "ALL", definition.getPeriodicParameter(), definition.getSchedule(), controller.getConsoleUser().getUserId());
        
        // Deletes the cron parameter at the same scope, so the periodic value is the schedule left
        // stored.
        parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());
        
        String nodeId = controller.getSymmetricEngine().getNodeId();
        // Records the change as a console event, with this engine's node id as both node fields
        // and the job name as detail.
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Job Modified", nodeId, nodeId, null, definition.getJobName()));
        applyButton.setEnabled(false);
    }

    private static void updateIntervalLabel(Span intervalValue, Button applyButton,
            AbstractField.ComponentValueChangeEvent<?, Integer> event) {
        // Uses the same format as the initial label, so both read like "45 seconds".
        intervalValue.setText(event.getValue().toString().replace(".0", "") + " seconds");
        applyButton.setEnabled(true);
    }
}
