/*
 * Shows the web console's own events in a grid with a toolbar for simple and advanced filtering,
 * column toggling and CSV export. init builds the toolbar and grid once. The two selects, the
 * refresh button, the tags and the advanced filter window all lead to updateFilters, which
 * rebuilds activeFilters, installs a new data provider, reloads cachedEvents from the console
 * event service and rebinds the export link. The grid's count and fetch callbacks only page
 * through cachedEvents, so filtering happens when loadEvents passes activeFilters to the service.
 * The panel switches between a simple mode, where the selects set the filters, and an advanced
 * mode, where removable filter tags replace the selects.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.DateRangeFilterField;
import com.norsator.symmetric.console.ui.common.FilterApplier;
import com.norsator.symmetric.console.ui.common.FilterEditor;
import com.norsator.symmetric.console.ui.common.FilterRow;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.PropertyFilterField;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CsvExport;
import org.norsator.vaadin.ui.common.GridDataProvider;
import org.norsator.vaadin.ui.common.IDataProvider;

/**
 * It passes itself to AdvancedFilterWindow as the FilterApplier, and applyFilters below takes the
 * criteria chosen there.
 */
public class ConsoleEventsPanel extends PanelLayout implements FilterApplier, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * After init the children are, in order: refresh, clear filters, event select, user select,
     * advanced filter button, export anchor, spacer, column toggler. applyFilters and
     * updateExportLink depend on these positions.
     */
    HorizontalLayout toolbar;
    private Select<String> eventCodeSelect;
    private Select<String> userSelect;
    private Grid<ConsoleEvent> eventGrid;
    /**
     * A filtered, newest-first snapshot that the count and fetch callbacks both read. It is null
     * until the first load and is replaced by each call to loadEvents.
     */
    private List<ConsoleEvent> cachedEvents;
    /**
     * Maps each grid column object to the value used for that column in the CSV export, and is
     * handed to GridDataProvider in updateExportLink.
     */
    private Map<Grid.Column<ConsoleEvent>, ValueProvider<ConsoleEvent, Object>> columnValueProviders;
    private List<FilterTagLayout> filterTagLayouts;
    /**
     * Criteria sent to the console event service on each load. In advanced mode this field holds
     * the very list passed to applyFilters, so removing a tag edits that list.
     */
    private List<FilterCriterion> activeFilters;
    /**
     * The last criterion built from each select. It is kept so updateFilters can tell whether the
     * selection changed, and can remove the old criterion from activeFilters.
     */
    private FilterCriterion eventCodeFilter;
    private FilterCriterion userIdFilter;
    private Button clearFiltersButton;
    private Button exportButton;
    private Span spacer;
    /**
     * Wraps exportButton so that a click downloads the CSV. Each updateExportLink call replaces
     * it.
     */
    private Anchor exportAnchor;

    public ConsoleEventsPanel(ConsoleController controller) {
        super(controller, null, "Below is a list of events that have occurred in the web console.  ");
    }

    @Override
    public void init() {
        // This guard makes init run only once: a second call leaves the existing components and
        // filters untouched.
        if (eventGrid == null) {
            toolbar = new HorizontalLayout();
            content.add(toolbar);

            Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                onRefreshClicked(event);
            });
            toolbar.add(refreshButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);
            
            clearFiltersButton = new Button("Clear Filters");
            clearFiltersButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                onClearFiltersClicked(event);
            });
            clearFiltersButton.setVisible(false);
            toolbar.add(clearFiltersButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, clearFiltersButton);

            // The LinkedHashSet keeps the localized <Any> entry first, then the sorted codes, and
            // drops any code equal to it.
            Set<String> eventCodes = new LinkedHashSet<String>();
            eventCodes.add(controller.getMessage("<Any>"));

            List<String> sortedCodes = new ArrayList<String>(ConsoleEvent.getAllEventCodes());
            Collections.sort(sortedCodes);
            eventCodes.addAll(sortedCodes);
            
            eventCodeSelect = new Select<String>();
            eventCodeSelect.setItems(eventCodes);
            eventCodeSelect.setLabel(controller.getMessage("Event"));
            configureSelect(eventCodeSelect);

            List<String> userIds = new ArrayList<String>();
            for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
                userIds.add(user.getUserId());
            }
            // Sorting happens before <Any> is inserted at index 0, so the placeholder stays at the
            // top whatever the user ids are.
            Collections.sort(userIds);
            userIds.add(0, controller.getMessage("<Any>"));

            userSelect = new Select<String>();
            userSelect.setItems(userIds);
            userSelect.setLabel(controller.getMessage("User Id"));
            configureSelect(userSelect);

            // This runs after both selects are in the toolbar, so the Advanced Filter button lands
            // right after them and before the export button.
            createAdvancedFilters();

           
            exportButton = new Button(controller.getMessage("Export"));
            exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                onExportClicked(event);
            });
            toolbar.add(exportButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportButton);
            
            spacer = new Span();
            toolbar.addAndExpand(spacer);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            toolbar.add(columnVisibilityToggler);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            columnValueProviders = new HashMap<Grid.Column<ConsoleEvent>, ValueProvider<ConsoleEvent, Object>>();

            eventGrid = new Grid<ConsoleEvent>();
            eventGrid.setSelectionMode(Grid.SelectionMode.NONE);
            eventGrid.setSizeFull();

            // Each column gets a display provider on the grid and a separate export provider in
            // columnValueProviders. The localized header text is also the column key, which
            // getColumnByKey on the next statement depends on.
            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            getEventCodeValueAlt(event)).setHeader(controller.getMessage("Event")).setKey(controller.getMessage("Event")),
                    controller.getMessage("Event"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("Event")), 
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> getEventCodeValue(event));
            
            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            getEventNodeValueAlt(event)).setHeader(controller.getMessage("Event Node")).setKey(controller.getMessage("Event Node")),
                    controller.getMessage("Event Node"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("Event Node")),
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> getEventNodeValue(event));

            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            getSourceNodeValueAlt(event)).setHeader(controller.getMessage("Source Node")).setKey(controller.getMessage("Source Node")),
                    controller.getMessage("Source Node"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("Source Node")),
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> getSourceNodeValue(event));

            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            getTargetNodeValueAlt(event)).setHeader(controller.getMessage("Target Node")).setKey(controller.getMessage("Target Node")),
                    controller.getMessage("Target Node"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("Target Node")),
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> getTargetNodeValue(event));

            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            getEventValueAlt(event)).setHeader(controller.getMessage("Value")).setKey(controller.getMessage("Value")),
                    controller.getMessage("Value"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("Value")), 
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> getEventValue(event));

            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            getUserIdValueAlt(event)).setHeader(controller.getMessage("User Id")).setKey(controller.getMessage("User Id")),
                    controller.getMessage("User Id"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("User Id")), 
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> getUserIdValue(event));

            columnVisibilityToggler.addColumn(
                    eventGrid.addColumn((ValueProvider<ConsoleEvent, Object> & Serializable) event -> 
                            formatCreateTimeAlt(event)).setHeader(controller.getMessage("Created")).setKey(controller.getMessage("Created")),
                    controller.getMessage("Created"));
            columnValueProviders.put(eventGrid.getColumnByKey(controller.getMessage("Created")),
                    (ValueProvider<ConsoleEvent, Object> & Serializable) event -> formatCreateTime(event));

            for (Grid.Column<ConsoleEvent> column : eventGrid.getColumns()) {
                column.setResizable(true);
            }

            // Both initial callbacks read cachedEvents, which the first count or fetch loads
            // through countEvents or getEventPage.
            CallbackDataProvider<ConsoleEvent, List<FilterCriterion>> callbackDataProvider = DataProvider
                    .fromFilteringCallbacks((CallbackDataProvider.FetchCallback<ConsoleEvent, List<FilterCriterion>> & Serializable) this::fetchEvents,
                            (CallbackDataProvider.CountCallback<ConsoleEvent, List<FilterCriterion>> & Serializable) this::countAllEvents);
            ConfigurableFilterDataProvider<ConsoleEvent, Void, List<FilterCriterion>> dataProvider = callbackDataProvider
                    .withConfigurableFilter();
            // activeFilters is created before setItems hands the provider to the grid, because
            // loadEvents passes this list to the service.
            activeFilters = new ArrayList<FilterCriterion>();
            
            eventGrid.setItems(dataProvider);
            content.addAndExpand(eventGrid);
            
            // Swaps exportButton for the download anchor once the grid and its export providers
            // exist.
            updateExportLink();
        }
    }

    @Override
    public String getTitleKey() {
        return "Console Events";
    }
    
    /**
     * Does nothing. The toolbar's refresh button calls updateFilters instead.
     */
    @Override
    public void onRefresh(Object... params) {
    }
 
    /**
     * Brings the two select criteria into activeFilters, then installs a fresh filtered data
     * provider, reloads cachedEvents and rebuilds the export link.
     */
    protected void updateFilters() {
        Object selectedEvent = eventCodeSelect.getValue();
        
        if (!controller.getMessage("<Any>").equals(selectedEvent)) {
            // The criterion is replaced only if none exists, its first value differs from the
            // selection, or it is gone from the list. Choosing the same value twice therefore adds
            // no duplicate. Example: the event select goes from A to B, so the A criterion is
            // removed and a new B criterion is appended. Choosing the localized <Any> removes the
            // criterion.
            if (eventCodeFilter == null || !eventCodeFilter.getValues().get(0).equals(selectedEvent)
                    || !activeFilters.contains(eventCodeFilter)) {
                activeFilters.remove(eventCodeFilter);
                eventCodeFilter =  new FilterCriterion("eventCode", selectedEvent, FilterCriterion.FilterOption.EQUALS);
                activeFilters.add(eventCodeFilter);
            }
        } else {
            activeFilters.remove(eventCodeFilter);
        }
        
        Object selectedUser = userSelect.getValue();
        
        if (!controller.getMessage("<Any>").equals(selectedUser)) {
            if (userIdFilter == null || !userIdFilter.getValues().get(0).equals(selectedUser)
                    || !activeFilters.contains(userIdFilter)) {
                activeFilters.remove(userIdFilter);
                userIdFilter = new FilterCriterion("userId", selectedUser, FilterCriterion.FilterOption.EQUALS);
                activeFilters.add(userIdFilter);
            }
        } else {
            activeFilters.remove(userIdFilter);
        }
        
        CallbackDataProvider<ConsoleEvent, List<FilterCriterion>> callbackDataProvider = DataProvider
                .fromFilteringCallbacks(
                        (CallbackDataProvider.FetchCallback<ConsoleEvent, List<FilterCriterion>> & Serializable) this::fetchFilteredEvents, 
                        (CallbackDataProvider.CountCallback<ConsoleEvent, List<FilterCriterion>> & Serializable) this::countFilteredEvents);
        ConfigurableFilterDataProvider<ConsoleEvent, Void, List<FilterCriterion>> dataProvider = 
                callbackDataProvider.withConfigurableFilter();
        // This filter only reaches fetchFilteredEvents, which does not read it. Which rows appear
        // depends on activeFilters, applied through loadEvents.
        dataProvider.setFilter(activeFilters);
        eventGrid.setItems(dataProvider);
        
        // Without this reload the callbacks would keep serving the previous snapshot, because they
        // only load when cachedEvents is null.
        loadEvents();
        // The export reads from the grid, so the link is rebuilt against the data provider just
        // set.
        updateExportLink();
    }
        
    // Wraps the export button in a fresh download anchor bound to the grid's current data.
    private void updateExportLink() {
        // CSV values come from columnValueProviders, not from the grid's display providers.
        IDataProvider<ConsoleEvent> dataProvider = new GridDataProvider<ConsoleEvent>(eventGrid, columnValueProviders);
        CsvExport<ConsoleEvent> export = new CsvExport<ConsoleEvent>(dataProvider);
        export.setFileName("console-event-export.csv");
        
        DownloadHandler downloadHandler = export.getDownloadHandler();
        // removeAll detaches exportButton from the old anchor. On later calls the button is
        // therefore no longer a toolbar child, and the else branch below runs.
        if (exportAnchor != null) {
            exportAnchor.removeAll();
            toolbar.remove(exportAnchor);
        }
        exportAnchor = new Anchor();
        exportAnchor.setHref(downloadHandler);
        exportAnchor.setTarget("_blank");
        exportAnchor.getElement().setAttribute("download", true);
        // Only the first call finds exportButton directly in the toolbar and swaps the anchor into
        // its place. Later calls insert the anchor just before the spacer, which is that same
        // slot.
        if (toolbar.indexOf(exportButton) != -1) {
            toolbar.replace(exportButton, exportAnchor);                    
        } else {
            toolbar.addComponentAtIndex(toolbar.indexOf(spacer), exportAnchor);
        }
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportAnchor);
        // The button is moved into the anchor last, after the anchor has taken its toolbar slot.
        exportAnchor.add(exportButton);
    }
    
    /**
     * Returns one page of cachedEvents, loading it first if it is absent; the filter argument is
     * not read. Example: with 120 cached events, offset 100 and limit 50 give subList(100, 120).
     * An empty cache is returned as is.
     */
    private List<ConsoleEvent> getEventPage(int offset, int limit, List<FilterCriterion> filter) {
        if (cachedEvents == null) {
            loadEvents();
        }
        return cachedEvents.isEmpty() ? cachedEvents
                : cachedEvents.subList(offset, Math.min(offset + limit, cachedEvents.size()));
    }

    /**
     * Shares the lazy load with getEventPage, so count and fetch see the same snapshot.
     */
    private int countEvents() {
        if (cachedEvents == null) {
            loadEvents();
        }
        return cachedEvents.size();
    }
    
    /**
     * Replaces cachedEvents with the service's events for activeFilters. If no
     * IConsoleEventService extension point is found, the list stays empty.
     */
    private void loadEvents() {
        cachedEvents = new ArrayList<ConsoleEvent>();

        IConsoleEventService consoleEventService = controller.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IConsoleEventService.class);
        if (consoleEventService != null) {
            cachedEvents.addAll(consoleEventService.getEvents(activeFilters));
        }

        // Newest events first
        cachedEvents.sort((first, second) -> second.getCreateTime().compareTo(first.getCreateTime()));
    }
    
    /**
     * The value is set to <Any> before the listener is attached, so this first value does not run
     * updateFilters while activeFilters is still null during init. Turning empty selection off
     * keeps a blank entry out of the list. Appending the select to the toolbar here fixes its
     * position.
     */
    private void configureSelect(Select<String> select) {
        select.setWidth("16em");
        select.setEmptySelectionAllowed(false);
        select.setValue(controller.getMessage("<Any>"));
        
        select.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable)
                event -> {
            onValueChanged(event);
        });
        
        toolbar.add(select);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, select);
    }

    /**
     * Always lets navigation leave the panel, without running exitClosure.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    /**
     * Builds one filter editor per filterable property, plus an Advanced Filter button whose
     * listener keeps the same editor list for every opening. Event codes are always offered. The
     * three node filters appear only when the node service returns nodes, and the user filter only
     * when console users exist. value uses a FilterRow and createTime a DateRangeFilterField.
     */
    public void createAdvancedFilters() {
        List<FilterEditor> filters = new ArrayList<FilterEditor>();
        filterTagLayouts = new ArrayList<FilterTagLayout>();

        Set<Object> eventCodes = new LinkedHashSet<Object>();
        List<String> sortedCodes = new ArrayList<String>(ConsoleEvent.getAllEventCodes());
        Collections.sort(sortedCodes);
        eventCodes.addAll(sortedCodes);

        PropertyFilterField advancedEventFilter = new PropertyFilterField("eventCode", new ArrayList<Object>(eventCodes));
        filters.add(advancedEventFilter);

        List<Object> nodeIds = new ArrayList<Object>();
        for (Node node : controller.getSymmetricEngine().getNodeService().findAllNodes()) {
            nodeIds.add(node.getNodeId());
        }
        
        if (nodeIds.size() > 0) {
            PropertyFilterField eventNodeFilter = new PropertyFilterField("eventNode", nodeIds);
            filters.add(eventNodeFilter);
    
            PropertyFilterField sourceNodeFilter = new PropertyFilterField("sourceNode", nodeIds);
            filters.add(sourceNodeFilter);
    
            PropertyFilterField targetNodeFilter = new PropertyFilterField("targetNode", nodeIds);
            filters.add(targetNodeFilter);
        }
        
        FilterRow valueFilter = new FilterRow("value", false);
        filters.add(valueFilter);

        List<Object> userIds = new ArrayList<Object>();
        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
            userIds.add(user.getUserId());
        }
        if (userIds.size() > 0) {
            // The list holds Objects, so user ids are sorted by their string form.
            userIds.sort(Comparator.comparing(Object::toString));
            PropertyFilterField advancedUserFilter = new PropertyFilterField("userId", new ArrayList<Object>(userIds));
            filters.add(advancedUserFilter);
        }
        
        DateRangeFilterField createFilter = new DateRangeFilterField(controller, "createTime");
        filters.add(createFilter);

        Button advancedButton = new Button(controller.getMessage("Advanced Filter"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    openAdvancedFilterWindow(filters, event);
                });

        toolbar.add(advancedButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, advancedButton);
    }

    /**
     * An empty list returns to simple mode. Otherwise the list becomes activeFilters, the grid
     * reloads, and the tag row is rebuilt from scratch: old tags are removed, the selects are
     * hidden, and one removable tag is added per criterion.
     */
    @Override
    public void applyFilters(List<FilterCriterion> filters) {
        if (filters.isEmpty()) {
            setAdvancedMode(false);
        } else {
            activeFilters = filters;
            updateFilters();
            
            for (FilterTagLayout tag : filterTagLayouts) {
                toolbar.remove(tag);
            }
            filterTagLayouts.clear();
            // Resetting the selects to <Any> makes updateFilters drop any select criterion it
            // appended to this list. That happens before the tags below are built from the list.
            setAdvancedMode(true);

            for (FilterCriterion filter : filters) {
                FilterTagLayout tagLayout = new FilterTagLayout(controller, filter);
                tagLayout.addButtonClickListerner(
                        (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                            onTagRemoved(tagLayout, filter, event);
                        });
                // Tags go right after the refresh and clear filters buttons
                toolbar.addComponentAtIndex(2 + filterTagLayouts.size(), tagLayout);
                // Counting the tags already placed keeps them in criterion order: the first goes
                // to index 2, the second to index 3.
                filterTagLayouts.add(tagLayout);
            }
        }
    }

    /**
     * Switches which controls show: the selects, or the Clear Filters button. Both modes reset the
     * selects to <Any>. Leaving advanced mode also drops every tag and clears activeFilters before
     * the final reload, so the grid shows unfiltered events.
     */
    private void setAdvancedMode(boolean isAdvanced) {
        eventCodeSelect.setVisible(!isAdvanced);
        eventCodeSelect.setValue(controller.getMessage("<Any>"));
        userSelect.setVisible(!isAdvanced);
        userSelect.setValue(controller.getMessage("<Any>"));
        clearFiltersButton.setVisible(isAdvanced);
        
        if (!isAdvanced) {
            for (FilterTagLayout tag : filterTagLayouts) {
                toolbar.remove(tag);
            }
            filterTagLayouts.clear();
            activeFilters.clear();
        }
        updateFilters();
    }
    
    /**
     * Removes the tag and its criterion, then reloads. If that was the last tag, it falls back to
     * simple mode, which reloads a second time with no filters.
     */
    private void onTagRemoved(FilterTagLayout tagLayout, FilterCriterion filter,
            ClickEvent<Button> event) {
        toolbar.remove(tagLayout);
        filterTagLayouts.remove(tagLayout);
        activeFilters.remove(filter);
        updateFilters();
        if (filterTagLayouts.isEmpty()) {
            setAdvancedMode(false);
        }
    }

    /**
     * Passes the criterion of each current tag to window.applyFilter before opening the window.
     */
    private void openAdvancedFilterWindow(List filters, ClickEvent<Button> event) {
        AdvancedFilterWindow window = new AdvancedFilterWindow(controller, filters, this);
        for (FilterTagLayout tag : filterTagLayouts) {
            window.applyFilter(tag.getFilterCriterion());
        }

        window.open();
    }
    
    /**
     * Runs whenever either select changes, including the programmatic resets to <Any> in
     * setAdvancedMode.
     */
    private void onValueChanged(AbstractField.ComponentValueChangeEvent<Select<String>, String> event) {
        updateFilters();
    }


    /**
     * Count and fetch both use the shared cache; the query's filter is ignored.
     */
    private int countFilteredEvents(Query<ConsoleEvent, List<FilterCriterion>> query) {
        return countEvents();
    }


    private Stream<ConsoleEvent> fetchFilteredEvents(Query<ConsoleEvent, List<FilterCriterion>> query) {
        return getEventPage(query.getOffset(), query.getLimit(), query.getFilter().orElse(null)).stream();
    }


    /**
     * Count callback of the provider that init installs; it behaves the same as
     * countFilteredEvents.
     */
    private int countAllEvents(Query<ConsoleEvent, List<FilterCriterion>> query) {
        return countEvents();
    }


    private Stream<ConsoleEvent> fetchEvents(Query<ConsoleEvent, List<FilterCriterion>> query) {
        return getEventPage(query.getOffset(), query.getLimit(), query.getFilter().orElse(null)).stream();
    }

    /**
     * Export value for the Created column. formatCreateTimeAlt gives the grid's text through the
     * same formatDate call.
     */
    private Object formatCreateTime(ConsoleEvent event) {
        return ButtonFactory.formatDate(controller, event.getCreateTime(), true);
    }

    private Object formatCreateTimeAlt(ConsoleEvent event) {
        return ButtonFactory.formatDate(controller, event.getCreateTime(), true);
    }

    /**
     * The plain getters feed the CSV export through columnValueProviders, and the Alt getters feed
     * the grid cells.
     */
    private static Object getUserIdValue(ConsoleEvent event) {
        return event.getUserId();
    }

    private static Object getUserIdValueAlt(ConsoleEvent event) {
        return event.getUserId();
    }

    private static Object getEventValue(ConsoleEvent event) {
        return event.getValue();
    }

    private static Object getEventValueAlt(ConsoleEvent event) {
        return event.getValue();
    }

    private static Object getTargetNodeValue(ConsoleEvent event) {
        return event.getTargetNode();
    }

    private static Object getTargetNodeValueAlt(ConsoleEvent event) {
        return event.getTargetNode();
    }

    private static Object getSourceNodeValue(ConsoleEvent event) {
        return event.getSourceNode();
    }

    private static Object getSourceNodeValueAlt(ConsoleEvent event) {
        return event.getSourceNode();
    }

    private static Object getEventNodeValue(ConsoleEvent event) {
        return event.getEventNode();
    }

    private static Object getEventNodeValueAlt(ConsoleEvent event) {
        return event.getEventNode();
    }

    private static Object getEventCodeValue(ConsoleEvent event) {
        return event.getEventCode();
    }

    private static Object getEventCodeValueAlt(ConsoleEvent event) {
        return event.getEventCode();
    }

    
    /**
     * Only records the export as a ConsoleEvent, built from the current user's id and this
     * engine's node id. The anchor wrapping the button serves the download itself.
     */
    private void onExportClicked(ClickEvent<Button> event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Export Console Events",
                nodeId, nodeId, null, null));
    }
    
    /**
     * Does the same as removing the last tag: returns to simple mode and reloads with no filters.
     */
    private void onClearFiltersClicked(ClickEvent<Button> event) {
        setAdvancedMode(false);
    }

    /**
     * Refresh runs updateFilters, which queries the service again and so picks up events added
     * since the last load.
     */
    private void onRefreshClicked(ClickEvent<Button> event) {
        updateFilters();
    }
}
