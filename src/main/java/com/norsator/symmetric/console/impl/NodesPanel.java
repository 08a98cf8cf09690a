package com.norsator.symmetric.console.impl;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel itself is the click listener for its menu items and the selection listener for its
 * grid. Grid rows are typed as Object, so selection events deliver plain Objects rather than
 * Nodes.
 */
public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    /**
     * getClass() is resolved at runtime, so a subclass logs under its own class name rather than
     * NodesPanel.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Vaadin components are Serializable; a fixed UID keeps the serialized form stable across
     * recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Status values are plain display strings. Any comparison against them depends on the exact
     * text, including case and spacing.
     */
    final protected static String stoppedStatus = "Stopped";

    final protected static String startingStatus = "Starting";

    final protected static String offlineStatus = "Offline";

    final protected static String STATUS_REGISTERED = "Registered";

    final protected static String STATUS_UNREGISTERED = "Unregistered";

    final protected static String missingNodeSecurityStatus = "Missing Node Security";

    final protected static String STATUS_NOT_ENABLED = "Not Enabled";

    final protected static String openStatus = "Open";

    final protected static String scheduledStatus = "Scheduled";

    final protected static String closedState = "Closed";

    final protected static String STATUS_REGISTRATION_ERROR = "Registration Error";

    final protected static String STATUS_BATCH_ERROR = "Batch Error";

    final protected static String STATUS_PAUSED = "Paused";

    final protected static String lockedOutStatus = "Locked Out";

    final protected static String STATUS_REGISTRATION_PENDING = "Registration Pending";

    final protected static int DEFAULT_REFRESH_INTERVAL = 1000;

    private TreeGrid<Object> treeGrid;

    /**
     * These collections start out empty, never null. allNodes, lastHeartbeats, selectedNodes and
     * the other references without an initializer stay null until assigned.
     */
    private TreeData<Object> treeData = new TreeData<>();

    private List<Node> allNodes;

    private Map<String, Date> lastHeartbeats;

    private Set<String> nodesInError = new HashSet<>();
    private Set<String> nodesPaused = new HashSet<>();

    private Set<Node> selectedNodes;

    private Set<RegistrationRequest> registrationRequests = new HashSet<>();

    private Set<Object> expandedItems = new HashSet<>();
    private Set<Object> expandedItems2;

    private Set<Object> clientExpandedItems;
    private Map<Node, List<Node>> childNodesByNode;

    private Collection<?> items;

    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> columnValueProviders;

    private HorizontalLayout toolBar;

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

    private MenuItem rootMenuItem;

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

    private MenuItem registrationMenu;

    private MenuItem allowItem;

    private MenuItem exportMenuItem;

    private MenuItem importMenuItem;

    private MenuItem unregisterItem;

    private MenuItem copyMenuItem;

    private MenuItem testMenu;

    private MenuItem renameMenuItem;

    private MenuItem detailsMenuItem;

    private Span infoSpan;

    private Anchor helpLink;

    private Button terminalButton;

    private Button loadDataButton;

    private Button deleteButton;

    /**
     * Java defaults these flags to false, so every action counts as disallowed until a flag is
     * set.
     */
    private boolean canOpen, canClose, canDelete, canApprove, canRegister,
            canReject, canEdit, canPause, canResume, canLock, canUnlock, canStart, canStop, canRefresh, caCertMissing;

    /**
     * Only the controller and the description text reach PanelLayout. treeGrid, toolBar, the
     * buttons and all menu items are still null when construction ends.
     */
    public NodesPanel(final ConsoleController controller) {
        super(controller, null, "Manage nodes and view their status.");

    }

}
