package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.server.Command;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nodes panel whose context-menu actions act on the nodes or registration requests selected in the
 * grid. Every action works on the current selection, and most write a console event naming the
 * acting user and the identity node.
 */
public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    protected static final String STATUS_STOPPED = "Stopped";

    protected static final String STATUS_STARTING = "Starting";

    protected static final String STATUS_OFFLINE = "Offline";

    protected static final String STATUS_UNREGISTERED = "Unregistered";

    protected static final String STATUS_MISSING_NODE_SECURITY = "Missing Node Security";

    protected static final String STATUS_NOT_ENABLED = "Not Enabled";

    protected static final String STATUS_SCHEDULED = "Scheduled";

    protected static final String STATUS_CLOSED = "Closed";

    final Logger logger = LoggerFactory.getLogger(getClass());

    private TreeData<Object> treeData = new TreeData<>();
    
    private Set<String> nodesPaused = new HashSet<>();

    private Collection<?> items;

    private Span statusLabel;

    private boolean autoRefresh;

    private String[] groupIdArray = null;

    private Anchor helpLink;

    /**
     * Dispatches on the visible text of the clicked menu item, so a menu label and its string here
     * must match exactly. A label with no matching branch does nothing.
     */
    public void handleMenuClick(ClickEvent<MenuItem> event) {
        MenuItem source = event.getSource();
        String action = source.getText();
        if (action.equals("Start")) {
            Node node = getIdentityNode();
            String user = controller.getConsoleUser().getUserId();
            // Target ids are joined with commas, e.g. nodes "a" and "b" give "a,b". With an empty
            // selection the event is still recorded, with an empty target list.
            StringBuilder targetNodeIds = new StringBuilder();
            for (Node n : getSelectedNodes()) {
                // Each node is started through its own engine, not through the console's engine.
                getEngineForNode(n).start();
                if (targetNodeIds.length() > 0) {
                    targetNodeIds.append(",");
                }
                targetNodeIds.append(n.getNodeId());
            }
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user, "Start Node", node.getNodeId(), node.getNodeId(), null, targetNodeIds.toString()));
            refreshGrid();

        } else if (action.equals("Stop")) {
            Node node = getIdentityNode();
            String user = controller.getConsoleUser().getUserId();
            StringBuilder targetNodeIds = new StringBuilder();
            for (Node n : getSelectedNodes()) {
                getEngineForNode(n).stop();
                if (targetNodeIds.length() > 0) {
                    targetNodeIds.append(",");
                }
                targetNodeIds.append(n.getNodeId());
            }
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user, "Stop Node", node.getNodeId(), node.getNodeId(), null, targetNodeIds.toString()));
            refreshGrid();

        } else if (action.equals("Pause/Resume")) {
            
            togglePause();
            
        } else if (action.equals("Uninstall")) {
            
            // If any selected node is the registration server, the stronger warning replaces the
            // count message. Its tree children are captured so they can be uninstalled along with
            // it.
            String message = null;
            Set<Node> nodes = getSelectedNodes();
            // Cleared on every Uninstall click so children from an earlier click are not reused.
            items = null;
            for (Node node : nodes) {
                if (getEngineForNode(node).getNodeService().isRegistrationServer()) {
                    message = controller.getMessage("About to uninstall SERVER node %s.\n\nThis will uninstall all local clients and unregister all remote clients.\nAre you sure?",
                            node.getNodeId());
                    items = treeData.getChildren(node);
                }
            }
            
            if (message == null) {
                message = controller.getMessage("About to uninstall %s selected nodes.\nSelected nodes will be removed from the database and have their engine file deleted.",
                        nodes.size());
            }

            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> {
                        // Captured children are uninstalled before the selected node itself.
                        if (items != null) {
                            for (Iterator<?> iterator = items.iterator(); iterator.hasNext();) {
                                Node node = (Node) iterator.next();
                                uninstallNode(node);
                            }
                        }
                        uninstallNode((Node)nodes.toArray()[0]);
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent evt) -> {
                    }).open();
            
        } else if (action.equals("Unlock")) {
            String message = null;

            if (getSelectedNodes().size() == 1) {
                message = controller.getMessage("Are you sure you want to unlock this node?");
            } else {
                message = controller.getMessage("Are you sure you want to unlock these nodes?");
            }

            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> {
                        // The selection is read again when Ok is pressed, so changes made while
                        // the dialog is open are included.
                        Set<Node> nodes = getSelectedNodes();
                        for (Node node2 : nodes) {
                            getEngineForNode(node2).getDataExtractorService().releaseMissedExtractRequests(node2);
                        }
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent evt) -> {
                    })
                    .open();

        } else if (action.equals("Toggle Priority")) {

            IConcurrentConnectionManager mgr = controller.getSymmetricEngine().getConcurrentConnectionManager();

            StringBuilder addedToGroup = new StringBuilder();
            StringBuilder removedFromGroup = new StringBuilder();

            Set<Node> nodes = getSelectedNodes();
            for (Node node : nodes) {
                String targetNodeId = node.getNodeId();
                // Membership in groupIdArray decides the direction. ArrayUtils.contains returns
                // false for a null array, so with no array loaded every selected node is added to
                // the whitelist.
                if (ArrayUtils.contains(groupIdArray, targetNodeId)) {
                    mgr.removeFromWhiteList(targetNodeId);
                    if (removedFromGroup.length() > 0) {
                        removedFromGroup.append(",");
                    }
                    removedFromGroup.append(targetNodeId);
                } else {
                    mgr.addToWhitelist(targetNodeId);
                    if (addedToGroup.length() > 0) {
                        addedToGroup.append(",");
                    }
                    addedToGroup.append(targetNodeId);
                }
            }
            Node identityNode = getIdentityNode();
            String ipUser = controller.getConsoleUser().getUserId();
            // An event is written only for a direction that actually had nodes, so one toggle can
            // record both events, one event or none.
            if (addedToGroup.length() > 0) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Prioritize Node", identityNode.getNodeId(),
                        identityNode.getNodeId(), null, addedToGroup.toString()));
            }
            if (removedFromGroup.length() > 0) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Deprioritize Node",
                        identityNode.getNodeId(), identityNode.getNodeId(), null, removedFromGroup.toString()));
            }
            onRefresh();

        } else if (action.equals("Send ...")) {

            new SendDialog(getSelectedNodes()).open();

        } else if (action.equals("SQL Script")) {

            showSqlScriptWindow(getSelectedNodes());

        } else if (action.equals("BSH Script")) {

            showBshScriptWindow(getSelectedNodes());

        } else if (action.equals("Table Schema")) {

            showTableSchemaWindow(getSelectedNodes());

        } else if (action.equals("Allow")) {

            // This count is only for the message. The confirm handler reads the selection again
            // when Ok is pressed.
            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage("About to ALLOW the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> {
                        INodeService nodeService = getEngineForNode(getIdentityNode()).getNodeService();
                        Set<RegistrationRequest> requests2 = getSelectedRegistrationRequests();
                        for (RegistrationRequest registrationRequest : requests2) {
                            nodeService.openRegistration(registrationRequest.getNodeGroupId(), registrationRequest.getExternalId());
                        }
                        // Registrations are opened one by one, then accepted in a single call
                        // after the loop.
                        nodeService.acceptRegistrations();
                        CommonUiUtils.notifySuccess(controller.getMessage("Allowed registration"));
                        refreshGrid();
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent evt) -> {
                    })
                    .open();

        } else if (action.equals("Reject")) {

            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage("About to REJECT the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> {
                        INodeService nodeService = getEngineForNode(getIdentityNode()).getNodeService();
                        Set<RegistrationRequest> requests2 = getSelectedRegistrationRequests();
                        for (RegistrationRequest registrationRequest : requests2) {
                            nodeService.deleteRegistrationRequest(registrationRequest.getNodeGroupId(),
                                    registrationRequest.getExternalId());
                        }
                        refreshGrid();

                        CommonUiUtils.notifySuccess(controller.getMessage("Rejected registration"));
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent evt) -> {
                    })
                    .open();

        } else if (action.equals("Reopen")) {
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage("About to reopen registration for %s selected nodes.  Are you sure?",
                    nodes.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> {
                        Set<Node> nodes2 = getSelectedNodes();
                        for (Node n : nodes2) {
                            INodeService nodeService = getEngineForNode(n).getNodeService();
                            nodeService.openRegistration(n.getNodeGroupId(), n.getExternalId());
                        }
                        onRefresh();
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent evt) -> {
                    })
                    .open();

        } else if (action.equals("Unregister")) {
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage("About to remove the registration for %s selected nodes.\nSelected nodes will have replication paused until registration is allowed.",
                    nodes.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> {
                        Set<Node> nodes2 = getSelectedNodes();
                        for (Node n : nodes2) {
                            INodeService nodeService = getEngineForNode(n).getNodeService();
                            nodeService.reOpenRegistration(n.getNodeId());
                        }
                        refreshGrid();
                    },
                    controller.getMessage("Cancel"),
                    (ConfirmDialog.CancelEvent evt) -> {
                    }).open();
        } else if (action.equals("Configuration")) {
            this.sendConfiguration(getSelectedNodes(), null);
        } else if (action.equals("CA Certificate")) {
            this.sendCaCertificate(getSelectedNodes(), null);
        } else if (action.equals("Connection")) {
            // Only the first selected node is used. An empty selection makes next() throw
            // NoSuchElementException.
            Node targetNode = getSelectedNodes().iterator().next();
            NodeConnectionDiagnosticDialog diagnostic = new NodeConnectionDiagnosticDialog(controller, null, targetNode.getNodeId());
            diagnostic.open();
        } else if (action.equals("Database")) {
            Node targetNode = getSelectedNodes().iterator().next();
            ISymmetricEngine targetEngine = getEngineForNode(targetNode);
            DatabasePerformanceTest diagnostic = new DatabasePerformanceTest(controller, targetEngine.getEngineName(), targetEngine.getDatabasePlatform());
            diagnostic.open();
        }
    }

    /**
     * Returns false and notifies the user once the licensed node count is reached. A max of zero
     * or less means no limit, e.g. max 5 with 5 nodes is refused, max 0 with 50 nodes is allowed.
     */
    private boolean canAddNode() {
        int maxNodesAllowed = controller.getLicenseService().getMaxNodes();
        
        int nodeCount = 0;

        int mobileClientLicenseMultiplier = controller.getLicenseService().getMobileLicenseMultiplier();
        // With a mobile multiplier above 1, the count comes from MainWindow.countLicensedNodes
        // rather than a plain row count.
        if (mobileClientLicenseMultiplier > 1) {
            nodeCount = MainWindow.countLicensedNodes(controller.getSymmetricEngine().getNodeService().findAllNodes(), mobileClientLicenseMultiplier);
        } else {
        
            nodeCount = nodeCount + controller.getSymmetricEngine().getNodeService().findAllNodes().size();
            
        }

        if (nodeCount >= maxNodesAllowed && maxNodesAllowed > 0) {
            String msg = String.format("You have already configured the maximum number of nodes this license allows, %s.",
                    maxNodesAllowed);
            CommonUiUtils.notifyError(msg);
            log.warn(msg);
            return false;
        }

        return true;
    }

    /**
     * The optional refresh command runs only after the user confirms, and before the script events
     * are inserted.
     */
    private void sendConfiguration(Set<Node> targetNodes, Command refreshNodeList) {
        new ConfirmDialog(
                controller.getMessage("Confirm"),
                message("About to send configuration to %s nodes.  Are you sure?", targetNodes.size()),
                controller.getMessage("Ok"),
                (ConfirmDialog.ConfirmEvent evt) -> {
                    if (refreshNodeList != null) {
                        refreshNodeList.execute();
                    }
                    sendConfigScript(targetNodes);
                },
                controller.getMessage("Cancel"),
                (ConfirmDialog.CancelEvent evt) -> {
                }).open();
    }

    /**
     * Queues a script event on each target node that makes it pull configuration. Event rows are
     * written through the console engine's own database.
     */
    private void sendConfigScript(Set<Node> targetNodes) {

        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDatabasePlatform dbPlatform = engine.getDatabasePlatform();
        IDataService dataService = engine.getDataService();
        ISqlTransaction transaction = null;
        try {
            transaction = dbPlatform.getSqlTemplate().startSqlTransaction();
            String user = controller.getConsoleUser().getUserId();
            String script = "engine.getPullService().pullConfigData(true);";
            StringBuilder targetNodeIds = new StringBuilder();
            for (Node targetNode : targetNodes) {
                // Nodes older than 3.8.22 are skipped silently and do not appear in the recorded
                // target list.
                if (!Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.8.22")) {
                    dataService.insertScriptEvent(transaction, "config", targetNode, script, false, -1, user);
                    if (targetNodeIds.length() > 0) {
                        targetNodeIds.append(",");
                    }
                    targetNodeIds.append(targetNode.getNodeId());
                    // Commits after each node, so earlier nodes stay queued if a later insert
                    // fails.
                    transaction.commit();
                }
            }

            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "Send bsh", getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, "Target Nodes: " + targetNodeIds.toString()
                            + " BSH: " + script));

        } catch (Error ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } catch (RuntimeException ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    /**
     * Opens the SQL dialog only when all selected nodes share one node group. An empty selection
     * gives zero groups and also gets the notification.
     */
    private void showSqlScriptWindow(Set<Node> targetNodes) {
        Set<String> groupTargetNodeIsFrom = new HashSet<>();
        for (Node node2 : targetNodes) {
            groupTargetNodeIsFrom.add(node2.getNodeGroupId());
        }

        if (groupTargetNodeIsFrom.size() == 1) {
            EnterSqlToSendDialog window = new EnterSqlToSendDialog(targetNodes, groupTargetNodeIsFrom.iterator().next());
            window.open();
        } else {
            notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
        }
    }

    private void showBshScriptWindow(Set<Node> targetNodes) {
        Set<String> groupTargetNodeIsFrom = new HashSet<>();
        for (Node node2 : targetNodes) {
            groupTargetNodeIsFrom.add(node2.getNodeGroupId());
        }

        if (groupTargetNodeIsFrom.size() == 1) {
            BshScriptDialog window = new BshScriptDialog(targetNodes, groupTargetNodeIsFrom.iterator().next());
            window.open();
        } else {
            notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
        }
    }

    private void showTableSchemaWindow(Set<Node> targetNodes) {
        Set<String> groupTargetNodeIsFrom = new HashSet<>();
        for (Node node2 : targetNodes) {
            groupTargetNodeIsFrom.add(node2.getNodeGroupId());
        }

        if (groupTargetNodeIsFrom.size() == 1) {
            ChooseTablesToSyncSchemasDialog window = new ChooseTablesToSyncSchemasDialog(targetNodes, groupTargetNodeIsFrom.iterator().next());
            window.open();
        } else {
            notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
        }
    }

    private void sendCaCertificate(Set<Node> targetNodes, Command refreshNodeList) {
        new ConfirmDialog(
                controller.getMessage("Confirm"),
                message("About to send the CA certificate to %s nodes.  Are you sure?", targetNodes.size()),
                controller.getMessage("Ok"),
                (ConfirmDialog.ConfirmEvent evt) -> {
                    if (refreshNodeList != null) {
                        refreshNodeList.execute();
                    }
                },
                controller.getMessage("Cancel"),
                (ConfirmDialog.CancelEvent evt) -> {
                }).open();
    }

    /**
     * Uninstalls the first engine whose cached identity equals the node. A node with a blank id
     * matches an engine that has no identity yet.
     */
    private void uninstallNode(Node node) {

        try {
            SymmetricEngineHolder holder = controller.getSymmetricEngineHolder();
            Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
            for (ISymmetricEngine engine : engines) {
                Node foundNode = engine.getNodeService().getCachedIdentity();
                if ((foundNode == null && StringUtils.isBlank(node.getNodeId())) || (foundNode != null && foundNode.equals(node))) {
                    // Background refreshing is stopped before the engine is removed, and the node
                    // list is reloaded after.
                    controller.getBackgroundRefresherService().stop();
                    holder.uninstallEngine(engine);
                    controller.refreshNodeList();
                    break;
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
            CommonUiUtils.notify("Error", "Failed to uninstall.  Please check the log file for details.");
        }
    }

    /**
     * Flips the pause state of each selected node based on nodesPaused: paused nodes are resumed,
     * others are paused.
     */
    private void togglePause() {
        Node identityNode = getIdentityNode();
        String ipUser = controller.getConsoleUser().getUserId();

        List<String> addedToGroup = new ArrayList<>();
        List<String> removedFromGroup = new ArrayList<>();
        Set<Node> nodes = getSelectedNodes();
        for (Node node : nodes) {
            String targetNodeId = node.getNodeId();
            if (nodesPaused.contains(node.getNodeId())) {
                controller.getProConsoleService().resumeNode(targetNodeId);
                removedFromGroup.add(targetNodeId);
            } else {
                controller.getProConsoleService().pauseNode(targetNodeId);
                addedToGroup.add(targetNodeId);
            }
        }

        // Only one event is written per toggle, and resumed nodes take precedence. The ids come
        // from List.toString, e.g. "[a, b]", unlike the comma-joined form used by the other
        // actions.
        if (removedFromGroup.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Resume Node", identityNode.getNodeId(), identityNode.getNodeId(), null,
                    removedFromGroup.toString()));
        } else if (addedToGroup.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Pause Node", identityNode.getNodeId(), identityNode.getNodeId(), null,
                    addedToGroup.toString()));
        }
        refreshGrid();
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_nodes";
    }

    /**
     * Menu clicks arrive here as a component listener and are passed on to handleMenuClick.
     */
    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        handleMenuClick(event);
    }

}
