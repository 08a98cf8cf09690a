package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadEvent;
import com.vaadin.flow.server.streams.DownloadResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Console panel for managing SymmetricDS nodes: shows node status, heartbeat and
 * security information in a tree grid, and supports sending CA certificates and
 * configuration, unregistering and uninstalling nodes, reopening, rejecting and
 * allowing registrations, resetting failed logins, opening a node host dialog,
 * a remote terminal, CSV export, and launching the data-load and
 * database-connection wizards.
 */
public class NodesPanel extends PanelLayout
        implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    protected static final String stoppedStatus = "Stopped";
    protected static final String startingStatus = "Starting";
    protected static final String offlineStatus = "Offline";
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    protected static final String missingNodeSecurityStatus = "Missing Node Security";
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";
    protected static final String openStatus = "Open";
    protected static final String scheduledStatus = "Scheduled";
    protected static final String lockedOutStatus = "Locked Out";

    private static final long serialVersionUID = 1L;
    private TreeGrid<Object> treeGrid;
    private TreeData<Object> treeData = new TreeData<>();
    private Map<String, Date> lastHeartbeats;
    private Set<String> nodesInError = new HashSet<>();
    private Set<String> nodesPaused = new HashSet<>();
    private Set<RegistrationRequest> registrationRequests = new HashSet<>();
    /**
     * Expansions made in code; user expansions are kept in clientExpandedItems.
     */
    private Set<Object> expandedItems2;
    private Set<Object> clientExpandedItems;
    private Map<Node, List<Node>> childNodesByNode;
    private Collection<?> items;
    private Span statusLabel;
    /**
     * Number of real node rows currently shown. ChildRange placeholders are not counted.
     */
    private int rowCount;
    private boolean autoRefresh;
    private boolean loaded;
    private String filterText = null;
    private Map<String, NodeSecurity> nodeSecurityById = null;
    private String[] groupIdArray = null;
    private Anchor helpLink;

    /**
     * Cancelling the dialog leaves everything unchanged.
     */
    private static void onCancelCaCertificate(ConfirmDialog.CancelEvent e) {
    }

    /**
     * Each node's parent is resolved from the tree through treeData::getParent. postCommand is
     * optional and runs only when sending succeeds. A failure is shown to the user and logged, not
     * rethrown.
     */
    private void sendCaCertificateConfirmed(Set nodes, Command postCommand, ConfirmDialog.ConfirmEvent e) {
        try {
           CaCertificateSender.sendCaCertificates(controller, nodes, treeData::getParent);
           if (postCommand!=null) postCommand.execute();
        } catch (Exception e1) {
            CommonUiUtils.notify("Failed to send CA certificate.  See log file for more details.");
            log.error(e1.getMessage(), e1);
        }
    }

    private static void onCancelSendConfiguration(ConfirmDialog.CancelEvent cancelEvent) {
    }

    /**
     * postCommand is optional and runs only after the script is sent. Failures are shown to the
     * user and logged.
     */
    private void sendConfigurationConfirmed(Set nodes, Command postCommand, ConfirmDialog.ConfirmEvent confirmEvent) {
        try {
            sendConfigScript(nodes);
            if (postCommand!=null) postCommand.execute();
        } catch (Exception e) {
            CommonUiUtils.notify("Failed to send configuration.  See log file for more details.");
            log.error(e.getMessage(), e);
        }
    }

    private static void onCancelUnregisterNode(ConfirmDialog.CancelEvent cancelEvent) {
    }

    private void unregisterSelectedNodes(ConfirmDialog.ConfirmEvent confirmEvent) {
        // Deletion is told whether the configuration is master-to-master. The audit detail is the
        // comma-separated node ids, for example "001,002", and it is an empty string when nothing
        // is selected.
        boolean isMultiMaster = controller.getSymmetricEngine().getConfigurationService().isMasterToMaster();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        StringBuilder stringBuilder = new StringBuilder();
        for (Node node : getSelectedNodes()) {
            nodeService.deleteNode(node.getNodeId(), isMultiMaster);
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(node.getNodeId());
        }
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                "Unregister Node", getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null,
                stringBuilder.toString()));
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onCancelReopenRegistration(ConfirmDialog.CancelEvent cancelEvent) {
    }

    private void reopenSelectedRegistrations(ConfirmDialog.ConfirmEvent confirmEvent) {
        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
        StringBuilder sb = new StringBuilder();
        for (Node node : getSelectedNodes()) {
            registrationService.reOpenRegistration(node.getNodeId());
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(node.getNodeId());
        }
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Reopen Registration",
                        getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, sb.toString()));
        onRefresh();
    }

    private static void onCancelRejectRegistration(ConfirmDialog.CancelEvent cancelEvent) {
    }

    private void rejectSelectedRegistrations(ConfirmDialog.ConfirmEvent confirmEvent) {
        IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
        StringBuilder sb = new StringBuilder();
        for (RegistrationRequest request : getSelectedRegistrationRequests()) {
            // The RJ status is set on the selected request object itself before it is saved.
            request.setStatus(RegistrationRequest.RegistrationStatus.RJ);
            registrationService.saveRegistrationRequest(request);
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(request.getExternalId());
        }
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Reject Registration",
                        getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, sb.toString()));
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onCancelAllowRegistration(ConfirmDialog.CancelEvent cancelEvent) {
    }

    private void allowSelectedRegistrations(ConfirmDialog.ConfirmEvent confirmEvent) {
        // When canAddNode() is false, nothing happens and no event is recorded. Here the grid is
        // refreshed before the audit event is written.
        if (canAddNode()) {
            IRegistrationService registrationService = controller.getSymmetricEngine().getRegistrationService();
            StringBuilder sb = new StringBuilder();
            for (RegistrationRequest request : getSelectedRegistrationRequests()) {
                registrationService.openRegistration(request.getNodeGroupId(), request.getExternalId(),
                        request.getHostName(), request.getIpAddress());
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(request.getExternalId());
            }
            // Selection is cleared before refresh, so the allowed requests are not left selected.
            this.treeGrid.deselectAll();
            onRefresh();
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Allow Registration",
                            getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, sb.toString()));
        }
    }

    private static void onCancelResetLogins(ConfirmDialog.CancelEvent cancelEvent) {
    }

    /**
     * Only Node items have their failed-login count reset. refreshGrid is used instead of
     * onRefresh, so the current selection stays.
     */
    private void resetFailedLogins(ConfirmDialog.ConfirmEvent confirmEvent) {
        for (Object item : getSelectedNodes()) {
            if (item instanceof Node) {
                controller.getSymmetricEngine().getNodeService().resetNodeFailedLogins(((Node) item).getNodeId());
            }
        }
        refreshGrid();
    }

    private static void onCancelUninstallNode(ConfirmDialog.CancelEvent cancelEvent) {
    }

    private void confirmUninstallNodes(ConfirmDialog.ConfirmEvent confirmEvent) {
        Node identity = getIdentityNode();
        String userId = controller.getConsoleUser().getUserId();
        StringBuilder sb = new StringBuilder();
        // items must hold only Node instances; they are cast without a check. The audit event is
        // written once, before any uninstall runs.
        if (items != null) {
            for (Object removeNode : items) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(((Node) removeNode).getNodeId());
            }
        }
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(userId, "Uninstall Node", identity.getNodeId(), identity.getNodeId(),
                        null, sb.toString()));
        // If items is null, the panel is refreshed after each selected node. The session is logged
        // out in every case once the loop ends.
        for (Node node : getSelectedNodes()) {
            uninstallNode(node);
            if (items != null) {
                for (Object removeNode : items) {
                    uninstallNode((Node) removeNode);
                }
            } else {
                onRefresh();
            }
        }
        controller.logout();
    }

    private void deselectAllOnClick(ClickEvent<Button> buttonClickEvent) {
        treeGrid.deselectAll();
    }

    private void selectAllOnClick(ClickEvent<Button> buttonClickEvent) {
        List<Object> visibleItems = getVisibleItems();
        int size = visibleItems.size();
        if (size > 0) {
            loaded = true;
            // loaded is true for all but the last select call, so it is already false when the
            // final selection is made.
            for (int i = 0; i < size; i++) {
                if (i == size - 1)
                    loaded = false;
                treeGrid.select(visibleItems.get(i));
            }
        }
    }

    private void onCollapse(CollapseEvent<Object, TreeGrid<Object>> collapseEvent) {
        Iterator<Object> items = collapseEvent.getItems().iterator();
        if (items.hasNext()) {
            Object item = items.next();
            expandedItems2.remove(item);
            clientExpandedItems.remove(item);
            List<Object> children = new ArrayList<>(treeData.getChildren(item));
            int size = children.size();
            // Assumes the collapsed item has at least one child. A lone ChildRange child is only a
            // placeholder and was never counted as a row, so rowCount drops only when the children
            // are real rows.
            if (!(children.get(0) instanceof ChildRange)) {
                rowCount -= size;
            }
            // loaded stays true for every deselect except the last, and is cleared just before the
            // final child is deselected and removed.
            loaded = true;
            for (int i = 0; i < size; i++) {
                Object child = children.get(i);
                // Expanded descendants are collapsed before removal so they leave both expansion
                // sets and their own children are cleaned up first.
                if (expandedItems2.contains(child) || clientExpandedItems.contains(child)) {
                    treeGrid.collapse(child);
                }
                if (i == size - 1) {
                    loaded = false;
                }
                treeGrid.deselect(child);
                treeData.removeItem(child);
            }
            // A placeholder child is put back so the item keeps its expand toggle. A Node gets an
            // unbounded ChildRange; a ChildRange gets one bound to its parent id and first index.
            if (item instanceof Node) {
                treeData.addItem(item, new ChildRange(((Node) item).getNodeId()));
            } else if (item instanceof ChildRange) {
                ChildRange range = (ChildRange) item;
                treeData.addItem(item, new ChildRange(range.getParentId(), range.getFirstIndex()));
            }
            refreshGrid();
        }
    }

    private void onExpand(ExpandEvent<Object, TreeGrid<Object>> expandEvent) {
        Iterator<Object> items = expandEvent.getItems().iterator();
        if (items.hasNext()) {
            Object item = items.next();
            int maxChildrenToDisplay = controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display");
            // Expansions made by the user and expansions made in code are tracked in separate
            // sets. onCollapse clears the item from both.
            if (expandEvent.isFromClient()) {
                clientExpandedItems.add(item);
            } else {
                expandedItems2.add(item);
            }
            if (item instanceof Node) {
                List<Node> childNodes = childNodesByNode.get(item);
                Object child = treeData.getChildren(item).get(0);
                // Children are filled in only while the single child is the unbounded placeholder.
                // Expanding an item that is already filled does nothing.
                if (!childNodes.isEmpty() && child instanceof ChildRange && ((ChildRange) child).isUnbounded()) {
                    Node node = (Node) item;
                    String nodeId = node.getNodeId();
                    treeData.removeItem(child);
                    // Large child lists are split into ChildRange groups of maxChildrenToDisplay.
                    // For example, 250 children with a limit of 100 give ranges 0-99, 100-199 and
                    // 200-249, and each range holds a placeholder until it is expanded. A limit of
                    // 0 or less turns grouping off.
                    if (maxChildrenToDisplay > 0 && childNodes.size() > maxChildrenToDisplay) {
                        for (int i = 0; i < childNodes.size(); i += maxChildrenToDisplay) {
                            // end is inclusive and is capped at the last index, so the final group
                            // may be shorter than the limit.
                            int end = Math.min((i + maxChildrenToDisplay) - 1, childNodes.size() - 1);
                            ChildRange childRange = new ChildRange(nodeId, i, end,
                                    childNodes.get(i).getNodeId(), childNodes.get(end).getNodeId());
                            treeData.addItem(node, childRange);
                            treeData.addItem(childRange, new ChildRange(nodeId, i));
                            autoRefresh = true;
                        }
                    } else {
                        for (Node childNode : childNodes) {
                            // Without grouping, only children whose createdAtNodeId is this node
                            // are added, and a node is never added under itself.
                            if (!node.equals(childNode) && node.getNodeId().equals(childNode.getCreatedAtNodeId())) {
                                treeData.addItem(node, childNode);
                                // childNodesByNode must hold an entry, possibly empty, for every
                                // child node; otherwise this lookup fails.
                                if (!childNodesByNode.get(childNode).isEmpty()) {
                                    treeData.addItem(childNode, new ChildRange(childNode.getNodeId()));
                                }
                                rowCount++;
                            }
                        }
                    }
                    refreshGrid();
                }
            } else if (item instanceof ChildRange) {
                Object firstChild = treeData.getChildren(item).get(0);
                if (firstChild instanceof ChildRange) {
                    // When a selected range is expanded, every node it reveals is selected too.
                    // loaded is held true during those selects and cleared after the last one.
                    boolean isSelected = treeGrid.getSelectedItems().contains(item);
                    if (isSelected) {
                        loaded = true;
                    }
                    ChildRange childRange = (ChildRange) item;
                    List<Node> childNodes = childNodesByNode.get((Node) treeData.getParent(item));
                    int firstIndex = childRange.getFirstIndex();
                    treeData.removeItem(firstChild);
                    // getFirstIndex and getLastIndex are both inclusive indexes into the parent's
                    // child list.
                    for (int i = firstIndex; i <= childRange.getLastIndex(); i++) {
                        Node childNode = childNodes.get(i);
                        treeData.addItem(item, childNode);
                        if (!childNodesByNode.get(childNode).isEmpty()) {
                            treeData.addItem(childNode, new ChildRange(childNode.getNodeId()));
                        }
                        if (isSelected) {
                            treeGrid.select(childNode);
                        }
                        rowCount++;
                    }
                    if (isSelected) {
                        loaded = false;
                    }
                    refreshGrid();
                }
            }
        }
    }

    private void onItemClick(ItemClickEvent<Object> clickEvent) {
        // A click outside any column is ignored. A click on a row replaces the selection with that
        // single row.
        if (clickEvent.getItem() != null && clickEvent.getColumn() != null) {
            treeGrid.deselectAll();
            treeGrid.select(clickEvent.getItem());
        }
    }

    /**
     * These column getters return null for non-Node rows and for nodes with no NodeSecurity entry.
     * nodeSecurityById must be loaded before the grid renders.
     */
    private Date revInitialLoadValue(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return security.getRevInitialLoadTime();
            }
        }
        return null;
    }

    private Object revInitialLoadFormatted(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return ButtonFactory.formatDate(controller, security.getRevInitialLoadTime());
            }
        }
        return null;
    }

    private Date initialLoadValue(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return security.getInitialLoadTime();
            }
        }
        return null;
    }

    private Object initialLoadFormatted(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return ButtonFactory.formatDate(controller, security.getInitialLoadTime());
            }
        }
        return null;
    }

    private Date registrationTimeValue(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return security.getRegistrationTime();
            }
        }
        return null;
    }

    private Object registrationTimeFormatted(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return ButtonFactory.formatDate(controller, security.getRegistrationTime());
            }
        }
        return null;
    }

    private Date registrationNotAfterValue(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return security.getRegistrationNotAfter();
            }
        }
        return null;
    }

    private Object registrationNotAfterFormatted(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return ButtonFactory.formatDate(controller, security.getRegistrationNotAfter());
            }
        }
        return null;
    }

    private Date registrationNotBeforeValue(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return security.getRegistrationNotBefore();
            }
        }
        return null;
    }

    private Object registrationNotBeforeFormatted(Object item) {
        if (item instanceof Node) {
            NodeSecurity security = nodeSecurityById.get(((Node) item).getNodeId());
            if (security != null) {
                return ButtonFactory.formatDate(controller, security.getRegistrationNotBefore());
            }
        }
        return null;
    }

    private Object priorityValue(Object item) {
        if (item instanceof Node) {
            // The node id is looked up in groupIdArray. A null array contains nothing, so every
            // node reads "Normal".
            if (ArrayUtils.contains(groupIdArray, ((Node) item).getNodeId())) {
                return message("High");
            } else {
                return message("Normal");
            }
        }
        return null;
    }

    private HorizontalLayout createCopyUrlLayout(Object item) {
        HorizontalLayout layout = new HorizontalLayout();
        if (item instanceof Node) {
            String syncUrl = ((Node) item).getSyncUrl();
            if (StringUtils.isNotBlank(syncUrl)) {
                Icon copyIcon = new Icon(VaadinIcon.COPY);
                copyIcon.getStyle().set("cursor", "pointer").set("min-width", "24px");
                copyIcon.getElement().setAttribute("title", controller.getMessage("Copy Sync URL"));
                copyIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable)
                        clickEvent -> copySyncUrlToClipboard(syncUrl, clickEvent));
                layout.add(copyIcon, new Span(syncUrl));
            }
        }
        return layout;
    }

    private static void copySyncUrlToClipboard(String syncUrl, ClickEvent<Icon> iconClickEvent) {
        // The URL is passed as the $0 parameter rather than spliced into the script text. A
        // temporary textarea supplies the selection that execCommand("copy") copies.
        UI.getCurrent().getPage().executeJs(
                "const textarea = document.createElement(\"textarea\");"
                        + "textarea.value = $0;"
                        + "document.body.appendChild(textarea);"
                        + "textarea.select();"
                        + "document.execCommand(\"copy\");"
                        + "document.body.removeChild(textarea);",
                syncUrl);
    }

    /**
     * Returns null when heartbeats are not loaded yet or the node has none.
     */
    private Date lastHeartbeatValue(Object item) {
        if (item instanceof Node && lastHeartbeats != null) {
            return lastHeartbeats.get(((Node) item).getNodeId());
        }
        return null;
    }

    private Object lastHeartbeatFormatted(Object item) {
        if (item instanceof Node && lastHeartbeats != null) {
            return ButtonFactory.formatDate(controller, lastHeartbeats.get(((Node) item).getNodeId()));
        }
        return null;
    }

    private String statusText(Object item) {
        if (item instanceof Node) {
            NodeSecurity nodeSecurity = nodeSecurityById.get(((Node) item).getNodeId());
            Node identity = getIdentityNode();
            return getNodeStatus((Node) item, nodeSecurity, identity, nodesInError, nodesPaused);
        } else if (item instanceof RegistrationRequest) {
            // Any registration status other than RJ or ER is shown as "Requested".
            switch (((RegistrationRequest) item).getStatus()) {
                case RJ:
                    return message("Rejected");
                case ER:
                    return message("Registration Error");
                default:
                    return message("Requested");
            }
        } else {
            return null;
        }
    }

    private HorizontalLayout createStatusLayout(Object item) {
        HorizontalLayout layout = new HorizontalLayout();
        String status = "";
        if (item instanceof Node) {
            NodeSecurity nodeSecurity = nodeSecurityById.get(((Node) item).getNodeId());
            Node identity = getIdentityNode();
            status = getNodeStatus((Node) item, nodeSecurity, identity, nodesInError, nodesPaused);
            // The status text is compared with the literal "Registration Error", not its message()
            // translation. A Node in that state shows the red request badge instead of plain text.
            if (!"Registration Error".equals(status)) {
                layout.add(status);
            }
        }
        if ("Registration Error".equals(status) || item instanceof RegistrationRequest) {
            RegistrationRequest request;
            if ("Registration Error".equals(status)) {
                // A Node whose status is "Registration Error" must have a matching request, by
                // node group and external id, in registrationRequests. If none matches, get()
                // throws NoSuchElementException.
                request = registrationRequests.stream().filter(r -> r.getNodeGroupId().equals(((Node) item).getNodeGroupId()) &&
                                r.getExternalId().equals(((Node) item).getExternalId()))
                        .findAny().get();
            } else {
                request = (RegistrationRequest) item;
            }
            // Only requests in ER state get the clickable info icon. Every other status is
            // rendered as plain text.
            if (request.getStatus() == RegistrationRequest.RegistrationStatus.ER) {
                Icon icon = VaadinIcon.INFO_CIRCLE_O.create();
                icon.getStyle().set("cursor", "pointer").set("min-width", "24px").set("color", "red");
                icon.getElement().setAttribute("title", controller.getMessage("Node Registration Information"));
                icon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable)
                        clickEvent -> showRegistrationInfo(request, clickEvent));
                Span statusSpan = new Span("Registration Error");
                statusSpan.getStyle().set("color", "red");
                layout.add(icon, statusSpan);
            } else {
                switch (request.getStatus()) {
                    case RJ:
                        status = message("Rejected");
                        break;
                    default:
                        status = message("Requested");
                        break;
                }
                Span statusSpan = new Span(status);
                layout.add(statusSpan);
            }
        }
        return layout;
    }

    private void showRegistrationInfo(RegistrationRequest request, ClickEvent<Icon> iconClickEvent) {
        new RegistrationRequestDialog(request).open();
    }

    private Object statusTextValue(Object item) {
        if (item instanceof Node) {
            NodeSecurity nodeSecurity = nodeSecurityById.get(((Node) item).getNodeId());
            Node identity = getIdentityNode();
            return getNodeStatus((Node) item, nodeSecurity, identity, nodesInError, nodesPaused);
        } else if (item instanceof RegistrationRequest) {
            switch (((RegistrationRequest) item).getStatus()) {
                case RJ:
                    return message("Rejected");
                case ER:
                    return message("Registration Error");
                default:
                    return message("Requested");
            }
        } else {
            return null;
        }
    }

    private String rowClassName(Object item) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine != null && item instanceof Node) {
            String nodeId = ((Node) item).getNodeId();
            NodeSecurity nodeSecurity = nodeSecurityById.get(((Node) item).getNodeId());
            Node identity = getIdentityNode();
            String status = getNodeStatus((Node) item, nodeSecurity, identity, nodesInError, nodesPaused);
            // Rows are marked by comparing against the literal status strings. The identity node,
            // or a node with a blank id, is shown strong only when it is not in one of these
            // marked states.
            if (status != null && (status.equals("Batch Error") || status.equals("Registration Error")
                    || status.equals("Offline") || status.equals("Locked Out"))) {
                return "v-grid-row-marked";
            } else if (StringUtils.isBlank(nodeId) || nodeId.equals(engine.getNodeService().findIdentityNodeId())) {
                return "v-grid-row-strong";
            }
        }
        return null;
    }

    private void onItemDoubleClick(ItemClickEvent<Object> clickEvent) {
        // Only a double click opens a dialog: a Node opens the host dialog and a
        // RegistrationRequest opens the request dialog.
        if (clickEvent.getClickCount() == 2) {
            if (clickEvent.getItem() instanceof Node) {
                NodeHostDialog window = new NodeHostDialog((Node) clickEvent.getItem());
                window.open();
            } else if (clickEvent.getItem() instanceof RegistrationRequest) {
                new RegistrationRequestDialog((RegistrationRequest) clickEvent.getItem()).open();
            }
        }
    }

    /**
     * Each filter change triggers a full refresh using the new text.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> textFieldStringComponentValueChangeEvent) {
        filterText = textFieldStringComponentValueChangeEvent.getValue();
        onRefresh();
    }

    private void openRemoteTerminal(ClickEvent<Button> buttonClickEvent) {
        // Uses the first selected node and assumes the selection is not empty.
        Node targetNode = (Node) getSelectedNodes().iterator().next();
        RemoteNodeTerminalDialog terminalDlg = new RemoteNodeTerminalDialog(
                controller, null, targetNode.getNodeId());
        terminalDlg.open();
    }

    private void refreshOnClick(ClickEvent<Button> buttonClickEvent) {
        onRefresh();
    }

    private DownloadResponse exportCsvDownload(DownloadEvent event) throws IOException {
        // The whole CSV is built in memory, and its length sets the download size.
        byte[] csvBytes = exportToCsv();
        return new DownloadResponse(new ByteArrayInputStream(csvBytes, 0, csvBytes.length), "node-export.csv", null,
                csvBytes.length);
    }


    private void openLoadDataWizard(ClickEvent e) {
        Node identityNode = getIdentityNode();
        List<Node> targetNodes = new ArrayList<>();
        for (Node targetNode : getSelectedNodes()) {
            // The identity node is never sent to the wizard as a target. The wizard is registered
            // with the controller before it opens.
            if (!targetNode.equals(identityNode)) {
                targetNodes.add(targetNode);
            }
        }
        LoadDataWizard wizard = new LoadDataWizard(controller, null,
                identityNode.getNodeId(), targetNodes, false);
        controller.setLoadDataWizard(wizard);
        wizard.open();
    }

    private void openConnectDatabaseWizard(ClickEvent<Button> buttonClickEvent) {
        // The wizard opens only when canAddNode() allows it.
        if (canAddNode()) {
            WizardSettings context = new WizardSettings();
            context.setNodeScreen(this);
            ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
            wizard.open();
        }
    }
}
