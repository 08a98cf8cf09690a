/*
 * Builds a grid of triggers that still lack a trigger-router link to at least one of a given list
 * of routers, and saves links for the rows the user picks. The constructor loads each trigger
 * once, keeps those not yet linked to every router, and shows them with a search box and inline
 * editors for the load settings. The selected rows are tracked in a set that survives search
 * filtering, and the set also drives the owning window's save button. The invoke callback then
 * runs a background worker that writes one trigger-router per selected row and router. It may also
 * resync the affected triggers, log a console event and refresh the calling panel.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.SortDirection;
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
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseCaptureByRouterScreen extends VerticalLayout implements Callback {
	private static final long serialVersionUID = 1L;
	
	private final Grid<TriggerRouter> triggerGrid = new Grid<>();
	
	/**
	 * Holds the rows the user has chosen, including rows hidden by the current search. invoke
	 * saves this set, not the grid's own selection.
	 */
	private Set<TriggerRouter> selectedTriggerRouters = new HashSet<>();
	
	private TextField searchField;
	
	private final List<Router> routers;
	
	/**
	 * Rows that passed the router check in the constructor. It is the base list every search
	 * narrows, so clearing the search restores it in full.
	 */
	private List<TriggerRouter> filteredTriggerRouters;
	
	private ConsoleController controller;
	
	/**
	 * The myRouters list must hold at least one router, because the first one is read below to
	 * load each trigger's displayed settings.
	 */
	public ChooseCaptureByRouterScreen(ConsoleController controller, TableRoutingEditPanel.TableRoutingAutoCreateWindow window, List<Router> myRouters) {
		setSizeFull();
		
		this.routers = myRouters;
		this.controller = controller;
		
		// Saving starts disabled and is enabled only once at least one row is selected through a
		// click or a checkbox.
		window.setSaveEnabled(false);
		
		searchField = ButtonFactory.createSearchField();
	    searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
			List<TriggerRouter> itemList = new ArrayList<>();
	        
	        String searchValue = searchField.getValue();
			if (StringUtils.isNotBlank(searchValue)) {
				for (TriggerRouter triggerRouter : filteredTriggerRouters) {
					// A row matches if the search text is not filtered out by either its source
					// table name or its trigger id, so "orders" keeps a row whose table or id
					// contains it.
					if (!CommonUiUtils.isFilteredOut(triggerRouter.getTrigger().getSourceTableName(), searchValue)
							|| !CommonUiUtils.isFilteredOut(triggerRouter.getTriggerId(), searchValue)) {
						itemList.add(triggerRouter);
					}
				}
			} else {
				itemList.addAll(filteredTriggerRouters);
			}
			
			// Replacing the items can drop the grid's selection, so stored selections that are
			// still visible are selected again. These server-side select calls do not reach the
			// client-only branch of the selection listener.
			triggerGrid.setItems(itemList);
			
			for (TriggerRouter item : selectedTriggerRouters) {
				if (itemList.contains(item)) {
					triggerGrid.select(item);
				}
			}
			
			searchField.focus();
		});
		
		ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
		
		HorizontalLayout upperLayout = new HorizontalLayout(searchField, columnVisibilityToggler);
		add(upperLayout);
		setHorizontalComponentAlignment(Alignment.END, upperLayout);
         
        triggerGrid.setColumnReorderingAllowed(true);
        triggerGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        triggerGrid.setHeight("107px");
        triggerGrid.setWidthFull();
		
		triggerGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerRouter>> & Serializable) event -> {
			// Only clicks on a data column act here. They make the clicked row the single
			// selection, in both the grid and the selected set.
			if (event.getColumn() != null) {
				// Only the grid's currently selected items are removed, so picks hidden by the
				// search stay in the set.
				selectedTriggerRouters.removeAll(triggerGrid.getSelectedItems());
				
				triggerGrid.deselectAll();
				
				triggerGrid.select(event.getItem());
				selectedTriggerRouters.add(event.getItem());
				
	        	window.setSaveEnabled(true);
			}
		});
		
		// The editor binder writes edits straight into the TriggerRouter objects, so edited load
		// order, select, delete SQL and flags are kept in what invoke saves.
		Binder<TriggerRouter> binder = new Binder<>(TriggerRouter.class);
		triggerGrid.getEditor().setBinder(binder);
		
        Grid.Column<TriggerRouter> triggerIdCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable) triggerRouter -> triggerRouter.getTriggerId())
                .setHeader(controller.getMessage("Identifier"));
        columnVisibilityToggler.addColumn(triggerIdCol, controller.getMessage("Identifier")).setVisible(false);
        
        Grid.Column<TriggerRouter> catalogCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable) triggerRouter -> triggerRouter.getTrigger().getSourceCatalogName())
                .setHeader(controller.getMessage("Source Catalog"));
        columnVisibilityToggler.addColumn(catalogCol, controller.getMessage("Source Catalog")).setVisible(false);
        
        Grid.Column<TriggerRouter> schemaCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable) triggerRouter -> triggerRouter.getTrigger().getSourceSchemaName())
                .setHeader(controller.getMessage("Source Schema"));
        columnVisibilityToggler.addColumn(schemaCol, controller.getMessage("Source Schema")).setVisible(false);
        
        Grid.Column<TriggerRouter> tableCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable) triggerRouter -> triggerRouter.getTrigger().getSourceTableName())
        		.setKey("sourceTableName")
                .setHeader(controller.getMessage("Source Table"));
        columnVisibilityToggler.addColumn(tableCol, controller.getMessage("Source Table"));
        
        TextField initialLoadOrderField = new TextField();
        initialLoadOrderField.setWidth("3em");
        // Load order text is converted to an Integer, and non-numeric input shows the given
        // message instead of being written.
        binder.forField(initialLoadOrderField).withConverter(new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
        		.bind((ValueProvider<TriggerRouter, Integer> & Serializable) TriggerRouter::getInitialLoadOrder, (Setter<TriggerRouter, Integer> & Serializable) TriggerRouter::setInitialLoadOrder);
        Grid.Column<TriggerRouter> initialLoadOrderCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, Integer> & Serializable) triggerRouter -> triggerRouter.getInitialLoadOrder())
        		.setEditorComponent(initialLoadOrderField)
        		.setHeader(controller.getMessage("Initial Load Order"));
        columnVisibilityToggler.addColumn(initialLoadOrderCol, controller.getMessage("Initial Load Order")).setVisible(false);
        
        TextField initialLoadSelectField = new TextField();
        initialLoadSelectField.setWidth("20em");
        binder.forField(initialLoadSelectField).bind((ValueProvider<TriggerRouter, String> & Serializable) TriggerRouter::getInitialLoadSelect, (Setter<TriggerRouter, String> & Serializable) TriggerRouter::setInitialLoadSelect);
        Grid.Column<TriggerRouter> initialLoadSelectCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable) triggerRouter -> triggerRouter.getInitialLoadSelect())
        		.setEditorComponent(initialLoadSelectField)
        		.setHeader(controller.getMessage("Initial Load Select"));
        columnVisibilityToggler.addColumn(initialLoadSelectCol, controller.getMessage("Initial Load Select"));
        
        TextField initialLoadDeleteStmtField = new TextField();
        initialLoadDeleteStmtField.setWidth("20em");
        binder.forField(initialLoadDeleteStmtField).bind((ValueProvider<TriggerRouter, String> & Serializable) TriggerRouter::getInitialLoadDeleteStmt, (Setter<TriggerRouter, String> & Serializable) TriggerRouter::setInitialLoadDeleteStmt);
        Grid.Column<TriggerRouter> initialLoadDeleteStmtCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable) triggerRouter -> triggerRouter.getInitialLoadDeleteStmt())
        		.setEditorComponent(initialLoadDeleteStmtField)
        		.setHeader(controller.getMessage("Initial Load Delete SQL"));
        columnVisibilityToggler.addColumn(initialLoadDeleteStmtCol, controller.getMessage("Initial Load Delete SQL"));
        
        Checkbox enabledField = new Checkbox();
        binder.forField(enabledField).bind((ValueProvider<TriggerRouter, Boolean> & Serializable) TriggerRouter::isEnabled, (Setter<TriggerRouter, Boolean> & Serializable) TriggerRouter::setEnabled);
        Grid.Column<TriggerRouter> enabledCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, Boolean> & Serializable) triggerRouter -> triggerRouter.isEnabled())
        		.setEditorComponent(enabledField)
        		.setHeader(controller.getMessage("Enabled"));
        columnVisibilityToggler.addColumn(enabledCol, controller.getMessage("Enabled")).setVisible(false);
        
        Checkbox pingBackEnabledField = new Checkbox();
        binder.forField(pingBackEnabledField).bind((ValueProvider<TriggerRouter, Boolean> & Serializable) TriggerRouter::isPingBackEnabled, (Setter<TriggerRouter, Boolean> & Serializable) TriggerRouter::setPingBackEnabled);
        Grid.Column<TriggerRouter> pingBackEnabledCol = triggerGrid.addColumn((ValueProvider<TriggerRouter, Boolean> & Serializable) triggerRouter -> triggerRouter.isPingBackEnabled())
        		.setEditorComponent(pingBackEnabledField)
        		.setHeader(controller.getMessage("Ping Back Enabled"));
        columnVisibilityToggler.addColumn(pingBackEnabledCol, controller.getMessage("Ping Back Enabled")).setVisible(false);

        for (Grid.Column<TriggerRouter> column : triggerGrid.getColumns()) {
        	column.setResizable(true);
        }
        
		CommonUiUtils.configureEditor(triggerGrid);
		
		((GridMultiSelectionModel<TriggerRouter>) triggerGrid.getSelectionModel()).addMultiSelectionListener((MultiSelectionListener<Grid<TriggerRouter>, TriggerRouter> & Serializable) event -> {
			// Only client-driven changes are mirrored into the set, because the methods here that
			// select or deselect from the server already update it themselves.
			if (event.isFromClient()) {
				selectedTriggerRouters.addAll(event.getAddedSelection());
				selectedTriggerRouters.removeAll(event.getRemovedSelection());
				
				// The save button follows the set, so unchecking the last selected row disables it
				// again.
				window.setSaveEnabled(!selectedTriggerRouters.isEmpty());
			}
		});
		
		ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
		ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Trigger> triggers = triggerRouterService.getTriggers();
        
        List<TriggerRouter> allTriggerRouters = new ArrayList<>();
		// Each trigger's displayed row comes from its existing link to this first router, or from
		// a new enabled TriggerRouter when there is none.
		Router firstRouter = routers.get(0);
        // The cache is refreshed on the first lookup only. It stays false after the loop, so the
        // later per-router lookups also reuse the cache.
        boolean refreshCache = true;
		for (Trigger trigger : triggers) {
			TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(), firstRouter.getRouterId(), refreshCache);
			if (triggerRouter == null) {
				triggerRouter = new TriggerRouter();
				triggerRouter.setTrigger(trigger);
				triggerRouter.setEnabled(true);
			}
			
			allTriggerRouters.add(triggerRouter);
			refreshCache = false;
		}
        
        filteredTriggerRouters = new ArrayList<>();
        for (TriggerRouter triggerRouter : allTriggerRouters) {
			boolean filteredOut = true;
			// A row is kept when any router lacks a link for its trigger. With routers A and B, a
			// trigger linked only to A stays; one linked to both is dropped.
			for (Router router : routers) {
				TriggerRouter existingTriggerRouter = triggerRouterService.findTriggerRouterById(triggerRouter.getTriggerId(), router.getRouterId(), refreshCache);
				if (existingTriggerRouter == null) {
					filteredOut = false;
				}
			}
			
			if (!filteredOut) {
				filteredTriggerRouters.add(triggerRouter);
			}
		}
		
		triggerGrid.setItems(filteredTriggerRouters);
		
		List<GridSortOrder<TriggerRouter>> sortOrderList = new ArrayList<>();
		// Rows are sorted ascending by the column keyed sourceTableName, which is the source table
		// column.
		sortOrderList.add(new GridSortOrder<>(triggerGrid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
		triggerGrid.sort(sortOrderList);
         
        add(triggerGrid);
	}
	
	@Override
	public void invoke(ConsoleView panel) {
		// The worker computes on the background refresher service. The String returned by doWork
		// is passed to doUI, which then updates the screen.
		WorkerDialog<Object> dialog = new WorkerDialog<>("Saving Table Routing...", new WorkerDialog.Worker<Object>() {
			
			// Set in doWork when the trigger sync fails and read afterwards in doUI to tell the
			// user which lock blocked it.
			boolean syncTriggersFailed;
			Lock syncLock;
			
			@Override
			public Object doWork() {
				ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
				ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
				// Triggers are synced here only when the auto-sync-after-config-change parameter
				// is off.
				boolean syncTriggers = !symmetricEngine.getParameterService().is("auto.sync.triggers.after.config.change");
				Set<Trigger> savedTriggers = new HashSet<>();
				List<TriggerRouter> savedTriggerRouters = new ArrayList<>();
				
				String myGroupId = symmetricEngine.getParameterService().getNodeGroupId();
				String createdTriggerRouters = "";
				
				// Every selected row is paired with every router, so 2 rows and 3 routers queue 6
				// trigger-routers.
				for (TriggerRouter triggerRouter : selectedTriggerRouters) {
					for (Router router : routers) {
						Trigger trigger = triggerRouter.getTrigger();
						triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
						triggerRouter.setRouter(router);
						
						// The same object is reused for each router in turn, so its copy() result,
						// not the object itself, is queued for insert.
						savedTriggerRouters.add(triggerRouter.copy());
						
						// Builds a comma-separated list of the toString of each pairing, which is
						// both the worker's result and the event's detail text.
						if (createdTriggerRouters.equals("")) {
							createdTriggerRouters = triggerRouter.toString();
						} else {
							createdTriggerRouters = createdTriggerRouters + ", " + triggerRouter.toString();
						}
						
						// Only triggers whose router link starts from this node's own group are
						// synced. The Set keeps one entry per trigger even when several routers
						// use it.
						if (syncTriggers
								&& myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
							savedTriggers.add(trigger);
						}
					}
				}
				
				// All pairs are inserted in one call, after the loop, even when none were built.
				triggerRouterService.insertTriggerRouters(savedTriggerRouters);
				
				if (syncTriggers && savedTriggers.size() > 0) {
                    // A false result from syncTriggers is treated as a failure, and the current
                    // SyncTriggers lock is looked up to report who holds it.
                    if (!triggerRouterService.syncTriggers(new ArrayList<Trigger>(savedTriggers), null, false, true)) {
                        syncTriggersFailed = true;
                        syncLock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                    }
                }
				
				return createdTriggerRouters;
			}
			
			@Override
			public void doUI(Object data) {
				String createdTriggerRouters = (String) data;
				
				// An empty string means nothing was selected, so no console event is logged.
				if (!createdTriggerRouters.equals("")) {
					String nodeId = controller.getSymmetricEngine().getNodeId();
					controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
							"Table Routing Created", nodeId, nodeId, null, createdTriggerRouters));
				}
				
				if (syncTriggersFailed) {
                    ButtonFactory.notifySyncTriggersLockNotAcquired(syncLock);
                }
				
				// The calling panel is refreshed in every case, whether or not the sync succeeded.
				panel.onRefresh();
			}
		}, controller.getBackgroundRefresherService());
        
        dialog.show();
	}
	
	public void selectAll() {
		// Fetches every item of the grid's data provider, that is, the rows left by the current
		// search, and records each one as selected.
		for (TriggerRouter item : triggerGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
			triggerGrid.select(item);
			selectedTriggerRouters.add(item);
		}
	}
	
	/**
	 * Clears the grid and the whole set, including selections hidden by the search.
	 */
	public void deselectAll() {
		triggerGrid.deselectAll();
		selectedTriggerRouters.clear();
	}
}
