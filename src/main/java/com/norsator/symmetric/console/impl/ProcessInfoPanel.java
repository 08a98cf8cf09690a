/*
 * Shows the engine's process records in a grid and lets a user with write privilege interrupt a
 * live process thread. init builds the toolbar and grid once. Later refreshes come from the
 * toolbar controls, from onRefresh, or from the background refresh callback while Auto Refresh is
 * checked. refreshProcesses reads the process list from the statistic manager and filters it by
 * type, by the active-only toggle and by node sync state, then replaces the grid items and
 * restores one prior selection. A selection change enables the interrupt button; its confirm
 * dialog interrupts the selected rows' live threads and records a console event for each.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog.CancelEvent;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog.ConfirmEvent;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ProcessInfoPanel extends PanelLayout
        implements BackgroundRefreshListener<Object>, TitleKeyed, ConsoleView {
    private static final long serialVersionUID = 1L;

    /**
     * Disabled until a row with a live thread is selected by a user holding write privilege on the
     * processes screen.
     */
    protected Button interruptButton;

    /**
     * ProcessType.ANY here disables type filtering in refreshProcesses.
     */
    protected ComboBox<ProcessType> processTypeBox;

    /**
     * When checked, only records whose end time is still null are listed.
     */
    protected Checkbox activeOnlyCheckbox;

    /**
     * Gates only the background refresh; the refresh button and the other controls still reload
     * while it is unchecked.
     */
    protected Checkbox autoRefreshCheckbox;

    /**
     * Besides holding the table, its null state tells init whether the layout has already been
     * built.
     */
    protected Grid<ProcessInfo> processGrid;

    public ProcessInfoPanel(ConsoleController clientController) {
        super(clientController, null, "The following table shows activity that is "
                + "currently happening or has recently happened in this SymmetricDS "
                + "node instance.");
    }

    @Override
    @SuppressWarnings({ "serial", "rawtypes", "unchecked" })
    public void init() {
        // Guards against a second init adding a duplicate toolbar and grid to the content.
        if (processGrid == null) {
            // Build the top layout with the refresh button, checkboxes, etc.
            HorizontalLayout topLayout = new HorizontalLayout();
            Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
            // The intersection casts give each listener lambda a Serializable type, as Vaadin
            // needs for session serialization; the same pattern recurs for every listener and
            // provider below.
            refreshNow.addClickListener(
                    (ComponentEventListener & Serializable) (e -> onRefreshClicked((ClickEvent) e)));
            topLayout.add(refreshNow);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);

            processTypeBox = new ComboBox<>("Process Type");
            // Sorting the list view of values() by toString orders the combo box alphabetically by
            // display text rather than by declaration order.
            List<ProcessType> types = Arrays.asList(ProcessType.values());
            Collections.sort(types, (a, b) -> a.toString().compareTo(b.toString()));
            // Typed filter text is matched against each type's string form through
            // filterProcessType.
            processTypeBox.setItems(
                    (ComboBox.ItemFilter<ProcessType> & Serializable) (
                            (processType, filter) -> filterProcessType(processType, filter)),
                    types);
            processTypeBox.setWidth("250px");
            // Set before the change listener is attached, so building the panel does not fire a
            // refresh.
            processTypeBox.setValue(ProcessType.ANY);
            processTypeBox.addValueChangeListener(
                    (HasValue.ValueChangeListener & Serializable) (e -> onProcessTypeChanged(
                            (AbstractField.ComponentValueChangeEvent) e)));
            topLayout.add(processTypeBox);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, processTypeBox);

            // An empty span styled as a vertical rule, 44px tall, separating the filter controls
            // from the interrupt button.
            Span separator = new Span("");
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("44px");
            topLayout.add(separator);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

            interruptButton = new Button(controller.getMessage("Interrupt"));
            interruptButton.addClickListener(
                    (ComponentEventListener & Serializable) (e -> onInterruptClicked((ClickEvent) e)));
            interruptButton.setEnabled(false);
            topLayout.add(interruptButton);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, interruptButton);
            // The expanding empty span takes the free width and pushes the checkboxes and the
            // column toggler to the right edge.
            topLayout.addAndExpand(new Span());

            activeOnlyCheckbox = new Checkbox("Active Only");
            // As with the type box, the initial value is set before the listener exists, so no
            // refresh runs during construction.
            activeOnlyCheckbox.setValue(true);
            activeOnlyCheckbox.addValueChangeListener(
                    (HasValue.ValueChangeListener & Serializable) (e -> onActiveOnlyChanged(
                            (AbstractField.ComponentValueChangeEvent) e)));
            topLayout.add(activeOnlyCheckbox);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, activeOnlyCheckbox);

            autoRefreshCheckbox = new Checkbox(controller.getMessage("Auto Refresh"));
            autoRefreshCheckbox.setValue(true);
            autoRefreshCheckbox.addValueChangeListener(
                    (HasValue.ValueChangeListener & Serializable) (e -> onAutoRefreshChanged(
                            (AbstractField.ComponentValueChangeEvent) e)));
            topLayout.add(autoRefreshCheckbox);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshCheckbox);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            content.add(topLayout);

            // The bean-based grid starts with one column per ProcessInfo property, keyed by
            // property name; the lines below remove, replace, hide or reorder those columns.
            processGrid = new Grid<ProcessInfo>(ProcessInfo.class);
            processGrid.setSizeFull();
            // Rows in ERROR status get a part name for styling; other rows get none.
            processGrid.setPartNameGenerator(
                    (SerializableFunction & Serializable) (item -> getRowStyle((ProcessInfo) item)));
            Column<ProcessInfo> type = processGrid.getColumnByKey("processType").setFlexGrow(2);
            Column<ProcessInfo> sourceNode = processGrid.getColumnByKey("sourceNodeId");
            Column<ProcessInfo> targetNode = processGrid.getColumnByKey("targetNodeId");
            Column<ProcessInfo> queue = processGrid.getColumnByKey("queue");
            // Hidden columns added to the toggler stay in the grid and can be shown by the user;
            // removed columns, as in the next lines, are gone entirely.
            columnVisibilityToggler.addColumn(queue, "Queue").setVisible(false);
            processGrid.removeColumnByKey("key");
            processGrid.removeColumnByKey("thread");
            processGrid.removeColumnByKey("threadData");
            processGrid.removeColumnByKey("lastStatusChangeTime");
            columnVisibilityToggler.addColumn(processGrid.getColumnByKey("currentLoadId"),
                    "Current Load Id").setVisible(false);
            columnVisibilityToggler.addColumn(processGrid.getColumnByKey("currentChannelId"),
                    "Current Channel Id").setVisible(false);

            // The raw Date column is swapped for a formatted one that reuses the same key, so
            // getColumnByKey("currentBatchStartTime") in setColumnOrder finds the replacement. The
            // comparator sorts by the Date rather than by the formatted text.
            processGrid.removeColumnByKey("currentBatchStartTime");
            columnVisibilityToggler
                    .addColumn(
                            processGrid
                                    .addColumn(
                                            (ValueProvider & Serializable) (item -> formatCurrentBatchStartTime(
                                                    (ProcessInfo)item)))
                                    // enable sorting by underlying Date value
                                    .setComparator((ValueProvider & Serializable) (item -> getCurrentBatchStartTime((ProcessInfo)item)))
                                    .setKey("currentBatchStartTime")
                                    .setHeader("Current Batch Start Time"),
                            "Current Batch Start Time")
                    .setVisible(false);
            // The start and end columns are rebuilt without keys, so they are referenced later
            // only through the local variables.
            processGrid.removeColumnByKey("startTime");
            processGrid.removeColumnByKey("endTime");
            Column<ProcessInfo> startTime = processGrid.addColumn(
                    (ValueProvider & Serializable) (item -> formatStartTime((ProcessInfo)item)))
                    // enable sorting by underlying Date value
                    .setComparator((ValueProvider & Serializable) (item -> getStartTime((ProcessInfo)item)))
                    .setHeader(controller.getMessage("Start Time")).setFlexGrow(1);
            Column<ProcessInfo> endTime = processGrid
                    .addColumn((ValueProvider & Serializable) (item -> formatEndTime((ProcessInfo)item)))
                    // enable sorting by underlying Date value
                    .setComparator((ValueProvider & Serializable) (item -> getEndTime((ProcessInfo)item)))
                    .setHeader(controller.getMessage("End Time"));
            columnVisibilityToggler.addColumn(endTime, controller.getMessage("End Time"))
                    .setVisible(false);
            Column<ProcessInfo> status = processGrid.getColumnByKey("status").setFlexGrow(1);
            Column<ProcessInfo> currentDataCount = processGrid.getColumnByKey("currentDataCount");
            Column<ProcessInfo> totalDataCount = processGrid.getColumnByKey("totalDataCount");
            Column<ProcessInfo> currentBatchCount = processGrid.getColumnByKey("currentBatchCount");
            columnVisibilityToggler.addColumn(currentBatchCount, "Current Batch Count")
                    .setVisible(false);
            Column<ProcessInfo> totalBatchCount = processGrid.getColumnByKey("totalBatchCount");
            columnVisibilityToggler.addColumn(totalBatchCount, "Total Batch Count").setVisible(false);
            Column<ProcessInfo> currentRowCount = processGrid.getColumnByKey("currentRowCount");
            columnVisibilityToggler.addColumn(currentRowCount, "Current Row Count").setVisible(false);
            Column<ProcessInfo> currentTableName = processGrid
                    .getColumnByKey("currentTableName").setHeader("Table").setFlexGrow(1);
            // Duration and Rows/sec are computed on render, measured up to the current time for
            // processes that have not ended.
            Column<ProcessInfo> duration = processGrid
                    .addColumn((ValueProvider & Serializable) (item -> formatDuration((ProcessInfo)item)))
                    .setHeader("Duration").setFlexGrow(1);
            Column<ProcessInfo> rowsPerSec = processGrid
                    .addColumn((ValueProvider & Serializable) (item -> formatRowsPerSec((ProcessInfo)item)))
                    .setHeader("Rows/sec");
            Column<ProcessInfo> threadName = processGrid
                    .addColumn((ValueProvider & Serializable) (item -> getThreadName((ProcessInfo)item)))
                    .setHeader("Thread Name");
            columnVisibilityToggler.addColumn(threadName, "Thread Name").setVisible(false);
            Column<ProcessInfo> threadTrace = processGrid
                    .addColumn((ValueProvider & Serializable) (item -> getThreadTrace((ProcessInfo)item)))
                    .setHeader("Thread Trace");
            columnVisibilityToggler.addColumn(threadTrace, "Thread Trace").setVisible(false);

            // Must run after every column has been added, so the computed columns are resizable
            // too.
            for (@SuppressWarnings("rawtypes")
            Column column : processGrid.getColumns()) {
                column.setResizable(true);
            }

            // Columns not held in locals are fetched by key; the batch-start lookup depends on the
            // replacement column having been keyed above.
            processGrid.setColumnOrder(type, sourceNode, targetNode, queue, status, startTime, endTime,
                    currentDataCount, totalDataCount, currentBatchCount, totalBatchCount, currentRowCount,
                    currentTableName, duration, rowsPerSec, threadName, threadTrace,
                    processGrid.getColumnByKey("currentBatchId"),
                    processGrid.getColumnByKey("currentBatchStartTime"),
                    processGrid.getColumnByKey("currentChannelId"),
                    processGrid.getColumnByKey("currentLoadId"),
                    processGrid.getColumnByKey("bulkLoadFlag"));

            // Selection changes drive the interrupt button's enabled state and tooltip.
            processGrid.addSelectionListener(
                    (SelectionListener & Serializable) (this::onProcessSelectionChanged));
            content.addAndExpand(processGrid);
        }
    }

    /**
     * The background data phase does no work and returns null; the UI phase ignores that value and
     * queries the engine itself.
     */
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        // Nothing.
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        if (autoRefreshCheckbox.getValue()) {
            refreshProcesses(controller.getSymmetricEngine());
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    /**
     * Exceptions are logged and swallowed; if one occurs before setItems, the grid keeps its
     * previous rows.
     */
    protected void refreshProcesses(ISymmetricEngine engine) {
        try {
            List<ProcessInfo> filteredInfos = new ArrayList<ProcessInfo>();
            List<ProcessInfo> infos = engine.getStatisticManager().getProcessInfos();
            INodeService nodeService = engine.getNodeService();
            ProcessType selected = processTypeBox.getValue();
            for (ProcessInfo processInfo : infos) {
                // With Active Only checked a record passes only while its end time is null;
                // unchecked, every record passes. Either way its type must equal the selection or
                // the selection must be ANY. Example: Active Only checked and a record with an end
                // time set fails the first clause whatever its type.
                if ((activeOnlyCheckbox.getValue() && processInfo.getEndTime() == null
                        || !activeOnlyCheckbox.getValue())
                        && (selected == processInfo.getProcessType()
                                || selected == ProcessType.ANY)) {
                    boolean show = true;
                    // Records in ERROR status are hidden when a referenced node is not found or
                    // has sync disabled; records in other states are always kept.
                    if (processInfo.getStatus() == ProcessStatus.ERROR) {
                        if (StringUtils.isNotBlank(processInfo.getSourceNodeId())) {
                            org.norsator.symmetric.model.Node node = nodeService
                                    .findNode(processInfo.getSourceNodeId(), true);
                            // A missing node counts the same as a node with sync disabled.
                            show = node != null && node.isSyncEnabled();
                        }
                        // The target is checked only if the source check passed; a blank target or
                        // the "?" placeholder skips the lookup.
                        if (show && StringUtils.isNotBlank(processInfo.getTargetNodeId())
                                && !"?".equals(processInfo.getTargetNodeId())) {
                            org.norsator.symmetric.model.Node node = nodeService
                                    .findNode(processInfo.getTargetNodeId(), true);
                            show = node != null && node.isSyncEnabled();
                        }
                    }
                    if (show) {
                        filteredInfos.add(processInfo);
                    }
                }
            }
            // The selection is captured before setItems because replacing the items drops it; only
            // the first item from the set's iterator is reselected.
            Set<ProcessInfo> selectedItems = processGrid.getSelectedItems();
            processGrid.setItems(filteredInfos);
            if (!selectedItems.isEmpty()) {
                processGrid.select(selectedItems.iterator().next());
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Leaving the panel is never blocked.
        return true;
    }

    @Override
    public String getTitleKey() {
        return "Process Info";
    }

    @Override
    public void onRefresh(Object... params) {
        // Any params are ignored; each refresh reads from the controller's current engine.
        refreshProcesses(controller.getSymmetricEngine());
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_processes";
    }

    private void onProcessSelectionChanged(SelectionEvent event) {
        // Without write privilege the button stays disabled and a tooltip names the user's role;
        // with it, the tooltip is cleared and enablement depends on the selected row.
        if (controller.getConsoleUser().hasPrivilegeWrite("Processes Screen")) {
            ProcessInfo selectedItem = (ProcessInfo)event.getFirstSelectedItem().orElse(null);
            if (selectedItem != null) {
                Thread thread = selectedItem.getThread();
                // The thread may finish after this check, so onInterruptConfirmed checks liveness
                // again.
                interruptButton.setEnabled(thread != null && thread.isAlive());
            } else {
                interruptButton.setEnabled(false);
            }
            interruptButton.getElement().removeAttribute("title");
        } else {
            interruptButton.setEnabled(false);
            interruptButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }
    }

    /**
     * An empty string is shown when the record carries no thread data; getThreadName below does
     * the same.
     */
    private static Object getThreadTrace(ProcessInfo item) {
        ProcessInfo.ThreadData threadData = item.getThreadData();
        if (threadData != null) {
            return threadData.getStackTrace();
        }
        return "";
    }

    private static Object getThreadName(ProcessInfo item) {
        ProcessInfo.ThreadData threadData = item.getThreadData();
        if (threadData != null) {
            return threadData.getThreadName();
        }
        return "";
    }

    /**
     * Rate is current data count over elapsed milliseconds, to 2 significant digits with HALF_UP,
     * times 1000. Elapsed time runs from the batch start (or the process start when that is null)
     * to the end time (or now). Example: 1500 rows in 2000 ms gives 0.75, then 750. 1234 rows in
     * 1000 ms gives 1.234, rounded to 1.2, then "1200".
     */
    private Object formatRowsPerSec(ProcessInfo info) {
        Date startDate = info.getCurrentBatchStartTime();
        Date endDate = info.getEndTime();
        long dataCount = info.getCurrentDataCount();
        if (startDate == null) {
            startDate = info.getStartTime();
        }
        if (endDate == null) {
            endDate = new Date();
        }
        String value = "0";
        // A data count of zero or less skips the division and shows "0".
        if (dataCount > 0) {
            try {
                BigDecimal count = new BigDecimal(dataCount);
                BigDecimal processingTime = new BigDecimal(endDate.getTime() - startDate.getTime());
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                DecimalFormat format = new DecimalFormat("#.##");
                value = format.format(count.divide(processingTime, mc)
                        .multiply(new BigDecimal(1000), mc));
            } catch (ArithmeticException ex) {
                value = "div by 0";
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                value = "err";
            }
        }
        return value;
    }

    /**
     * A running process is measured up to now; the start time must be non-null, since it is used
     * without a check.
     */
    private static Object formatDuration(ProcessInfo item) {
        Date startDate = item.getStartTime();
        Date endDate = item.getEndTime();
        if (endDate == null) {
            endDate = new Date();
        }
        return ButtonFactory.formatDuration(endDate.getTime() - startDate.getTime());
    }

    /**
     * The Date getters below feed the column comparators, and the format methods produce the
     * displayed text.
     */
    private static Date getEndTime(ProcessInfo info) {
        return info.getEndTime();
    }

    private Object formatEndTime(ProcessInfo info) {
        return ButtonFactory.formatDate(controller, info.getEndTime(), true);
    }

    private static Date getStartTime(ProcessInfo info) {
        return info.getStartTime();
    }

    private Object formatStartTime(ProcessInfo info) {
        return ButtonFactory.formatDate(controller, info.getStartTime(), true);
    }

    private static Date getCurrentBatchStartTime(ProcessInfo info) {
        return info.getCurrentBatchStartTime();
    }

    private Object formatCurrentBatchStartTime(ProcessInfo info) {
        return ButtonFactory.formatDate(controller, info.getCurrentBatchStartTime());
    }

    /**
     * Returning null gives the row no part name and so no extra styling.
     */
    private static String getRowStyle(ProcessInfo item) {
        if (item.getStatus() == ProcessStatus.ERROR) {
            return "v-grid-row-marked";
        }
        return null;
    }

    /**
     * Turning auto refresh on or off also reloads the grid once immediately.
     */
    private void onAutoRefreshChanged(AbstractField.ComponentValueChangeEvent event) {
        onRefresh();
    }

    private void onActiveOnlyChanged(AbstractField.ComponentValueChangeEvent event) {
        onRefresh();
    }

    /**
     * Nothing is interrupted until the user confirms; Cancel runs an empty handler.
     */
    private void onInterruptClicked(ClickEvent event) {
        String message = controller.getMessage("Interrupt this process?");
        new ConfirmDialog(controller.getMessage("Confirm"), message,
                controller.getMessage("Ok"),
                (ComponentEventListener & Serializable)
                (confirmEvent -> onInterruptConfirmed((ConfirmEvent) confirmEvent)),
                controller.getMessage("Cancel"),
                (ComponentEventListener & Serializable)
                (cancelEvent -> onInterruptCancelled((CancelEvent) cancelEvent))).open();
    }

    private static void onInterruptCancelled(CancelEvent event) {
    }

    /**
     * The selection is read at confirm time, so rows selected after the dialog opened are
     * included. Thread.interrupt only sets the interrupt flag; the target thread's own code
     * decides how to react. A console event is recorded only for threads that were alive and
     * actually interrupted.
     */
    private void onInterruptConfirmed(ConfirmEvent event) {
        for (ProcessInfo processInfo : processGrid.getSelectedItems()) {
            Thread thread = processInfo.getThread();
            if (thread != null && thread.isAlive()) {
                log.info("Sending interrupt to " + processInfo.getProcessType()
                        + " thread name " + thread.getName());
                thread.interrupt();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(
                        new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Interrupt Process", nodeId, processInfo.getSourceNodeId(),
                                processInfo.getTargetNodeId(),
                                processInfo.getProcessType().toString()));
            }
        }
    }

    private void onProcessTypeChanged(AbstractField.ComponentValueChangeEvent event) {
        onRefresh();
    }

    /**
     * Formats a null type as null before matching it against the text typed in the combo box.
     */
    private static boolean filterProcessType(ProcessType type, String filter) {
        return !CommonUiUtils.isFilteredOut(Objects.toString(type, null), filter);
    }

    /**
     * Reloads the grid immediately whatever the Auto Refresh setting.
     */
    private void onRefreshClicked(ClickEvent e) {
        onRefresh();
    }

}
