/*
 * Builds a Vaadin panel where the user picks file trigger router rows in a multi-select grid,
 * edits their fields inline, and then saves each picked row once for every router passed in. The
 * constructor builds the search field, the columns and the row list. The `selectedRouters` set is
 * the selection that `invoke` saves. It is kept up to date by cell clicks, by checkbox selection
 * from the client, and by `selectAll` and `clearSelection`. Each change also switches the dialog's
 * Save button on or off.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseFileCaptureByRouterScreen extends VerticalLayout implements Callback {
    private static final long serialVersionUID = 1L;
    private final Grid<FileTriggerRouter> grid = new Grid<>();
    /**
     * Holds the selection separately from the grid, because the search listener replaces the grid
     * items and then reselects from this set. Rows hidden by the current filter stay selected here
     * and are still saved by `invoke`.
     */
    private java.util.Set<FileTriggerRouter> selectedRouters = new java.util.HashSet<>();
    private TextField searchField;
    private final java.util.List<Router> routers;
    /**
     * Unfiltered candidate rows that the search filter reads from. It is assigned near the end of
     * the constructor, before any user input can reach the listener.
     */
    private List<FileTriggerRouter> visibleRouters;
    private ConsoleController controller;

    public ChooseFileCaptureByRouterScreen(ConsoleController controller, FileRoutingEditPanel.FileRoutingAutoCreateDialog window, java.util.List<Router> routers) {
        this.setSizeFull();
        this.routers = routers;
        this.controller = controller;

        // Save starts disabled because nothing is selected yet. The listeners below re-enable it.
        window.setSaveEnabled(false);

        searchField = ButtonFactory.createSearchField();
        searchField.addValueChangeListener(
                event -> {
                    List<FileTriggerRouter> itemList = new ArrayList<>();
                    String searchValue = searchField.getValue();

                    // Filter the list by trigger id
                    if (StringUtils.isNotBlank(searchValue)) {
                        // Matching uses only the trigger id. A blank search restores the full
                        // candidate list.
                        for (FileTriggerRouter fileTriggerRouter : visibleRouters) {
                            if (!CommonUiUtils.isFilteredOut(fileTriggerRouter.getTriggerId(), searchValue)) {
                                itemList.add(fileTriggerRouter);
                            }
                        }
                    } else {
                        itemList.addAll(visibleRouters);
                    }

                    grid.setItems(itemList);

                    // Make sure selected items stay selected
                    for (FileTriggerRouter item : selectedRouters) {
                        // Only selected rows that are in the new item list are reselected. Rows
                        // filtered out remain in `selectedRouters` without being shown.
                        if (itemList.contains(item)) {
                            grid.select(item);
                        }
                    }

                    searchField.focus();
                });

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();

        HorizontalLayout upperLayout = new HorizontalLayout(searchField,
                columnVisibilityToggler);
        this.add(upperLayout);
        this.setHorizontalComponentAlignment(Alignment.END, upperLayout);

        grid.setColumnReorderingAllowed(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);

        grid.setHeightFull();
        grid.setWidthFull();
        // A click that reports a column turns the visible selection into a single row. Example: A
        // is selected but hidden by the search, B is selected and visible, and the user clicks C;
        // B is removed from the set, A stays, and C is added. Clicks that report no column are
        // left to the selection listener.
        grid.addItemClickListener(componentEvent -> {
            // The double cast through Object turns the listener's event into the typed item click
            // event, so that its column and item can be read.
            com.vaadin.flow.component.grid.ItemClickEvent<FileTriggerRouter> event = (com.vaadin.flow.component.grid.ItemClickEvent<FileTriggerRouter>) (Object) componentEvent;
            if (event.getColumn() != null) {
                selectedRouters.removeAll(grid.getSelectedItems());
                grid.deselectAll();
                grid.select(event.getItem());
                selectedRouters.add(event.getItem());
                window.setSaveEnabled(true);
            }});

        // The editor writes field changes back through the setters into the same row objects held
        // in `selectedRouters`. Inline edits therefore reach what `invoke` saves.
        Binder<FileTriggerRouter> binder = new Binder<>(FileTriggerRouter.class);
        grid.getEditor().setBinder(binder);

        // Column: Trigger ID
        columnVisibilityToggler.addColumn(
                grid.addColumn((ValueProvider<FileTriggerRouter, Object>) item -> item
                        .getTriggerId()).setHeader(controller.getMessage("Identifier")),
                controller.getMessage("Identifier"));

        // Column: Target Base Directory (editable)
        TextField targetBaseDirectory = new TextField();
        targetBaseDirectory.setWidth("20em");
        binder.forField(targetBaseDirectory)
                .bind(FileTriggerRouter::getTargetBaseDir, FileTriggerRouter::setTargetBaseDir);
        columnVisibilityToggler.addColumn(
                grid.addColumn((ValueProvider<FileTriggerRouter, Object>) FileTriggerRouter::getTargetBaseDir)
                        .setEditorComponent(targetBaseDirectory).setHeader(
                                controller.getMessage("Target Base Directory")),
                controller.getMessage("Target Base Directory"));

        // Column: Enabled (editable)
        Checkbox enabledBox = new Checkbox();
        binder.forField(enabledBox).bind(FileTriggerRouter::isEnabled,
                (item, value) -> item.setEnabled(value));
        columnVisibilityToggler.addColumn(
                grid.addColumn((ValueProvider<FileTriggerRouter, Object>) FileTriggerRouter::isEnabled)
                        .setEditorComponent(enabledBox).setHeader(controller.getMessage("Enabled")),
                controller.getMessage("Enabled")).setVisible(false);

        // Column: Initial Load Enabled (editable)
        Checkbox initialLoadEnabled = new Checkbox();
        binder.forField(initialLoadEnabled).bind(FileTriggerRouter::isInitialLoadEnabled,
                (item, value) -> item.setInitialLoadEnabled(value));
        columnVisibilityToggler.addColumn(grid
                .addColumn((ValueProvider<FileTriggerRouter, Object>) FileTriggerRouter::isInitialLoadEnabled)
                .setEditorComponent(initialLoadEnabled)
                .setHeader(controller.getMessage("Initial Load Enabled")),
                controller.getMessage("Initial Load Enabled")).setVisible(false);

        // Column: Conflict Strategy (dropdown)
        Select<FileConflictStrategy> conflictStrategySelect = new Select<>();
        conflictStrategySelect.setItems(FileConflictStrategy.values());
        // The editor select cannot be cleared, so it never writes a null strategy to a row.
        conflictStrategySelect.setEmptySelectionAllowed(false);
        binder.forField(conflictStrategySelect).bind(FileTriggerRouter::getConflictStrategy,
                FileTriggerRouter::setConflictStrategy);
        columnVisibilityToggler.addColumn(grid.addColumn(FileTriggerRouter::getConflictStrategy)
                .setEditorComponent(conflictStrategySelect)
                .setHeader(controller.getMessage("Conflict Strategy")),
                controller.getMessage("Conflict Strategy")).setVisible(false);

        // Make all columns resizable
        for (Grid.Column<FileTriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }

        CommonUiUtils.configureEditor(grid);

        ((GridMultiSelectionModel<FileTriggerRouter>)(grid.getSelectionModel())).addMultiSelectionListener(
                (com.vaadin.flow.data.selection.MultiSelectionListener<Grid<FileTriggerRouter>, FileTriggerRouter>) (com.vaadin.flow.data.selection.MultiSelectionEvent<Grid<FileTriggerRouter>, FileTriggerRouter> selectionEvent) -> {
                    // Only client-driven changes update the set. Server-side `select` calls from
                    // the search listener, the click handler and `selectAll` maintain the set
                    // themselves. Save is enabled exactly when the set is non-empty.
                    if (selectionEvent.isFromClient()) {
                        selectedRouters.addAll(selectionEvent.getAddedSelection());
                        selectedRouters.removeAll(selectionEvent.getRemovedSelection());

                        window.setSaveEnabled(!selectedRouters.isEmpty());
                    }});

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();

        List<FileTrigger> fileTriggers = fileSyncService.getFileTriggers();
        List<FileTriggerRouter> allFileTriggerRouters = new ArrayList<>();

        for (FileTrigger fileTrigger : fileTriggers) {
            // Every row is looked up against the first router, so `routers` must not be empty
            // whenever at least one file trigger exists.
            Router router = routers.get(0);

            FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(), router.getRouterId(), true);
            // If no link to the first router exists, a new row gets defaults: enabled, initial
            // load on, empty target base directory and SOURCE_WINS. Otherwise the existing row and
            // its settings are offered.
            if (fileTriggerRouter == null) {
                fileTriggerRouter = new FileTriggerRouter();
                fileTriggerRouter.setFileTrigger(fileTrigger);
                fileTriggerRouter.setEnabled(true);
                fileTriggerRouter.setInitialLoadEnabled(true);
                fileTriggerRouter.setTargetBaseDir("");
                fileTriggerRouter.setConflictStrategy(FileConflictStrategy.SOURCE_WINS);
            }
            allFileTriggerRouters.add(fileTriggerRouter);
        }

        visibleRouters = new ArrayList<>();

        for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
            // A row is shown if at least one router still lacks a link for its trigger. Example:
            // with routers R1 and R2, a trigger linked only to R1 is shown because R2's lookup is
            // null. A trigger linked to both is hidden.
            boolean filteredOut = true;
            for (Router router : routers) {
                FileTriggerRouter existingFileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTriggerRouter.getTriggerId(), router.getRouterId(), true);
                if (existingFileTriggerRouter == null) {
                    filteredOut = false;
                }

            }
            if (!filteredOut) {
                visibleRouters.add(fileTriggerRouter);
            }
        }
        grid.setItems(visibleRouters);

        this.add(grid);
    }

    @Override
    public void invoke(ConsoleView view) {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();

        String createdFileTriggerRouters = "";

        for (FileTriggerRouter fileTriggerRouter : selectedRouters) {
            for (Router router : routers) {
                fileTriggerRouter.setRouter(router);
                fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                if (createdFileTriggerRouters.equals("")) {
                    // The pair is read back from the row right after `setRouter`, so it reflects
                    // the router just saved.
                    createdFileTriggerRouters = fileTriggerRouter.getTriggerId() + ":"
                            + fileTriggerRouter.getRouterId();
                } else {
                    createdFileTriggerRouters = createdFileTriggerRouters + ", "
                            + fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                }
            }
        }
        // If nothing is selected, nothing is saved and no event is logged.
        if (!createdFileTriggerRouters.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // The engine's node id fills both node arguments of the event.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Routing Created", nodeId, nodeId, null, createdFileTriggerRouters));
        }
    }

    /**
     * Fetches every item from the grid's current data provider, which is the search-filtered list
     * if a filter is active. Each item is added to the set directly because server-side selection
     * is ignored by the selection listener.
     */
    public void selectAll() {
        for (FileTriggerRouter item: grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList()))
        {
            grid.select(item);
            selectedRouters.add(item);
        }
    }

    /**
     * Clears the grid and the set together, including rows hidden by the search filter.
     */
    public void clearSelection() {
        grid.deselectAll();
        selectedRouters.clear();
    }
}
