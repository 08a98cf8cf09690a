/*
 * Shows a resizable dialog that lists the controller's severe monitor events in a grid. Above the
 * grid sit a header with the event count and a link to the monitor configuration view, and each
 * row has a Details button. The constructor stores the controller, sizes the dialog, builds the
 * content through refresh and then adds a close-button footer. refresh clears the inner content
 * and rebuilds the whole display from the controller's current event list. Each Details click
 * picks a details dialog by event type: ObjectDetailsDialog with a target class and column order,
 * or a plain read-only text dialog.
 */
package com.norsator.symmetric.console.ui;

import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.impl.AbstractDashboardPanel;
import com.norsator.symmetric.console.impl.BatchErrorHolder;
import com.norsator.symmetric.console.impl.ObjectDetailsDialog;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.lang.reflect.Type;
import java.util.Collection;

import org.norsator.db.model.Transaction;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveErrorsDialog extends ResizableDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a field because the config button's click listener reads it after construction,
     * while refresh and the display builder take the controller as a parameter.
     */
    protected ConsoleController controller;
    protected final Logger log = LoggerFactory.getLogger(getClass());

    public ActiveErrorsDialog(ConsoleController controller) {
        super(controller.getMessage("Active Errors"));
        this.controller = controller;
        setWidth("1200px");
        setHeight("700px");
        // The field must be assigned before this call, because addConfigButton, reached from here,
        // reads this.controller rather than the parameter.
        refresh(controller);
        buildButtonFooter(buildCloseButton());
    }

    protected void refresh(ConsoleController controller) {
        // Clearing first means a second refresh replaces the display instead of stacking another
        // copy below it.
        innerContent.removeAll();
        add(buildSevereMonitorEventDisplay(controller), 1);
    }

    protected Component buildSevereMonitorEventDisplay(ConsoleController controller) {
        VerticalLayout layout = new VerticalLayout();

        HorizontalLayout headerLayout = new HorizontalLayout();
        // The list is fetched here only for the count, and fetched again when the grid items are
        // set further down.
        int count = controller.getSevereMonitorEventList().size();
        // A count of 0 gives "No severe monitor events found", 1 gives "1 error", and 3 gives "3
        // errors".
        Span text = new Span(count > 0 ? (count > 1 ? count + " errors"
                : "1 error")
                : "No severe monitor events found");
        var icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        Component header = AbstractDashboardPanel.createInfoHeader("Severe Monitor Events", text, icon);
        headerLayout.add(header);
        addSpacer(headerLayout);
        addConfigButton(headerLayout);
        layout.add(headerLayout);

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();

        Grid<MonitorEvent> grid = new Grid<>();
        grid.setWidthFull();
        // A zero height combined with layout.expand(grid) below makes the grid fill the vertical
        // space left in the layout, instead of taking its own default height.
        grid.setHeight("0");
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.setColumnReorderingAllowed(true);

        columnVisibilityToggler.addColumn(grid.addColumn((MonitorEvent x) -> x.getMonitorId()).setHeader("Monitor ID"),
                "Monitor ID");
        columnVisibilityToggler.addColumn(grid.addColumn((MonitorEvent x) -> x.getNodeId()).setHeader("Node ID"),
                "Node ID");
        // The cell shows formatted text, but the comparator sorts on the raw event time, so
        // sorting is chronological rather than by the text of the formatted date.
        columnVisibilityToggler.addColumn(grid.addColumn(
                (MonitorEvent x) -> ButtonFactory.formatDate(controller, x.getEventTime(), true)).setHeader("Event Time")
                .setComparator((MonitorEvent x) -> x.getEventTime()), "Event Time");
        columnVisibilityToggler
                .addColumn(grid.addColumn((MonitorEvent x) -> x.getType()).setHeader("Type"), "Type");
        columnVisibilityToggler
                .addColumn(grid.addColumn((MonitorEvent x) -> x.getValue()).setHeader("Value"), "Value");
        columnVisibilityToggler
                .addColumn(grid.addColumn((MonitorEvent x) -> x.getCount()).setHeader("Count"), "Count");
        // Threshold, Hostname and Notified start hidden, and the user can show them through the
        // column toggler.
        columnVisibilityToggler.addColumn(grid.addColumn((MonitorEvent x) -> x.getThreshold()).setHeader("Threshold"),
                "Threshold").setVisible(false);
        columnVisibilityToggler
                .addColumn(grid.addColumn((MonitorEvent x) -> x.getHostName()).setHeader("Hostname"), "Hostname")
                .setVisible(false);
        columnVisibilityToggler
                .addColumn(grid.addColumn((MonitorEvent x) -> x.isNotified()).setHeader("Notified"), "Notified")
                .setVisible(false);
        // A Button is built only when details is non-null and non-empty; otherwise an empty Span
        // leaves the cell blank.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<>((MonitorEvent x) -> {
            String details = x.getDetails();
            if (details != null && !details.equals("")) {
                Button button = new Button("Details");
                button.addThemeVariants(ButtonVariant.LUMO_SMALL);
                button.addClickListener((ClickEvent<Button> c) -> {
                    // The event type decides how the details string is presented, and each known
                    // type gets its own element class and column order.
                    switch (x.getType()) {
                    case "block":
                        // The anonymous TypeToken subclass keeps the generic
                        // Collection<Transaction> type, which type erasure would otherwise lose at
                        // runtime.
                        Type transactionCollectionType = new TypeToken<Collection<Transaction>>() {
                        }.getType();
                        String[] blockColumnOrder = {"id", "username", "remoteIp", "remoteHost", "status", "reads", "writes",
                                "blockingId", "startTime", "text"};
                        ObjectDetailsDialog<Transaction> blockDetailsDialog = new ObjectDetailsDialog<>(controller, details,
                                Transaction.class, transactionCollectionType, blockColumnOrder);
                        blockDetailsDialog.open();
                        break;

                    case "log":
                        Type logSummaryCollectionType = new TypeToken<Collection<LogSummary>>() {
                        }.getType();
                        String[] logColumnOrder = {"level", "mostRecentThreadName", "firstOccurranceTime", "mostRecentTime",
                                "count", "message"};
                        ObjectDetailsDialog<LogSummary> logDetailsDialog = new ObjectDetailsDialog<>(controller, details,
                                LogSummary.class, logSummaryCollectionType, logColumnOrder);
                        logDetailsDialog.open();
                        break;

                    case "batchError":
                        // Unlike the other cases, batchError passes null for both the collection
                        // type and the column order, leaving both to ObjectDetailsDialog.
                        ObjectDetailsDialog<BatchErrorHolder> batchErrorDetailsDialog = new ObjectDetailsDialog<>(controller,
                                details, BatchErrorHolder.class, null, null);
                        batchErrorDetailsDialog.open();
                        break;

                    case "offlineNodes":
                        Type stringCollectionType = new TypeToken<Collection<String>>() {
                        }.getType();
                        // Plain strings have no named fields, so the column order is left empty.
                        String[] offlineNodesColumnOrder = {};
                        ObjectDetailsDialog<String> offlineNodesDetailsDialog = new ObjectDetailsDialog<>(controller, details,
                                String.class, stringCollectionType, offlineNodesColumnOrder);
                        offlineNodesDetailsDialog.open();
                        break;

                    default:
                        // Any type not listed above, including new ones, falls back to showing the
                        // raw details text read-only.
                        ReadOnlyTextAreaDialog.show("Details", details, false);
                    }
                });
                return button;
            }
            else {
                return new Span("");
            }
        })).setHeader("Details").setKey("details"), "Details");
        columnVisibilityToggler.addColumn(grid.addColumn(
                (MonitorEvent x) -> ButtonFactory.formatDate(controller, x.getLastUpdateTime(), true))
                .setHeader("Last Update Time").setComparator((MonitorEvent x) -> x.getLastUpdateTime()),
                "Last Update Time");

        // Only columns without a key (all but the component column) are sortable
        for (Grid.Column<MonitorEvent> col : grid.getColumns()) {
            // Every column becomes resizable, whether or not it is sortable.
            col.setResizable(true).setSortable(col.getKey() == null);
        }

        // The items come from a separate call to the controller, so the grid and the header count
        // each reflect the list as it was when they were read.
        grid.setItems(controller.getSevereMonitorEventList());

        layout.add(columnVisibilityToggler);
        layout.add(grid);
        layout.expand(grid);
        // END alignment places the column toggler at the right edge, above the grid.
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        return layout;
    }
    
    private void addSpacer(HorizontalLayout layout) {
        // The expanding empty Span absorbs the spare width, which pushes the config button added
        // after it to the far end of the header row.
        layout.addAndExpand(new Span());
    }

    private void addConfigButton(HorizontalLayout layout) {
        Button configButton = ButtonFactory.createLinkButton(controller.getMessage("Configure"), (e) -> 
        {
            // The dialog is closed before navigating so that it does not stay open over the
            // monitors configuration view.
            close();
            controller.goToView(controller.getMessage("Configure"), controller.getMessage("Monitors"));
        });

        layout.add(configButton);
        // START alignment pins the button to the top of the header row instead of letting it
        // follow the taller info header's alignment.
        layout.setVerticalComponentAlignment(FlexComponent.Alignment.START, configButton);
    }

}
