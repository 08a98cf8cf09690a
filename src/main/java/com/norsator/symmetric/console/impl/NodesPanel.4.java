package com.norsator.symmetric.console.impl;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;

/**
 * Node tree panel: shows nodes and registration requests in a tree grid and, on every selection
 * change, recomputes which menu items and buttons are enabled and which role tooltips they show.
 */
public class NodesPanel extends com.norsator.symmetric.console.ui.common.PanelLayout
        implements com.norsator.symmetric.console.ui.common.TitleKeyed,
        com.norsator.symmetric.console.ui.common.ConsoleView,
        ComponentEventListener<ClickEvent<MenuItem>>,
        SelectionListener<Grid<Object>, Object> {

    protected static final String stoppedStatus = "Stopped";
    
    protected static final String startingStatus = "Starting";
    
    protected static final String offlineStatus = "Offline";
    
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";

    private TreeGrid<Object> treeGrid;
    
    /**
     * Backing data for treeGrid. Parents here drive the ChildRange handling and the tier counting.
     */
    private TreeData<Object> treeData = new TreeData<>();
    
    private Set<String> nodesInError = new HashSet<>();
    
    private Set<String> nodesPaused = new HashSet<>();

    /**
     * Selection as of the previous event, including children pulled in under a selected
     * ChildRange. It is only updated when autoRefresh is on.
     */
    private Set<Object> expandedItems = new HashSet<>();
    
    private Map<Node, List<Node>> childNodesByNode;
    
    private Span statusLabel;
    
    private boolean autoRefresh;
    
    /**
     * Reentrancy guard for selectionChange. While true, selection events are ignored.
     */
    private boolean loaded;

    private Map<String, NodeSecurity> nodeSecurityById = null;

    private List<NodeGroupLink> nodeGroupLinks;
    
    private MenuItem controlMenuItem;
    
    private MenuItem addNodeMenuItem;
    
    private MenuItem deleteMenuItem;
    
    private MenuItem editMenuItem;
    
    private MenuItem openMenuItem;
    
    private MenuItem closeMenuItem;
    
    private MenuItem approveMenuItem;
    
    private MenuItem refreshItem;
    
    private MenuItem lockMenuItem;
    
    private MenuItem sendSqlItem;
    
    private MenuItem pauseMenuItem;
    
    private MenuItem resumeMenuItem;
    
    private MenuItem configurationItem;
    
    private MenuItem sendCaCertItem;
    
    private MenuItem allowItem;
    
    private MenuItem exportMenuItem;
    
    private MenuItem importMenuItem;
    
    private MenuItem unregisterItem;
    
    private MenuItem testMenu;
    
    private MenuItem renameMenuItem;
    
    private MenuItem detailsMenuItem;
    
    private Anchor helpLink;
    
    private Button terminalButton;
    
    private Button loadDataButton;
    
    /**
     * These instance flags, when true, stop selectionChange from changing the enabled state and
     * title of the menu items each one guards.
     */
    private boolean canOpen;
    
    private boolean canClose;
    
    private boolean canDelete;
    
    private boolean canApprove;
    
    private boolean canRegister; 
    
    private boolean canReject; 
    
    private boolean canEdit;
    
    private boolean canPause;
    
    private boolean canResume;
    
    private boolean canLock;
    
    private boolean canUnlock;
    
    private boolean canStart;
    
    private boolean canStop;
    
    private boolean canRefresh;
    
    private boolean caCertMissing;
    

    /**
     * Runs only while loaded is false. The method sets loaded to true around its own select and
     * deselect calls, so the nested selection events those calls fire return at once instead of
     * recursing.
     */
    @Override
    public void selectionChange(SelectionEvent<Grid<Object>, Object> event) {
        // show/hide the registration, control, refresh, & test panels based on the selected nodes
        if (!loaded) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            
            Node identity = getIdentityNode();
            
            // A copy, so adding or removing children does not touch the grid's own selection set.
            Set<Object> items = new HashSet<>(treeGrid.getSelectedItems());
            
            if (autoRefresh) {
                // see if the selected children belong to an expanded parent
                for (Object item : getVisibleItems()) {
                    // A ChildRange that was in the previous selection but is no longer selected,
                    // and whose row is expanded, has its parent's child nodes deselected too. The
                    // cast requires a ChildRange's parent in treeData to be a Node.
                    if (item instanceof ChildRange && expandedItems.contains(item) && !items.contains(item)) {
                        if (treeGrid.isExpanded(item)) {
                            List<Node> children = childNodesByNode.get((Node) treeData.getParent(item));
                            if (children != null) {
                                loaded = true;
                                for (Node child : children) {
                                    treeGrid.deselect(child);
                                    items.remove(child);
                                }
                                loaded = false;
                            }
                        }
                    }
                }
                // add the appropriate child selections if a parent is selected
                // if auto refresh is on, then we want to update the Set of expandedItems to incorporate the children who have
                // become automatically selected
                Set<Object> itemsToAdd = new HashSet<>();
                for (Object item : items) {
                    if (item instanceof ChildRange) {
                        List<Object> children = treeData.getChildren(item);
                        if (children != null) {
                            if (treeGrid.isExpanded(item)) {
                                loaded = true;
                                for (Object child : children) {
                                    treeGrid.select(child);
                                }
                                loaded = false;
                            }
                            // Children are added to the working set even when the range is
                            // collapsed, so they still count toward the permission flags below.
                            // They are only selected in the grid when the range is expanded.
                            itemsToAdd.addAll(children);
                        }
                    }
                }
                items.addAll(itemsToAdd);
                // Remembers the full set, including pulled-in children, so the next event can tell
                // which ChildRange was dropped.
                expandedItems = items;
            }
            
            // Every flag starts true and can only be cleared by a selected item that fails it. The
            // checks after the loop decide what an empty selection means.
            boolean canLoadData = true;
            boolean canControl = true;
            boolean canPing = true;
            boolean canControlStart = true;
            boolean canControlStop = true;
            boolean canControlUnlock = true;
            boolean canControlUninstall = true;
            boolean canControlTogglePriority = true;
            boolean canControlPauseResume = true;
            boolean canSend = true;
            boolean canSendCert = engine.getSecurityService().supportsExportCertificate();
            boolean canRegister = true;
            boolean canRegisterAllow = true;
            boolean canRegisterReject = true;
            boolean canRegisterReopen = true;
            boolean canRegisterUnregister = true;
            boolean canTestDatabase = true;
            boolean includesRegistrationNode = false;

            for (Object item : items) {
                if (item instanceof Node) {
                    Node node = (Node) item;
                    
                    // The node that this identity was created at cannot be reopened for
                    // registration.
                    if (identity != null && Strings.CS.equals(identity.getCreatedAtNodeId(), node.getNodeId())) {
                        canRegisterReopen = false;
                    }

                    boolean isMe = node.equals(identity);

                    INodeService nodeService = engine.getNodeService();

                    // A node counts as linked if any group link uses its group as source or
                    // target. With no links at all, every node counts as missing one.
                    boolean isNodeMissingGroupLink = true;
                    for (NodeGroupLink link : nodeGroupLinks) {
                        if (link.getSourceNodeGroupId().equals(node.getNodeGroupId())
                                || link.getTargetNodeGroupId().equals(node.getNodeGroupId())) {
                            isNodeMissingGroupLink = false;
                        }
                    }

                    // nodeSecurityById starts null, so it must be filled before the first
                    // selection event reaches here. A node with no security row cannot load data.
                    canLoadData &= node.isSyncEnabled() && nodeSecurityById.get(node.getNodeId()) != null;
                    
                    // The local engine lookup is skipped once start, stop, register and uninstall
                    // are all ruled out. This refers to the local canRegister, which shadows the
                    // field of the same name.
                    if (canControlStart || canControlStop || canRegister || canControlUninstall) {
                        // get the tier node's engine if it's local
                        ISymmetricEngine nodeEngine = getEngineForNode(node);
                        canControlUninstall &= (nodeEngine != null);
                        canControlPauseResume &= nodeEngine != null;
                        // Start needs every selected local engine stopped, and stop needs every
                        // one started. A mixed selection disables both.
                        canControlStart &= nodeEngine != null && !nodeEngine.isStarted();
                        canControlStop &= nodeEngine != null && nodeEngine.isStarted();
                        // console can't register if it thinks the node is a registration server
                        if (nodeEngine != null && nodeEngine.getNodeService().isRegistrationServer()) {
                            canRegister = false;
                        }
                        canTestDatabase &= (nodeEngine != null);
                    } 
                    
                    String status = getNodeStatus(node, nodeSecurityById.get(node.getNodeId()), identity, nodesInError, nodesPaused);
                    // Unlock stays available only if every selected node has exactly this status,
                    // which matches the tooltip shown later.
                    if (!status.equals("Locked Out")) {
                        canControlUnlock = false;
                    }
                    
                    // Allow and reject apply to registration requests, so any Node in the
                    // selection turns them off.
                    canRegisterAllow = false;
                    canRegisterReject = false;
                    
                    if (isMe) {
                        // can't send to yourself
                        canSend = false;
                        // can't toggle your own priority
                        canControlTogglePriority = false;
                    }
                    
                    // For a node with a blank id or no group link, register and unregister are
                    // forced back to true. This holds even if this node or an earlier one cleared
                    // them, including the registration-server check above.
                    if (StringUtils.isBlank(node.getNodeId()) || isNodeMissingGroupLink) {
                        canPing = false;
                        canSend = false;
                        canRegisterReopen = false;
                        // can user unregister a node that it doesn't have a group link with?
                        canRegisterUnregister = true;
                        canRegister = true;
                    }
                    
                    // only enable send CA cert if we know the current node can
                    // reach the node (the node being selected) in the node group
                    // hierarchy
                    if (canSend && canSendCert) {
                        // Checked only while send is still allowed. Once false, canSendCert stays
                        // false for the rest of the loop.
                        canSendCert = isWithinTiers(identity, node);
                    }

                    // nodeService belongs to the console engine, so this flags the selected node
                    // that is the console's own identity, and only when that engine is a
                    // registration server.
                    if (node.getNodeId().equals(nodeService.findIdentityNodeId()) && nodeService.isRegistrationServer()) {
                        includesRegistrationNode = true;
                    }
                  
                } else if (item instanceof RegistrationRequest) {
                    canLoadData = false;
                    canRegisterAllow = false;
                    
                    String requestNodeGroupId = ((RegistrationRequest)item).getNodeGroupId();
                    // When the auto-create-group-link parameter is set, any request can be
                    // allowed. Otherwise a link in either direction between the identity's group
                    // and the request's group is required. In that path identity must be non-null.
                    if (engine.getParameterService().is("registration.auto.create.group.link")) {
                        canRegisterAllow = true;
                    } else {
                        for (NodeGroupLink link : nodeGroupLinks) {
                            if ((link.getSourceNodeGroupId().equals(identity.getNodeGroupId()) && 
                                            link.getTargetNodeGroupId().equals(requestNodeGroupId)) 
                                    || (link.getTargetNodeGroupId().equals(identity.getNodeGroupId()) && 
                                            link.getSourceNodeGroupId().equals(requestNodeGroupId))) {
                                canRegisterAllow = true;
                            }
                        }
                    }
                    
                    // A request that is already rejected cannot be rejected again. Nothing later
                    // sets reject back to true.
                    if (((RegistrationRequest)item).getStatus().equals(RegistrationRequest.RegistrationStatus.RJ)) {
                        canRegisterReject = false;
                    }
                    
                    canPing = false;
                    canControl = false;
                    canControlUnlock = false;
                    canSend = false;
                    canRegisterReopen = false;
                    canRegisterUnregister = false;
                }
            }
            
            // an unlockable selection keeps the control menu available
            canControl |= canControlUnlock;
            
            // With nothing selected, the main actions are turned off here. Flags such as
            // canControlStart stay true, but canControl being false keeps the control menu
            // disabled.
            if (items.size() == 0) {
                canPing = false;
                canRegister = false;
                canSend = false;
                canControl = false;
            }

            // hide the registration, control, refresh, & test panels if the
            // current role doesn't have write access to those areas or if the
            // selected nodes haven't met all the criteria
            ConsoleUser user = controller.getConsoleUser();
            String role = user.getRole();

            // Load data needs the node's sync enabled, a security row, no registration requests in
            // the selection, and the write privilege.
            canLoadData &= controller.getConsoleUser().hasPrivilegeWrite("Load Data");
            
            if (!user.hasPrivilegeWrite("Start/Stop Node")) {
                canControlStop = false;
                canControlStart = false;
            }
            // Pause/resume is gated on a read privilege, while every other action checks write.
            if (!user.hasPrivilegeRead("Pause/Resume Node")) {
                canControlPauseResume = false;
            }
            if (!user.hasPrivilegeWrite("Unlock Node")) {
                canControlUnlock = false;
            }
            if (!user.hasPrivilegeWrite("Allow/Reject Registration")) {
                canRegisterAllow = false;
                canRegisterReject = false;
            }
            if (!user.hasPrivilegeWrite("Reopen Registration")) { 
                canRegisterReopen = false;
            }
            if (!user.hasPrivilegeWrite("Unregister Node")) {
                canRegisterUnregister = false;
            }
            
            // Test database also needs canControl, so a selected registration request or an empty
            // selection disables it.
            if (!canControl || !user.hasPrivilegeWrite("Test Database")) {
                canTestDatabase = false;
            }
            if (!user.hasPrivilegeWrite("Uninstall Node")) {
                canControlUninstall = false;
            }
            if (!user.hasPrivilegeWrite("Toggle Node's Priority")) {
                canControlTogglePriority = false;
            }
            // The button may be absent. The privilege tooltip is set only when the role, not the
            // selection, is the reason.
            if (loadDataButton != null) {
                if (canLoadData && user.hasPrivilegeWrite("Load Data")) { 
                    loadDataButton.setEnabled(true);
                } else {
                    loadDataButton.setEnabled(false);
                    if (!user.hasPrivilegeWrite("Load Data")) {
                        loadDataButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            }
            
            
            // When one of these instance flags is true, the items it guards keep whatever enabled
            // state and title they already had. Only a false flag lets the selection change them.
            if (!canReject) {
                addNodeMenuItem.setEnabled(canControlStart);
                editMenuItem.setEnabled(canControlStop);
            }
            
            if (!canEdit) {
                openMenuItem.setEnabled(canControlPauseResume);
            }
            
            if (!canResume) {
                closeMenuItem.setEnabled(canControlUnlock);
            }
            
            if (!canPause) {
                deleteMenuItem.setEnabled(canControlUninstall);
            }
            
            if (!canLock) {
                approveMenuItem.setEnabled(canControlTogglePriority);
            }
            
            if (!canDelete) {
                allowItem.setEnabled(canRegister && canRegisterAllow);
                exportMenuItem.setEnabled(canRegister && canRegisterReject);
            }
            
            if (!canApprove) {
                importMenuItem.setEnabled(canRegister && canRegisterReopen);
            }
            
            // this.canRegister is the field; the plain canRegister in the expression is the local
            // computed above.
            if (!this.canRegister) {
                unregisterItem.setEnabled(canRegister && canRegisterUnregister);
            }
            
            if (!canOpen) {
                renameMenuItem.setEnabled(canPing && user.hasPrivilegeWrite("Test Connection"));
            }
            
            if (!canClose) {
                detailsMenuItem.setEnabled(canTestDatabase);
            }
            
            if (!canUnlock) {
                sendSqlItem.setEnabled(user.hasPrivilegeWrite("Send SQL Scripts"));
            }
            
            if (!canStart) {
                pauseMenuItem.setEnabled(user.hasPrivilegeWrite("Send BSH Scripts"));
            }
            
            if (!canStop) {
                resumeMenuItem.setEnabled(user.hasPrivilegeWrite("Table Schema"));
            }
            
            if (!canRefresh) {
                configurationItem.setEnabled(user.hasPrivilegeWrite("Configuration"));
            }
            
            if (!caCertMissing) {
                sendCaCertItem.setEnabled(canSendCert && user.hasPrivilegeWrite("Send CA Certificate"));   
            }

            // The parent item is enabled when any child it guards is enabled, so it must be set
            // after those children.
            lockMenuItem.setEnabled((!canUnlock && sendSqlItem.isEnabled())
                    || (!canStart && pauseMenuItem.isEnabled())
                    || (!canStop && resumeMenuItem.isEnabled())
                    || (!canRefresh && configurationItem.isEnabled())
                    || (!caCertMissing && sendCaCertItem.isEnabled()));
            
            // Titles are cleared before the blocks below reassign them, so a tooltip left by an
            // earlier selection does not stick.
            if (!canReject) {
                addNodeMenuItem.getElement().removeAttribute("title");
                editMenuItem.getElement().removeAttribute("title");
            }
            
            if (!canEdit) {
                openMenuItem.getElement().removeAttribute("title");
            }
            
            if (!canPause) {
                deleteMenuItem.getElement().removeAttribute("title");
            }
            
            if (!canResume) {
                closeMenuItem.getElement().removeAttribute("title");
            }
            
            controlMenuItem.getElement().removeAttribute("title");

            if (!canDelete) {
                allowItem.getElement().removeAttribute("title");
                exportMenuItem.getElement().removeAttribute("title");
            }

            if (!canApprove) {
                importMenuItem.getElement().removeAttribute("title");
            }
            
            if (!this.canRegister) {
                unregisterItem.getElement().removeAttribute("title");
            }
            
            if (!canUnlock) {
                sendSqlItem.getElement().removeAttribute("title");
            }           
                
            if (!canStart) {
                pauseMenuItem.getElement().removeAttribute("title");
            }
                
            if (!canStop) {
                resumeMenuItem.getElement().removeAttribute("title");
            }
                
            if (!canRefresh) {
                configurationItem.getElement().removeAttribute("title");
            }
                
            if (!caCertMissing) {
                sendCaCertItem.getElement().removeAttribute("title");
            }

            refreshItem.getElement().removeAttribute("title");
            testMenu.getElement().removeAttribute("title");

            if (!canOpen) {
                renameMenuItem.getElement().removeAttribute("title");
            }
            
            if (!canClose) {
                detailsMenuItem.getElement().removeAttribute("title");
            }
            
            terminalButton.getElement().removeAttribute("title");

            // The control menu opens only if the selection allows control and at least one control
            // action is still available. Delete is checked through the enabled state set above.
            if (canControl
                    && (canControlStart || canControlStop
                            || (!canPause && deleteMenuItem.isEnabled())
                            || canControlUnlock || canControlTogglePriority)) {      

                controlMenuItem.setEnabled(true);

                if (!canReject && !user.hasPrivilegeWrite("Start/Stop Node")) {
                    addNodeMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    editMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!canPause && !deleteMenuItem.isEnabled()) {
                    deleteMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                // The unlock tooltip gives the status reason when the role has the privilege, and
                // the privilege reason otherwise.
                if (!canControlUnlock) {
                    if (!canResume && user.hasPrivilegeWrite("Unlock Node")) {
                        closeMenuItem.getElement().setAttribute("title", 
                                controller.getMessage("The selected nodes must all have a status of \"Locked Out\""));
                    } else if (!canResume) {
                        closeMenuItem.getElement().setAttribute("title", 
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            } else {
                controlMenuItem.setEnabled(false);
                // The role tooltip is added only when the selection itself allowed control, so the
                // message always points at the missing privilege.
                if (canControl) {
                    controlMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // This block only sets tooltips; the enabled states of the registration items were set
            // earlier. No registration tooltips are shown when the console's own
            // registration-server node is selected.
            if (canRegister && !includesRegistrationNode
                    && (canRegisterAllow || canRegisterReject || canRegisterReopen || canRegisterUnregister)) {

                if (!canDelete && !user.hasPrivilegeWrite("Allow/Reject Registration")) { 
                    allowItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    exportMenuItem.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }

                if (!canApprove && !user.hasPrivilegeWrite("Reopen Registration")) { 
                    importMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!this.canRegister && !user.hasPrivilegeWrite("Unregister Node")) { 
                    unregisterItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // Send opens only if sending is allowed and at least one send action survived the
            // privilege checks.
            if (canSend && (lockMenuItem.isEnabled()
                    || (!canUnlock && sendSqlItem.isEnabled())
                    || (!canStart && pauseMenuItem.isEnabled())
                    || (!canStop && resumeMenuItem.isEnabled())
                    || (!canRefresh && configurationItem.isEnabled())
                    || (!caCertMissing && sendCaCertItem.isEnabled()))) {

                refreshItem.setEnabled(true);
                
                if (!lockMenuItem.isEnabled()) {
                    lockMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }

                if (!canUnlock && !sendSqlItem.isEnabled()) {
                    sendSqlItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!canStart && !pauseMenuItem.isEnabled()) {
                    pauseMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!canStop && !resumeMenuItem.isEnabled()) {
                    resumeMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!canRefresh && !configurationItem.isEnabled()) {
                    configurationItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                // The certificate tooltip is added only when canSendCert holds, because otherwise
                // the reason is not the role.
                if (!caCertMissing && !sendCaCertItem.isEnabled() && canSendCert) {
                    sendCaCertItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                refreshItem.setEnabled(false); 
                if (canSend) {
                    refreshItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // The test menu is disabled only when both of its guard flags are set. Otherwise it
            // stays enabled, and at most one child gets a tooltip because of the else-if.
            if (canOpen && canClose) {
                testMenu.setEnabled(false);
                if (!user.hasPrivilegeWrite("Test Connection")
                        && !user.hasPrivilegeWrite("Test Database")) {
                    testMenu.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                testMenu.setEnabled(true);
                if (!canOpen && !user.hasPrivilegeWrite("Test Connection")) {
                    renameMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                } else if (!canClose && !user.hasPrivilegeWrite("Test Database")) {
                    detailsMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            
            // Terminal follows send, plus its own write privilege.
            if (terminalButton != null) {
                if (canSend && user.hasPrivilegeWrite("Terminal")) {
                    terminalButton.setEnabled(true);
                } else {
                    terminalButton.setEnabled(false);
                    if (!user.hasPrivilegeWrite("Terminal")) {
                        terminalButton.getElement().setAttribute("title", 
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            }
        }
        
    }
    
    /**
     * Returns the first local engine whose cached identity equals the node, or null when the node
     * is not hosted here. A node with a blank id matches the first engine that has no identity
     * yet.
     */
    protected ISymmetricEngine getEngineForNode(Node node) {
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            // a node without an id matches a local engine that has no identity yet
            Node identity = engine.getNodeService().getCachedIdentity();
            if ((identity == null && StringUtils.isBlank(node.getNodeId())) || (node.equals(identity))) {
                return engine;
            }
        }
        return null;
    }
    
    protected boolean isWithinTiers(Node currentNode, Node node) {
        // Nodes older than 3.12.2 never qualify, whatever their position in the tree.
        if (Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.2")) {
            return false;
        }

        // Distance is counted by walking parents in treeData, so it reflects the tree as currently
        // shown.
        int tiersAway = CaCertificateSender.countTiersAway(currentNode, node, (child) -> {
            return treeData.getParent(child);
        });
        // Only one or two tiers away qualifies. A distance of 0, or of 3 or more, returns false.
        return (tiersAway == 1 || tiersAway == 2);
    }
    
}
