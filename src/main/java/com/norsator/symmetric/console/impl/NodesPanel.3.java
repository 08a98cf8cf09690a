package com.norsator.symmetric.console.impl;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    protected static final String stoppedStatus = "Stopped";
    protected static final String startingStatus = "Starting";
    protected static final String offlineStatus = "Offline";
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    protected static final String missingNodeSecurityStatus = "Missing Node Security";
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";
    protected static final String openStatus = "Open";
    protected static final String scheduledStatus = "Scheduled";
    protected static final String lockedOutStatus = "Locked Out";

    private final static long serialVersionUID = 1L;
    private TreeGrid<Object> treeGrid;
    private TreeData<Object> treeData = new TreeData<Object>();
    private List<Node> allNodes;
    private Map<String, Date> lastHeartbeats;
    private Set<String> nodesInError = new HashSet<>();
    private Set<String> nodesPaused = new HashSet<>();
    private Set<Node> selectedNodes;
    private Set<RegistrationRequest> registrationRequests = new HashSet<>();
    private Set<Object> expandedItems;
    private Set<Object> expandedItems2;
    private Map<Node, List<Node>> childNodesByNode;
    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> columnValueProviders;
    private Span statusLabel;
    private int rowCount;
    private boolean autoRefresh;
    private boolean loaded;
    private String filterText = null;
    private List<String> groupNames = null;
    private Map<String, NodeSecurity> nodeSecurityById = null;
    private String[] groupIdArray = null;
    private Span messageSpan;
    private List<NodeGroupLink> nodeGroupLinks;
    private MenuItem copyMenuItem;
    private Span infoSpan;
    private Anchor helpLink;    
    private Button deleteButton;

    /**
     * Returns null when the user has neither read nor write privilege for privilegeId, so callers
     * must null-check the item before using it.
     */
    private MenuItem addMenuItemIfPermitted(SubMenu changeSubMenu, String privilegeId,String text) {
        boolean isHidden =
                !controller.getConsoleUser().hasPrivilegeWrite(privilegeId) &&
                !controller.getConsoleUser().hasPrivilegeRead(privilegeId);

        MenuItem menuItem;
        if (isHidden) {
            menuItem = null;
        } else {
            menuItem = changeSubMenu.addItem(text, this);
        }
        return menuItem;
    }

    protected int getOfflineMinutes() {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // Defaults to 1440 minutes (24 hours) when the parameter is not set.
        return parameterService.getInt("console.report.as.offline.minutes", 1440);
    }

    @Override
    public String getTitleKey() {
        return "Manage Nodes";
    }

    /**
     * Checks run in a fixed order and the first match wins. A locked-out node reports Locked Out
     * even if it is also in batch error, offline or paused.
     */
    protected String getNodeStatus(Node node, NodeSecurity security, Node identity, Set<String> nodesInError, Set<String> nodesPaused) {
        int maxFailedAttempts = controller.getSymmetricEngine().getParameterService().
                getInt("node.password.failed.attempts");

        // A max of zero or less turns the lockout check off.
        if (maxFailedAttempts > 0 &&
            security != null &&
            security.getFailedLogins() >= maxFailedAttempts) {

            return lockedOutStatus;
        } else if (node.equals(identity) && StringUtils.isBlank(node.getNodeId())) {
            return STATUS_UNREGISTERED;
        } else if (security == null && !controller.getSymmetricEngine().getNodeService().isRegistrationServer()) {
            return missingNodeSecurityStatus;
        } else if (nodesInError.contains(node.getNodeId())) {
            return "Batch Error";
        } else if (security != null && !security.hasRegistered()) {
            if (security.getRegistrationNotBefore() != null && new Date().before(security.getRegistrationNotBefore())) {
                return scheduledStatus;
            } else if(security.getRegistrationNotAfter() != null && new Date().after(security.getRegistrationNotAfter())) {
                return "Closed";
            } else if (security.isRegistrationEnabled() && security.getRegistrationTime() != null) {
                // A pending registration becomes Registration Error only when onRefresh kept an
                // ER-status request with the same group and external id.
                if (registrationRequests.stream().anyMatch(r -> r.getNodeGroupId().equals(node.getNodeGroupId()) &&
                    r.getExternalId().equals(node.getExternalId()))){
                    return "Registration Error";
                }
                return "Registration Pending";
            }

            return openStatus;
        } else {
            if (!node.isSyncEnabled()) {
                return STATUS_NOT_ENABLED;
            } else if (groupNames.contains(node.getNodeId())) {
                return offlineStatus;
            } else if (nodesPaused.contains(node.getNodeId())) {
                return "Paused";
            } else {
                Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
                // Only engines hosted in this console whose identity is this node can report
                // Starting or Stopped. Any other node falls through to Registered.
                for (ISymmetricEngine engine : engines) {
                    if (node.getNodeId().equals(engine.getNodeService().findIdentityNodeId())) {
                        if (engine.isStarting()) {
                            return startingStatus;
                        } else if (!engine.isStarted()) {
                            return stoppedStatus;
                        }
                    }
                }
                return "Registered";
            }
        }
    }

    protected Node getIdentityNode() {
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        if (identity == null) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // The placeholder identity has an empty node id, which getNodeStatus reports as
            // Unregistered.
            identity = new Node("", parameterService.getNodeGroupId());
            identity.setSyncUrl(parameterService.getSyncUrl());
            identity.setExternalId(parameterService.getExternalId());
        }
        return identity;
    }

    @Override
    public void onRefresh(Object... params) {
        if (controller.getSymmetricEngine() != null) {
            nodeGroupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);

            int minutesBeforeNodeIsOffline = getOfflineMinutes();
            messageSpan.setText(controller.getMessage("A node is considered offline if it has not checked in within the past %s minutes."
                            + "  This value can be changed by changing the %s parameter.", 
                            minutesBeforeNodeIsOffline, 
                            "console.report.as.offline.minutes"));
            
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            Node identity = getIdentityNode();
            infoSpan.setText(controller.getMessage("The following are a list of nodes that communicate either directly or indirectly "
                            + "(through a tier) to %s.", 
                            identity.getNodeId()));

            nodeSecurityById = nodeService.findAllNodeSecurity(false);
            lastHeartbeats = controller.getSymmetricEngine().getNodeService().findLastHeartbeats();
            groupIdArray = controller.getSymmetricEngine().getConcurrentConnectionManager().getWhiteList();
            
            groupNames = nodeService.findOfflineNodeIds(minutesBeforeNodeIsOffline); 

            nodesInError = new HashSet<>();
            nodesInError.addAll(controller.getSymmetricEngine().getOutgoingBatchService().getNodesInError());
            nodesInError.addAll(controller.getSymmetricEngine().getIncomingBatchService().getNodesInError());
            
            nodesPaused = controller.getProConsoleService().getPausedNodes();
            
            allNodes = nodeService.findAllNodes();
            final List<Node> allRootNodes = new ArrayList<>();
            childNodesByNode = new HashMap<>();
            // Each node is compared with every other node, so this is quadratic in the node count.
            // A node whose created-at id is itself is never its own child.
            for (Node parent : allNodes) {
                List<Node> children = new ArrayList<>();
                for (Node node2 : allNodes) {
                    if (!parent.getNodeId().equals(node2.getNodeId()) && parent.getNodeId().equals(node2.getCreatedAtNodeId())) {
                        children.add(node2);
                    }
                }

                Collections.sort(children);
                childNodesByNode.put(parent, children);

                String grandparentId = parent.getCreatedAtNodeId();
                // A node is a root when it has no creating node or was created by itself.
                if (grandparentId == null || grandparentId.equals(parent.getNodeId())) {
                    allRootNodes.add(parent);
                }
            }
            
            /*
             * If no root was found, add every node whose creating node
             * is not among the known nodes.
             */
            if (allRootNodes.isEmpty()) {
                // Every created-at id here is non-null, because a node with a null created-at id
                // would already have been added as a root.
                for (Node node : allNodes) {
                    if (!allNodes.stream().filter(parent -> node.getCreatedAtNodeId()
                            .equals(parent.getNodeId())).findFirst().isPresent()) {
                        allRootNodes.add(node);
                    }
                }
            }

            // Must be reset before shouldShowNode runs, which fills it with the matching nodes and
            // their descendants.
            selectedNodes = new HashSet<>();
            List<Node> filteredRootNodes = new ArrayList<>();
            for (Node node : allRootNodes) {
                // With a filter set, shouldShowNode also prunes childNodesByNode. The ChildRange
                // rows and getSelectedNodes then see only the matching children.
                if (shouldShowNode(node)) {
                    filteredRootNodes.add(node);
                }
            }
            Collections.sort(filteredRootNodes);

            List<RegistrationRequest> requests = 
                    controller.getSymmetricEngine().getRegistrationService().getRegistrationRequests(true,copyMenuItem.isChecked());
            treeData.clear();
            expandedItems.clear();
            registrationRequests.clear();
            Collection<Node> nodesWithOpenRegistration = nodeService.findNodesWithOpenRegistration();
            // A request for a node that already has open registration gets no row of its own. Only
            // ER-status requests are kept, so getNodeStatus can flag that node.
            for(RegistrationRequest request : requests) {
                if (nodesWithOpenRegistration.stream().anyMatch(n -> n.getNodeGroupId().equals(request.getNodeGroupId()) &&
                        n.getExternalId().equals(request.getExternalId()))){
                    if (RegistrationRequest.RegistrationStatus.ER.equals(request.getStatus())) {
                        registrationRequests.add(request);
                    }
                } else if (!treeData.contains(request)) {
                    // Other requests become root rows, each added once.
                    treeData.addItem(null, request);
                }
            }
            for (Node node : filteredRootNodes) {                
                treeData.addItem(null, node);
                if (!childNodesByNode.get(node).isEmpty()) {
                    // Children appear as a single ChildRange placeholder row under the root, not
                    // as individual rows.
                    treeData.addItem(node, new ChildRange(node.getNodeId()));
                }
            }
            
            List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
            int itemCount = selectedItems.size();
            treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
            rowCount = 0;
            // rowCount counts only Node rows in treeData, not registration requests or ChildRange
            // rows.
            List<Object> items = getVisibleItems();
            for(Object item : items) {
                if (item instanceof Node) {
                    rowCount++;
                }
            }
            
            statusLabel.setText(controller.getMessage("Rows Returned") + ": " + rowCount + " of " +
                    selectedNodes.size() + " nodes");
            if (rowCount <= controller.getSymmetricEngine().getParameterService().
                    getInt("node.screen.max.children.to.display")) {
                // Everything is expanded only while the row count is within
                // node.screen.max.children.to.display.
                treeGrid.expand(items);
            }
            treeGrid.expand(controller.getSymmetricEngine().getNodeService().findIdentity());

            // Delete is disabled once more than 1000 node rows are shown.
            deleteButton.setEnabled(rowCount <= 1000);

            if (itemCount > 0) {
                loaded=true;
                // loaded stays true for every select call except the last, and is false when the
                // final item is reselected.
                for(int i = 0; i < itemCount; i++) {
                    if (i==(itemCount-1)) {
                        loaded = false;
                    }
                    treeGrid.select(selectedItems.get(i));
                }
            }
        }        
    }
    
    private byte[] exportToCsv() {
        StringBuilder cellData = new StringBuilder();

        Iterator<Grid.Column<Object>> columnIterator = treeGrid.getColumns().iterator();
        while(columnIterator.hasNext()) {
            Grid.Column<Object> column = columnIterator.next();
            // Quotes are doubled for CSV: a key of He said "x" is written as "He said ""x""".
            String value = "\"" + column.getKey().replace("\"", "\"\"") + "\"";
            // The last grid column is skipped in the header and in each row. Its place is taken by
            // the Created At Node Id field.
            if (columnIterator.hasNext()) {
                cellData.append(value + ",");
            }
        }
        cellData.append("\"Created At Node Id\"" + "\n");

        // Exports every node in allNodes, ignoring the filter and the tree shape.
        Iterator<Node> rowIterator = allNodes.iterator();
        while(rowIterator.hasNext()) {
            Node node = rowIterator.next();
            columnIterator = treeGrid.getColumns().iterator();
            while(columnIterator.hasNext()) {
                Grid.Column<Object> column = columnIterator.next();
                // Every grid column needs an entry in columnValueProviders, or this lookup returns
                // null and apply fails.
                Object obj = columnValueProviders.get(column).apply(node);
                String value = "";
                // A null cell is written as an empty unquoted field.
                if (obj != null) {
                    value = "\"" + obj.toString().replace("\"", "\"\"") + "\""; 
                }
                if (columnIterator.hasNext()) {
                    cellData.append(value + ",");
                }
            }
            String value = node.getCreatedAtNodeId();
            if (value == null) {
                cellData.append("\"\"" + "\n");    
            } else {
                cellData.append("\"" + value.replace("\"", "\"\"") + "\"" + "\n");
            }                
        }
        // Encodes with the platform default charset.
        return cellData.toString().getBytes();
    }
    
    protected void refreshGrid() {
        // Redraws the existing treeData without reloading nodes. Only the paused set is refreshed,
        // so other statuses stay as of the last onRefresh.
        List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
        int itemCount = selectedItems.size();
        nodesPaused = controller.getProConsoleService().getPausedNodes();
        
        treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
        treeGrid.expand(expandedItems);
        treeGrid.expand(expandedItems2);
        
        statusLabel.setText(controller.getMessage("Rows Returned") + ": " + rowCount + " of " + 
                selectedNodes.size() + " nodes");

        deleteButton.setEnabled(rowCount <= 1000);

        treeGrid.recalculateColumnWidths();

        if(itemCount>0) {
            loaded = true;
            for(int i=0; i<itemCount; i++){
                if(i==(itemCount-1)) {
                    loaded=false;
                }
                treeGrid.select(selectedItems.get(i));
            }
        }
    }

    /**
     * A node is shown if its status, external id, node id or group id passes the filter, or if any
     * descendant does. A match also counts all its descendants in selectedNodes.
     */
    protected boolean shouldShowNode(Node node) {
        if (StringUtils.isBlank(filterText)) {
            selectedNodes.add(node);
            selectedNodes.addAll(getDescendants(node));
            return true;
        } else {
            boolean meetsCriteria = false;

            String status = getNodeStatus(node, nodeSecurityById.get(node.getNodeId()),
                    getIdentityNode(), nodesInError, nodesPaused);
            if (status != null && !CommonUiUtils.isFilteredOut(status, filterText)) {
                meetsCriteria = true;
            } else if(!CommonUiUtils.isFilteredOut(node.getExternalId(), filterText)) {
                meetsCriteria = true;
            }
            else if(!CommonUiUtils.isFilteredOut(node.getNodeId(), filterText)) {
                meetsCriteria = true;
            }
            else if(!CommonUiUtils.isFilteredOut(node.getNodeGroupId(), filterText)) {
                meetsCriteria = true;
            }

            if (meetsCriteria) {
                selectedNodes.add(node);
                selectedNodes.addAll(getDescendants(node));
                return true;
            } else {
                // The loop runs over a copy because non-matching children are removed from the
                // live list in childNodesByNode.
                Set<Node> children = new HashSet<>(childNodesByNode.get(node));
                boolean childMeetsCriteria = false;

                if (!children.isEmpty()) {
                    for(Node child : children) {
                        if (!node.getNodeId().equals(child.getNodeId()) && shouldShowNode(child)) {
                            selectedNodes.add(node);
                            childMeetsCriteria = true;
                        } else {
                            // Pruning here is permanent until the next onRefresh rebuilds
                            // childNodesByNode.
                            childNodesByNode.get(node).remove(child);
                        }
                    }
                }
                return childMeetsCriteria;
            }
        }
    }

    public TreeGrid<Object> getTreeGrid() {
        return treeGrid;
    }

    public List<Object> getVisibleItems() {
        List<Object> itemList = new ArrayList<Object>();
        collectVisibleItems(null, itemList);
        return itemList;
    }

    public Set<Node> getDescendants(Node parent) {
        // limited to 25 levels deep
        return collectDescendants(parent, 1, 25);
    }

    /**
     * The depth cap also stops endless recursion if created-at ids form a loop. With depth 1 and
     * limit 25, at most 25 levels are walked.
     */
    public Set<Node> collectDescendants(Node parent, int depth, int limit) {
        Set<Node> children = new HashSet<Node>();
        for (Node child : childNodesByNode.get(parent)) {
            if (!parent.equals(child)) {
                children.add(child);
                if (depth < limit) {
                    children.addAll(collectDescendants(child, depth + 1, limit));
                }
            }
        }
        return children;
    }

    private void collectVisibleItems(Object item, List<Object> list) {
        if (item!=null) {
            list.add(item);
        }
        // Passing null as the item starts from the root rows, and the walk is depth-first.
        // Collapsed rows are included too.
        for (Object child: ((TreeData<Object>)treeData).getChildren(item)) {
            collectVisibleItems(child, list);
        }
    }

    public Set<Node> getSelectedNodes() {
        Set<Node> selectedNodes = new HashSet<Node>();
        for(Object item : treeGrid.getSelectedItems()) {
            if (item instanceof Node) {
                selectedNodes.add((Node) item);
            } else if (item instanceof ChildRange && !treeGrid.isExpanded(item)) {
                ChildRange selectedGroup = (ChildRange) item;
                List<Node> children = childNodesByNode.get((treeData.getParent(item)));
                
                int firstIndex = selectedGroup.getFirstIndex();
                for(int i =  firstIndex; i <= selectedGroup.getLastIndex(); i++) {
                    selectedNodes.add(children.get(i));
                }
            }
        }

        return selectedNodes;
    }

    public Set<RegistrationRequest> getSelectedRegistrationRequests() {
        Set<RegistrationRequest> selectedNodes = new HashSet<RegistrationRequest>();
        for(Object item : treeGrid.getSelectedItems()) {
            if (item instanceof RegistrationRequest) {
                selectedNodes.add((RegistrationRequest) item);
            }
        }

        return selectedNodes;
    }


	@Override
	public boolean onExit(Runnable exitClosure) {		
		return true;
	}
}
