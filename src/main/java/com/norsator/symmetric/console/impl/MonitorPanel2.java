/*
 * Builds a Vaadin console view that lists monitor events, lets the user filter them, and lets the
 * user mark them resolved. init builds the controls and the grid once. The refresh button,
 * onRefresh and every filter control (limit, type, severity, status and node id) all call
 * reloadEvents. reloadEvents reads the current control values, queries the monitor service, drops
 * insight events and events with the wrong severity, replaces the grid items while keeping the
 * selection, and updates the row count. The selection listener enables the Resolve button only for
 * a user with write privilege who has selected at least one unresolved event.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.IntegerField;
import com.norsator.symmetric.console.ui.common.Marker;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Transaction;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

import com.google.gson.reflect.TypeToken;

/**
 * Console screen for monitor events; it acts as the view, supplies its title key and documentation
 * anchor, and reloads its data when the console asks it to refresh.
 */
public class MonitorPanel2 extends PanelLayout implements Marker, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Free-text limit on the number of rows. reloadEvents turns it into an int, and anything that
     * is not plain digits becomes -1.
     */
    protected IntegerField limitField;
    /**
     * Holds "<Any>" or a monitor type; "<Any>" is sent to the service as a null type.
     */
    protected Select<String> typeSelect;
    /**
     * Holds 0 for any severity, or a key from Monitor.getSeverityLevelNames().
     */
    protected Select<Integer> severitySelect;
    /**
     * Holds -1 for any status, 0 for unresolved or 1 for resolved; reloadEvents maps these to
     * null, false and true.
     */
    protected Select<Integer> statusSelect;
    /**
     * Last value typed into the node id filter. It stays null until that field changes, and
     * reloadEvents treats a blank value as no filter.
     */
    protected String nodeId;
    /**
     * Created only in init; while it is null, init builds the UI and reloadEvents does nothing.
     */
    protected Grid<MonitorEvent> eventGrid;
    protected Span rowCountLabel;

    /**
     * Only passes the controller and the help text to the parent layout; no components exist until
     * init runs.
     */
    public MonitorPanel2(final ConsoleController controller) {
        super(controller, null, "Monitoring detects the event of a value exceeding a threshold. "
                + "You can specify the number of returned monitors below.");
    }

    @Override
    public void init() {
        // Guards against a second call, so a repeated init keeps the existing components and does
        // not attach duplicate listeners.
        if (eventGrid == null) {
            setSpacing(true);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);

            Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
            // Re-queries the service with whatever the filters currently hold; nothing is cached
            // between reloads.
            refreshButton.addClickListener((ComponentEventListener < ClickEvent<Button> > & Serializable) event -> reloadEvents());
            buttonLayout.add(refreshButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);

            limitField = new IntegerField();
            limitField.setPlaceholder(controller.getMessage("Monitors"));
            // The validator accepts a blank value, the localized "All" word ignoring case and
            // surrounding spaces, or any text Integer.parseInt accepts, such as "250" or "-5". It
            // only controls whether the field is shown as valid; reloadEvents parses the value on
            // its own.
            limitField.addValidator(
                    (SerializablePredicate<String>) input -> {
                            String value = StringUtils.trim(input);
                            if (StringUtils.isEmpty(value) || value.equalsIgnoreCase(controller.getMessage("All")))
                            {
                                return true;
                            }
                            try
                            {
                                Integer.parseInt(value);
                                return true;
                            }
                            catch (NumberFormatException ex)
                            {
                                return false;
                            }
                        },
                        controller.getMessage("Value must be an integer"));
            limitField.setWidth("5em");
            // The default of 100 is set before the value listener is added, so setting it does not
            // trigger a reload while init is still building the screen.
            limitField.setValue("100");
            limitField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> reloadEvents());
            buttonLayout.add(limitField);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, limitField);

            List<String> types = new ArrayList<>();
            // Type choices come from the engine's MonitorListener extension points, one entry per
            // listener, and duplicates are kept.
            for (MonitorListener monitorCheck : controller.getSymmetricEngine().getExtensionService().getExtensionPointList(MonitorListener.class))
            {
                types.add(monitorCheck.getMonitorType());
            }
            // Sorting comes before the insert at index 0, so "<Any>" always stays the first entry,
            // whatever the type names are.
            Collections.sort(types);
            types.add(0, "<Any>");
            typeSelect = new Select<String>();
            typeSelect.setItems(types);
            typeSelect.setLabel(controller.getMessage("Type"));
            // With empty selection turned off, the user cannot pick an empty entry. reloadEvents
            // calls equals and unboxes the values of these selects directly.
            typeSelect.setEmptySelectionAllowed(false);
            typeSelect.setValue("<Any>");
            typeSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> reloadEvents());
            buttonLayout.add(typeSelect);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, typeSelect);

            List<Integer> severityLevels = new ArrayList<>();
            Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();
            // 0 is the "any severity" sentinel. The real levels follow in the iteration order of
            // the names map's key set.
            severityLevels.add(0);
            for (Integer severityLevel : severityLevelNames.keySet()) {
                severityLevels.add(severityLevel);
            }
            severitySelect = new Select<Integer>();
            severitySelect.setItems(severityLevels);
            severitySelect.setLabel(controller.getMessage("Severity"));
            severitySelect.setEmptySelectionAllowed(false);
            severitySelect.setWidth("8em");
            severitySelect.setValue(0);
            severitySelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> reloadEvents());
            // The label is found by scanning the map keys for the item. A value with no entry
            // falls back to its number as text, and 0 is shown as "<Any>".
            severitySelect.setItemLabelGenerator((ItemLabelGenerator<Integer> & Serializable) (Integer item) -> {
                    if (item == 0) {
                        return "<Any>";
                    }
                    for (Integer severityLevel : severityLevelNames.keySet()) {
                        if ( item == severityLevel) {
                            return severityLevelNames.get(severityLevel);
                        }
                    }
                    return item.toString();
            });
            buttonLayout.add(severitySelect);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, severitySelect);

            List<Integer> statuses = new ArrayList<>();
            // Status sentinels: -1 means any, 0 means unresolved, 1 means resolved. The initial
            // value of 0 means the screen starts out showing unresolved events only.
            statuses.add(-1);
            statuses.add(0);
            statuses.add(1);
            statusSelect = new Select<Integer>();
            statusSelect.setItems(statuses);
            statusSelect.setLabel(controller.getMessage("Status"));
            statusSelect.setEmptySelectionAllowed(false);
            statusSelect.setWidth("9em");
            statusSelect.setValue(0);
            statusSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> reloadEvents());
            statusSelect.setItemLabelGenerator((ItemLabelGenerator<Integer> & Serializable) (Integer item) -> {
                switch (item) {
                case -1:
                        return "<Any>";
                case 0:
                        return "Unresolved";
                case 1:
                        return "Resolved";
                }
                return item.toString();
            });
            buttonLayout.add(statusSelect);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, statusSelect);

            TextField nodeIdField = new TextField(controller.getMessage("Node Id"));
            nodeIdField.setPrefixComponent(new Icon(VaadinIcon.FILTER));
            // In lazy mode the value event fires only after typing pauses for 200 ms, so typing
            // "node1" quickly causes one reload instead of five.
            nodeIdField.setValueChangeMode(ValueChangeMode.LAZY);
            nodeIdField.setValueChangeTimeout(200);
            nodeIdField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
                // The text is copied into the field first, because reloadEvents reads nodeId and
                // not the text field.
                nodeId = nodeIdField.getValue();
                reloadEvents();
            });
            buttonLayout.add(nodeIdField);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, nodeIdField);

            // Empty span styled by the "vrule" class as a vertical divider between the filters and
            // the actions.
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("60%");
            buttonLayout.add(separator);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

            // The button starts disabled; only the grid's selection listener turns it on.
            final Button removeButton = new Button(message("Resolve"));
            removeButton.setEnabled(false);
            removeButton.addClickListener((ComponentEventListener < ClickEvent<Button> > & Serializable) event -> {
                    String ids = "";
                    for (MonitorEvent monitorEvent : eventGrid.getSelectedItems())
                    {
                        // Events that are already resolved are skipped, so they are neither
                        // updated again nor listed in the audit text.
                        if (!monitorEvent.isResolved()) {
                            // A fresh event carries only the key fields (monitor id, node id and
                            // event time) plus the current time as the last update time. It is
                            // passed to updateMonitorEventAsResolved; the selected grid item
                            // itself is not changed.
                            MonitorEvent newEvent = new MonitorEvent();
                            newEvent.setMonitorId(monitorEvent.getMonitorId());
                            newEvent.setNodeId(monitorEvent.getNodeId());
                            newEvent.setEventTime(monitorEvent.getEventTime());
                            newEvent.setLastUpdateTime(new Date());
                            controller.getMonitorService().updateMonitorEventAsResolved(newEvent);

                            // Builds a comma-separated id list; for example, resolving m1 and then
                            // m2 gives "m1, m2".
                            if (ids.equals("")) {
                                ids = monitorEvent.getMonitorId();
                            } else {
                                ids = ids + ", " + monitorEvent.getMonitorId();
                            }
                        }
                    }

                    // One console event is logged per click, and only if at least one event was
                    // actually resolved. It records the user, the local engine's node id in both
                    // node arguments, and the id list.
                    if (!ids.equals("")) {
                        String eventNodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                controller.getConsoleUser().getUserId(), "Resolve Monitor Event",
                                eventNodeId, eventNodeId, null, ids));
                    }

                    // The reload refreshes the grid, so resolved rows disappear when the status
                    // filter is "Unresolved" and show their new state otherwise.
                    reloadEvents();
            });
            // Users without write privilege get a tooltip explaining why the button does nothing.
            // The selection listener keeps the button disabled for them.
            if (!controller.getConsoleUser().hasPrivilegeWrite("Manage Monitors Screen"))
            {
                removeButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
            buttonLayout.add(removeButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, removeButton);

            // This expanding empty span pushes the column toggler to the far end of the toolbar.
            buttonLayout.addAndExpand(new Span());

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            buttonLayout.add(columnVisibilityToggler);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            content.add(buttonLayout);

            eventGrid = new Grid<MonitorEvent>();
            eventGrid.setSizeFull();
            // Multi-select allows several events to be resolved in one click and is what the
            // Select All and Select None links act on.
            eventGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            eventGrid.setColumnReorderingAllowed(true);

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                (ValueProvider <MonitorEvent, String> & Serializable
                ) s -> s.getMonitorId()).setHeader("Monitor ID"),
                "Monitor ID");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                    (ValueProvider <MonitorEvent, String> & Serializable
                    ) s -> s.getNodeId()).setHeader("Node ID"),
                    "Node ID");

            // The cell shows formatted text, but the comparator sorts on the raw Date, so the
            // order is by time and not by the text of the string.
            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                (ValueProvider<MonitorEvent, String> & Serializable
                ) s -> ButtonFactory.formatDate(controller,s.getEventTime(), true))
                .setHeader("Event Time").setComparator(
                    (ValueProvider<MonitorEvent, Date> & Serializable
                    ) s -> s.getEventTime()), "Event Time");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                    (ValueProvider <MonitorEvent, String> & Serializable
                    ) s -> s.getType()).setHeader("Type"),
                    "Type");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                MonitorEvent::getValue).setHeader("Value"),
                "Value");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                MonitorEvent::getCount).setHeader("Count"),
                "Count");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                MonitorEvent::getThreshold).setHeader("Threshold"),
                "Threshold");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                (ValueProvider <MonitorEvent, String> & Serializable
                ) s -> {
                    // Looks up the severity's display name and falls back to the plain number when
                    // the level has no name.
                    String name = Monitor.getSeverityLevelNames().get(s.getSeverityLevel());
                    if (name == null) {
                        name = String.valueOf(s.getSeverityLevel());
                    }
                    return name;
                }).setHeader("Severity Level"),
                "Severity Level");

            // The Hostname and Notified columns start hidden; the toggler can show them.
            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                (ValueProvider <MonitorEvent, String> & Serializable
                ) s -> s.getHostName()).setHeader("Hostname"),
                "Hostname").setVisible(false);

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                (ValueProvider <MonitorEvent, Boolean> & Serializable
                ) s -> s.isNotified()).setHeader("Notified"),
                "Notified").setVisible(false);

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                MonitorEvent::isResolved).setHeader("Resolved"),
                "Resolved");

            // The Details column has the key "details", which the sort setup below uses to exclude
            // it. Rows with null or empty details get an empty span instead of a button.
            columnVisibilityToggler.addColumn(eventGrid.addColumn(new ComponentRenderer(
                (SerializableFunction<MonitorEvent, Component> & Serializable
                ) s -> {
                    String details = s.getDetails();
                    if (details != null && !details.equals("")) {
                        Button detailsButton = new Button("Details");
                        detailsButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                        detailsButton.addClickListener((ComponentEventListener< ClickEvent<Button> > & Serializable
                            ) event -> {
                                // The event type picks how the details text is shown. "block",
                                // "log" and "offlineNodes" are parsed as collections of
                                // Transaction, LogSummary or String, using the column order given.
                                // "batchError" is parsed as a single BatchErrorHolder with no
                                // collection type or column order. Any other type is shown as raw
                                // text in a read-only dialog.
                                switch (s.getType()) {
                                    case "block": {
                                        // The anonymous TypeToken subclass captures the full
                                        // generic type Collection<Transaction>, which a plain
                                        // class literal cannot express.
                                        Type transactionCollectionType = new TypeToken< Collection<Transaction> > () {}.getType();
                                        String[] blockColumnOrder = {"id", "username", "remoteIp", "remoteHost", "status", "reads", "writes", "blockingId", "startTime", "text"};
                                        ObjectDetailsDialog<Transaction> blockDialog = new ObjectDetailsDialog<Transaction>(
                                                    controller, details, Transaction.class, transactionCollectionType, blockColumnOrder);
                                        blockDialog.open();
                                        break;
                                    }
                                    case "log": {
                                        Type logSummaryCollectionType = new TypeToken< Collection<LogSummary> > () {}.getType();
                                        String[] logColumnOrder = {"level", "mostRecentThreadName", "firstOccurranceTime", "mostRecentTime", "count", "message"};
                                        ObjectDetailsDialog<LogSummary> logDialog = new ObjectDetailsDialog<LogSummary>(
                                                    controller, details, LogSummary.class, logSummaryCollectionType, logColumnOrder);
                                        logDialog.open();
                                        break;
                                    }
                                    case "batchError": {
                                        ObjectDetailsDialog<BatchErrorHolder> batchErrorDialog = new ObjectDetailsDialog<BatchErrorHolder>(
                                                    controller, details, BatchErrorHolder.class, null, null);
                                        batchErrorDialog.open();
                                        break;
                                    }
                                    case "offlineNodes": {
                                        Type stringCollectionType = new TypeToken< Collection<String> > () {}.getType();
                                        // An empty column order is passed here because the
                                        // elements are plain strings rather than objects with
                                        // named fields.
                                        String[] offlineNodesColumnOrder = new String[0];
                                        ObjectDetailsDialog<String> offlineNodesDialog = new ObjectDetailsDialog<String>(
                                                    controller, details, String.class, stringCollectionType, offlineNodesColumnOrder);
                                        offlineNodesDialog.open();
                                        break;
                                    }
                                    default: {
                                        ReadOnlyTextAreaDialog.show("Details", details, false);
                                        break;
                                    }
                                }
                          });
                        return detailsButton;
                    } else {
                        return new Span("");
                    }
                }
                )).setHeader("Details").setKey("details"),
                "Details");

            columnVisibilityToggler.addColumn(eventGrid.addColumn(
                (ValueProvider <MonitorEvent, String> & Serializable
                ) s -> ButtonFactory.formatDate(controller,s.getLastUpdateTime(), true)).setHeader("Last Update Time").setComparator(
                    (ValueProvider <MonitorEvent, Date> & Serializable
                    ) s -> s.getLastUpdateTime()), "Last Update Time");

            // Every column is resizable. Only the Details column has a key, so the null check lets
            // the other columns stay sortable without calling equals on a null key.
            for (Grid.Column<MonitorEvent> column : eventGrid.getColumns())
            {
                column.setResizable(true);
                column.setSortable(column.getKey() == null || !column.getKey().equals("details"));
            }
            eventGrid.addItemClickListener(
                (ComponentEventListener< ItemClickEvent<MonitorEvent> > & Serializable
                ) event -> {
                    // A click that reports a column replaces the whole selection with just the
                    // clicked row. A click with no column leaves the selection to the grid's own
                    // handling.
                    if (event.getColumn() != null) {
                        eventGrid.deselectAll();
                        eventGrid.select(event.getItem());
                    }
                });
            // Re-checks the whole selection on every change. The button is enabled only if the
            // user has write privilege and at least one selected event is unresolved.
            eventGrid.addSelectionListener(
                (SelectionListener<Grid<MonitorEvent>, MonitorEvent> & Serializable
                ) event -> {
                    boolean unresolvedEventSelected = false;
                    for (MonitorEvent monitorEvent : eventGrid.getSelectedItems())
                    {
                        if (!monitorEvent.isResolved()) {
                            unresolvedEventSelected = true;
                            break;
                        }
                    }
                    removeButton.setEnabled(controller.getConsoleUser()
                            .hasPrivilegeWrite("Manage Monitors Screen") && unresolvedEventSelected);
                });

            content.add(eventGrid);
            // The grid takes a 0.75 share of the free vertical space in the content area.
            content.setFlexGrow(0.75, eventGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);

            Button selectAllLink = ButtonFactory.createLinkButton(
                    controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(
                        (ComponentEventListener< ClickEvent<Button> > & Serializable
                        ) event -> {
                            // An unbounded query fetches every item the grid currently holds,
                            // which is the filtered list from the last reload, and selects each
                            // one.
                            List<MonitorEvent> events = eventGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                            for (MonitorEvent monitorEvent : events)
                            {
                                eventGrid.select(monitorEvent);
                            }
                        });

            Button selectNoneLink = ButtonFactory.createLinkButton(
                    controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(
                        (ComponentEventListener< ClickEvent<Button> > & Serializable
                        ) event -> {
                            eventGrid.deselectAll();
                        });

            hlayout.addAndExpand(new Span());

            hlayout.setWidth("99%");

            // The label shows 0 until the first reload sets the real count.
            rowCountLabel = new Span(controller.getMessage("Rows Returned") + ": " + 0);

            rowCountLabel.setSizeUndefined();

            hlayout.add(rowCountLabel);

        }
    }

    @Override
    public String getTitleKey() {
        // Key under which the console looks up this screen's title.
        return "Monitor Events";
    }

    @Override
    public void onRefresh(Object... params) {
        // The params are ignored; a refresh always re-queries using the current filter values.
        reloadEvents();
    }

    /**
     * No-op until init has built the grid, so an early onRefresh call is harmless.
     */
    protected void reloadEvents() {
        if (eventGrid != null) {
            String limitText = limitField.getValue().trim();
            int limit;
            // isNumeric accepts digits only, so "All", a blank value, "-5" and " 1e3" all become
            // -1, while "250" becomes 250.
            if (StringUtils.isEmpty(limitText) || !StringUtils.isNumeric(limitText))
            {
                limit = -1;
            } else {
                limit = Integer.parseInt(limitText);
            }
            // Maps the UI sentinels to service arguments: "<Any>" becomes a null type and a blank
            // node id becomes null. For status, -1 becomes null, 1 becomes true and 0 becomes
            // false.
            String type = typeSelect.getValue().equals("<Any>") ? null : typeSelect.getValue();
            int severityLevel = severitySelect.getValue();
            String nodeIdFilter = StringUtils.isBlank(nodeId) ? null : nodeId;
            int status = statusSelect.getValue();
            Boolean isResolved = status == -1 ? null : status == 1 ? true : false ;

            List<MonitorEvent> events = controller.getMonitorService().getMonitorEventsFiltered(limit,
                    type, severityLevel,
                    nodeIdFilter, isResolved);

            // Insight events are not shown on this screen
            List<MonitorEvent> filteredEvents = new ArrayList<MonitorEvent>();
            // Insight events are dropped here. A severity other than 0 is checked again, so only
            // exact matches stay even if the service returns other levels. The row count therefore
            // reports the rows shown, which can be fewer than the limit.
            for (MonitorEvent event : events) {
                if (!event.isInsight() &&
                    (severityLevel == 0 || severityLevel == event.getSeverityLevel())) {
                    filteredEvents.add(event);
                }
            }

            // The selection is read before setItems, and the previous items are selected again
            // afterwards so that a reload keeps what the user had chosen. Matching the old items
            // to the new ones depends on MonitorEvent's equality.
            Set<MonitorEvent> selectedItems = eventGrid.getSelectedItems();
            eventGrid.setItems(filteredEvents);
            for (final MonitorEvent item : selectedItems)
            {
                eventGrid.select(item);
            }

            // The count reflects the list after the insight and severity filtering, not what the
            // service returned.
            rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + filteredEvents.size());
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returns true so this view never blocks leaving the screen.
        return true;
    }

    @Override
    public String getDocAnchor() {
        // Link into the user guide's section for this screen.
        return "/doc/html/user-guide.html#_monitors_2";
    }
}
