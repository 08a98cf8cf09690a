/*
 * Shows nodes other than the local identity node in a multi-select grid that loads rows lazily
 * from the node service, filtered by a shared list of FilterCriterion objects. The constructor
 * wires the data provider with an identity-exclusion criterion, adds four columns, a spanning
 * title row and a filter row. Each filter edit replaces that column's earlier criterion in the
 * shared list, reapplies it and restores the selection. With limitToOneGroup, a selection listener
 * keeps the selection inside one node group and keeps the group select in step with selectedGroup.
 * selectedNodes holds the last known selection, so the listener can tell which node a click added.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel.SelectAllCheckboxVisibility;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.HeaderRow.HeaderCell;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.service.INodeService;

/**
 * A grid to provide a selection of clients based on a filter.
 */
public class NodeSelectionGrid extends Grid<Node> {
    
    private static final long serialVersionUID = 1L;
    
    private ConsoleController controller;
    /**
     * Last selection seen by the listeners. The group-limit listener compares each new client
     * selection against it to find the node just ticked.
     */
    private Set<Node> selectedNodes = new HashSet<Node>();
    private HeaderRow.HeaderCell titleCell;
    private Node currentNode;
    /**
     * Group the selection is limited to. The empty string means no group is chosen yet, and this
     * value is pushed into the group select.
     */
    private String selectedGroup = "";
    /**
     * Assigned only while the filter row is built, on the nodeGroupId column. It is read
     * afterwards by the group-limit code.
     */
    private Select<String> nodeGroupIdFilterField;

    public NodeSelectionGrid(ConsoleController controller, 
            List<Node> preselectedNodeIds, 
            String title, 
            boolean limitToOneGroup) {
        super(Node.class);
        this.controller = controller;
        // The identity node is the node this engine runs as. Its id feeds the NOT_EQUALS criterion
        // that keeps it out of the grid.
        this.currentNode = controller.getSymmetricEngine().getNodeService().findIdentity();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        
        CallbackDataProvider<Node, List<FilterCriterion>> callbackDataProvider = 
                DataProvider.fromFilteringCallbacks((Query<Node, List<FilterCriterion>> query) -> {
            // The fetch callback passes the query's offset, limit, filter list (null when none is
            // set) and sort orders through. The count callback uses the same filter, so the row
            // count matches the rows fetched.
            return findFilteredNodesWithLimit(query.getOffset(), query.getLimit(), query.getFilter().orElse(null),
                    query.getSortOrders()).stream();
        }, (Query<Node, List<FilterCriterion>> query) -> {
            return nodeService.countFilteredNodes(query.getFilter().orElse(null));
        });

        // Must filter out current node by default.
        ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>> dataProvider = 
                callbackDataProvider.withConfigurableFilter();
        
        // filterList is captured by both kinds of filter listener, which change it in place and
        // set it again. The identity criterion added here therefore stays in every later query.
        List<FilterCriterion> filterList = new ArrayList<>();
        filterList.add(new FilterCriterion("nodeId", currentNode.getNodeId(), FilterCriterion.FilterOption.NOT_EQUALS));
        dataProvider.setFilter(filterList);
        setItems(dataProvider);
        // Grid(Node.class) creates a column for each bean property. Clearing them leaves only the
        // four columns added below.
        removeAllColumns();
        
        setSelectionMode(SelectionMode.MULTI);
        setSizeFull();
        // A click on a data cell replaces the whole selection with that row, while the checkboxes
        // still allow several rows to be picked. Clicks with a null column are ignored.
        this.addItemClickListener((ComponentEventListener<ItemClickEvent<Node>> & Serializable) click -> {
            if (click.getColumn() != null) {
                deselectAll();
                select(click.getItem());
                selectedNodes = this.getSelectedItems();
            }
        });
        
        String[] displayColumns = {"nodeId", "nodeGroupId", "databaseType", "symmetricVersion"};
        for (String pid : displayColumns) {
            // addColumn by property name gives the column a key equal to that name. getColumnByKey
            // and the filter listeners rely on those keys.
            addColumn(pid).setResizable(true);
        }
        
        // All nodes are loaded directly, outside the data provider, to collect the group names
        // offered in the group select.
        List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
        Collections.sort(nodes, new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                return o1.getNodeId().compareTo(o2.getNodeId());
            }
        });
        
        List<Node> otherNodes = new ArrayList<Node>();
        for (Node n : nodes) {
            if (!n.getNodeId().equals(currentNode.getNodeId())) {
                otherNodes.add(n);
            }
        }
        
        Set<String> nodeGroups = new HashSet<String>();
        for (Node node : nodes) {
            nodeGroups.add(node.getNodeGroupId());
        }
        // A blank entry is added whenever at least one group exists; picking it clears the group
        // filter. With nodes in corp and store the set is {corp, store, ""}, size 3. A single
        // group still gives size 2, so the size > 1 checks below pass.
        if (nodeGroups.size() > 0) {
            nodeGroups.add("");
        }
        
        // The cast holds because MULTI mode was set above. Only the multi-select model offers the
        // select-all checkbox setting.
        AbstractGridMultiSelectionModel<Node> selection = (AbstractGridMultiSelectionModel<Node>) getSelectionModel();
        selection.setSelectAllCheckboxVisibility(SelectAllCheckboxVisibility.VISIBLE);
        // When limiting to one group, the first preselected node fixes selectedGroup and nodes
        // from other groups are skipped. For preselected A(corp), B(store), C(corp), only A and C
        // are selected. Without the limit, every preselected node is selected.
        for (Node n : preselectedNodeIds) {
            if (limitToOneGroup && nodeGroups.size() > 1 && this.selectedGroup == "") {
                this.selectedGroup = n.getNodeGroupId();
            }
            if (this.selectedGroup == "" || n.getNodeGroupId().equals(this.selectedGroup)) {
                selection.select(n);
            }
        }

        // The prepended row sits above the column headers. Its four cells are joined into one cell
        // holding the title, which getTitleCell exposes.
        HeaderRow groupingHeader = prependHeaderRow();
        titleCell = groupingHeader.join(
                groupingHeader.getCell(this.getColumnByKey("nodeId")),
                groupingHeader.getCell(this.getColumnByKey("nodeGroupId")),
                groupingHeader.getCell(this.getColumnByKey("databaseType")),
                groupingHeader.getCell(this.getColumnByKey("symmetricVersion")));
        final Span titleCellSpan = new Span(title);
        titleCellSpan.setClassName("grid-title");
        titleCell.setComponent(titleCellSpan);
        
        // The filter row goes below the headers. Each listener captures its own column, so its key
        // selects which criterion the listener replaces.
        HeaderRow filterRow = appendHeaderRow();
        for (Column<Node> column : this.getColumns()) {
            final HeaderCell cell = filterRow.getCell(column);
            if (column.getKey().equals("nodeGroupId")) {  
                final Select<String> selectField = new Select<String>();
                selectField.setItems(nodeGroups);
                selectField.setWidthFull();;
                selectField.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>> & Serializable) change -> {
                    String nodeGroupIdValue = change.getValue();
                    // Only this column's earlier group criterion is replaced, which keeps the
                    // identity filter. The loop iterates over a copy because the list is modified
                    // inside it.
                    for (FilterCriterion criterion : new ArrayList<>(filterList)) { 
                        if (criterion.getPropertyId().equals(column.getKey()) &&
                                (criterion.getOption().equals(FilterCriterion.FilterOption.CONTAINS)
                                || criterion.getOption().equals(FilterCriterion.FilterOption.EQUALS))) {
                            filterList.remove(criterion);
                            break;
                        }
                    }
                    // A blank choice adds CONTAINS with an empty value; any other choice matches
                    // the group exactly. Choosing store yields nodeGroupId EQUALS store.
                    filterList.add(new FilterCriterion(column.getKey(), change.getValue(), StringUtils.isEmpty(change.getValue())
                            ? FilterCriterion.FilterOption.CONTAINS : FilterCriterion.FilterOption.EQUALS));
                    ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>> gridDataProvider = 
                                (ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>>) getDataProvider();
                    gridDataProvider.setFilter(filterList);
                    // Filtering is causing pre-selected nodes to be removed from selection
                    Set<Node> currentlySelectedNodes = getSelectedItems();
                    
                    // The selection is read before setItems, where it is lost, so the loop below
                    // can restore it.
                    setItems(gridDataProvider);
                    
                    // Re-select nodes
                    for(Node node : currentlySelectedNodes) {
                        // With the limit on, only nodes in the chosen group stay selected. If
                        // A(corp) and B(store) are selected and corp is chosen, A stays and B is
                        // deselected; the blank choice deselects every node whose group id is not
                        // empty.
                        if (limitToOneGroup) {
                            if (nodeGroupIdValue.equals(node.getNodeGroupId())) {
                                select(node);
                            } else {
                                deselect(node);
                            }
                        } else {
                            select(node);
                        }
                    }
                    
                    // The selection is read again so that selectedNodes reflects the deselections
                    // just made.
                    currentlySelectedNodes = getSelectedItems();
                    selectedNodes = currentlySelectedNodes;
                });
                nodeGroupIdFilterField = selectField;
                cell.setComponent(selectField);
            } else {
                TextField filterField = new TextField();
                filterField.setWidthFull();;
                filterField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
                // LAZY mode fires the listener after typing pauses, not on every keystroke, which
                // limits refetches.
                filterField.setValueChangeMode(ValueChangeMode.LAZY);
                filterField.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) change -> {
                    // Only a CONTAINS or STARTS_WITH criterion on this column is removed. The
                    // identity NOT_EQUALS criterion survives even under the nodeId filter.
                    for (FilterCriterion criterion : new ArrayList<>(filterList)) { 
                        FilterOption option = criterion.getOption();
                        if (criterion.getPropertyId().equals(column.getKey()) &&
                            (option.equals(FilterOption.CONTAINS) || option.equals(FilterOption.STARTS_WITH))) {
                                filterList.remove(criterion);
                                break;
                            }
                    }
                    String filterValue = change.getValue();
                    // Up to two characters match as a prefix, longer text as a substring: "co"
                    // becomes STARTS_WITH and "cor" becomes CONTAINS. An empty field adds
                    // STARTS_WITH with an empty value.
                    filterList.add(new FilterCriterion(column.getKey(), filterValue, 
                            filterValue.length() > 2 ? FilterOption.CONTAINS :  FilterOption.STARTS_WITH));
                    ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>> gridDataProvider = 
                            (ConfigurableFilterDataProvider<Node, Void, List<FilterCriterion>>) getDataProvider();
                    gridDataProvider.setFilter(filterList);
                    // Filtering is causing pre-selected nodes to be removed from selection
                    Set<Node> currentlySelectedNodes = getSelectedItems();
                    
                    setItems(gridDataProvider);
                    
                    // Re-select nodes
                    for(Node node : currentlySelectedNodes) {
                        // Unlike the group filter, this filter re-selects every node that was
                        // selected, whatever its group.
                        select(node);
                    }
                    
                    selectedNodes = currentlySelectedNodes;
                });
                cell.setComponent(filterField);
            }
        }

        if (limitToOneGroup && nodeGroups.size() > 1) {
            // The select's value goes from null to selectedGroup, which runs the group listener
            // once and filters the grid to the preselected group.
            nodeGroupIdFilterField.setValue(this.selectedGroup);
            addSelectionListener(new SelectionListener<Grid<Node>, Node>() {
                private static final long serialVersionUID = 1L;
                
                @Override
                public void selectionChange(SelectionEvent<Grid<Node>, Node> event) {
                    Set<Node> currentlySelectedNodes;
                    // Only client selections are handled. The select and deselect calls made from
                    // server code fire non-client events that fall through, so the listener does
                    // not recurse.
                    if (event.isFromClient()) {
                        currentlySelectedNodes = event.getAllSelectedItems();
                        if (currentlySelectedNodes.size() > 0) {
                            // A larger selection means the user ticked a node, and the node
                            // missing from selectedNodes is the new one. If its group differs from
                            // a set selectedGroup, the selection is reset to that node alone: with
                            // corp chosen and B(store) ticked, selectedGroup becomes store and
                            // only B stays selected.
                            if (currentlySelectedNodes.size() > selectedNodes.size()) {
                                Set<Node> currentSelectedNodesCopy = new HashSet<Node>(currentlySelectedNodes);
                                currentSelectedNodesCopy.removeAll(selectedNodes);
                                Node newlySelectedNode = currentSelectedNodesCopy.iterator().next();
                                if (!StringUtils.isEmpty(selectedGroup) && !newlySelectedNode.getNodeGroupId().equals(selectedGroup)) {
                                    selectedGroup = newlySelectedNode.getNodeGroupId();
                                    deselectAll();
                                    select(newlySelectedNode);
                                } else {
                                    selectedGroup = newlySelectedNode.getNodeGroupId();
                                }
                            }
                        } else {
                            // An empty selection clears the group, so the next tick may come from
                            // any group.
                            selectedGroup = "";
                        }
                        selectedNodes = currentlySelectedNodes;
                        // Writing the group into the select runs the group listener when the value
                        // changes, which refilters the grid to that group or clears the group
                        // filter.
                        nodeGroupIdFilterField.setValue(selectedGroup);
                    }
                }
            });
        }
        
        // replace column headers
        getColumnByKey("nodeId").setHeader("Node");
        getColumnByKey("nodeGroupId").setHeader("Group");
        getColumnByKey("databaseType").setHeader("Database");
        getColumnByKey("symmetricVersion").setHeader("SymmetricDS Version");
        
    }
    
    /**
     * Only the first sort order reaches the node service, as a property name and the direction's
     * enum name, such as ASCENDING. With no sort, both are passed as null.
     */
    private List<Node> findFilteredNodesWithLimit(final int offset, final int limit, final List<FilterCriterion> filter,
            final List<QuerySortOrder> sortOrders) {
        final INodeService nodeService = this.controller.getSymmetricEngine().getNodeService();
        if (!sortOrders.isEmpty()) {
            final QuerySortOrder sortOrder = sortOrders.get(0);
            return nodeService.findFilteredNodesWithLimit(offset, limit, filter, sortOrder.getSorted(),
                    sortOrder.getDirection().toString());
        } else {
            return nodeService.findFilteredNodesWithLimit(offset, limit, filter, null,
                    null);
        }
    }
    
    /**
     * Returns the joined cell above all four columns, so callers can replace or restyle the title.
     */
    public HeaderRow.HeaderCell getTitleCell() {
        return this.titleCell;
    }
    
}
