package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

@SuppressWarnings("serial")
public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {
	
    protected static final String stoppedStatus = "Stopped";
    protected static final String startingStatus = "Starting";
    protected static final String offlineStatus = "Offline";
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    protected static final String missingNodeSecurityStatus = "Missing Node Security";
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";
    protected static final String openStatus = "Open";
    protected static final String scheduledStatus = "Scheduled";
    protected static final String closedState = "Closed";
    protected static final String STATUS_REGISTRATION_ERROR = "Registration Error";
    protected static final String STATUS_BATCH_ERROR = "Batch Error";
    protected static final String STATUS_PAUSED = "Paused";
	
	private Span statusLabel;
	private boolean autoRefresh;
	private Anchor helpLink;

	/**
	 * Dialog body for choosing which captured tables get their schema sent to a fixed set of
	 * target nodes. It remembers selections that the current column filters hide.
	 */
	class ChooseTablesToSyncSchemasLayout extends VerticalLayout {
		
	    @SuppressWarnings("unused")
		private static final long serialVersionUID = 1L;
		Checkbox excludeIndicesCheckbox;
		Checkbox dataCheckbox;
		Checkbox excludeDefaultValuesCheckbox;
		
		private VerticalLayout contentLayout;
		
        private final Grid<TriggerHistory> tableGrid;
        private List<TriggerHistory> allTriggerHistories;
        private Set<TriggerHistory> selectedTriggerHistories;

        private TextField catalogFilter;
        private TextField schemaFilter; 
        private TextField catalogFilter2; 
        
        Set<Node> targetNodes;
        
        /**
         * The node set must not be empty, because the first node is read below to look up trigger
         * routers.
         */
        public ChooseTablesToSyncSchemasLayout(Set<Node> nodes, String targetNodeGroupId) {
            targetNodes = nodes;
        	setSizeFull();
        	setPadding(false);
            contentLayout = new VerticalLayout();
            contentLayout.setSpacing(true);
            contentLayout.setMargin(false);
            contentLayout.setClassName("dialog-content");
            addAndExpand(contentLayout);
            
    		contentLayout.add(new Span(message("Table schema will be sent to %s nodes.", nodes.size())));

            excludeIndicesCheckbox = new Checkbox(message("Exclude indices"));
            contentLayout.add(excludeIndicesCheckbox);
            
            dataCheckbox = new Checkbox(message("Exclude foreign keys"));
            contentLayout.add(dataCheckbox);
            
            HorizontalLayout aboveGridLayout = new HorizontalLayout();
            
            excludeDefaultValuesCheckbox = new Checkbox(message("Exclude default values"));
            aboveGridLayout.add(excludeDefaultValuesCheckbox);
            aboveGridLayout.addAndExpand(new Span());
            
    		ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            aboveGridLayout.add(columnVisibilityToggler);
            contentLayout.add(aboveGridLayout);
            
    		tableGrid = new Grid<TriggerHistory>();
            tableGrid.setColumnReorderingAllowed(true);
            tableGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            tableGrid.setHeight("120px");
            tableGrid.setWidthFull();
            // Only the Source Table column starts visible. Capture Id, Source Catalog and Source
            // Schema can be shown through the toggler.
            columnVisibilityToggler
                .addColumn(
                    tableGrid.addColumn(triggerHistory -> captureIdValue(triggerHistory))
                        .setHeader(message("Capture Id")), message("Capture Id"))
                .setVisible(false);
            columnVisibilityToggler
				.addColumn(
					tableGrid.addColumn(triggerHistory -> sourceCatalogValue(triggerHistory))
					    .setKey("catalog")
						.setHeader(message("Source Catalog")), message("Source Catalog"))
				.setVisible(false);
            columnVisibilityToggler
                .addColumn(
                    tableGrid.addColumn(triggerHistory -> sourceSchemaValue(triggerHistory))
                        .setKey("schema")
                        .setHeader(message("Source Schema")), message("Source Schema"))
                .setVisible(false);
            columnVisibilityToggler
                .addColumn(
                    tableGrid.addColumn(tableHistory -> sourceTableValue(tableHistory))
                        .setKey("table")
                        .setHeader(message("Source Table")), message("Source Table"));
            // Runs after every column is added, so all four columns, hidden ones included, become
            // resizable.
            for (Grid.Column<TriggerHistory> column : tableGrid.getColumns()) {
            	column.setResizable(true);
            }
            tableGrid.addItemClickListener(event -> onItemClick(event));
            tableGrid.addSelectionListener(this::onSelectionChanged);
            HeaderRow filterRow = tableGrid.appendHeaderRow();
            catalogFilter = createFilterField();
            // The filter cells are found by the keys set on the columns above. Capture Id has no
            // key, so it gets no filter.
            filterRow.getCell(tableGrid.getColumnByKey("catalog")).setComponent(catalogFilter);
            schemaFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("schema")).setComponent(schemaFilter);
            catalogFilter2 = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("table")).setComponent(catalogFilter2);

            contentLayout.add(tableGrid);
            contentLayout.expand(tableGrid);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            List<TriggerHistory> triggerHistories = triggerRouterService.getActiveTriggerHistories();
            
            // Routers are resolved for this engine's group, the target group and only the first
            // node's external id. That one lookup is used for every node in the set.
            Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistId(
                    symmetricEngine.getParameterService().getNodeGroupId(), 
                    targetNodeGroupId, 
                    nodes.iterator().next().getExternalId(),
                    triggerHistories); 
            
            allTriggerHistories = new ArrayList<>();
            selectedTriggerHistories = new HashSet<>();
            
            // A history is listed only if at least one trigger router maps to its id. Histories
            // with no entry or an empty list are dropped.
            for (TriggerHistory triggerHistory : triggerHistories) {
                List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
                if (triggerRouters != null && triggerRouters.size() > 0) {
                    allTriggerHistories.add(triggerHistory);
                }
            }
            
            // Orders by source table name with case-sensitive String.compareTo, so "Zeta" sorts
            // before "alpha".
            Collections.sort(allTriggerHistories, new Comparator<TriggerHistory>() {
                public int compareSourceTables(TriggerHistory o1, TriggerHistory o2) {
                    return o1.getSourceTableName().compareTo(o2.getSourceTableName());
                }
                
                @Override
                public int compare(TriggerHistory o1, TriggerHistory o2) {
                    return compareSourceTables(o1, o2);
                }
            });
            
            tableGrid.setItems(allTriggerHistories);
        }
        
    	/**
    	 * Confirm sending table schemas to a node using createTable event
    	 */
        protected void confirmSyncSchemaEvents() {
        	
        	List<TriggerHistory> triggerHistories = getSelectedTriggerHistories();
            
        	// With nothing selected, no dialog opens and nothing is sent.
        	if (triggerHistories.size() > 0) {
	    		ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
	    				message("You selected %s tables to synchronize schemas for %s nodes.  Are you sure?", triggerHistories.size(), targetNodes.size()), controller.getMessage("Ok"),
	    				e -> onConfirm(e), controller.getMessage("Cancel"),
	    				e -> onCancel(e));
	    		dialog.open();
	    		
        	}
    	}
    
    	/**
    	 * Send table schemas to a node using createTable event
    	 */
        protected void sendTableSchemas() {
        	
        	ISymmetricEngine engine = controller.getSymmetricEngine();
        	IDataService dataService = engine.getDataService();
        	
        	List<TriggerHistory> triggerHistories = getSelectedTriggerHistories();
        	
        	if (triggerHistories.size() > 0) {
        		
        	    // The cached table model is reset before any create event is built.
        	    engine.getDatabasePlatform().resetCachedTableModel();

        	    String createBy = controller.getConsoleUser().getUserId();
        	    
        	    StringBuilder tables = new StringBuilder();
        	    
        	    // Every create event of this first pass, for every table and node, is inserted
        	    // before any event of the second pass. The seventh argument is always true here.
        	    for (TriggerHistory triggerHistory : triggerHistories) {
            	    for (Node targetNode : targetNodes) {
                		dataService.insertCreateEvent(targetNode, triggerHistory, false, -1, createBy, excludeIndicesCheckbox.getValue(), true, excludeDefaultValuesCheckbox.getValue());	
            	    }
            	    // Builds a comma-and-space list for the audit text, e.g. "orders, items".
            	    if (tables.length() > 0) {
            	    	tables.append(", ");
            	    }
                	tables.append(triggerHistory.getSourceTableName());
        	    }
        	    
        	    // Runs only when the box is unchecked. It then passes false in that position, so
        	    // each table and node pair gets a second create event.
        	    if (!dataCheckbox.getValue()) {
	        	    for (TriggerHistory triggerHistory : triggerHistories) {
	            	    for (Node targetNode : targetNodes) {
	                		dataService.insertCreateEvent(targetNode, triggerHistory, false, -1, createBy, excludeIndicesCheckbox.getValue(), dataCheckbox.getValue(), excludeDefaultValuesCheckbox.getValue());	
	            	    }
	            	}
        	    }
        	
			    // Node ids are joined with a bare comma, e.g. "001,002".
			    StringBuilder nodeIds = new StringBuilder();
			    for (Node targetNode : targetNodes) {
			    	if (nodeIds.length() > 0) {
			    		nodeIds.append(",");
			    	}
			    	nodeIds.append(targetNode.getNodeId());
			    }
				
				// One audit event is recorded per send, not per table or node. The identity node
				// fills both node fields.
				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send table schema", getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, "Target Nodes: " + nodeIds.toString() + " Tables: " + tables.toString()));
        	}
        }
        
        /**
         * Hook for subclasses. It runs after sendTableSchemas.
         */
        protected void onSyncConfirmed() {}

    	protected List<TriggerHistory> getSelectedTriggerHistories() {
            List<TriggerHistory> selectedList = new ArrayList<>();
            
            // This is the grid's current selection, not the remembered set. Rows hidden by a
            // filter are therefore never sent, even if selected earlier.
            Set<TriggerHistory> selectedTriggerHistories = tableGrid.getSelectedItems();
            
            for (TriggerHistory triggerHistory : selectedTriggerHistories) {
                selectedList.add(triggerHistory);
            }
                
            return selectedList;
    	}
        
        private static Object sourceSchemaValue(
                TriggerHistory triggerHistory) {
            return triggerHistory.getSourceSchemaName();
        }
        
        private static Object sourceTableValue(
                TriggerHistory triggerHistory) {
            return triggerHistory.getSourceTableName();
        }
        
    	public void addComponent(Component component) {
    		contentLayout.add(component);
    	}
  
        private TextField createFilterField() {
            TextField filter = new TextField();
            filter.addThemeName("small");
            filter.setWidthFull();
            filter.addValueChangeListener(event -> onFilterChanged(event));
            // LAZY mode refilters after typing pauses instead of on every keystroke.
            filter.setValueChangeMode(ValueChangeMode.LAZY);
            return filter;
        }

        private void onFilterChanged(AbstractField.ComponentValueChangeEvent event) {
            refreshFilteredItems();
        }

        /**
         * Rebuilds the visible rows from the full list, then re-selects the remembered rows that
         * are still visible.
         */
        private void refreshFilteredItems() {
            List<TriggerHistory> filteredList = new ArrayList<>();
            for (TriggerHistory triggerHistory : allTriggerHistories) {
                if (!isFilteredOut(triggerHistory)) {
                    filteredList.add(triggerHistory);
                }
            }
            tableGrid.setItems(filteredList);
            
            // Iterates over a copy because each select call fires onSelectionChanged, which clears
            // and refills the remembered set during the loop.
            Set<TriggerHistory> copy = new HashSet<>(selectedTriggerHistories); 
            for ( TriggerHistory triggerHistory : copy) {
            	if (filteredList.contains(triggerHistory)) {
            		tableGrid.select(triggerHistory);
            	}
            }
        }
        
        /**
         * A row is shown only when its catalog, schema and table names all pass their filters.
         */
        private boolean isFilteredOut(TriggerHistory triggerHistory) {
            String catalogName = triggerHistory.getSourceCatalogName();
            String schemaName = triggerHistory.getSourceSchemaName();
            String tableName = triggerHistory.getSourceTableName();
            boolean validCatalog = catalogFilter == null || !CommonUiUtils.isFilteredOut(catalogName, catalogFilter.getValue());
            boolean validSchema = schemaFilter == null || !CommonUiUtils.isFilteredOut(schemaName, schemaFilter.getValue());
            boolean validTable = !CommonUiUtils.isFilteredOut(tableName, catalogFilter2.getValue());
            return !(validCatalog && validSchema && validTable);
        }
        
        public void selectAll() {
        	// Only rows the data provider currently holds, meaning the filtered list, are
        	// selected. Hidden rows keep their previous state.
        	List<TriggerHistory> rows = tableGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
			for (TriggerHistory row : rows) {
				tableGrid.select(row);
			}
        }
        
        /**
         * Clears the grid and drops the visible rows from the remembered set. Selections hidden by
         * the filter stay remembered.
         */
        public void deselectFiltered() {
        	tableGrid.deselectAll();
        	for (TriggerHistory triggerHistory : allTriggerHistories) {
        	    if (!isFilteredOut(triggerHistory)) {
        		selectedTriggerHistories.remove(triggerHistory);
        	    }
        	}
        }
        
        private static void onCancel(ConfirmDialog.CancelEvent e) {
        }

        private void onConfirm(ConfirmDialog.ConfirmEvent e) {
            sendTableSchemas();
            onSyncConfirmed();
        }
        
        private void onSelectionChanged(SelectionEvent event) {
            Set<TriggerHistory> added = event.getAllSelectedItems();
            // A programmatic change that leaves nothing selected is ignored. deselectAll calls
            // made in code therefore do not wipe the remembered set.
            if (event.isFromClient() || !added.isEmpty()) {
            	// The grid's selection replaces the remembered set. Rows the current filter hides
            	// are then carried over from before.
            	Set<TriggerHistory> previousSelection = new HashSet<>(selectedTriggerHistories);
            	selectedTriggerHistories.clear();
            	selectedTriggerHistories.addAll(added);
            	// keep selections hidden by the current filter
            	for (TriggerHistory select : previousSelection) {
            		if (isFilteredOut(select)) {
            			selectedTriggerHistories.add(select);
            		}
            	}
            }
        }
        
    	/**
    	 * Clicking a cell replaces the whole selection with the clicked row. Clicks that report no
    	 * column are ignored.
    	 */
    	private void onItemClick(ItemClickEvent<TriggerHistory> event) {
    	    if (event.getColumn() != null) {
        	tableGrid.deselectAll();
        	tableGrid.select(event.getItem());
    	    }
    	}
    	
    }
    
	
}
