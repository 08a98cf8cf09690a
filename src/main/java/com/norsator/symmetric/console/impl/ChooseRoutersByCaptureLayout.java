/*
 * Lets the user pick routers for one or more triggers, edit each route's initial load settings
 * inline, and save the new trigger-router links. The constructor builds a search field and a
 * multi-select grid, then works out which routers are still open to at least one of the triggers.
 * The set selectedRouters holds the user's choice across searches; the click listener, the
 * checkbox listener, selectAll and clearSelection all update it. The first two also switch the
 * window's save button. invoke later reads that set in a background worker, inserts one link per
 * selected router and trigger, may sync triggers, and then logs an event and refreshes the calling
 * panel.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

@SuppressWarnings("serial")
public class ChooseRoutersByCaptureLayout extends VerticalLayout implements Callback {

    private static final long serialVersionUID = 1L;
    private final Grid<TriggerRouter> grid = new Grid<>();
    /**
     * Kept apart from the grid's own selection because a search replaces the grid items, while
     * this set still holds selections that the filter currently hides.
     */
    private Set<TriggerRouter> selectedRouters = new HashSet<>();
    private TextField searchField;
    private final List<Trigger> triggers;
    /**
     * Unfiltered list built once at the end of the constructor; every search filters from it.
     */
    private List<TriggerRouter> availableRouters;
    private ConsoleController controller;

    /**
     * triggers must be non-empty, because its first element is read further down. Save stays
     * disabled until a listener sees a selection.
     */
    public ChooseRoutersByCaptureLayout(ConsoleController controller, TableRoutingEditPanel.TableRoutingAutoCreateWindow window, List<Trigger> triggers) {
        setSizeFull();
        this.triggers = triggers;
        this.controller = controller;
        window.setSaveEnabled(false);
        
        searchField = ButtonFactory.createSearchField();
        // Rebuilds the visible rows from availableRouters and then reselects the tracked items
        // still shown, because replacing the items drops the grid's selection. These server-side
        // select calls are not from the client, so the selection listener leaves the set
        // unchanged.
        searchField.addValueChangeListener(event -> {
            List<TriggerRouter> itemList = new ArrayList<>();
            String searchValue = searchField.getValue();
            if (StringUtils.isNotBlank(searchValue)) {
                for (TriggerRouter triggerRouter : availableRouters) {
                    // Keeps a row only when its router id passes CommonUiUtils.isFilteredOut
                    // against the search text. A blank search shows every available router.
                    if (!CommonUiUtils.isFilteredOut(triggerRouter.getRouterId(), searchValue)) {
                        itemList.add(triggerRouter);
                    }
                }
            } else {
                itemList.addAll(availableRouters);
            }
            grid.setItems(itemList);
            for (TriggerRouter item : this.selectedRouters) {
                if (itemList.contains(item)) {
                    grid.select(item);
                }
            }
            // Returns focus to the search box after the grid is refreshed.
            searchField.focus();
        });
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        HorizontalLayout upperLayout = new HorizontalLayout(searchField, columnVisibilityToggler);
        add(upperLayout);
        setHorizontalComponentAlignment(Alignment.END, upperLayout);

        grid.setColumnReorderingAllowed(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setHeight("107px");
        grid.setWidthFull();

        // A single binder serves every editor column. Edits are written straight into the
        // TriggerRouter objects, the same objects that invoke later copies and saves.
        final Binder<TriggerRouter> binder = new Binder<>(TriggerRouter.class);
        grid.getEditor().setBinder(binder);

        // Router Id
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getRouterId())
                .setHeader(controller.getMessage("Router Id")), controller.getMessage("Router Id"));

        // Initial Load Select
        TextField initialLoadSelect = new TextField();
        initialLoadSelect.setWidth("20em");
        binder.forField(initialLoadSelect)
                .bind((ValueProvider<TriggerRouter, String>) item -> {
                    return item.getInitialLoadSelect();
                }, (Setter<TriggerRouter, String>) (item, value) -> {
                    item.setInitialLoadSelect(value);
                });
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getInitialLoadSelect())
                .setEditorComponent(initialLoadSelect)
                .setHeader(controller.getMessage("Initial Load Select")), controller.getMessage("Initial Load Select"));

        // Initial Load Delete Statement
        TextField initialLoadDeleteStmt = new TextField();
        initialLoadDeleteStmt.setWidth("20em");
        binder.forField(initialLoadDeleteStmt)
                .bind((ValueProvider<TriggerRouter, String>) item -> {
                    return item.getInitialLoadDeleteStmt();
                }, (Setter<TriggerRouter, String>) (item, value) -> {
                    item.setInitialLoadDeleteStmt(value);
                });
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getInitialLoadDeleteStmt())
                .setEditorComponent(initialLoadDeleteStmt)
                .setHeader(controller.getMessage("Initial Load Delete SQL")), controller.getMessage("Initial Load Delete SQL"));

        // Enabled
        Checkbox enabled = new Checkbox();
        binder.forField(enabled)
                .bind((ValueProvider<TriggerRouter, Boolean>) item -> {
                    return item.isEnabled();
                }, (Setter<TriggerRouter, Boolean>) (item, value) -> {
                    item.setEnabled(value);
                });
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.isEnabled())
                .setEditorComponent(enabled)
                .setHeader(controller.getMessage("Enabled")), controller.getMessage("Enabled")).setVisible(false);

        // Initial Load Order
        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("3em");
        // Text that is not an integer fails validation with this message and is not written to the
        // item.
        binder.forField(initialLoadOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
                .bind((ValueProvider<TriggerRouter, Integer>) item -> {
                    return item.getInitialLoadOrder();
                }, (Setter<TriggerRouter, Integer>) (item, value) -> {
                    item.setInitialLoadOrder(value);
                });
        // Starts hidden; the toggler can show it.
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getInitialLoadOrder())
                .setEditorComponent(initialLoadOrder).setHeader(
                        controller.getMessage("Initial Load Order")), controller.getMessage("Initial Load Order")).setVisible(false);

        // Group Link
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getRouter().getNodeGroupLink().toString())
                .setHeader(controller
                .getMessage("Group Link")), controller.getMessage("Group Link")).setVisible(false);

        // Ping Back Enabled
        Checkbox pingBackEnabled = new Checkbox();
        binder.forField(pingBackEnabled).bind((ValueProvider<TriggerRouter, Boolean>) item -> {
            return item.isPingBackEnabled();
        }, (Setter<TriggerRouter, Boolean>) (item, value) -> {
            item.setPingBackEnabled(value);
        });
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.isPingBackEnabled())
                .setEditorComponent(pingBackEnabled)
                .setHeader(controller.getMessage("Ping Back Enabled")), controller.getMessage("Ping Back Enabled")).setVisible(false);

        for (Grid.Column<TriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }
        CommonUiUtils.configureEditor(grid);
        
        grid.addItemClickListener(event -> {
            // Clicking a row replaces the current selection with the clicked item
            if (event.getColumn() != null) {
                // Only the selected rows the grid shows are removed from the set, so selections
                // hidden by the current search survive a row click.
                selectedRouters.removeAll(grid.getSelectedItems());
                // The deselect and select below come from the server, so the selection listener
                // ignores them and the set is updated by hand.
                grid.deselectAll();
                grid.select(event.getItem());
                selectedRouters.add(event.getItem());
                window.setSaveEnabled(true);
            }
        });
        ((GridMultiSelectionModel<TriggerRouter>) grid.getSelectionModel()).addMultiSelectionListener(event -> {
            // Only checkbox changes made by the user update the tracked selection
            if (event.isFromClient()) {
                selectedRouters.addAll(event.getAddedSelection());
                selectedRouters.removeAll(event.getRemovedSelection());
                // Save is enabled only while at least one router is tracked.
                window.setSaveEnabled(!selectedRouters.isEmpty());
            }
        });

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Router> routers = triggerRouterService.getRouters();
        
        List<TriggerRouter> allTriggerRouters = new ArrayList<TriggerRouter>();
        // The first trigger serves as a template: its existing link for a router supplies the
        // initial load values shown and edited in the grid.
        Trigger firstTrigger = triggers.get(0);
        // Only the first lookup refreshes the service cache; every later lookup, including those
        // in the next loop, reads the cached data.
        boolean refreshCache = true;
        for (Router router : routers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(firstTrigger.getTriggerId(), router.getRouterId(), refreshCache);
            if (triggerRouter == null) {
                // When the first trigger has no link to this router, a new enabled link is made
                // that holds only the router.
                triggerRouter = new TriggerRouter();
                triggerRouter.setRouter(router);
                triggerRouter.setEnabled(true);
            }
            allTriggerRouters.add(triggerRouter);
            // We only want to refresh the cache the first time
            refreshCache = false;
        }

        // Determine all available Routers. A Router is available when at least one of the
        // selected triggers is not yet mapped to it.
        availableRouters = new ArrayList<TriggerRouter>();
        // Example: with triggers A and B, router R linked to A only is kept because B lacks it; a
        // router linked to both is dropped.
        for (TriggerRouter triggerRouter : allTriggerRouters) {
            boolean filteredOut = true;
            for (Trigger trigger : triggers) {
                TriggerRouter existingTriggerRouter = triggerRouterService.findTriggerRouterById(
                        trigger.getTriggerId(), 
                        triggerRouter.getRouterId(),
                        refreshCache);
                // If we find ONE trigger that doesn't have a mapping for that router then that router is a 
                // possible new trigger route, so do not filter it out.
                if (existingTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                availableRouters.add(triggerRouter);
            }
        }        
        // Shows every available router at first; the search later narrows this list.
        grid.setItems(availableRouters);
        add(grid);
    }

    @Override
    public void invoke(ConsoleView panel) {
        // doWork runs in the background, and its return value is passed to doUI.
        WorkerDialog<Object> dialog = new WorkerDialog<Object>("Saving Table Routing...", new WorkerDialog.Worker<Object>() {
            boolean lockNotAcquired;
            Lock syncLock;

            @Override
            public Object doWork() {
                ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                // Triggers are synced here only when the auto sync parameter is false.
                boolean syncTriggers = !symmetricEngine.getParameterService().is("auto.sync.triggers.after.config.change");
                Set<Trigger> savedTriggers = new HashSet<>();
                List<TriggerRouter> savedTriggerRouters = new ArrayList<>();
                String myGroupId = symmetricEngine.getParameterService().getNodeGroupId();

                String createdTriggerRouters = "";
                // Each selected router is paired with each trigger. For example, 2 routers and 3
                // triggers give 6 saved links.
                for (TriggerRouter triggerRouter : selectedRouters) {
                    for (Trigger trigger : triggers) {
                        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                        triggerRouter.setTrigger(trigger);
                        // A copy is stored because the same object is given the next trigger on
                        // the following pass; without it, every saved entry would hold the last
                        // trigger.
                        savedTriggerRouters.add(triggerRouter.copy());
                        // Builds a comma-separated description of the created links for the event
                        // log. It stays empty when nothing is selected.
                        if (createdTriggerRouters.equals("")) {
                            createdTriggerRouters = triggerRouter.toString();
                        } else {
                            createdTriggerRouters = createdTriggerRouters + ", " + triggerRouter.toString();    
                        }
                        // Only triggers routed out of this node's own group, as the link's source
                        // group, are collected for syncing.
                        if (syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                            savedTriggers.add(trigger);
                        }
                    }
                }
                // All links are inserted in one call, after the loop has built them.
                triggerRouterService.insertTriggerRouters(savedTriggerRouters);

                // A false result from syncTriggers is treated as the lock not being acquired. The
                // current SyncTriggers lock is looked up so its holder can be reported to the
                // user.
                if (syncTriggers && savedTriggers.size() > 0 && !triggerRouterService.syncTriggers(new ArrayList<Trigger>(savedTriggers), null, false, true)) {
                    lockNotAcquired = true;
                    syncLock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                }
                return createdTriggerRouters;
            }

            @Override
            public void doUI(Object data) {
                String createdTriggerRouters = (String) data;
                // An event is recorded only when at least one link was created.
                if (!createdTriggerRouters.equals("")) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Table Routing Created", nodeId, nodeId, null, createdTriggerRouters));
                }
                if (lockNotAcquired) {
                    ButtonFactory.notifySyncTriggersLockNotAcquired(syncLock);
                }
                // Refreshes the calling panel whether or not the sync lock was obtained.
                panel.onRefresh();
            }
        }, controller.getBackgroundRefresherService());
        dialog.show();
    }
    
    public void selectAll() {
        // An empty Query fetches every item the grid currently holds, which is the filtered list
        // when a search is active. The set is filled by hand because server-side selects are
        // ignored by the listener. The save button is not changed here.
        for (TriggerRouter item : (List<TriggerRouter>) grid.getDataProvider().fetch(new Query()).collect(Collectors.toList())) {
            grid.select(item);
            selectedRouters.add(item);
        }
    }
    
    public void clearSelection() {
        // Clears the grid and the tracked set together, so hidden selections are dropped as well.
        grid.deselectAll();
        selectedRouters.clear();
    }
    
}
