/*
 * Shows a dialog grid of routers as file trigger routers so the user can pick which ones to link
 * to a set of file triggers; calling invoke then saves the picks. The constructor builds one row
 * per router, taking the first trigger's existing link or a default, and keeps only routers that
 * at least one trigger is not yet linked to. The search field, row clicks, checkbox selection,
 * selectAll and clearSelection all update the shared selectedRouters set and toggle the dialog's
 * save button. invoke reads that set, so edits and selections must happen before it is called.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * This panel is a grid of Routers with a checkbox in each row. The selected
 * FileTriggerRouters are saved for each of the FileTriggers that have been
 * passed in.
 */
public class FileTriggerRouterPanel extends VerticalLayout implements Callback {

    private static final long serialVersionUID = 1L;
    private final Grid<FileTriggerRouter> routerGrid = new Grid<>();
    /**
     * The panel's own record of chosen rows, kept apart from the grid's selection so picks hidden
     * by a search still count; invoke saves exactly this set.
     */
    private Set<FileTriggerRouter> selectedRouters = new HashSet<>();
    private TextField searchField;
    private final List<FileTrigger> triggers;
    /**
     * Candidate rows built once in the constructor; the search listener filters this list rather
     * than the full router list.
     */
    private List<FileTriggerRouter> visibleRouters;
    private ConsoleController controller;

    private FileRoutingEditPanel.FileRoutingAutoCreateDialog window;

    /**
     * The triggers list must hold at least one trigger, because the constructor reads
     * triggers.get(0) to build the rows.
     */
    public FileTriggerRouterPanel(ConsoleController controller, FileRoutingEditPanel.FileRoutingAutoCreateDialog window, List<FileTrigger> triggers) {
        setSizeFull();
        this.triggers = triggers;
        this.controller = controller;
        this.window = window;

        // add the search field
        window.setSaveEnabled(false);
        // Save starts disabled and is only enabled once some listener leaves selectedRouters
        // non-empty.
        searchField = ButtonFactory.createSearchField();
        // Rebuilds the grid's items from visibleRouters on every change; a blank or
        // whitespace-only search shows all candidates.
        searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) valueChangeEvent -> {

            List<FileTriggerRouter> itemList = new ArrayList<>();
            String searchValue = searchField.getValue();
            if (StringUtils.isNotBlank(searchValue)) {
                for (FileTriggerRouter fileTriggerRouter : visibleRouters) {
                    if (!CommonUiUtils.isFilteredOut(fileTriggerRouter.getRouterId(), searchValue)) {
                        itemList.add(fileTriggerRouter);
                    }
                }
            } else {
                itemList.addAll(visibleRouters);
            }

            // Replacing the items is followed by re-selecting only those chosen rows present in
            // the new results; chosen rows filtered out stay in selectedRouters and are still
            // saved.
            routerGrid.setItems(itemList);
            // Add back previously selected items that match the search results
            for (FileTriggerRouter item : selectedRouters){
                if (itemList.contains(item)) {
                    routerGrid.select(item);
                }
            }
            searchField.focus();
        });
        // hide or show columns
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        HorizontalLayout upperLayout = new HorizontalLayout(searchField, columnVisibilityToggler);
        add(upperLayout);
        setHorizontalComponentAlignment(Alignment.END, upperLayout);
        
        routerGrid.setColumnReorderingAllowed(true);
        routerGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        routerGrid.setHeight("91px");
        routerGrid.setWidthFull();
        // A click that reports a column replaces the visible selection with the clicked row and
        // enables save.
        routerGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<FileTriggerRouter>> & Serializable) event -> {
            if (event.getColumn() != null) {
                // Clicking a cell selects only the clicked row
                selectedRouters.removeAll(routerGrid.getSelectedItems());
                routerGrid.deselectAll();
                routerGrid.select(event.getItem());
                selectedRouters.add(event.getItem());
                window.setSaveEnabled(true);
            }
        });
         
        // The editor writes through these setters straight into the row objects, so edited target
        // directory, flags and strategy are what invoke later saves.
        Binder<FileTriggerRouter> binder = new Binder<>(FileTriggerRouter.class);
        routerGrid.getEditor().setBinder(binder);       
        columnVisibilityToggler
        .addColumn(
                routerGrid.addColumn((ValueProvider<FileTriggerRouter, ?>) (ValueProvider<FileTriggerRouter, String> & Serializable)
                        router -> router.getRouterId()).setHeader(controller.getMessage("Router Id")),
                controller.getMessage("Router Id"));
        TextField targetBaseDirectory = new TextField();
        targetBaseDirectory.setWidth("20em");
        binder.forField(targetBaseDirectory)
        .bind(
        		(ValueProvider<FileTriggerRouter, String>) (ValueProvider<FileTriggerRouter, String> & Serializable)
                    router -> router.getTargetBaseDir(), (Setter<FileTriggerRouter, String>) (Setter<FileTriggerRouter, String> & Serializable) (router, value) -> router
                            .setTargetBaseDir(value));
        columnVisibilityToggler
        .addColumn(
                routerGrid.addColumn((ValueProvider<FileTriggerRouter, ?>) (ValueProvider<FileTriggerRouter, String> & Serializable)
                        router -> router.getTargetBaseDir()).setEditorComponent(targetBaseDirectory).setHeader(controller.getMessage("Target Base Directory")),
                controller.getMessage("Target Base Directory"));
        Checkbox enabledBox = new Checkbox();
        binder.forField(enabledBox)
        .bind((ValueProvider<FileTriggerRouter, Boolean>) (ValueProvider<FileTriggerRouter, Boolean> & Serializable)
        		router -> router.isEnabled(), (Setter<FileTriggerRouter, Boolean>) (Setter<FileTriggerRouter, Boolean> & Serializable) (router, value) -> router
                        .setEnabled(value.booleanValue()));
        // setVisible(false) is applied to the toggler's result for this column, as it is for the
        // initial load and conflict strategy columns below.
        columnVisibilityToggler.addColumn(
                routerGrid.addColumn((ValueProvider<FileTriggerRouter, ?>) (ValueProvider<FileTriggerRouter, Boolean> & Serializable)
                        router -> router.isEnabled()).setEditorComponent(enabledBox).setHeader(controller.getMessage("Enabled")),
                controller.getMessage("Enabled")).setVisible(false);
        Checkbox initialLoadEnabled = new Checkbox();
        binder.forField(initialLoadEnabled)
        .bind((ValueProvider<FileTriggerRouter, Boolean>) (ValueProvider<FileTriggerRouter, Boolean> & Serializable) router -> router
                        .isInitialLoadEnabled(),
                (Setter<FileTriggerRouter, Boolean>) (Setter<FileTriggerRouter, Boolean> & Serializable) (router,
                        value) -> router.setInitialLoadEnabled(value.booleanValue()));
        columnVisibilityToggler.addColumn(routerGrid.addColumn(
                (ValueProvider<FileTriggerRouter, ?>) (ValueProvider<FileTriggerRouter, Boolean> & Serializable) router -> router.isInitialLoadEnabled())
                .setEditorComponent(initialLoadEnabled).setHeader(controller.getMessage("Initial Load Enabled")),
                controller.getMessage("Initial Load Enabled")).setVisible(false);
        Select<FileConflictStrategy> conflictStrategySelect = new Select<FileConflictStrategy>();
        conflictStrategySelect.setItems(FileConflictStrategy.values());
        // With empty selection disallowed, the editor always offers a concrete conflict strategy.
        conflictStrategySelect.setEmptySelectionAllowed(false);
        binder
                .forField(conflictStrategySelect)
                .bind((ValueProvider<FileTriggerRouter, FileConflictStrategy>) (ValueProvider<FileTriggerRouter, FileConflictStrategy> & Serializable)
                		router -> router.getConflictStrategy(),
                        (Setter<FileTriggerRouter, FileConflictStrategy>) (Setter<FileTriggerRouter, FileConflictStrategy> & Serializable) (router,
                                value) -> router.setConflictStrategy(value));
        columnVisibilityToggler.addColumn(
                routerGrid.addColumn((ValueProvider<FileTriggerRouter, ?>) (ValueProvider<FileTriggerRouter, FileConflictStrategy> & Serializable)
                        router -> router.getConflictStrategy()).setEditorComponent(conflictStrategySelect)
                        .setHeader(controller.getMessage("Conflict Strategy")),
                controller.getMessage("Conflict Strategy")).setVisible(false);
        
        for (Grid.Column<FileTriggerRouter> column : routerGrid.getColumns()) {
            column.setResizable(true);
        }
        CommonUiUtils.configureEditor(routerGrid);
        
        ((GridMultiSelectionModel<FileTriggerRouter>) routerGrid.getSelectionModel())
        .addMultiSelectionListener((MultiSelectionListener<Grid<FileTriggerRouter>, FileTriggerRouter> & Serializable) event -> {
            if(event.isFromClient()) {
                selectedRouters.addAll(event.getAddedSelection());
                selectedRouters.removeAll(event.getRemovedSelection());
                // Save is enabled exactly when at least one row is chosen.
                window.setSaveEnabled(!selectedRouters.isEmpty());
            }
        });
        
        // load the routers from the services
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        // One candidate row is built per router returned by the trigger router service.
        List<Router> routers = triggerRouterService.getRouters();
        List<FileTriggerRouter> allFileTriggerRouters = new ArrayList<>();
        // The first trigger's existing link serves as the template row for each router; other
        // triggers' existing settings are not shown.
        FileTrigger firstFileTrigger = triggers.get(0);
        for (Router router : routers) {
            FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(firstFileTrigger.getTriggerId(),
                    router.getRouterId(), true);
            // With no existing link, a default row is used: enabled, initial load enabled, empty
            // target base directory, SOURCE_WINS strategy.
            if (fileTriggerRouter == null) {
                fileTriggerRouter = new FileTriggerRouter();
                fileTriggerRouter.setRouter(router);
                fileTriggerRouter.setEnabled(true);
                fileTriggerRouter.setInitialLoadEnabled(true);
                fileTriggerRouter.setTargetBaseDir("");
                fileTriggerRouter.setConflictStrategy(FileConflictStrategy.SOURCE_WINS);
            }
            allFileTriggerRouters.add(fileTriggerRouter);
        }
        
        visibleRouters = new ArrayList<>();
        for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
            // A router stays visible if any trigger lacks a link to it. With triggers T1 and T2, a
            // router linked only to T1 is shown, and one linked to both is hidden.
            boolean filteredOut = true;
            for (FileTrigger fileTrigger : triggers) {
                FileTriggerRouter existingFileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(),
                        fileTriggerRouter.getRouterId(), true);
                if (existingFileTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                visibleRouters.add(fileTriggerRouter);
            }
        }
        
        // The grid starts with the unfiltered candidates and nothing selected.
        routerGrid.setItems(visibleRouters);
        add(routerGrid);   
    }
    
	/**
	 * Saves each selected router for every file trigger and records a
	 * console event for the created file routing.
	 */
    @Override
    public void invoke(ConsoleView panel) {
    	// Each selected row object is saved once per trigger. It is reassigned to that trigger
    	// with setFileTrigger before each save, so the same instance ends pointing at the last
    	// trigger.
    	ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        // Collects "trigger:router" pairs for the event text, comma separated. For example,
        // triggers T1 and T2 with router R give "T1:R, T2:R", though the pair order follows set
        // iteration.
        String createdFileTriggerRouters = "";
        for (FileTriggerRouter fileTriggerRouter : selectedRouters) {
            for (FileTrigger fileTrigger : triggers) {
                fileTriggerRouter.setFileTrigger(fileTrigger);
                fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                if (createdFileTriggerRouters.equals("")){
                    createdFileTriggerRouters = fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                }else{
                    createdFileTriggerRouters += ", " + fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                }
            }
        }
        // An event is recorded only if at least one save ran; an empty selection or empty trigger
        // list records nothing.
        if (!createdFileTriggerRouters.equals("")){
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // The engine's node id fills both node positions of the event.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Routing Created", nodeId, nodeId, null, createdFileTriggerRouters));
        }
    }
    
	/**
	 * Selects all Routers shown in the grid.
	 */
    public void selectAll() {
        // A default Query fetches what the grid's current data provider holds, which is the
        // search-filtered list, so rows hidden by the search are not added.
        for (FileTriggerRouter item : routerGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
            routerGrid.select(item);
            selectedRouters.add(item);
        }
        // Save is enabled if anything is chosen, including picks made earlier under another
        // search.
        window.setSaveEnabled(!selectedRouters.isEmpty());
    }
    
    /**
     * Clears both the grid's selection and the panel's set, including picks hidden by the search,
     * and disables save.
     */
    public void clearSelection() {
        routerGrid.deselectAll();
        selectedRouters.clear();
        window.setSaveEnabled(false);
    }
}
