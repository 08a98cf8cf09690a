/*
 * Builds a console panel that lists replication nodes in a Vaadin tree grid and lets the user act
 * on them through Control, Send, Registration and Test menus. onRefresh reloads node, security,
 * heartbeat, error, pause and registration-request state from the current engine into fields,
 * rebuilds the TreeData from root nodes, pending requests and ChildRange placeholders, and
 * restores the prior selection. onExpand and onCollapse then load or drop children on demand,
 * splitting long child lists into ranges. selectionChange works out which menu items are enabled
 * from the selected rows and the user's privileges, and handleMenuClick dispatches on the clicked
 * item's text to dialogs or engine calls that mostly end in refreshGrid or onRefresh. Inner
 * classes supply the send wizard, the SQL, script and table-schema senders, and the host and
 * registration detail dialogs.
 */
package com.norsator.symmetric.console.impl;
import bsh.Parser;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.NodeSelectionGrid;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.ScriptConstants;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadEvent;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is its own click listener for every Control, Send, Registration and Test submenu item
 * and its own grid selection listener, so menu items are built with this as the handler and one
 * method routes all of them.
 */
public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Status labels returned by getNodeStatus. rowClassName, createStatusLayout and
     * selectionChange compare some of the same text as literals, so changing a label here also
     * means changing those literals.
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

    /**
     * Stays null until init runs; init checks it so that the components are built only once.
     */
    private TreeGrid<Object> treeGrid;

    /**
     * Backing tree for the grid, holding Node rows, RegistrationRequest rows and ChildRange
     * placeholders or ranges. The same instance is kept: onRefresh clears and refills it, and each
     * refreshGrid wraps it in a new provider.
     */
    private TreeData<Object> treeData = new TreeData<>();

    /**
     * Every node the node service returned at the last refresh, before filtering; CSV export and
     * the send wizard's "All nodes" targets read it.
     */
    private List<Node> allNodes;

    /**
     * Heartbeat times keyed by node id; stays null until the first refresh, which is why the
     * heartbeat value methods check it.
     */
    private Map<String, Date> lastHeartbeats;

    /**
     * Node ids with outgoing or incoming batches in error, and node ids the console service
     * reports as paused; both feed getNodeStatus, and togglePause reads nodesPaused to choose
     * pause or resume.
     */
    private Set<String> nodesInError = new HashSet<>();
    private Set<String> nodesPaused = new HashSet<>();

    /**
     * Not the grid selection: shouldShowNode fills it with each node that passes the filter plus
     * its descendants, and the status label reports its size as the node total.
     */
    private Set<Node> selectedNodes;

    /**
     * Error-status requests whose node already has open registration; getNodeStatus and
     * createStatusLayout match nodes to them by node group id and external id.
     */
    private Set<RegistrationRequest> registrationRequests = new HashSet<>();

    /**
     * Selection as of the previous selection event, including children pulled in under a selected
     * ChildRange.
     */
    private Set<Object> previousSelection = new HashSet<>();

    /**
     * Expansions made in code; user expansions are kept in clientExpandedItems. Both sets are
     * created in init.
     */
    private Set<Object> codeExpandedItems;

    /**
     * refreshGrid re-expands every item in both sets after it replaces the data provider, so
     * branches the user or code opened stay open across light refreshes.
     */
    private Set<Object> clientExpandedItems;
    /**
     * Each node maps to its direct children, sorted in natural order, built in onRefresh.
     * ChildRange indexes point into these lists, and shouldShowNode may prune a list while
     * filtering.
     */
    private Map<Node, List<Node>> childNodesByNode;

    /**
     * Children of a registration-server node picked for uninstall, stored by the Uninstall action
     * for confirmUninstallNodes; set to null when no selected node is a registration server.
     */
    private Collection<?> items;

    /**
     * Plain value for each grid column, read by exportToCsv; component columns render widgets, so
     * their exported text comes from the provider stored here.
     */
    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> columnValueProviders;

    private HorizontalLayout toolBar;

    private Span statusLabel;

    /**
     * Count of Node rows placed in treeData. onRefresh counts the roots, onExpand adds loaded
     * children and onCollapse subtracts them; Select All is enabled only while it is at most 1000.
     */
    private int rowCount;

    /**
     * Turned on once onExpand splits children into ranges; from then on selectionChange passes
     * selection between a range and its loaded children.
     */
    private boolean autoRefresh;

    /**
     * While true, selectionChange does nothing. Code that selects several items sets it first and
     * clears it just before the last select, so the handler runs once for the whole batch.
     */
    private boolean loaded;

    /**
     * Current filter box text; null or blank shows every node.
     */
    private String filterText = null;

    /**
     * Ids of nodes that have not checked in within the offline window; getNodeStatus reads it in
     * its registered branch, so it must be loaded by onRefresh before any status is computed.
     */
    private List<String> offlineNodeIds = null;

    /**
     * Security rows keyed by node id; a missing entry means the node has no security row, which
     * getNodeStatus and the date columns treat separately.
     */
    private Map<String, NodeSecurity> nodeSecurityById = null;

    /**
     * Priority whitelist from the concurrent connection manager, reloaded on each onRefresh; null
     * before the first refresh.
     */
    private String[] priorityNodeIds = null;

    private Span messageSpan;

    /**
     * Group links loaded on refresh; selectionChange uses them to tell whether a node's group or a
     * request's group is linked.
     */
    private List<NodeGroupLink> nodeGroupLinks;

    /**
     * Top-level menus. init disables Control, Send and Test until a selection enables them; the
     * Registration menu item itself is never disabled here.
     */
    private MenuItem controlMenuItem;

    /**
     * Submenu items stay null when addMenuItemIfPermitted hides them; the matching Denied flag
     * records that, and later code checks the flag before touching the item.
     */
    private MenuItem startMenuItem;

    private MenuItem uninstallMenuItem;

    /**
     * Uses the same privilege as startMenuItem, so startDenied also tells whether this item
     * exists; there is no separate flag for it.
     */
    private MenuItem stopMenuItem;

    private MenuItem pauseResumeMenuItem;

    private MenuItem unlockMenuItem;

    private MenuItem togglePriorityMenuItem;

    private MenuItem sendMenu;

    /**
     * Always added, whatever the privileges; it opens the SendDialog wizard.
     */
    private MenuItem sendMenuItem;

    private MenuItem sendSqlMenuItem;

    private MenuItem sendBshMenuItem;

    private MenuItem sendTableSchemaMenuItem;

    private MenuItem sendConfigurationMenuItem;

    private MenuItem sendCaCertificateMenuItem;

    private MenuItem registrationMenu;

    private MenuItem allowRegistrationMenuItem;

    /**
     * Shares the Allow/Reject privilege with allowRegistrationMenuItem, so allowRegistrationDenied
     * covers this item too.
     */
    private MenuItem rejectRegistrationMenuItem;

    private MenuItem reopenRegistrationMenuItem;

    private MenuItem unregisterMenuItem;

    /**
     * Always added; its checked state is passed to getRegistrationRequests on each refresh.
     */
    private MenuItem showRejectedMenuItem;

    private MenuItem testMenu;

    private MenuItem testConnectionMenuItem;

    private MenuItem testDatabaseMenuItem;

    private Span infoSpan;

    /**
     * Wraps the Export button so one click both logs the export and downloads the CSV.
     */
    private Anchor exportAnchor;

    private Button terminalButton;

    private Button loadDataButton;

    private Button selectAllLink;

    // Each flag is true when the user lacks the privilege for the matching menu item
    private boolean testConnectionDenied, testDatabaseDenied, allowRegistrationDenied, reopenRegistrationDenied, unregisterDenied,
            startDenied, pauseResumeDenied, uninstallDenied, unlockDenied, togglePriorityDenied, sendSqlDenied, sendBshDenied, sendTableSchemaDenied, sendConfigurationDenied, sendCaCertificateDenied;

    /**
     * Creates no components; everything is built in init, so init must run before onRefresh or any
     * handler.
     */
    public NodesPanel(final ConsoleController controller) {
        super(controller, null, "Manage nodes and view their status.");

    }

    @Override
    public void init() {
        // A second call to init finds the grid already built and changes nothing.
        if (treeGrid == null) {
            setSizeFull();

            infoSpan = new Span();
            content.add(infoSpan);

            messageSpan = new Span();
            content.add(messageSpan);

            // Refers to the asterisk that the Database column appends for load-only and
            // extract-only nodes.
            Span writeOnlyMessage = new Span("* denotes a read-only or write-only node");
            content.add(writeOnlyMessage);

            toolBar = new HorizontalLayout();
            toolBar.setSpacing(true);
            Button refreshNow = ButtonFactory.createIconButton(VaadinIcon.REFRESH);
            // The refresh button runs a full onRefresh, reloading all node state from the engine.
            refreshNow.addClickListener(event -> {
                refreshOnClick(event);
            });
            toolBar.add(refreshNow);
            Button exportButton = new Button(controller.getMessage("Export"));
            exportButton.addClickListener(event -> {
                onExportNodesClick(event);
            });
            Button addNodeButton = new Button(controller.getMessage("Add..."));
            // Write privilege enables the button and wires the wizard; without it the button is
            // disabled with a tooltip. Read privilege alone decides whether it is shown, so a
            // read-only role sees it disabled and a role with neither sees nothing.
            if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
                addNodeButton.setEnabled(true);
                addNodeButton.addClickListener(event -> {
                    openConnectDatabaseWizard(event);
                });
            } else {
                addNodeButton.setEnabled(false);
                addNodeButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Add Node")) {
                toolBar.add(addNodeButton);
            }
            // The button is created only once. selectionChange later re-evaluates its enabled
            // state from the selected nodes and the Load Data privilege.
            if (loadDataButton == null) {
                loadDataButton = new Button(controller.getMessage("Load Data..."));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
                loadDataButton.addClickListener(event -> {
                    openLoadDataWizard(event);
                });
                loadDataButton.setEnabled(true);
            } else {
                loadDataButton.setEnabled(false);
                loadDataButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Load Data")) {
                toolBar.add(loadDataButton);
            }
            // exportButton is added to exportAnchor just below, which moves it out of the toolbar,
            // since a component has one parent; the toolbar keeps only the anchor.
            toolBar.add(exportButton);
            exportAnchor = new Anchor();
            exportAnchor.getStyle().set("margin", "0");
            // The anchor streams exportCsvDownload's output as a file download. The download
            // attribute makes the browser save it rather than open it.
            exportAnchor.setHref(DownloadHandler.fromInputStream(this::exportCsvDownload));
            exportAnchor.setTarget("_blank");
            exportAnchor.getElement().setAttribute("download", true);
            // With the button inside the anchor, one click runs onExportNodesClick and also follows the
            // download link.
            exportAnchor.add(exportButton);
            toolBar.add(exportAnchor);
            // An empty span styled with the vrule class acts as a vertical divider between the
            // buttons and the menus.
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("100%");
            toolBar.add(separator);
            MenuBar controlMenuBar = new MenuBar();
            controlMenuBar.getStyle().set("margin-top", "2px");
            controlMenuItem = controlMenuBar.addItem("Control");
            controlMenuItem.add(ButtonFactory.getDropdownIcon());

            SubMenu controlSubMenu = controlMenuItem.getSubMenu();

            // Each call returns null when the user has neither read nor write on the privilege;
            // the flag on the next line records the hidden state for every later check.
            startMenuItem = addMenuItemIfPermitted(controlSubMenu, "Start/Stop Node", "Start");
            startDenied = startMenuItem == null;

            stopMenuItem = addMenuItemIfPermitted(controlSubMenu, "Start/Stop Node", "Stop");
            pauseResumeMenuItem = addMenuItemIfPermitted(controlSubMenu, "Pause/Resume Node", "Pause/Resume");
            pauseResumeDenied = pauseResumeMenuItem == null;

            uninstallMenuItem = addMenuItemIfPermitted(controlSubMenu, "Uninstall Node", "Uninstall");
            uninstallDenied = uninstallMenuItem == null;

            unlockMenuItem = addMenuItemIfPermitted(controlSubMenu, "Unlock Node", "Unlock");
            unlockDenied = unlockMenuItem == null;

            togglePriorityMenuItem = addMenuItemIfPermitted(controlSubMenu, "Toggle Node's Priority", "Toggle Priority");
            togglePriorityDenied = togglePriorityMenuItem == null;

            // Starts disabled because nothing is selected yet; selectionChange turns it on.
            controlMenuItem.setEnabled(false);

            MenuBar sendMenuBar = new MenuBar();
            sendMenuBar.getStyle().set("margin-top", "2px");
            sendMenu = sendMenuBar.addItem("Send");
            sendMenu.add(ButtonFactory.getDropdownIcon());

            SubMenu sendSubMenu = sendMenu.getSubMenu();
            // The label "Send ..." must match the text handleMenuClick tests for, since dispatch
            // is by item text.
            sendMenuItem = sendSubMenu.addItem("Send ...", this);

            sendSqlMenuItem = addMenuItemIfPermitted(sendSubMenu, "Send SQL Scripts", "SQL Script");
            sendSqlDenied = sendSqlMenuItem == null;

            sendBshMenuItem = addMenuItemIfPermitted(sendSubMenu, "Send BSH Scripts", "BSH Script");
            sendBshDenied = sendBshMenuItem == null;

            sendTableSchemaMenuItem = addMenuItemIfPermitted(sendSubMenu, "Table Schema", "Table Schema");
            sendTableSchemaDenied = sendTableSchemaMenuItem == null;

            sendConfigurationMenuItem = addMenuItemIfPermitted(sendSubMenu, "Configuration", "Configuration");
            sendConfigurationDenied = sendConfigurationMenuItem == null;

            sendCaCertificateMenuItem = addMenuItemIfPermitted(sendSubMenu, "Send CA Certificate", "CA Certificate");
            sendCaCertificateDenied = sendCaCertificateMenuItem == null;

            sendMenu.setEnabled(false);

            MenuBar registerMenuBar = new MenuBar();
            registerMenuBar.getStyle().set("margin-top", "2px");
            registrationMenu = registerMenuBar.addItem("Registration");
            registrationMenu.add(ButtonFactory.getDropdownIcon());
            SubMenu registerSubMenu = registrationMenu.getSubMenu();
            allowRegistrationMenuItem = addMenuItemIfPermitted(registerSubMenu, "Allow/Reject Registration", "Allow");
            allowRegistrationDenied = allowRegistrationMenuItem == null;

            rejectRegistrationMenuItem = addMenuItemIfPermitted(registerSubMenu, "Allow/Reject Registration", "Reject");
            reopenRegistrationMenuItem = addMenuItemIfPermitted(registerSubMenu, "Reopen Registration", "Reopen");
            reopenRegistrationDenied = reopenRegistrationMenuItem == null;

            unregisterMenuItem = addMenuItemIfPermitted(registerSubMenu, "Unregister Node", "Unregister");
            unregisterDenied = unregisterMenuItem == null;

            // Toggling the item runs a full onRefresh so the request list is fetched again with
            // the new checked state.
            showRejectedMenuItem = registerSubMenu.addItem("Show Rejected", event -> {
                onRefreshClick(event);
            });
            // A checkable item keeps an on/off state that onRefresh reads.
            showRejectedMenuItem.setCheckable(true);

            MenuBar testMenuBar = new MenuBar();
            testMenuBar.getStyle().set("margin-top", "2px");
            testMenu = testMenuBar.addItem("Test");
            testMenu.add(ButtonFactory.getDropdownIcon());
            SubMenu testSubMenu = testMenu.getSubMenu();
            testConnectionMenuItem = addMenuItemIfPermitted(testSubMenu, "Test Connection", "Connection");
            testConnectionDenied = testConnectionMenuItem == null;

            testDatabaseMenuItem = addMenuItemIfPermitted(testSubMenu, "Test Database", "Database");
            testDatabaseDenied = testDatabaseMenuItem == null;
            testMenu.setEnabled(false);
            // The Control bar is shown when the start, uninstall or unlock item exists;
            // pause/resume or toggle-priority items on their own do not add it.
            if (!startDenied || !uninstallDenied || !unlockDenied) {
                toolBar.add(controlMenuBar);
            }
            if (!allowRegistrationDenied || !reopenRegistrationDenied || !unregisterDenied) {
                toolBar.add(registerMenuBar);
            }
            if (!sendSqlDenied || !sendBshDenied || !sendTableSchemaDenied || !sendConfigurationDenied || !sendCaCertificateDenied) {
                toolBar.add(sendMenuBar);
            }
            if (!testConnectionDenied || !testDatabaseDenied) {
                toolBar.add(testMenuBar);
            }
            // Created only once. In both branches it starts disabled; with write privilege the
            // click listener is attached and selectionChange enables the button when the selection
            // allows sending.
            if (terminalButton == null) {
                terminalButton = new Button(controller.getMessage("Terminal"));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Terminal")) {
                terminalButton.setEnabled(false);
                terminalButton.addClickListener(event -> {
                    openRemoteTerminal(event);
                });
            } else {
                terminalButton.setEnabled(false);
                terminalButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Terminal")) {
                toolBar.add(terminalButton);
            }
            // An expanding empty span pushes the filter field and column toggler to the right
            // edge.
            toolBar.addAndExpand(new Span());
            TextField filterField = new TextField();
            filterField.setPlaceholder("Filter nodes");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // Lazy mode sends the value only after typing pauses for 200 ms, and each change
            // triggers a full onRefresh.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(event -> {
                onFilterChanged(event);
            });
            toolBar.add(filterField);
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            toolBar.add(columnVisibilityToggler);
            content.add(toolBar);
            treeGrid = new TreeGrid<>();
            // This listener reacts only to double clicks; onItemDoubleClick checks the click
            // count.
            treeGrid.addItemClickListener((ItemClickEvent<Object> event) -> {
                onItemDoubleClick(event);
            });
            // rowClassName sets a part name on each row so styles can mark error rows and the
            // local node.
            treeGrid.setPartNameGenerator(this::rowClassName);
            treeGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            treeGrid.setSizeFull();
            this.columnValueProviders = new HashMap<>();
            // For ranges the label shows the child ids covered: first a and last m give "[a-m]", a
            // one-child range with a gives "[a]", and an unbounded placeholder shows "<empty>".
            ValueProvider<Object, ?> nodeIdValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getNodeId();
                } else if (item instanceof ChildRange) {
                    ChildRange group = (ChildRange) item;
                    if (group.isUnbounded()) {
                        return "<empty>";
                    } else {
                        String firstChildId = group.getFirstChildId();
                        String lastChildId = group.getLastChildId();
                        if (!firstChildId.equals(lastChildId)) {
                            return "[" + firstChildId  + "-"+ lastChildId + "]";
                        } else {
                            return "[" + firstChildId + "]";
                        }
                    }
                }
                return "?";
            };
            // Column keys are localized messages, so getColumnByKey must be called with the same
            // message; the CSV header also uses these keys.
            columnValueProviders.put(treeGrid.addHierarchyColumn(nodeIdValueProvider).setHeader(controller.getMessage("Node Id")).setKey(controller.getMessage("Node Id")), nodeIdValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Node Id")), controller.getMessage("Node Id"));
            // Registration requests have no node yet but still show their external id and group
            // id.
            ValueProvider<Object, ?> externalIdValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getExternalId();
                } else if (item instanceof RegistrationRequest) {
                    return ((RegistrationRequest) item).getExternalId();
                }
                return null;
            };
            columnValueProviders.put(treeGrid.addColumn(externalIdValueProvider).setHeader(controller.getMessage("External Id")).setKey(controller.getMessage("External Id")), externalIdValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("External Id")), controller.getMessage("External Id"));
            ValueProvider<Object, ?> nodeGroupIdValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getNodeGroupId();
                } else if (item instanceof RegistrationRequest) {
                    return ((RegistrationRequest) item).getNodeGroupId();
                }
                return null;
            };
            columnValueProviders.put(treeGrid.addColumn(nodeGroupIdValueProvider).setHeader(controller.getMessage("Group Id")).setKey(controller.getMessage("Group Id")), nodeGroupIdValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Group Id")), controller.getMessage("Group Id"));
            ValueProvider<Object, ?> statusValueProvider = this::statusTextValue;
            // The Status column renders a component, so sorting uses statusText, while the map
            // keeps statusTextValue as its text.
            columnValueProviders.put(treeGrid.addComponentColumn(this::createStatusLayout).setComparator(this::statusText).setHeader(controller.getMessage("Status")).setKey(controller.getMessage("Status")), statusValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Status")), controller.getMessage("Status"));
            ValueProvider<Object, ?> heartbeatTimeValueProvider = this::lastHeartbeatFormatted;
            // Heartbeat sorting uses lastHeartbeatValue, not the displayed text, so rows order by
            // the key rather than alphabetically.
            columnValueProviders.put(treeGrid.addColumn(heartbeatTimeValueProvider).setComparator(this::lastHeartbeatValue).setHeader(controller.getMessage("Last Heartbeat")).setKey(controller.getMessage("Last Heartbeat")), heartbeatTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Last Heartbeat")), controller.getMessage("Last Heartbeat"));
            ValueProvider<Object, ?> syncUrlValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getSyncUrl();
                }
                return null;
            };
            // The Sync URL column renders a copy icon plus text, so it sorts on the raw URL string
            // through its own comparator.
            columnValueProviders.put(treeGrid.addComponentColumn(this::createCopyUrlLayout).setComparator(item -> {
                if (item instanceof Node) {
                    return ((Node) item).getSyncUrl();
                }
                return null;
            }).setHeader(controller.getMessage("Sync URL")).setKey(controller.getMessage("Sync URL")), syncUrlValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Sync URL")), controller.getMessage("Sync URL"));
            ValueProvider<Object, ?> symmetricVersionValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getSymmetricVersion();
                }
                return null;
            };
            columnValueProviders.put(treeGrid.addColumn(symmetricVersionValueProvider).setHeader(controller.getMessage("Version")).setKey(controller.getMessage("Version")), symmetricVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Version")), controller.getMessage("Version"));
            ValueProvider<Object, ?> schemaVersionValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getSchemaVersion();
                }
                return null;
            };
            // Hidden on load; the column toggler lets the user show it.
            Grid.Column<Object> schemaVersionColumn = treeGrid.addColumn(schemaVersionValueProvider).setHeader(controller.getMessage("Schema Version")).setKey(controller.getMessage("Schema Version"));
            schemaVersionColumn.setVisible(false);
            columnValueProviders.put(schemaVersionColumn, schemaVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Schema Version")), controller.getMessage("Schema Version"));
            // An asterisk marks load-only and extract-only nodes, for example a type plus "*",
            // matching the note added near the top of the panel.
            ValueProvider<Object, ?> databaseValueProvider = item -> {
                if (item instanceof Node) {
                    String databaseType = ((Node) item).getDatabaseType();
                    String deploymentSubType = ((Node) item).getDeploymentSubType();
                    if (deploymentSubType !=  null && (deploymentSubType.equals("load-only") || deploymentSubType.equals("extract-only"))) {
                        databaseType = databaseType + "*";
                    }
                    return databaseType;
                }
                return null;
            };
            columnValueProviders.put(treeGrid.addColumn(databaseValueProvider).setHeader(controller.getMessage("Database")).setKey(controller.getMessage("Database")), databaseValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Database")), controller.getMessage("Database"));
            ValueProvider<Object, ?> deploymentTypeValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getDeploymentType();
                }
                return null;
            };
            Grid.Column<Object> deploymentTypeColumn = treeGrid.addColumn(deploymentTypeValueProvider).setHeader(controller.getMessage("Deployment Type")).setKey(controller.getMessage("Deployment Type"));
            deploymentTypeColumn.setVisible(false);
            columnValueProviders.put(deploymentTypeColumn, deploymentTypeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Deployment Type")), controller.getMessage("Deployment Type"));
            ValueProvider<Object, ?> priorityValueProvider = this::priorityValue;
            Grid.Column<Object> priorityColumn = treeGrid.addColumn(priorityValueProvider).setHeader(message("Priority")).setKey(message("Priority"));
            priorityColumn.setVisible(false);
            columnValueProviders.put(priorityColumn, priorityValueProvider);
            columnVisibilityToggler.addColumn(priorityColumn, message("Priority"));
            // Each date column pairs a formatted text provider for display with a Date comparator,
            // so rows sort by time rather than by the formatted string.
            ValueProvider<Object, ?> registrationNotBeforeValueProvider = this::registrationNotBeforeFormatted;
            Grid.Column<Object> registrationNotBeforeColumn = treeGrid.addColumn(registrationNotBeforeValueProvider).setComparator(this::registrationNotBeforeValue).setHeader(controller.getMessage("Registration Not Before")).setKey(controller.getMessage("Registration Not Before"));
            registrationNotBeforeColumn.setVisible(false);
            columnValueProviders.put(registrationNotBeforeColumn, registrationNotBeforeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Not Before")), controller.getMessage("Registration Not Before"));
            ValueProvider<Object, ?> registrationNotAfterValueProvider = this::registrationNotAfterFormatted;
            Grid.Column<Object> registrationNotAfterColumn = treeGrid.addColumn(registrationNotAfterValueProvider).setComparator(this::registrationNotAfterValue).setHeader(controller.getMessage("Registration Not After")).setKey(controller.getMessage("Registration Not After"));
            registrationNotAfterColumn.setVisible(false);
            columnValueProviders.put(registrationNotAfterColumn, registrationNotAfterValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Not After")), controller.getMessage("Registration Not After"));
            ValueProvider<Object, ?> registrationTimeValueProvider = this::registrationTimeFormatted;
            Grid.Column<Object> registrationTimeColumn = treeGrid.addColumn(registrationTimeValueProvider).setComparator(this::registrationTimeValue).setHeader(controller.getMessage("Registration Time")).setKey(controller.getMessage("Registration Time"));
            registrationTimeColumn.setVisible(false);
            columnValueProviders.put(registrationTimeColumn, registrationTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Time")), controller.getMessage("Registration Time"));
            ValueProvider<Object, ?> loadTimeValueProvider = this::initialLoadFormatted;
            Grid.Column<Object> loadTimeColumn = treeGrid.addColumn(loadTimeValueProvider).setComparator(this::initialLoadValue).setHeader(controller.getMessage("Load Time")).setKey(controller.getMessage("Load Time"));
            loadTimeColumn.setVisible(false);
            columnValueProviders.put(loadTimeColumn, loadTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Load Time")), controller.getMessage("Load Time"));
            ValueProvider<Object, ?> reverseLoadTimeValueProvider = this::revInitialLoadFormatted;
            Grid.Column<Object> reverseLoadTimeColumn = treeGrid.addColumn(reverseLoadTimeValueProvider).setComparator(this::revInitialLoadValue).setHeader(controller.getMessage("Reverse Load Time")).setKey(controller.getMessage("Reverse Load Time"));
            reverseLoadTimeColumn.setVisible(false);
            columnValueProviders.put(reverseLoadTimeColumn, reverseLoadTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Reverse Load Time")), controller.getMessage("Reverse Load Time"));
            ValueProvider<Object, ?> configVersionValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getConfigVersion();
                }
                return null;
            };
            Grid.Column<Object> configVersionColumn = treeGrid.addColumn(configVersionValueProvider).setHeader(controller.getMessage("Config Version")).setKey(controller.getMessage("Config Version"));
            configVersionColumn.setVisible(false);
            columnValueProviders.put(configVersionColumn, configVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Config Version")), controller.getMessage("Config Version"));
            // Hidden count columns; for non-node rows they return null and show empty cells.
            ValueProvider<Object, ?> batchInErrorCountValueProvider =item -> {
                if (item instanceof Node) {
                    return ((Node) item).getBatchInErrorCount();

                }
                return null;
            };
            Grid.Column<Object> batchInErrorCountColumn = treeGrid.addColumn(batchInErrorCountValueProvider).setHeader(controller.getMessage("Batch In Error Count")).setKey(controller.getMessage("Batch In Error Count"));
            batchInErrorCountColumn.setVisible(false);
            columnValueProviders.put(batchInErrorCountColumn, batchInErrorCountValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Batch In Error Count")), controller.getMessage("Batch In Error Count"));
            ValueProvider<Object, ?> batchToSendCountValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getBatchToSendCount();
                }
                return null;
            };
            Grid.Column<Object> batchToSendCountColumn = treeGrid.addColumn(batchToSendCountValueProvider).setHeader(controller.getMessage("Batch to Send Count")).setKey(controller.getMessage("Batch to Send Count"));
            batchToSendCountColumn.setVisible(false);
            columnValueProviders.put(batchToSendCountColumn, batchToSendCountValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Batch to Send Count")), controller.getMessage("Batch to Send Count"));
            // Runs after all columns exist, so every column, hidden ones included, becomes
            // resizable and sortable.
            for (Grid.Column<Object> column : treeGrid.getColumns()) {
                column.setResizable(true).setSortable(true);
            }
            // The panel itself handles selection events in selectionChange.
            treeGrid.addSelectionListener(this);
            // This is the grid's second item click listener. Each click runs both onItemDoubleClick
            // and this handler.
            treeGrid.addItemClickListener((ItemClickEvent<Object> event) -> {
                onItemClick(event);
            });
            // Both sets are created here, before the first onRefresh can fire expand events that
            // add to them.
            codeExpandedItems = new LinkedHashSet<>();
            clientExpandedItems = new LinkedHashSet<>();
            // Expand and collapse events drive the loading of children into treeData on demand.
            treeGrid.addExpandListener(event -> {
                onExpand(event);
            });
            treeGrid.addCollapseListener(event -> {
                onCollapse(event);
            });
            content.addAndExpand(treeGrid);
            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            // Select All goes through selectAllOnClick, which uses the loaded flag so
            // selectionChange runs once.
            selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(event -> {
                selectAllOnClick(event);
            });
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(event -> {
                deselectAllOnClick(event);
            });
            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");
            // Shows "Rows Returned" with the counts set by onRefresh and refreshGrid.
            statusLabel = new Span();
            statusLabel.setSizeUndefined();
            hlayout.add(statusLabel);
        }
    }

    /**
     * Hides an item only when the user lacks both read and write; a read-only user still gets the
     * item, and selectionChange keeps it disabled. All items share this panel as listener and are
     * told apart by text.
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

    /**
     * Minutes without a heartbeat before a node counts as offline; the default constant applies
     * when the parameter is unset.
     */
    protected int getOfflineMinutes() {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        return parameterService.getInt("console.report.as.offline.minutes", ConsoleProperties.MINUTES_PER_DAY);
    }

    @Override
    public String getTitleKey() {
        return "Manage Nodes";
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, a node with 3 failed
     * logins and a limit of 3 is "Locked Out" even if it also has batch errors; with a limit of 0
     * lockout is never reported.
     */
    protected String getNodeStatus(Node node, NodeSecurity security, Node identity, Set<String> nodesInError, Set<String> nodesPaused) {
        int maxFailedAttempts = controller.getSymmetricEngine().getParameterService().
                getInt("node.password.failed.attempts");

        if (maxFailedAttempts > 0 &&
            security != null &&
            security.getFailedLogins() >= maxFailedAttempts) {

            return lockedOutStatus;
        } else if (node.equals(identity) && StringUtils.isBlank(node.getNodeId())) {
            // Only the placeholder identity built by getIdentityNode has a blank node id, so this
            // covers an engine that has not registered yet.
            return STATUS_UNREGISTERED;
        } else if (security == null && !controller.getSymmetricEngine().getNodeService().isRegistrationServer()) {
            // A missing security row is reported only when this engine is not the registration
            // server.
            return missingNodeSecurityStatus;
        } else if (nodesInError.contains(node.getNodeId())) {
            return "Batch Error";
        } else if (security != null && !security.hasRegistered()) {
            // Not yet registered: before the not-before time gives "Scheduled", after the
            // not-after time gives "Closed". For example, a not-before of tomorrow yields
            // "Scheduled" even if registration is enabled.
            if (security.getRegistrationNotBefore() != null && new Date().before(security.getRegistrationNotBefore())) {
                return scheduledStatus;
            } else if(security.getRegistrationNotAfter() != null && new Date().after(security.getRegistrationNotAfter())) {
                return "Closed";
            } else if (security.isRegistrationEnabled() && security.getRegistrationTime() != null) {
                // Pending registration becomes "Registration Error" when an error request with the
                // same group id and external id was kept by onRefresh.
                if (registrationRequests.stream().anyMatch(r -> r.getNodeGroupId().equals(node.getNodeGroupId()) &&
                    r.getExternalId().equals(node.getExternalId()))){
                    return "Registration Error";
                }
                return "Registration Pending";
            }

            // Reached when registration is not enabled or has no registration time, and the time
            // window is open.
            return openStatus;
        } else {
            // Registered nodes: disabled sync, offline and paused are checked in that order before
            // any local engine state.
            if (!node.isSyncEnabled()) {
                return STATUS_NOT_ENABLED;
            } else if (offlineNodeIds.contains(node.getNodeId())) {
                return offlineStatus;
            } else if (nodesPaused.contains(node.getNodeId())) {
                return "Paused";
            } else {
                // Only nodes hosted by a local engine can show "Starting" or "Stopped"; remote
                // nodes fall through to "Registered".
                Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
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

    /**
     * When the engine has no identity, a placeholder node is built from parameters with a blank
     * id; each call builds a new placeholder.
     */
    protected Node getIdentityNode() {
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        if (identity == null) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            identity = new Node("", parameterService.getNodeGroupId());
            identity.setSyncUrl(parameterService.getSyncUrl());
            identity.setExternalId(parameterService.getExternalId());
        }
        return identity;
    }

    /**
     * Full reload: reads all node state from the current engine, rebuilds treeData, counts rows,
     * expands when there are few roots, and restores the previous grid selection.
     */
    @Override
    public void onRefresh(Object... params) {
        // With no current engine the panel is left as it was.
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

            // All state read by getNodeStatus is loaded before the tree is built, because
            // shouldShowNode and the column providers compute statuses from these fields.
            nodeSecurityById = nodeService.findAllNodeSecurity(false);
            lastHeartbeats = controller.getSymmetricEngine().getNodeService().findLastHeartbeats();
            priorityNodeIds = controller.getSymmetricEngine().getConcurrentConnectionManager().getWhiteList();
            
            offlineNodeIds = nodeService.findOfflineNodeIds(minutesBeforeNodeIsOffline); 

            // New sets are assigned rather than cleared in place, so error ids from the previous
            // refresh do not carry over.
            nodesInError = new HashSet<>();
            nodesInError.addAll(controller.getSymmetricEngine().getOutgoingBatchService().getNodesInError());
            nodesInError.addAll(controller.getSymmetricEngine().getIncomingBatchService().getNodesInError());
            
            nodesPaused = controller.getProConsoleService().getPausedNodes();
            
            // Each node is compared with every other node to find the ones it created, so the cost
            // grows with the square of the node count; with 200 nodes that is 40000 comparisons.
            allNodes = nodeService.findAllNodes();
            final List<Node> allRootNodes = new ArrayList<>();
            childNodesByNode = new HashMap<>();
            for (Node parent : allNodes) {
                List<Node> children = new ArrayList<>();
                for (Node node : allNodes) {
                    if (!parent.getNodeId().equals(node.getNodeId()) && parent.getNodeId().equals(node.getCreatedAtNodeId())) {
                        children.add(node);
                    }
                }

                Collections.sort(children);
                childNodesByNode.put(parent, children);

                // A node is a root when it records no creating node or records itself.
                String grandparentId = parent.getCreatedAtNodeId();
                if (grandparentId == null || grandparentId.equals(parent.getNodeId())) {
                    allRootNodes.add(parent);
                }
            }
            
            /*
             * If no root was found, add every node whose creating node
             * is not among the known nodes.
             */
            if (allRootNodes.isEmpty()) {
                // Reached only when no node has a null or self creator, so getCreatedAtNodeId is
                // non-null here; nodes whose creator is absent from the list become roots.
                for (Node node : allNodes) {
                    if (!allNodes.stream().filter(parent -> node.getCreatedAtNodeId()
                            .equals(parent.getNodeId())).findFirst().isPresent()) {
                        allRootNodes.add(node);
                    }
                }
            }

            // Emptied before filtering, because shouldShowNode adds to it for each node that stays
            // visible.
            selectedNodes = new HashSet<>();
            List<Node> filteredRootNodes = new ArrayList<>();
            for (Node node : allRootNodes) {
                if (shouldShowNode(node)) {
                    filteredRootNodes.add(node);
                }
            }
            Collections.sort(filteredRootNodes);

            // The Show Rejected state decides the second argument of the request lookup.
            List<RegistrationRequest> requests = 
                    controller.getSymmetricEngine().getRegistrationService().getRegistrationRequests(true,showRejectedMenuItem.isChecked());
            // treeData and previousSelection are cleared before refilling; the grid's own
            // selection is captured below before the provider is replaced.
            treeData.clear();
            previousSelection.clear();
            registrationRequests.clear();
            Collection<Node> nodesWithOpenRegistration = nodeService.findNodesWithOpenRegistration();
            // A request whose node already has open registration is not shown as a row; it is kept
            // only when it has error status, so the node can show "Registration Error".
            for(RegistrationRequest request : requests) {
                if (nodesWithOpenRegistration.stream().anyMatch(n -> n.getNodeGroupId().equals(request.getNodeGroupId()) &&
                        n.getExternalId().equals(request.getExternalId()))){
                    if (RegistrationRequest.RegistrationStatus.ER.equals(request.getStatus())) {
                        registrationRequests.add(request);
                    }
                } else if (!treeData.contains(request)) {
                    // TreeData rejects an item that is already present, so a request is added only
                    // once.
                    treeData.addItem(null, request);
                }
            }
            // Roots with children get an unbounded ChildRange placeholder child so the grid shows
            // an expand toggle; onExpand replaces it with real rows.
            for (Node node : filteredRootNodes) {                
                treeData.addItem(null, node);
                if (!childNodesByNode.get(node).isEmpty()) {
                    treeData.addItem(node, new ChildRange(node.getNodeId()));
                }
            }
            
            // Selection is copied before setDataProvider, since the grid clears its selection when
            // the provider changes.
            List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
            int itemCount = selectedItems.size();
            treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
            // Right after rebuilding, treeData holds only roots, requests and placeholders, so
            // this count equals the number of visible root nodes.
            rowCount = 0;
            List<Object> items = getVisibleItems();
            for(Object item : items) {
                if (item instanceof Node) {
                    rowCount++;
                }
            }
            
            statusLabel.setText(controller.getMessage("Rows Returned") + ": " + rowCount + " of " +
                    selectedNodes.size() + " nodes");
            // When the root count is within the display limit every loaded item is expanded; each
            // expansion fires onExpand, which loads that node's children as a code expansion.
            if (rowCount <= controller.getSymmetricEngine().getParameterService().
                    getInt("node.screen.max.children.to.display")) {
                treeGrid.expand(items);
            }
            treeGrid.expand(controller.getSymmetricEngine().getNodeService().findIdentity());

            // Select All is enabled only while the row count is at most 1000.
            selectAllLink.setEnabled(rowCount <= 1000);

            // The loaded flag mutes selectionChange for every reselect but the last: with 3 saved
            // items, the first two selects are ignored and the third recomputes the menus once.
            if (itemCount > 0) {
                loaded=true;
                for(int i = 0; i < itemCount; i++) {
                    if (i==(itemCount-1)) {
                        loaded = false;
                    }
                    treeGrid.select(selectedItems.get(i));
                }
            }
        }        
    }
    
    /**
     * Builds a quoted CSV of every node in allNodes, including nodes hidden by the filter and
     * columns hidden in the grid; registration requests are not exported.
     */
    private byte[] exportToCsv() {
        StringBuilder cellData = new StringBuilder();

        // The header writes a column only when another follows, so the last grid column is left
        // out and "Created At Node Id" ends the header instead.
        Iterator<Grid.Column<Object>> columnIterator = treeGrid.getColumns().iterator();
        while(columnIterator.hasNext()) {
            Grid.Column<Object> column = columnIterator.next();
            String value = "\"" + column.getKey().replace("\"", "\"\"") + "\"";
            if (columnIterator.hasNext()) {
                cellData.append(value + ",");
            }
        }
        cellData.append("\"Created At Node Id\"" + "\n");

        // Rows follow the same column order and the same skip of the last column, then end with
        // the node's creating node id, empty quotes when it is null.
        Iterator<Node> rowIterator = allNodes.iterator();
        while(rowIterator.hasNext()) {
            Node node = rowIterator.next();
            columnIterator = treeGrid.getColumns().iterator();
            while(columnIterator.hasNext()) {
                Grid.Column<Object> column = columnIterator.next();
                // Values come from columnValueProviders, so a component column such as Status
                // exports plain text; a null value becomes an empty unquoted cell.
                Object obj = columnValueProviders.get(column).apply(node);
                String value = "";
                if (obj != null) {
                    // Embedded quotes are doubled, so a value a"b is written as "a""b".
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
        // getBytes without arguments encodes with the platform default charset.
        return cellData.toString().getBytes();
    }
    
    /**
     * Light refresh: re-reads only the paused nodes, swaps in a new provider over the same
     * treeData, reapplies expansions and restores the selection; other state stays as onRefresh
     * left it.
     */
    protected void refreshGrid() {
        List<Object> selectedItems = treeGrid.getSelectedItems().stream().collect(Collectors.toList());
        int itemCount = selectedItems.size();
        nodesPaused = controller.getProConsoleService().getPausedNodes();
        
        // Expansion sets are reapplied after the provider swap, code expansions first, then the
        // user's.
        treeGrid.setDataProvider(new TreeDataProvider<>(treeData));
        treeGrid.expand(codeExpandedItems);
        treeGrid.expand(clientExpandedItems);
        
        statusLabel.setText(controller.getMessage("Rows Returned") + ": " + rowCount + " of " + 
                selectedNodes.size() + " nodes");

        selectAllLink.setEnabled(rowCount <= 1000);

        // Column widths are recalculated since rows may have been added or removed by expand or
        // collapse.
        treeGrid.recalculateColumnWidths();

        // Same reselect pattern as onRefresh: only the last select reaches selectionChange.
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
     * With a blank filter a node is always shown, and it and all its descendants join
     * selectedNodes. Otherwise it is shown when its status, external id, node id or group id
     * passes the filter, or when any descendant does.
     */
    protected boolean shouldShowNode(Node node) {
        if (StringUtils.isBlank(filterText)) {
            selectedNodes.add(node);
            selectedNodes.addAll(getDescendants(node));
            return true;
        } else {
            boolean meetsCriteria = false;

            // The status is computed from the fields onRefresh just loaded, so a filter such as
            // "Offline" matches nodes by status text.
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
                // Iterates a copy because non-matching children are removed from the real list in
                // childNodesByNode; later expansion then shows only the matching branch.
                Set<Node> children = new HashSet<>(childNodesByNode.get(node));
                boolean childMeetsCriteria = false;

                if (!children.isEmpty()) {
                    for(Node child : children) {
                        // A matching child makes its parent visible too, and the parent joins
                        // selectedNodes.
                        if (!node.getNodeId().equals(child.getNodeId()) && shouldShowNode(child)) {
                            selectedNodes.add(node);
                            childMeetsCriteria = true;
                        } else {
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

    /**
     * Walks treeData from its roots, so it returns every loaded item whether or not its parent row
     * is expanded in the grid.
     */
    public List<Object> getVisibleItems() {
        List<Object> itemList = new ArrayList<Object>();
        collectVisibleItems(null, itemList);
        return itemList;
    }

    /**
     * Delegates with depth 1 and a limit of 25, which also stops the walk on a cycle in the
     * creator links.
     */
    public Set<Node> getDescendants(Node parent) {
        // limited to 25 levels deep
        return collectDescendants(parent, 1, 25);
    }

    public Set<Node> collectDescendants(Node parent, int depth, int limit) {
        Set<Node> children = new HashSet<Node>();
        // Every node from the last refresh has an entry in childNodesByNode, so the lookup returns
        // a list for any node in allNodes.
        for (Node child : childNodesByNode.get(parent)) {
            if (!parent.equals(child)) {
                children.add(child);
                // A child at depth 25 is still added, but its own children are not visited.
                if (depth < limit) {
                    children.addAll(collectDescendants(child, depth + 1, limit));
                }
            }
        }
        return children;
    }

    /**
     * Pre-order walk: an item is added before its children, matching the on-screen order.
     */
    private void collectVisibleItems(Object item, List<Object> list) {
        if (item!=null) {
            list.add(item);
        }
        for (Object child: treeData.getChildren(item)) {
            collectVisibleItems(child, list);
        }
    }

    /**
     * Returns selected Node rows plus the nodes covered by each selected, collapsed range;
     * registration requests and expanded ranges add nothing here.
     */
    public Set<Node> getSelectedNodes() {
        Set<Node> selectedNodes = new HashSet<Node>();
        for(Object item : treeGrid.getSelectedItems()) {
            if (item instanceof Node) {
                selectedNodes.add((Node) item);
            } else if (item instanceof ChildRange && !treeGrid.isExpanded(item)) {
                ChildRange selectedGroup = (ChildRange) item;
                List<Node> children = childNodesByNode.get((treeData.getParent(item)));
                
                // A bounded range maps to an index span of the parent's child list; a range with
                // first index 0 and last index 49 adds the first 50 children.
                int firstIndex = selectedGroup.getFirstIndex();
                for(int i =  firstIndex; i <= selectedGroup.getLastIndex(); i++) {
                    selectedNodes.add(children.get(i));
                }
            }
        }

        return selectedNodes;
    }

    /**
     * Only RegistrationRequest rows are returned; nodes and ranges in the selection are ignored.
     */
    public Set<RegistrationRequest> getSelectedRegistrationRequests() {
        Set<RegistrationRequest> selectedNodes = new HashSet<RegistrationRequest>();
        for(Object item : treeGrid.getSelectedItems()) {
            if (item instanceof RegistrationRequest) {
                selectedNodes.add((RegistrationRequest) item);
            }
        }

        return selectedNodes;
    }


	/**
	 * The panel keeps no unsaved state, so leaving it is always allowed.
	 */
	@Override
	public boolean onExit(Runnable exitClosure) {		
		return true;
	}

    @Override
    public void selectionChange(SelectionEvent<Grid<Object>, Object> event) {
        // show/hide the registration, control, refresh, & test panels based on the selected nodes
        if (!loaded) {
            // Runs only when loaded is false, so batched programmatic selects reach this once; it
            // recomputes every menu item's enabled state and tooltip from the current selection.
            ISymmetricEngine engine = controller.getSymmetricEngine();
            
            Node identity = getIdentityNode();
            
            // A working copy of the selection, which the range handling below may grow or shrink
            // without changing the grid.
            Set<Object> items = new HashSet<>(treeGrid.getSelectedItems());
            
            if (autoRefresh) {
                // see if the selected children belong to an expanded parent
                for (Object item : getVisibleItems()) {
                    // A range that was selected before, is now deselected and is expanded has its
                    // loaded children deselected too.
                    if (item instanceof ChildRange && previousSelection.contains(item) && !items.contains(item)) {
                        if (treeGrid.isExpanded(item)) {
                            List<Node> children = childNodesByNode.get((Node) treeData.getParent(item));
                            if (children != null) {
                                // The flag keeps each deselect from re-entering this handler.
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
                // if auto refresh is on, then we want to update the Set of previousSelection to incorporate the children who have
                // become automatically selected
                Set<Object> itemsToAdd = new HashSet<>();
                // A selected range selects its loaded children when it is expanded, and its
                // children join the working set either way.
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
                            itemsToAdd.addAll(children);
                        }
                    }
                }
                items.addAll(itemsToAdd);
                // The enlarged set becomes the reference for the next event, so a later
                // deselection of the range can be detected.
                previousSelection = items;
            }
            
            // Most flags start permissive and each selected item can only clear them; a few are
            // set back to true by later rules.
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
            // Certificate sending starts from whether the security service can export a
            // certificate at all.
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
                    
                    // Reopen is ruled out when the selection includes the node that created this
                    // identity.
                    if (identity != null && Strings.CS.equals(identity.getCreatedAtNodeId(), node.getNodeId())) {
                        canRegisterReopen = false;
                    }

                    boolean isMe = node.equals(identity);

                    INodeService nodeService = engine.getNodeService();

                    // A node counts as linked when its group is the source or target of any
                    // configured link.
                    boolean isNodeMissingGroupLink = true;
                    for (NodeGroupLink link : nodeGroupLinks) {
                        if (link.getSourceNodeGroupId().equals(node.getNodeGroupId())
                                || link.getTargetNodeGroupId().equals(node.getNodeGroupId())) {
                            isNodeMissingGroupLink = false;
                        }
                    }

                    // Load Data needs every selected node to be sync-enabled and to have a
                    // security row.
                    canLoadData &= node.isSyncEnabled() && nodeSecurityById.get(node.getNodeId()) != null;
                    
                    // The local engine lookup is skipped once start, stop, register and uninstall
                    // are all ruled out.
                    if (canControlStart || canControlStop || canRegister || canControlUninstall) {
                        // get the tier node's engine if it's local
                        ISymmetricEngine nodeEngine = getEngineForNode(node);
                        // All these controls need a local engine for every selected node; start
                        // needs every such engine stopped and stop needs every one started.
                        canControlUninstall &= (nodeEngine != null);
                        canControlPauseResume &= nodeEngine != null;
                        canControlStart &= nodeEngine != null && !nodeEngine.isStarted();
                        canControlStop &= nodeEngine != null && nodeEngine.isStarted();
                        // console can't register if it thinks the node is a registration server
                        if (nodeEngine != null && nodeEngine.getNodeService().isRegistrationServer()) {
                            // Registration is ruled out when a selected node's local engine is the
                            // registration server.
                            canRegister = false;
                        }
                        canTestDatabase &= (nodeEngine != null);
                    } 
                    
                    // Unlock stays possible only while every selected node is "Locked Out".
                    String status = getNodeStatus(node, nodeSecurityById.get(node.getNodeId()), identity, nodesInError, nodesPaused);
                    if (!status.equals("Locked Out")) {
                        canControlUnlock = false;
                    }
                    
                    // Allow and Reject apply only to registration requests, so any selected node
                    // turns them off.
                    canRegisterAllow = false;
                    canRegisterReject = false;
                    
                    if (isMe) {
                        // can't send to yourself
                        canSend = false;
                        // can't toggle your own priority
                        canControlTogglePriority = false;
                    }
                    
                    // Nodes without an id or without a group link cannot be pinged, sent to or
                    // reopened, but unregistering and registering are switched back on for them.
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
                        // Once certificate sending is ruled out it is never checked again, so one
                        // node outside the tiers disables it for the whole selection.
                        canSendCert = isWithinTiers(identity, node);
                    }

                    // Marks a selection that includes this engine's own node when this engine is
                    // the registration server; later this only suppresses registration tooltips.
                    if (node.getNodeId().equals(nodeService.findIdentityNodeId()) && nodeService.isRegistrationServer()) {
                        includesRegistrationNode = true;
                    }
                  
                } else if (item instanceof RegistrationRequest) {
                    // Selected requests disable Load Data, control, ping, send, reopen and
                    // unregister.
                    canLoadData = false;
                    canRegisterAllow = false;
                    
                    String requestNodeGroupId = ((RegistrationRequest)item).getNodeGroupId();
                    // With automatic group link creation on, any request can be allowed; otherwise
                    // a link between the identity's group and the request's group, in either
                    // direction, is required.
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
                    
                    // A request already rejected cannot be rejected again.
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
            
            // With nothing selected, ping, registration, send and control are all off, whatever
            // the loop left.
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
            // From here the selection-based flags are narrowed by write privileges, so a read-only
            // user sees the items but cannot use them.
            String role = user.getRole();

            canLoadData &= controller.getConsoleUser().hasPrivilegeWrite("Load Data");
            
            if (!user.hasPrivilegeWrite("Start/Stop Node")) {
                canControlStop = false;
                canControlStart = false;
            }
            // Pause/resume is gated on the write privilege, like every other action.
            if (!user.hasPrivilegeWrite("Pause/Resume Node")) {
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
            
            // The database test also needs the control menu to be usable.
            if (!canControl || !user.hasPrivilegeWrite("Test Database")) {
                canTestDatabase = false;
            }
            if (!user.hasPrivilegeWrite("Uninstall Node")) {
                canControlUninstall = false;
            }
            if (!user.hasPrivilegeWrite("Toggle Node's Priority")) {
                canControlTogglePriority = false;
            }
            // The tooltip is added only when the role lacks the privilege; a disabled button
            // caused by the selection gets no tooltip.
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
            
            
            // Each item is touched only when it exists, as recorded by its Denied flag.
            if (!startDenied) {
                startMenuItem.setEnabled(canControlStart);
                stopMenuItem.setEnabled(canControlStop);
            }
            
            if (!pauseResumeDenied) {
                pauseResumeMenuItem.setEnabled(canControlPauseResume);
            }
            
            if (!unlockDenied) {
                unlockMenuItem.setEnabled(canControlUnlock);
            }
            
            if (!uninstallDenied) {
                uninstallMenuItem.setEnabled(canControlUninstall);
            }
            
            if (!togglePriorityDenied) {
                togglePriorityMenuItem.setEnabled(canControlTogglePriority);
            }
            
            if (!allowRegistrationDenied) {
                allowRegistrationMenuItem.setEnabled(canRegister && canRegisterAllow);
                rejectRegistrationMenuItem.setEnabled(canRegister && canRegisterReject);
            }
            
            if (!reopenRegistrationDenied) {
                reopenRegistrationMenuItem.setEnabled(canRegister && canRegisterReopen);
            }
            
            if (!unregisterDenied) {
                unregisterMenuItem.setEnabled(canRegister && canRegisterUnregister);
            }
            
            if (!testConnectionDenied) {
                testConnectionMenuItem.setEnabled(canPing && user.hasPrivilegeWrite("Test Connection"));
            }
            
            if (!testDatabaseDenied) {
                testDatabaseMenuItem.setEnabled(canTestDatabase);
            }
            
            // Send submenu items depend only on privileges; whether the selection allows sending
            // is applied through the parent Send menu below.
            if (!sendSqlDenied) {
                sendSqlMenuItem.setEnabled(user.hasPrivilegeWrite("Send SQL Scripts"));
            }
            
            if (!sendBshDenied) {
                sendBshMenuItem.setEnabled(user.hasPrivilegeWrite("Send BSH Scripts"));
            }
            
            if (!sendTableSchemaDenied) {
                sendTableSchemaMenuItem.setEnabled(user.hasPrivilegeWrite("Table Schema"));
            }
            
            if (!sendConfigurationDenied) {
                sendConfigurationMenuItem.setEnabled(user.hasPrivilegeWrite("Configuration"));
            }
            
            if (!sendCaCertificateDenied) {
                sendCaCertificateMenuItem.setEnabled(canSendCert && user.hasPrivilegeWrite("Send CA Certificate"));   
            }

            // "Send ..." is enabled when any specific send item is enabled.
            sendMenuItem.setEnabled((!sendSqlDenied && sendSqlMenuItem.isEnabled())
                    || (!sendBshDenied && sendBshMenuItem.isEnabled())
                    || (!sendTableSchemaDenied && sendTableSchemaMenuItem.isEnabled())
                    || (!sendConfigurationDenied && sendConfigurationMenuItem.isEnabled())
                    || (!sendCaCertificateDenied && sendCaCertificateMenuItem.isEnabled()));
            
            // All tooltips are cleared first, so a tooltip from an earlier selection does not
            // linger; the blocks below add back the ones that still apply.
            if (!startDenied) {
                startMenuItem.getElement().removeAttribute("title");
                stopMenuItem.getElement().removeAttribute("title");
            }
            
            if (!pauseResumeDenied) {
                pauseResumeMenuItem.getElement().removeAttribute("title");
            }
            
            if (!uninstallDenied) {
                uninstallMenuItem.getElement().removeAttribute("title");
            }
            
            if (!unlockDenied) {
                unlockMenuItem.getElement().removeAttribute("title");
            }
            
            controlMenuItem.getElement().removeAttribute("title");

            if (!allowRegistrationDenied) {
                allowRegistrationMenuItem.getElement().removeAttribute("title");
                rejectRegistrationMenuItem.getElement().removeAttribute("title");
            }

            if (!reopenRegistrationDenied) {
                reopenRegistrationMenuItem.getElement().removeAttribute("title");
            }
            
            if (!unregisterDenied) {
                unregisterMenuItem.getElement().removeAttribute("title");
            }
            
            if (!sendSqlDenied) {
                sendSqlMenuItem.getElement().removeAttribute("title");
            }           
                
            if (!sendBshDenied) {
                sendBshMenuItem.getElement().removeAttribute("title");
            }
                
            if (!sendTableSchemaDenied) {
                sendTableSchemaMenuItem.getElement().removeAttribute("title");
            }
                
            if (!sendConfigurationDenied) {
                sendConfigurationMenuItem.getElement().removeAttribute("title");
            }
                
            if (!sendCaCertificateDenied) {
                sendCaCertificateMenuItem.getElement().removeAttribute("title");
            }

            sendMenu.getElement().removeAttribute("title");
            testMenu.getElement().removeAttribute("title");

            if (!testConnectionDenied) {
                testConnectionMenuItem.getElement().removeAttribute("title");
            }
            
            if (!testDatabaseDenied) {
                testDatabaseMenuItem.getElement().removeAttribute("title");
            }
            
            terminalButton.getElement().removeAttribute("title");

            // The Control menu opens only when control is possible and at least one of start,
            // stop, uninstall, unlock or toggle priority is enabled.
            if (canControl
                    && (canControlStart || canControlStop
                            || (!uninstallDenied && uninstallMenuItem.isEnabled())
                            || canControlUnlock || canControlTogglePriority)) {      

                controlMenuItem.setEnabled(true);

                if (!startDenied && !user.hasPrivilegeWrite("Start/Stop Node")) {
                    startMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    stopMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                // Any disabled Uninstall item gets the privilege tooltip here, including one
                // disabled because a node had no local engine.
                if (!uninstallDenied && !uninstallMenuItem.isEnabled()) {
                    uninstallMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                // Unlock gets a status hint when the role may unlock, or the privilege text when
                // it may not.
                if (!canControlUnlock) {
                    if (!unlockDenied && user.hasPrivilegeWrite("Unlock Node")) {
                        unlockMenuItem.getElement().setAttribute("title", 
                                controller.getMessage("The selected nodes must all have a status of \"Locked Out\""));
                    } else if (!unlockDenied) {
                        unlockMenuItem.getElement().setAttribute("title", 
                                String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    }
                }
            } else {
                // A tooltip is added only when the selection allowed control, meaning privileges
                // are what disabled the menu.
                controlMenuItem.setEnabled(false);
                if (canControl) {
                    controlMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // Privilege tooltips on registration items are added only for a selection that does
            // not include this registration server's own node.
            if (canRegister && !includesRegistrationNode
                    && (canRegisterAllow || canRegisterReject || canRegisterReopen || canRegisterUnregister)) {

                if (!allowRegistrationDenied && !user.hasPrivilegeWrite("Allow/Reject Registration")) { 
                    allowRegistrationMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                    rejectRegistrationMenuItem.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }

                if (!reopenRegistrationDenied && !user.hasPrivilegeWrite("Reopen Registration")) { 
                    reopenRegistrationMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!unregisterDenied && !user.hasPrivilegeWrite("Unregister Node")) { 
                    unregisterMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // The Send menu opens when the selection allows sending and at least one send item is
            // enabled.
            if (canSend && (sendMenuItem.isEnabled()
                    || (!sendSqlDenied && sendSqlMenuItem.isEnabled())
                    || (!sendBshDenied && sendBshMenuItem.isEnabled())
                    || (!sendTableSchemaDenied && sendTableSchemaMenuItem.isEnabled())
                    || (!sendConfigurationDenied && sendConfigurationMenuItem.isEnabled())
                    || (!sendCaCertificateDenied && sendCaCertificateMenuItem.isEnabled()))) {

                sendMenu.setEnabled(true);
                
                if (!sendMenuItem.isEnabled()) {
                    sendMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }

                if (!sendSqlDenied && !sendSqlMenuItem.isEnabled()) {
                    sendSqlMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!sendBshDenied && !sendBshMenuItem.isEnabled()) {
                    sendBshMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!sendTableSchemaDenied && !sendTableSchemaMenuItem.isEnabled()) {
                    sendTableSchemaMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!sendConfigurationDenied && !sendConfigurationMenuItem.isEnabled()) {
                    sendConfigurationMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
                
                if (!sendCaCertificateDenied && !sendCaCertificateMenuItem.isEnabled() && canSendCert) {
                    sendCaCertificateMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                sendMenu.setEnabled(false); 
                if (canSend) {
                    sendMenu.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }

            // The Test menu is enabled whenever at least one test item exists; the individual
            // items carry the selection and privilege checks.
            if (testConnectionDenied && testDatabaseDenied) {
                testMenu.setEnabled(false);
                if (!user.hasPrivilegeWrite("Test Connection")
                        && !user.hasPrivilegeWrite("Test Database")) {
                    testMenu.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            } else {
                testMenu.setEnabled(true);
                if (!testConnectionDenied && !user.hasPrivilegeWrite("Test Connection")) {
                    testConnectionMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                } else if (!testDatabaseDenied && !user.hasPrivilegeWrite("Test Database")) {
                    testDatabaseMenuItem.getElement().setAttribute("title", 
                            String.format("Your role '%s' does not have the privileges needed for this action.", role));
                }
            }
            
            // The terminal needs the same conditions as sending plus the Terminal write privilege.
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
     * Returns the local engine whose cached identity equals the node, or null for nodes hosted
     * elsewhere; callers that start, stop or uninstall rely on selectionChange having required a
     * local engine for every selected node.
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
    
    /**
     * Certificates go only to nodes at version 3.12.2 or newer that are one or two tiers away,
     * counted with a parent lookup over treeData.
     */
    protected boolean isWithinTiers(Node currentNode, Node node) {
        if (Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.2")) {
            return false;
        }

        int tiersAway = CaCertificateSender.countTiersAway(currentNode, node, (child) -> {
            return treeData.getParent(child);
        });
        return (tiersAway == 1 || tiersAway == 2);
    }

    /**
     * Dispatches on the clicked item's text, so any label changed in init or
     * addMenuItemIfPermitted must be changed here too.
     */
    public void handleMenuClick(ClickEvent<MenuItem> event) {
        MenuItem source = event.getSource();
        String action = source.getText();
        if (action.equals("Start")) {
            Node node = getIdentityNode();
            String user = controller.getConsoleUser().getUserId();
            StringBuilder targetNodeIds = new StringBuilder();
            for (Node n : getSelectedNodes()) {
                // Each selected node has a local engine here, since Start is enabled only in that
                // case.
                getEngineForNode(n).start();
                if (targetNodeIds.length() > 0) {
                    targetNodeIds.append(",");
                }
                targetNodeIds.append(n.getNodeId());
            }
            // One console event lists every target id joined by commas, such as "n1,n2".
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user, "Start Node", node.getNodeId(), node.getNodeId(), null, targetNodeIds.toString()));
            // A light refresh is enough; the engine state changes are read again by getNodeStatus
            // as rows render.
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
            
            String message = null;
            Set<Node> nodes = getSelectedNodes();
            // Cleared first so a server's children from an earlier uninstall are not reused.
            items = null;
            for (Node node : nodes) {
                // A registration-server node switches to a stronger warning and stores its
                // children for confirmUninstallNodes.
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

            // The uninstall runs only from the dialog's confirm handler; cancel does nothing.
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    this::confirmUninstallNodes,
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelUninstallNode).open();
            
        } else if (action.equals("Unlock")) {
            String message = null;

            // The question wording depends on whether exactly one node is selected.
            if (getSelectedNodes().size() == 1) {
                message = controller.getMessage("Are you sure you want to unlock this node?");
            } else {
                message = controller.getMessage("Are you sure you want to unlock these nodes?");
            }

            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    this::resetFailedLogins,
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelResetLogins)
                    .open();

        } else if (action.equals("Toggle Priority")) {

            // Priority is toggled per node against the whitelist loaded at the last refresh.
            IConcurrentConnectionManager mgr = controller.getSymmetricEngine().getConcurrentConnectionManager();

            StringBuilder addedToGroup = new StringBuilder();
            StringBuilder removedFromGroup = new StringBuilder();

            Set<Node> nodes = getSelectedNodes();
            for (Node node : nodes) {
                String targetNodeId = node.getNodeId();
                // Membership in priorityNodeIds decides the direction. ArrayUtils.contains returns
                // false for a null array, so with no array loaded every selected node is added to
                // the whitelist.
                if (ArrayUtils.contains(priorityNodeIds, targetNodeId)) {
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
            if (addedToGroup.length() > 0) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Prioritize Node", identityNode.getNodeId(),
                        identityNode.getNodeId(), null, addedToGroup.toString()));
            }
            if (removedFromGroup.length() > 0) {
                controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Deprioritize Node",
                        identityNode.getNodeId(), identityNode.getNodeId(), null, removedFromGroup.toString()));
            }
            // A full refresh reloads the whitelist, so the Priority column and the next toggle see
            // the change.
            onRefresh();

        } else if (action.equals("Send ...")) {

            // The wizard starts with the current selection as its preselected nodes.
            new SendDialog(getSelectedNodes()).open();

        } else if (action.equals("SQL Script")) {

            showSqlScriptWindow(getSelectedNodes());

        } else if (action.equals("BSH Script")) {

            showBshScriptWindow(getSelectedNodes());

        } else if (action.equals("Table Schema")) {

            showTableSchemaWindow(getSelectedNodes());

        } else if (action.equals("Allow")) {

            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage("About to ALLOW the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    this::allowSelectedRegistrations,
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelAllowRegistration)
                    .open();

        } else if (action.equals("Reject")) {

            Set<RegistrationRequest> requests = getSelectedRegistrationRequests();
            String message = controller.getMessage("About to REJECT the registration request for %s selected nodes.\n  Are you sure?",
                    requests.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    this::rejectSelectedRegistrations,
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelRejectRegistration)
                    .open();

        } else if (action.equals("Reopen")) {
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage("About to reopen registration for %s selected nodes.  Are you sure?",
                    nodes.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    this::reopenSelectedRegistrations,
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelReopenRegistration)
                    .open();

        } else if (action.equals("Unregister")) {
            Set<Node> nodes = getSelectedNodes();
            String message = controller.getMessage("About to remove the registration for %s selected nodes.\nSelected nodes will have replication paused until registration is allowed.",
                    nodes.size());
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    message,
                    controller.getMessage("Ok"),
                    this::unregisterSelectedNodes,
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelUnregisterNode).open();
        } else if (action.equals("Configuration")) {
            // No follow-up command is passed, so nothing runs after sending besides the send
            // itself.
            this.sendConfiguration(getSelectedNodes(), null);
        } else if (action.equals("CA Certificate")) {
            this.sendCaCertificate(getSelectedNodes(), null);
        } else if (action.equals("Connection")) {
            // With several nodes selected, the first one the set yields is used, which may be any
            // of them.
            Node targetNode = getSelectedNodes().iterator().next();
            NodeConnectionDiagnosticDialog diagnostic = new NodeConnectionDiagnosticDialog(controller, null, targetNode.getNodeId());
            diagnostic.open();
        } else if (action.equals("Database")) {
            Node targetNode = getSelectedNodes().iterator().next();
            // A local engine exists here because the database test is enabled only when every
            // selected node has one.
            ISymmetricEngine targetEngine = getEngineForNode(targetNode);
            DatabasePerformanceTest diagnostic = new DatabasePerformanceTest(controller, targetEngine.getEngineName(), targetEngine.getDatabasePlatform());
            diagnostic.open();
        }
    }

    /**
     * Returns false and notifies the user when the license node limit is reached; a limit of 0 or
     * less means no limit.
     */
    private boolean canAddNode() {
        int maxNodesAllowed = controller.getLicenseService().getMaxNodes();
        
        int nodeCount = 0;

        int mobileClientLicenseMultiplier = controller.getLicenseService().getLicenseTier();
        // A license tier above 1 counts nodes through MainWindow.countLicensedNodes with that
        // multiplier; otherwise every node counts once.
        if (mobileClientLicenseMultiplier > 1) {
            nodeCount = MainWindow.countLicensedNodes(controller.getSymmetricEngine().getNodeService().findAllNodes(), mobileClientLicenseMultiplier);
        } else {
        
            nodeCount = nodeCount + controller.getSymmetricEngine().getNodeService().findAllNodes().size();
            
        }

        // With a limit of 10 and 10 nodes counted, adding is refused; with 9 it is allowed.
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
     * The optional command runs only after the user confirms and the script events are inserted.
     */
    private void sendConfiguration(Set<Node> targetNodes, Command refreshNodeList) {
        new ConfirmDialog(
                controller.getMessage("Confirm"),
                message("About to send configuration to %s nodes.  Are you sure?", targetNodes.size()),
                controller.getMessage("Ok"),
                    (ConfirmDialog.ConfirmEvent evt) -> sendConfigurationConfirmed(targetNodes, refreshNodeList, evt),
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelSendConfiguration).open();
    }

    /**
     * Queues a script event that asks each target to pull configuration, then writes one console
     * event listing the targets.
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
                // Nodes older than version 3.8.22 are skipped without notice and left out of the
                // logged target list.
                if (!Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.8.22")) {
                    dataService.insertScriptEvent(transaction, "config", targetNode, script, false, -1, user);
                    if (targetNodeIds.length() > 0) {
                        targetNodeIds.append(",");
                    }
                    targetNodeIds.append(targetNode.getNodeId());
                    // Each node's insert is committed on its own, so nodes processed before a
                    // failure keep their event; the rollback below covers only the uncommitted
                    // insert.
                    transaction.commit();
                }
            }

            // The event is logged under the "Send bsh" type with the script text appended.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "Send bsh", getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, "Target Nodes: " + targetNodeIds.toString()
                            + " BSH: " + script));

        } catch (Error ex) {
            // Errors and runtime exceptions roll back the open work and are rethrown; the
            // transaction is closed in every case.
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
     * Opens the SQL dialog only when all targets share one node group. Nodes from groups A and B
     * give two groups and a notification; an empty set gives zero groups and the same
     * notification.
     */
    private void showSqlScriptWindow(Set<Node> targetNodes) {
        Set<String> groupTargetNodeIsFrom = new HashSet<>();
        for (Node node : targetNodes) {
            groupTargetNodeIsFrom.add(node.getNodeGroupId());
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
        for (Node node : targetNodes) {
            groupTargetNodeIsFrom.add(node.getNodeGroupId());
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
        for (Node node : targetNodes) {
            groupTargetNodeIsFrom.add(node.getNodeGroupId());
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
                    (ConfirmDialog.ConfirmEvent evt) -> sendCaCertificateConfirmed(targetNodes, refreshNodeList, evt),
                    controller.getMessage("Cancel"),
                    NodesPanel::onCancelCaCertificate).open();
    }

    /**
     * Uninstalls the local engine whose identity matches the node, stopping the background
     * refresher first and refreshing the controller's node list afterwards.
     */
    private void uninstallNode(Node node) {

        try {
            SymmetricEngineHolder holder = controller.getSymmetricEngineHolder();
            Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
            for (ISymmetricEngine engine : engines) {
                Node foundNode = engine.getNodeService().getCachedIdentity();
                // A blank-id node matches an engine that has no identity yet, the same rule as
                // getEngineForNode.
                if ((foundNode == null && StringUtils.isBlank(node.getNodeId())) || (foundNode != null && foundNode.equals(node))) {
                    controller.getBackgroundRefresherService().shutdown();
                    holder.uninstallEngine(engine);
                    controller.refreshNodeList();
                    break;
                }
            }
        } catch (Exception ex) {
            // Failures are logged and shown to the user, not rethrown, so a batch uninstall moves
            // on to the next node.
            logger.error("", ex);
            CommonUiUtils.notify("Error", "Failed to uninstall.  Please check the log file for details.");
        }
    }

    /**
     * Pauses unpaused nodes and resumes paused ones, based on nodesPaused from the last refresh.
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

        // One event is written: resumes when any node was resumed, otherwise pauses; the lists are
        // logged in List.toString form such as "[n1, n2]".
        if (removedFromGroup.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Resume Node", identityNode.getNodeId(), identityNode.getNodeId(), null,
                    removedFromGroup.toString()));
        } else if (addedToGroup.size() > 0) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(ipUser, "Pause Node", identityNode.getNodeId(), identityNode.getNodeId(), null,
                    addedToGroup.toString()));
        }
        // refreshGrid re-reads paused nodes, so the Status column shows the new state.
        refreshGrid();
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_nodes";
    }

    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        handleMenuClick(event);
    }

    /**
     * Empty cancel handlers let the confirm dialogs close without doing anything.
     */
    private static void onCancelCaCertificate(ConfirmDialog.CancelEvent e) {
    }

    private void sendCaCertificateConfirmed(Set nodes, Command postCommand, ConfirmDialog.ConfirmEvent e) {
        try {
           // The tree's parent lookup is passed along, so tiers are counted from treeData.
           CaCertificateSender.sendCaCertificates(controller, nodes, treeData::getParent);
           // The follow-up command, used by SendDialog to close itself, runs only after a
           // successful send.
           if (postCommand!=null) postCommand.execute();
        } catch (Exception e1) {
            CommonUiUtils.notify("Failed to send CA certificate.  See log file for more details.");
            log.error(e1.getMessage(), e1);
        }
    }

    private static void onCancelSendConfiguration(ConfirmDialog.CancelEvent cancelEvent) {
    }

    private void sendConfigurationConfirmed(Set nodes, Command postCommand, ConfirmDialog.ConfirmEvent confirmEvent) {
        try {
            // Failures are reported and logged here; the follow-up command then does not run.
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
        // Each node is deleted with the master-to-master flag from the configuration service.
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
        // Deselecting before onRefresh stops the deleted nodes from being reselected when the
        // selection is restored.
        treeGrid.deselectAll();
        onRefresh();
    }

    private static void onCancelReopenRegistration(ConfirmDialog.CancelEvent cancelEvent) {
    }

    /**
     * Reopens registration for each selected node, logs one event with the comma-joined ids, then
     * reloads everything.
     */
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
            // Rejection is saved as a status change on the request, so the request remains and is
            // listed again only when Show Rejected is checked.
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
        // The license check comes first; over the limit, nothing is opened and no event is logged.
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
            // Selection is cleared and the panel reloaded before the event is written, so the
            // opened requests show as nodes right away.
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
     * Resets failed logins for every selected node, then runs a light refresh.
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

    /**
     * Logs one uninstall event, uninstalls the selected nodes and any stored server children, then
     * logs the user out.
     */
    private void confirmUninstallNodes(ConfirmDialog.ConfirmEvent confirmEvent) {
        Node identity = getIdentityNode();
        String userId = controller.getConsoleUser().getUserId();
        StringBuilder sb = new StringBuilder();
        // Children that are not nodes, such as the ChildRange placeholder of a collapsed node, are
        // skipped. The audit event is written once, before any uninstall runs.
        if (items != null) {
            for (Object removeNode : items) {
                if (!(removeNode instanceof Node)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(((Node) removeNode).getNodeId());
            }
        }
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(userId, "Uninstall Node", identity.getNodeId(), identity.getNodeId(),
                        null, sb.toString()));
        // Each selected node is uninstalled, then the stored children; without stored children, a
        // full refresh runs after each node.
        for (Node node : getSelectedNodes()) {
            uninstallNode(node);
            if (items != null) {
                for (Object removeNode : items) {
                    if (removeNode instanceof Node) {
                        uninstallNode((Node) removeNode);
                    }
                }
            } else {
                onRefresh();
            }
        }
        // Logout always follows, even if some uninstalls failed and were only reported.
        controller.logout();
    }

    /**
     * Deselects every item; the grid fires one selection event, which clears the menus.
     */
    private void deselectAllOnClick(ClickEvent<Button> buttonClickEvent) {
        treeGrid.deselectAll();
    }

    /**
     * Selects every item in treeData, including requests and ranges, with the loaded pattern so
     * selectionChange runs once at the last select.
     */
    private void selectAllOnClick(ClickEvent<Button> buttonClickEvent) {
        List<Object> visibleItems = getVisibleItems();
        int size = visibleItems.size();
        if (size > 0) {
            loaded = true;
            for (int i = 0; i < size; i++) {
                if (i == size - 1)
                    loaded = false;
                treeGrid.select(visibleItems.get(i));
            }
        }
    }

    /**
     * Handles only the first collapsed item. Its children are dropped from treeData and replaced
     * by one placeholder, so the expand toggle remains and expanding again reloads them.
     */
    private void onCollapse(CollapseEvent<Object, TreeGrid<Object>> collapseEvent) {
        Iterator<Object> items = collapseEvent.getItems().iterator();
        if (items.hasNext()) {
            Object item = items.next();
            // Removed from both sets so refreshGrid does not reopen it.
            codeExpandedItems.remove(item);
            clientExpandedItems.remove(item);
            List<Object> children = new ArrayList<>(treeData.getChildren(item));
            int size = children.size();
            // Range children are not counted rows, so rowCount is reduced only when the children
            // are nodes.
            if (!(children.get(0) instanceof ChildRange)) {
                rowCount -= size;
            }
            // The loaded flag mutes every deselect but the last, so the menus are recomputed once.
            loaded = true;
            for (int i = 0; i < size; i++) {
                Object child = children.get(i);
                // Expanded descendants are collapsed first, which also clears them from the
                // expansion sets through this handler.
                if (codeExpandedItems.contains(child) || clientExpandedItems.contains(child)) {
                    treeGrid.collapse(child);
                }
                if (i == size - 1) {
                    loaded = false;
                }
                treeGrid.deselect(child);
                // TreeData.removeItem also removes the child's own descendants.
                treeData.removeItem(child);
            }
            // A node gets a fresh unbounded placeholder; a range gets a placeholder that records
            // its parent id and first index.
            if (item instanceof Node) {
                treeData.addItem(item, new ChildRange(((Node) item).getNodeId()));
            } else if (item instanceof ChildRange) {
                ChildRange range = (ChildRange) item;
                treeData.addItem(item, new ChildRange(range.getParentId(), range.getFirstIndex()));
            }
            // The light refresh rebuilds the provider, reapplies expansions and restores the
            // selection.
            refreshGrid();
        }
    }

    /**
     * Handles only the first expanded item, records whether the user or code expanded it, and
     * replaces its placeholder child with real rows.
     */
    private void onExpand(ExpandEvent<Object, TreeGrid<Object>> expandEvent) {
        Iterator<Object> items = expandEvent.getItems().iterator();
        if (items.hasNext()) {
            Object item = items.next();
            int maxChildrenToDisplay = controller.getSymmetricEngine().getParameterService().getInt("node.screen.max.children.to.display");
            if (expandEvent.isFromClient()) {
                clientExpandedItems.add(item);
            } else {
                codeExpandedItems.add(item);
            }
            if (item instanceof Node) {
                List<Node> childNodes = childNodesByNode.get(item);
                // The first child tells whether children are already loaded: only an unbounded
                // placeholder triggers loading.
                Object child = treeData.getChildren(item).get(0);
                if (!childNodes.isEmpty() && child instanceof ChildRange && ((ChildRange) child).isUnbounded()) {
                    Node node = (Node) item;
                    String nodeId = node.getNodeId();
                    treeData.removeItem(child);
                    // With a limit of 50 and 120 children, three ranges are made, covering indexes
                    // 0-49, 50-99 and 100-119, each with a placeholder child; a limit of 0 or less
                    // disables splitting.
                    if (maxChildrenToDisplay > 0 && childNodes.size() > maxChildrenToDisplay) {
                        for (int i = 0; i < childNodes.size(); i += maxChildrenToDisplay) {
                            // The end index is capped at the last child, so the final range may be
                            // shorter than the limit.
                            int end = Math.min((i + maxChildrenToDisplay) - 1, childNodes.size() - 1);
                            ChildRange childRange = new ChildRange(nodeId, i, end,
                                    childNodes.get(i).getNodeId(), childNodes.get(end).getNodeId());
                            treeData.addItem(node, childRange);
                            treeData.addItem(childRange, new ChildRange(nodeId, i));
                            // Once ranges exist, selectionChange starts passing selection between
                            // ranges and their children.
                            autoRefresh = true;
                        }
                    } else {
                        for (Node childNode : childNodes) {
                            // Only children this node created are added; each child that has
                            // children gets its own placeholder.
                            if (!node.equals(childNode) && node.getNodeId().equals(childNode.getCreatedAtNodeId())) {
                                treeData.addItem(node, childNode);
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
                // A range whose first child is a placeholder is loaded now; a range already
                // holding nodes is left alone.
                Object firstChild = treeData.getChildren(item).get(0);
                if (firstChild instanceof ChildRange) {
                    // When the range is selected, its new children are selected too, with the
                    // loaded flag held for the whole loop so no event reaches selectionChange
                    // until refreshGrid restores the selection.
                    boolean isSelected = treeGrid.getSelectedItems().contains(item);
                    if (isSelected) {
                        loaded = true;
                    }
                    ChildRange childRange = (ChildRange) item;
                    List<Node> childNodes = childNodesByNode.get((Node) treeData.getParent(item));
                    int firstIndex = childRange.getFirstIndex();
                    treeData.removeItem(firstChild);
                    // Children come from the parent's list by the range's indexes, for example
                    // indexes 50 to 99.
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

    /**
     * A click on a data cell replaces the selection with that one row; clicks the event reports
     * without a column leave the selection as it is.
     */
    private void onItemClick(ItemClickEvent<Object> clickEvent) {
        if (clickEvent.getItem() != null && clickEvent.getColumn() != null) {
            treeGrid.deselectAll();
            treeGrid.select(clickEvent.getItem());
        }
    }

    /**
     * Value methods return Dates for sorting and Formatted methods return display text; both give
     * null for non-nodes and for nodes without a security row.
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
            // The node id is looked up in priorityNodeIds. A null array contains nothing, so every
            // node reads "Normal".
            if (ArrayUtils.contains(priorityNodeIds, ((Node) item).getNodeId())) {
                return message("High");
            } else {
                return message("Normal");
            }
        }
        return null;
    }

    /**
     * The copy icon is added only when the node has a non-blank sync URL; other rows get an empty
     * layout.
     */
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

    /**
     * Copies through a temporary textarea and the browser copy command; the URL is passed as the
     * $0 parameter rather than pasted into the script text.
     */
    private static void copySyncUrlToClipboard(String syncUrl, ClickEvent<Icon> iconClickEvent) {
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
     * Returns null before the first refresh and for nodes with no recorded heartbeat, so those
     * rows sort together.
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

    /**
     * Sort key for the Status column; requests map to "Rejected", "Registration Error" or
     * "Requested", and range rows give null.
     */
    private String statusText(Object item) {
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

    /**
     * Builds the Status cell. Nodes show their status text, except "Registration Error", which,
     * like error requests, shows a red info icon that opens the request details.
     */
    private HorizontalLayout createStatusLayout(Object item) {
        HorizontalLayout layout = new HorizontalLayout();
        String status = "";
        if (item instanceof Node) {
            NodeSecurity nodeSecurity = nodeSecurityById.get(((Node) item).getNodeId());
            Node identity = getIdentityNode();
            status = getNodeStatus((Node) item, nodeSecurity, identity, nodesInError, nodesPaused);
            if (!"Registration Error".equals(status)) {
                layout.add(status);
            }
        }
        if ("Registration Error".equals(status) || item instanceof RegistrationRequest) {
            RegistrationRequest request;
            if ("Registration Error".equals(status)) {
                // getNodeStatus returns "Registration Error" only when a matching request is in
                // registrationRequests, so this lookup finds one.
                request = registrationRequests.stream().filter(r -> r.getNodeGroupId().equals(((Node) item).getNodeGroupId()) &&
                                r.getExternalId().equals(((Node) item).getExternalId()))
                        .findAny().get();
            } else {
                request = (RegistrationRequest) item;
            }
            // Only error requests get the icon; other requests show "Rejected" or "Requested" as
            // plain text.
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

    /**
     * The text kept in columnValueProviders for the Status column, used by CSV export.
     */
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

    /**
     * Marks error, offline and locked-out nodes, and makes the local node strong; other rows and
     * non-node items get no part name.
     */
    private String rowClassName(Object item) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine != null && item instanceof Node) {
            String nodeId = ((Node) item).getNodeId();
            NodeSecurity nodeSecurity = nodeSecurityById.get(((Node) item).getNodeId());
            Node identity = getIdentityNode();
            String status = getNodeStatus((Node) item, nodeSecurity, identity, nodesInError, nodesPaused);
            // Checked before the local-node test, so a local node in error is marked rather than
            // strong.
            if (status != null && (status.equals("Batch Error") || status.equals("Registration Error")
                    || status.equals("Offline") || status.equals("Locked Out"))) {
                return "v-grid-row-marked";
            } else if (StringUtils.isBlank(nodeId) || nodeId.equals(engine.getNodeService().findIdentityNodeId())) {
                return "v-grid-row-strong";
            }
        }
        return null;
    }

    /**
     * Only a double click opens a dialog: host details for a node, request details for a request.
     */
    private void onItemDoubleClick(ItemClickEvent<Object> clickEvent) {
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
     * Stores the text and runs a full refresh, so shouldShowNode re-filters from the node list.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> textFieldStringComponentValueChangeEvent) {
        filterText = textFieldStringComponentValueChangeEvent.getValue();
        onRefresh();
    }

    /**
     * Opens the terminal for the first node the selection set yields.
     */
    private void openRemoteTerminal(ClickEvent<Button> buttonClickEvent) {
        Node targetNode = getSelectedNodes().iterator().next();
        RemoteNodeTerminalDialog terminalDlg = new RemoteNodeTerminalDialog(
                controller, null, targetNode.getNodeId());
        terminalDlg.open();
    }

    private void refreshOnClick(ClickEvent<Button> buttonClickEvent) {
        onRefresh();
    }

    /**
     * The CSV is rebuilt on each download, so it reflects the state at the time of the click.
     */
    private DownloadResponse exportCsvDownload(DownloadEvent event) throws IOException {
        byte[] csvBytes = exportToCsv();
        return new DownloadResponse(new ByteArrayInputStream(csvBytes, 0, csvBytes.length), "node-export.csv", null,
                csvBytes.length);
    }


    /**
     * The identity node is dropped from the targets, so the wizard loads only other nodes.
     */
    private void openLoadDataWizard(ClickEvent e) {
        Node identityNode = getIdentityNode();
        List<Node> targetNodes = new ArrayList<>();
        for (Node targetNode : getSelectedNodes()) {
            if (!targetNode.equals(identityNode)) {
                targetNodes.add(targetNode);
            }
        }
        LoadDataWizard wizard = new LoadDataWizard(controller, null,
                identityNode.getNodeId(), targetNodes, false);
        controller.setLoadDataWizard(wizard);
        wizard.open();
    }

    /**
     * The license check runs before the wizard opens; the wizard gets this panel through its
     * settings object.
     */
    private void openConnectDatabaseWizard(ClickEvent<Button> buttonClickEvent) {
        if (canAddNode()) {
            WizardSettings context = new WizardSettings();
            context.setNodeScreen(this);
            ConnectDatabaseWizard wizard = new ConnectDatabaseWizard(controller, context, false, false);
            wizard.open();
        }
    }

    /**
     * Only logs the export event; the download itself is served by the anchor's handler.
     */
    private void onExportNodesClick(ClickEvent event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Export Nodes",
                nodeId, nodeId, null, null));
    }

    private void onRefreshClick(ClickEvent event) {
        onRefresh();
    }

    /**
     * Tree row that stands for some of a node's children. With only a parent id it is an unbounded
     * placeholder, with a first index it is a placeholder under a range, and with both indexes and
     * child ids it is a bounded range.
     */
    class ChildRange {
        private String parentId;
        private int firstIndex;
        private int lastIndex;
        private String firstChildId;
        private String lastChildId;

        /**
         * Both indexes are -1, marking the placeholder that onExpand replaces with real rows or
         * ranges.
         */
        public ChildRange(String parentId) {
            this.parentId = parentId;
            this.lastIndex = -1;
            this.firstIndex = -1;
        }

        /**
         * Placeholder under a range; lastIndex stays -1, so isUnbounded reports true for it too.
         */
        public ChildRange(String parentId, int firstIndex) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            this.lastIndex = -1;
        }

        /**
         * A bounded range covering childNodesByNode indexes firstIndex through lastIndex, with the
         * ids that label the row.
         */
        public ChildRange(String parentId, int firstIndex, int lastIndex,
                String firstChildId, String lastChildId) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.firstChildId = firstChildId;
            this.lastChildId = lastChildId;
        }

        public String getParentId() {
            return parentId;
        }

        public int getFirstIndex() {
            return this.firstIndex;
        }

        public int getLastIndex() {
            return this.lastIndex;
        }

        public String getFirstChildId() {
            return firstChildId;
        }

        public String getLastChildId() {
            return lastChildId;
        }

        /**
         * True for both placeholder forms, since only lastIndex is checked.
         */
        public boolean isUnbounded() {
            return this.lastIndex == -1;
        }

        /**
         * Equality uses the owning panel, parent id and both indexes; child ids are left out. A
         * fresh ChildRange with the same parent id therefore equals an earlier one, so selection
         * and tree lookups still match after a refresh.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOwner().hashCode();
            result = prime * result + firstIndex;
            result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
            result = prime * result + lastIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ChildRange other = (ChildRange) obj;
            // Items from different panels never compare equal, even with the same parent and
            // indexes.
            if (!getOwner().equals(other.getOwner()))
                return false;
            if (firstIndex != other.firstIndex)
                return false;
            if (parentId == null) {
                if (other.parentId != null)
                    return false;
            } else if (!parentId.equals(other.parentId))
                return false;
            if (lastIndex != other.lastIndex)
                return false;
            return true;
        }

        private NodesPanel getOwner() {
            return NodesPanel.this;
        }

    }

    /**
     * Wizard for sending SQL, scripts, table schemas, configuration or a CA certificate to chosen
     * targets; goNext and goBack move between steps while keeping earlier choices.
     */
    class SendDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;

        private VerticalLayout leftLayout;
        private VerticalLayout currentPanel;
        // wizard step: 0 = type, 1 = target, 2 = node selection, 3 = content to send
        private int selectedIndex = 0;

        private RadioButtonGroup<String> typeGroup;
        private String selectedType;

        private RadioButtonGroup<String> targetGroup;
        private String selectedTarget;

        private Select<NodeGroup> groupSelect;

        private NodeSelectionGrid nodeSelector;

        private Button nextButton = new Button(controller.getMessage("Next"));

        private Button previousButton = new Button(controller.getMessage("Previous"));

        private Button finishButton = new Button(controller.getMessage("Finish"));

        private Button validateButton = new Button(controller.getMessage("Validate"));

        private Span headerSpan = ButtonFactory.createSubHeader(controller,
                controller.getMessage("Choose what to send:"));

        private Set<Node> preselectedNodes;

        /**
         * The nodes selected in the panel become the starting selection of the node step.
         */
        public SendDialog(Set<Node> preselectedNodes) {
            super(message("Send ..."));
            this.preselectedNodes = preselectedNodes;
            setWidth("1000px");
            setHeight("800px");
            setCloseOnOutsideClick(false);
            leftLayout = new VerticalLayout();
            leftLayout.setSizeFull();
            innerContent.add(headerSpan);
            previousButton.setEnabled(false);
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onNext(element);
            });
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onBack(element);
            });
            finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onFinish(element);
            });
            finishButton.setVisible(false);
            Button cancelButton = new Button(message("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                        onCancel(element);
                    });
            // The Validate button checks the script syntax when the current step is the script
            // editor.
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onCancelCurrentPanel(element);
            });
            validateButton.setVisible(false);
            innerContent.add(leftLayout);
            innerContent.expand(leftLayout);
            // Footer order: Validate, Cancel, Previous, Next, Finish; Finish and Validate start
            // hidden.
            buildButtonFooter(new Component[] { validateButton, cancelButton, previousButton,
                    nextButton, finishButton });
            showTypeStep();
        }

        /**
         * Advances from the current step. Choosing all nodes or a group skips the node step and
         * jumps straight to content; configuration and CA certificate finish from the node or
         * target step without a content step.
         */
        private void goNext() {
            if (selectedIndex == 0) {
                selectedType = typeGroup.getValue();
                showTargetStep();
                previousButton.setEnabled(true);
            } else if (selectedIndex == 1) {
                selectedTarget = targetGroup.getValue();
                // Example: SQL with "Select specific nodes" goes 0 to 1 to 2, then to 3 after the
                // panel is built; SQL with "All nodes" jumps from 1 to 3.
                if (targetGroup.getValue().equals(message("Select specific nodes"))) {
                    showNodeStep();
                    if (typeGroup.getValue().equals(message("Configuration")) || typeGroup.getValue().equals(message("CA Certificate"))) {
                        nextButton.setVisible(false);
                        finishButton.setVisible(true);
                    }
                } else {
                    if (prepareSendPanel()) {
                        validateButton
                                .setVisible(typeGroup.getValue().equals(message("BSH Script")));
                        nextButton.setVisible(false);
                        finishButton.setVisible(true);
                        // Set directly and returned early, because the usual increment would land
                        // on 2.
                        selectedIndex = 3;
                    }
                    return;
                }
            } else if (selectedIndex == 2) {
                // A failed check keeps the wizard on the node step; prepareSendPanel has already
                // told the user why.
                if (!prepareSendPanel()) {
                    return;
                }
                validateButton.setVisible(typeGroup.getValue().equals(message("BSH Script")));
                nextButton.setVisible(false);
                finishButton.setVisible(true);
            }
            selectedIndex++;
        }

        /**
         * Steps back, restoring Next and hiding Finish and Validate; from content it returns to
         * the node step or, for whole-group targets, to the target step at index 1.
         */
        private void goBack() {
            nextButton.setVisible(true);
            finishButton.setVisible(false);
            validateButton.setVisible(false);
            if (selectedIndex == 1) {
                selectedTarget = targetGroup.getValue();
                showTypeStep();
                previousButton.setEnabled(false);
            } else if (selectedIndex == 2) {
                showTargetStep();
            } else if (selectedIndex == 3) {
                if (targetGroup.getValue().equals(message("Select specific nodes"))) {
                    showNodeStep();
                } else {
                    showTargetStep();
                    selectedIndex = 1;
                    return;
                }
            }
            selectedIndex--;
        }

        /**
         * Configuration and certificate sends use the chosen type; other types hand off to the
         * content panel built by prepareSendPanel.
         */
        private void finish() {
            if (typeGroup.getValue().equals(message("Configuration"))) {
                sendConfiguration(getSelectedNodes(), (Command & Serializable) this::onDismiss);
            } else if (typeGroup.getValue().equals(message("CA Certificate"))) {
                Set<Node> selectedNodes = getSelectedNodes();
                Node identity = getIdentityNode();
                for (Node node : selectedNodes) {
                    // One node outside the allowed tiers or version stops the whole certificate
                    // send with a notification.
                    if (!isWithinTiers(identity, node)) {
                        notification("The CA certificate can only be sent to nodes that are running SymmetricDS 3.12.2 or newer and are no more than two tiers below the current node.");
                        return;
                    }
                }
                sendCaCertificate(selectedNodes, (Command & Serializable) this::onDismissAlt);
            } else if (currentPanel instanceof EnterSqlToSendLayout) {
                ((EnterSqlToSendLayout) currentPanel).confirmSend();
            } else if (currentPanel instanceof EnterBshToSendLayout) {
                ((EnterBshToSendLayout) currentPanel).confirmSend();
            } else if (currentPanel instanceof ChooseTablesToSyncSchemasLayout) {
                ((ChooseTablesToSyncSchemasLayout) currentPanel).confirmSyncSchemaEvents();
            }
        }

        private void cancel() {
            this.close();
        }

        /**
         * Despite the name, validates the script when the content panel is the script editor.
         */
        private void cancelCurrentPanel() {
            if (currentPanel instanceof EnterBshToSendLayout) {
                ((EnterBshToSendLayout) currentPanel).validateScript();
            }
        }

        /**
         * Offers only the types the role may write and reselects the earlier choice; the first
         * offered type is the default.
         */
        private void showTypeStep() {
            leftLayout.removeAll();
            headerSpan.setText(message("Choose what to send:"));
            typeGroup = new RadioButtonGroup<>();
            typeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            List<String> itemList = new ArrayList<>();
            ConsoleUser user = controller.getConsoleUser();
            if (user.hasPrivilegeWrite("Send SQL Scripts")) {
                itemList.add(message("SQL Script"));
            }
            if (user.hasPrivilegeWrite("Send BSH Scripts")) {
                itemList.add(message("BSH Script"));
            }
            if (user.hasPrivilegeWrite("Table Schema")) {
                itemList.add(message("Table Schema"));
            }
            if (user.hasPrivilegeWrite("Configuration")) {
                itemList.add(message("Configuration"));
            }
            if (user.hasPrivilegeWrite("Send CA Certificate")) {
                itemList.add(message("CA Certificate"));
            }
            typeGroup.setItems(itemList);
            if (selectedType != null) {
                typeGroup.setValue(selectedType);
            } else {
                typeGroup.setValue(itemList.get(0));
            }
            leftLayout.add(typeGroup);
        }

        /**
         * Defaults to "Select specific nodes"; the group picker is shown only for "All nodes in
         * group".
         */
        private void showTargetStep() {
            leftLayout.removeAll();
            headerSpan.setText(message("Choose target for send:"));
            targetGroup = new RadioButtonGroup<>();
            targetGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            targetGroup.setItems(message("All nodes"), message("All nodes in group"),
                    message("Select specific nodes"));
            if (selectedTarget != null) {
                targetGroup.setValue(selectedTarget);
            } else {
                targetGroup.setValue(message("Select specific nodes"));
            }
            // The listener is attached after the initial value is set, so restoring the earlier
            // choice does not call onTargetChanged.
            targetGroup.addValueChangeListener(
                    (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) element -> {
                        onTargetChanged(element);
                    });
            groupSelect = new Select<>();
            groupSelect.setLabel(message("Node Group"));
            List<NodeGroup> nodeGroupList = controller.getSymmetricEngine()
                    .getConfigurationService().getNodeGroups();
            nodeGroupList.sort(Comparator.comparing(NodeGroup::toString, String.CASE_INSENSITIVE_ORDER));
            groupSelect.setItems(nodeGroupList);
            // Groups are sorted case-insensitively by their text and the first is preselected.
            groupSelect.setValue(nodeGroupList.get(0));
            groupSelect.setVisible(targetGroup.getValue().equals(message("All nodes in group")));
            leftLayout.add(targetGroup, groupSelect);
        }

        /**
         * The node grid is rebuilt each time the step is shown, starting again from the panel's
         * preselected nodes.
         */
        private void showNodeStep() {
            leftLayout.removeAll();
            headerSpan.setText(message("Choose target nodes:"));
            nodeSelector = new NodeSelectionGrid(controller, preselectedNodes.stream().collect(Collectors.toList()),
                    message("Target Nodes"), false);
            leftLayout.add(nodeSelector);
        }

        /**
         * Checks targets and builds the content panel for SQL, script or table schema; returns
         * false, after notifying the user, when it cannot continue.
         */
        private boolean prepareSendPanel() {
            Set<Node> nodes = getSelectedNodes();
            // The identity node is removed from the targets, so selecting only the current node
            // counts as empty.
            if (nodes.size() == 0) {
                notification("You must select at least one node (not including the current node).");
                return false;
            }
            String sourceNodeGroupId = getIdentityNode().getNodeGroupId();
            Set<String> targetNodeGroupIds = new HashSet<>();
            for (Node node : nodes) {
                targetNodeGroupIds.add(node.getNodeGroupId());
            }
            // Each target group needs a link from the identity's group, searched without creating
            // one.
            for (String targetNodeGroupId : targetNodeGroupIds) {
                NodeGroupLink nodeGroupLink = controller.getSymmetricEngine()
                        .getConfigurationService().getNodeGroupLinkFor(
                                sourceNodeGroupId, targetNodeGroupId, false);
                if (nodeGroupLink == null) {
                    notification("There is no group link configured to send data from '%s' to '%s'.",
                            sourceNodeGroupId, targetNodeGroupId);
                    return false;
                }
            }
            // SQL and script sends accept several groups; the table schema panel needs a single
            // group.
            if (typeGroup.getValue().equals(message("SQL Script"))) {
                headerSpan.setText(message("Enter SQL to send:"));
                currentPanel = new EnterSqlToSendLayout(nodes, null) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void onSent() {
                        SendDialog.this.close();
                    }
                };
            } else if (typeGroup.getValue().equals(message("BSH Script"))) {
                headerSpan.setText(message("Enter BSH script to send:"));
                currentPanel = new EnterBshToSendLayout(nodes, null) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void onSendComplete() {
                        SendDialog.this.close();
                    }
                };
            } else if (targetNodeGroupIds.size() != 1) {
                // Table schema needs one group because its layout looks up routers for a single
                // target group.
                notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
                return false;
            } else {
                headerSpan.setText(message("Select tables to sync schemas:"));
                currentPanel = new ChooseTablesToSyncSchemasLayout(nodes,
                        targetNodeGroupIds.iterator().next()) {

                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void onSyncConfirmed() {
                        SendDialog.this.close();
                    }
                };
            }
            // The content panel replaces the step contents and fills the free space.
            leftLayout.removeAll();
            leftLayout.add(currentPanel);
            leftLayout.expand(currentPanel);
            return true;
        }

        /**
         * Resolves the targets from the target choice; it replaces the panel's own
         * getSelectedNodes inside this dialog.
         */
        private Set<Node> getSelectedNodes() {
            Set<Node> nodes;
            if (targetGroup.getValue().equals(message("All nodes"))) {
                nodes = new HashSet<>(allNodes.stream().collect(Collectors.toSet()));
            } else if (targetGroup.getValue().equals(message("All nodes in group"))) {
                nodes = new HashSet<>(allNodes.stream()
                        .filter(node -> node.getNodeGroupId()
                                .equals(groupSelect.getValue().getNodeGroupId()))
                        .collect(Collectors.toSet()));
            } else {
                nodes = new HashSet<>(nodeSelector.getSelectedItems());
            }
            // The identity node is always removed, so the current node never receives its own
            // send.
            nodes.remove(getIdentityNode());
            return nodes;
        }

        /**
         * For configuration or certificate sends, choosing all nodes or a group shows Finish at
         * once; choosing specific nodes restores Next.
         */
        private void onTargetChanged(
                AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> element) {
            if (!element.getValue().equals(message("Select specific nodes")) &&
                    (typeGroup.getValue().equals(message("Configuration")) || typeGroup.getValue().equals(message("CA Certificate")))) {
                nextButton.setVisible(false);
                finishButton.setVisible(true);
            } else {
                nextButton.setVisible(true);
                finishButton.setVisible(false);
            }
            groupSelect.setVisible(
                    element.getValue().equals(message("All nodes in group")));
        }

        /**
         * Used as the after-send command for configuration; onDismissAlt plays the same role for
         * the certificate.
         */
        private void onDismiss() {
            close();
        }

        private void onDismissAlt() {
            close();
        }

        private void onCancelCurrentPanel(ClickEvent event) {
            cancelCurrentPanel();
        }

        private void onCancel(ClickEvent event) {
            cancel();
        }

        private void onFinish(ClickEvent event) {
            finish();
        }

        private void onBack(ClickEvent event) {
            goBack();
        }

        private void onNext(ClickEvent event) {
            goNext();
        }

    }

    /**
     * Modal SQL sender opened from the Send submenu; it closes itself once the events are queued.
     */
    class EnterSqlToSendDialog extends com.vaadin.flow.component.dialog.Dialog {

        private static final long serialVersionUID = 1L;

        public EnterSqlToSendDialog(Set<Node> nodes, String targetNodeGroupId) {

            this.setModal(true);
            // Escape is routed to the Cancel button instead of the dialog's own close on Escape.
            this.setCloseOnEsc(false);
            this.setCloseOnOutsideClick(false);
            this.setResizable(true);
            this.setWidth("500px");

            this.setHeaderTitle(message("Enter SQL to Send"));

            EnterSqlToSendLayout content = new EnterSqlToSendLayout(nodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void onSent() {
                    close();
                }
            };
            this.add(content);

            Button cancelButton = new Button(message("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(e -> onCancel(e));

            Button sendButton = ButtonFactory.createPrimaryButton(message("Send"), e -> onSend(e, content), false);

            this.getFooter().add(cancelButton, sendButton);

        }

        private void onCancel(ClickEvent<?> event) {
            close();
        }

        private void onSend (ClickEvent<?> event, EnterSqlToSendLayout content) {
            content.confirmSend();
            
        }

    }
    
    /**
     * SQL editor plus capture option; confirmSend asks for confirmation and sendSqlEvents queues
     * one SQL event per target node.
     */
    class EnterSqlToSendLayout extends VerticalLayout {
        private static final long serialVersionUID = 1L;
        
        private AceEditor sqlEditor;
        private Checkbox captureChangesCheckbox;
        Set<Node> nodes;
        
        public EnterSqlToSendLayout( Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            
            this.setMargin(false);
            
            this.setSpacing(true);

            // The template has two placeholders; without a group, " in the %s group" is cut out so
            // only the node count is filled, giving for example "SQL events will be sent to 3
            // nodes."
            String message = "SQL events will be sent to %s nodes in the %s group.  <br>Multiple SQL statements may be specified.  Use the ';' character to deliminate statements.  <br>To change the delimiter, set the first line of the script to the word \"delimiter\" followed by a space then the new delimiter and old delimiter.";
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message,
                        nodes.size(), targetNodeGroupId));
            } else {
                instructions = new Label(message(message.replace(" in the %s group", ""),
                        nodes.size()));
            }
            instructions.setWidthFull();
            this.add(instructions);
            HorizontalLayout dropDownLayout = new HorizontalLayout();
            // Menu entries come from the map keys, sorted; the Class values are not used.
            Map<String, Class<?>> commandMap = new HashMap<String, Class<?>>();
            for (String command : ScriptConstants.COMMANDS) {
                commandMap.put(command, String.class);
            }
            MenuBar commandMenu = createMenuBar("Commands", commandMap);
            
            dropDownLayout.add(commandMenu);
            
            Map<String, Class<?>> variableMap = new HashMap<String, Class<?>>();
            for (String variable : ScriptConstants.VARIABLES) {
                variableMap.put(variable, String.class);
            }
            MenuBar variableMenu = createMenuBar("Variables", variableMap);
            dropDownLayout.add(variableMenu);
            
            this.add(dropDownLayout);
            
            sqlEditor = ButtonFactory.createAceEditor();
            sqlEditor.setMode(AceMode.sql);
            sqlEditor.setWidthFull();
            sqlEditor.setHeight("100px");
            add(sqlEditor);
            // let the script editor take up the remaining space
            this.expand(sqlEditor);
            // The checkbox sets the capture flag added to each SQL row by sendSqlEvents.
            captureChangesCheckbox = new Checkbox();
            captureChangesCheckbox.setLabel(message("Allow changes from SQL to be captured?"));
            add(captureChangesCheckbox); 
            
        }

        /**
         * Builds a dropdown whose items insert their own text, or a comment marker, into the
         * editor through onClick.
         */
        protected MenuBar createMenuBar(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new com.vaadin.flow.component.menubar.MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(ButtonFactory.getDropdownIcon());

            List<String> variables = new ArrayList<>(menuMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable, e -> onClick(e));   
            }
            return menu;
        }
        
        /**
         * Blank SQL does nothing; otherwise the confirm dialog shows the node count and the full
         * SQL.
         */
        public void confirmSend() {
            if (StringUtils.isNotBlank(sqlEditor.getValue())) {
                ConfirmDialog dialog =  new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message(
                                "The following SQL is to be sent to %s nodes.  Are you sure?\n\n%s",
                                nodes.size(), sqlEditor.getValue()),
                        controller.getMessage("Ok"), e -> onConfirm(e),
                        controller.getMessage("Cancel"), e -> onCancel(e));
                dialog.open();
            }
        }
        
        /**
         * Runs the send and then onSent; failures are logged and reported, and onSent does not
         * run.
         */
        private void onConfirm (ConfirmDialog.ConfirmEvent e) {
            try {
                sendSqlEvents();
                onSent();
            } catch (Exception ex) {
                CommonUiUtils
                        .notify("Failed to queue up the data events to send.  Please check the log file for more details");
                log.error(ex.getMessage(), ex);
            }
        }
        
        private void onCancel (ConfirmDialog.CancelEvent e) {
        }
        

        
        /**
         * Queues the editor's SQL for each target in one transaction, committing after each node,
         * then logs one event with the ids and SQL text.
         */
        public void sendSqlEvents() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            // An anonymous DataService subclass overrides the nine-argument insertSqlEvent to
            // shape the row data; calls that reach that signature through this instance use the
            // override.
            DataService dataService = new DataService(engine, engine.getExtensionService()) {
                @Override
                public void insertSqlEvent(ISqlTransaction transaction,
                        TriggerHistory history, String channelId,
                        Node targetNode, String sql, boolean isLoad,
                        long loadId, String createBy, AbstractBatch.Status outgoingBatchStatus) {
                    Trigger trigger = engine.getTriggerRouterService()
                            .getTriggerById(history.getTriggerId(), false);
                    String reloadChannelId = getReloadChannelIdForTrigger(
                            trigger, engine.getConfigurationService()
                                    .getChannels(false));
                    // The SQL is CSV-escaped and quoted if escaping did not quote it. For example,
                    // if escaping leaves delete from t unquoted and capture is off, the row
                    // becomes "delete from t","0".
                    sql = CsvUtils.escapeCsvData(sql);
                    if (sql.charAt(0) != '\"') {
                        sql = "\"" + sql + "\"";
                    }
                    
                    if (captureChangesCheckbox.getValue()) {
                        sql = sql + ",\"1\"";
                    } else {
                        sql = sql + ",\"0\"";
                    }
                    Data data = new Data(history.getSourceTableName(),
                            DataEventType.SQL, sql, null, history,
                            isLoad ? reloadChannelId : channelId, null, null);
                    
                    // The event is addressed to this one target node.
                    data.setNodeList(targetNode.getNodeId());
                    // Load events go through the reload channel and create an outgoing batch;
                    // other events are inserted as plain data.
                    if (isLoad) {
                        insertDataAndDataEventAndOutgoingBatch(transaction,
                                data, targetNode.getNodeId(), isLoad, loadId,
                                createBy, AbstractBatch.Status.NE, null, -1L);
                    } else {
                        insertData(transaction, data);
                    }
                }
            };

            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate()
                        .startSqlTransaction();
                String createBy = controller.getConsoleUser()
                        .getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    dataService.insertSqlEvent(transaction, targetNode,
                            sqlEditor.getValue(), false, -1,
                            createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Commits per node, so earlier nodes keep their event if a later insert fails.
                    transaction.commit();
                }
                controller.getConsoleEventService().addEvent(
                        new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send sql",
                                getIdentityNode().getNodeId(),
                                getIdentityNode().getNodeId(),
                                null, "Target Nodes: " + nodeIds.toString() + " SQL: "
                                        + sqlEditor.getValue()));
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

        protected void onSent () {
            
        }
        
        protected void onClick(ClickEvent<?> e) {
            String text = sqlEditor.getValue();
            MenuItem item = (MenuItem) e.getSource();
            String replacement = item.getText();

            if (replacement.startsWith("comment")) {
                if (replacement.contains("begin")) {
                    replacement = "/*";
                } else if (replacement.contains("end")) {
                    replacement = "*/";
                } else {
                    replacement = replacement.substring(
                            replacement.length() - 2, replacement.length());
                }
            }
            
            // A null editor value is set outright, since there is no text to insert into.
            if (text != null) {
                sqlEditor.replaceTextAtCurrentSelection(replacement);
            } else {
                sqlEditor.setValue(replacement);                
            }
        }
    }

    /**
     * Modal script sender with Validate, Cancel and Send in the footer.
     */
    class BshScriptDialog extends Dialog {

        private static final long serialVersionUID = 1L;
        
        Button cancelButton;
        
        /**
         * Kept so the Escape shortcut can be detached while the validation notification is open
         * and attached again afterwards.
         */
        ShortcutRegistration escapeShortcut;
    
        public BshScriptDialog(Set<Node> nodes, String targetNodeGroupId) {
    
            this.setModal(true);
            this.setCloseOnEsc(false);
            this.setCloseOnOutsideClick(false);
            this.setResizable(true);
            this.setHeight("600px");
            this.setWidth("640px");
    
            EnterBshToSendLayout content = new EnterBshToSendLayout(nodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void setSendEnabled (boolean enable) {
                    // Validation calls this with false while its notification is open and true
                    // once it closes; the shortcut is added or removed only when its current state
                    // differs.
                    if (enable && escapeShortcut == null) {
                        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                    } else if (!enable && escapeShortcut != null) {
                        escapeShortcut.remove();
                        escapeShortcut = null;
                    }
                }

                @Override
                protected void onSendComplete () {
                    close();                        
                }
            };
            this.add(content);
    
            this.setHeaderTitle(message("Enter BSH Script to Send"));

            Button validateButton = new Button(message("Validate"));
            validateButton.addClickListener(e -> content.validateScript());

            cancelButton = new Button(message("Cancel"));
            // Attached at creation, so Escape cancels until a validation notice detaches it.
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(e -> this.close());

            Button sendButton = ButtonFactory.createPrimaryButton(message("Send"), false);
            sendButton.addClickListener(e-> content.confirmSend());

            this.getFooter().add(validateButton, cancelButton, sendButton);
    
        }
    }

    /**
     * Modal table-schema sender; the footer's links and buttons call into the layout for selection
     * and sending.
     */
    class ChooseTablesToSyncSchemasDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        public ChooseTablesToSyncSchemasDialog(Set<Node> targetNodes,
                String targetNodeGroupId) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setHeight("600px");
            setWidth("500px");
            ChooseTablesToSyncSchemasLayout content = new ChooseTablesToSyncSchemasLayout(
                    targetNodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void onSyncConfirmed() {
                    close();
                }

            };
            setHeaderTitle(message("Select Tables to Sync Schemas"));

            // Select All selects every row the grid currently holds, which is the filtered list.
            Button selectAllLink = ButtonFactory.createLinkButton(message("Select All"));
            selectAllLink.addClickListener(event -> {
                content.selectAll();
            });
            Button selectNoneLink = ButtonFactory.createLinkButton(message("Select None"));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener(event -> {
                content.deselectFiltered();
            });
            Button cancelButton = new Button(message("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> closeDialog(event));
            Button sendButton = ButtonFactory.createPrimaryButton(message("Send"));
            sendButton.addClickListener(event -> content.confirmSyncSchemaEvents());
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, sendButton);
            add(content);

        }

        private void closeDialog(ClickEvent event) {
            close();
        }

    }

    /**
     * Script editor with variable menus; validateScript checks syntax with the BeanShell parser
     * and sendScriptEvents queues one script event per target.
     */
    class EnterBshToSendLayout extends VerticalLayout {
        private static final long serialVersionUID = 1L;

        private VerticalLayout contentLayout;

        private AceEditor scriptEditor;

        private HorizontalLayout variableMenuLayout;

        Set<Node> targetNodes;

        public EnterBshToSendLayout(Set<Node> targetNodes, String targetNodeGroupId) {
            this.targetNodes = targetNodes;
            setMargin(false);
            setSpacing(true);

            contentLayout = new VerticalLayout();
            contentLayout.setWidthFull();
            contentLayout.setPadding(false);
            contentLayout.setClassName("dialog-content");
            addAndExpand(contentLayout);

            // As with SQL, " in the %s group" is cut out when no group is known, so only the node
            // count is filled.
            String message = "BSH events will be sent to %s nodes in the %s group.  Please enter the BSH script to send below.";
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message, targetNodes.size(), targetNodeGroupId));
            } else {
                instructions = new Label(message(message.replace(" in the %s group", ""),
                        targetNodes.size()));
            }
            instructions.setWidthFull();
            instructions.getStyle().set("margin", null);

            contentLayout.add(instructions);

            scriptEditor = ButtonFactory.createAceEditor();
            scriptEditor.setMode(AceMode.java);
            scriptEditor.setHeight("100px");
            scriptEditor.setWidthFull();

            variableMenuLayout = new HorizontalLayout();

            // Only the map keys are used, sorted, as menu labels.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            for (String variables : ScriptConstants.BUILT_IN_VARIABLES) {
                builtInVariableMap.put(variables, String.class);
            }

            MenuBar builtInVariableMenu =
                    buildVariableMenu("Built-in Variables", builtInVariableMap);
            variableMenuLayout.add(builtInVariableMenu);

            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : ScriptConstants.DATA_VARIABLES) {
                variableMap.put(variable, String.class);
            }
            MenuBar variableMenu = buildVariableMenu("Data Variables", variableMap);
            variableMenuLayout.add(variableMenu);

            contentLayout.add(variableMenuLayout);
            contentLayout.add(scriptEditor);
            contentLayout.expand(scriptEditor);
        }

        /**
         * Builds a sorted dropdown whose items insert their variable name into the editor.
         */
        protected MenuBar buildVariableMenu(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(ButtonFactory.getDropdownIcon());

            List<String> variables = new ArrayList<String>(menuMap.keySet());
            Collections.sort(variables);

            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable,
                        (ComponentEventListener<ClickEvent<MenuItem>> &Serializable) (e -> insertVariable(
                                e)));
            }

            return menu;
        }

        /**
         * A blank script does nothing; otherwise the send runs only after confirmation.
         */
        public void confirmSend() {
            if (StringUtils.isNotBlank(scriptEditor.getValue())) {
                ConfirmDialog dialog = new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message("About to send the BSH Script to %s nodes.  Are you sure?", targetNodes.size()),
                        controller.getMessage("Ok"), e -> onConfirmSend(e),
                        controller.getMessage("Cancel"), e -> ignoreCancel(e));
                dialog.open();
            }

        }

        /**
         * Queues the script on the "config" channel for each target in one transaction, committing
         * per node, then logs one "Send bsh" event with the ids and script.
         */
        public void sendScriptEvents() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            IDataService dataService = engine.getDataService();
            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate().startSqlTransaction();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : targetNodes) {
                    dataService.insertScriptEvent(transaction, "config", targetNode,
                            scriptEditor.getValue(), false, -1L, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    transaction.commit();
                }

                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Send bsh", getIdentityNode().getNodeId(),
                                getIdentityNode().getNodeId(), null,
                                "Target Nodes: " + nodeIds.toString() + " BSH: "
                                        + scriptEditor.getValue()));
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

        private static void ignoreCancel(ConfirmDialog.CancelEvent e) {
        }

        private void onConfirmSend(ConfirmDialog.ConfirmEvent event) {
            try {
                sendScriptEvents();
                onSendComplete();
            } catch (Exception ex) {
                CommonUiUtils.notify(
                        "Failed to queue up the data events to send.  Please check the log file for more details");
                log.error(ex.getMessage(), ex);
            }
        }

        /**
         * An empty editor skips validation. Either way the notification callback passes its open
         * state to setSendEnabled.
         */
        public void validateScript() {
            if (StringUtils.isNotEmpty(scriptEditor.getValue())) {
                try {
                    // Wrap the script in a method body so it parses as one declaration
                    String source =
                            "test() { " + scriptEditor.getValue() + "}";
                    Reader reader = new StringReader(source);
                    Parser parser = new Parser(reader);
                    // Parse to the end of input; a syntax error throws
                    while (!parser.Line()) {
                    }

                    // While the notice is open setSendEnabled receives false, and true again once
                    // it closes.
                    CommonUiUtils.notify(null, "Valid Bean Shell script.", opened -> {
                        setSendEnabled(!opened);
                    });

                } catch (Exception e) {
                    CommonUiUtils.notify(null, e.getMessage(), opened -> {
                        setSendEnabled(!opened);
                    });
                }
            }
        }

        /**
         * Inserts the item's label up to its first space, so a label such as "engine - the engine"
         * inserts "engine".
         */
        private void insertVariable(ClickEvent<MenuItem> event) {
            String text = scriptEditor.getValue();
            MenuItem item = event.getSource();
            String var = item.getText();
            if (var.contains(" ")) {
                var = item.getText().substring(0, item.getText().indexOf(" "));

            }
            if (text != null) {
                scriptEditor.replaceTextAtCurrentSelection(var);
            } else {
                scriptEditor.setValue(var);
            }
        }

        /**
         * Hooks that BshScriptDialog overrides; by default they do nothing.
         */
        protected void setSendEnabled(boolean enable) {
        };

        protected void onSendComplete() {
        };

        public void addContent(Component component) {
            contentLayout.add(component);
        }

    }

	/**
	 * Lists tables routed from this group to the target group, lets the user filter and select
	 * them, and queues create events for each selected table and target node.
	 */
	class ChooseTablesToSyncSchemasLayout extends VerticalLayout {
		
	    @SuppressWarnings("unused")
		private static final long serialVersionUID = 1L;
		Checkbox excludeIndicesCheckbox;
		Checkbox dataCheckbox;
		Checkbox excludeDefaultValuesCheckbox;
		
		private VerticalLayout contentLayout;
		
        /**
         * Holds a filtered view of allTriggerHistories; the filters change only which rows show.
         */
        private final Grid<TriggerHistory> tableGrid;
        private List<TriggerHistory> allTriggerHistories;
        /**
         * The user's selection across filters, including rows the current filter hides.
         */
        private Set<TriggerHistory> selectedTriggerHistories;

        private TextField catalogFilter;
        private TextField schemaFilter; 
        private TextField tableFilter; 
        
        Set<Node> targetNodes;
        
        /**
         * Router lookup uses the first node's external id, so all targets are treated like that
         * node.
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
            // Capture Id, catalog and schema start hidden; only the table column is visible by
            // default.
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
            for (Grid.Column<TriggerHistory> column : tableGrid.getColumns()) {
            	column.setResizable(true);
            }
            // A cell click replaces the selection with that row.
            tableGrid.addItemClickListener(event -> onItemClick(event));
            tableGrid.addSelectionListener(this::onSelectionChanged);
            // The filter row sits under the header; catalog, schema and table each get a lazy text
            // field.
            HeaderRow filterRow = tableGrid.appendHeaderRow();
            catalogFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("catalog")).setComponent(catalogFilter);
            schemaFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("schema")).setComponent(schemaFilter);
            tableFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("table")).setComponent(tableFilter);

            contentLayout.add(tableGrid);
            contentLayout.expand(tableGrid);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            List<TriggerHistory> triggerHistories = triggerRouterService.getActiveTriggerHistories();
            
            // Routers are fetched for this engine's group and the target group; a history with no
            // routers is not offered.
            Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService.fillTriggerRoutersByHistId(
                    symmetricEngine.getParameterService().getNodeGroupId(), 
                    targetNodeGroupId, 
                    nodes.iterator().next().getExternalId(),
                    triggerHistories); 
            
            allTriggerHistories = new ArrayList<>();
            selectedTriggerHistories = new HashSet<>();
            
            for (TriggerHistory triggerHistory : triggerHistories) {
                List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
                if (triggerRouters != null && triggerRouters.size() > 0) {
                    allTriggerHistories.add(triggerHistory);
                }
            }
            
            // Sorted by source table name only, so tables with the same name in different schemas
            // keep no fixed order between them.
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
            
        	// Asks for confirmation only when at least one table is selected; with none, nothing
        	// happens.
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
        	
        	// Sends nothing when no table is selected.
        	if (triggerHistories.size() > 0) {
        		
        	    // The target platform's cached table model is reset before any event is built.
        	    engine.getSymmetricDialect().getTargetPlatform().resetCachedTableModel();

        	    String createBy = controller.getConsoleUser().getUserId();
        	    
        	    StringBuilder tables = new StringBuilder();
        	    
        	    // The first pass queues a create event per table and node with true in the
        	    // argument slot where the second pass puts the "Exclude foreign keys" value; table
        	    // names are joined with ", " for the log.
        	    for (TriggerHistory triggerHistory : triggerHistories) {
            	    for (Node targetNode : targetNodes) {
                		dataService.insertCreateEvent(targetNode, triggerHistory, false, -1, createBy, excludeIndicesCheckbox.getValue(), true, excludeDefaultValuesCheckbox.getValue());	
            	    }
            	    if (tables.length() > 0) {
            	    	tables.append(", ");
            	    }
                	tables.append(triggerHistory.getSourceTableName());
        	    }
        	    
        	    // When "Exclude foreign keys" is unchecked, a second create event per table and
        	    // node is queued with that slot false, so each pair gets two events.
        	    if (!dataCheckbox.getValue()) {
	        	    for (TriggerHistory triggerHistory : triggerHistories) {
	            	    for (Node targetNode : targetNodes) {
	                		dataService.insertCreateEvent(targetNode, triggerHistory, false, -1, createBy, excludeIndicesCheckbox.getValue(), dataCheckbox.getValue(), excludeDefaultValuesCheckbox.getValue());	
	            	    }
	            	}
        	    }
        	
			    StringBuilder nodeIds = new StringBuilder();
			    for (Node targetNode : targetNodes) {
			    	if (nodeIds.length() > 0) {
			    		nodeIds.append(",");
			    	}
			    	nodeIds.append(targetNode.getNodeId());
			    }
				
				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send table schema", getIdentityNode().getNodeId(), getIdentityNode().getNodeId(), null, "Target Nodes: " + nodeIds.toString() + " Tables: " + tables.toString()));
        	}
        }
        
        /**
         * Hook that the dialogs override to close after the send.
         */
        protected void onSyncConfirmed() {}

    	/**
    	 * Returns the grid's current selection as a list, without rows hidden by the filter.
    	 */
    	protected List<TriggerHistory> getSelectedTriggerHistories() {
            List<TriggerHistory> selectedList = new ArrayList<>();
            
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

        private static Object sourceCatalogValue(TriggerHistory triggerHistory) {
            return triggerHistory.getSourceCatalogName();
        }

        private static Object captureIdValue(TriggerHistory triggerHistory) {
            return triggerHistory.getTriggerId();
        }
        
    	public void addComponent(Component component) {
    		contentLayout.add(component);
    	}
  
        /**
         * Lazy mode waits for a pause in typing before filtering.
         */
        private TextField createFilterField() {
            TextField filter = new TextField();
            filter.addThemeName("small");
            filter.setWidthFull();
            filter.addValueChangeListener(event -> onFilterChanged(event));
            filter.setValueChangeMode(ValueChangeMode.LAZY);
            return filter;
        }

        private void onFilterChanged(AbstractField.ComponentValueChangeEvent event) {
            refreshFilteredItems();
        }

        /**
         * Reapplies the filters, then reselects stored rows that are still visible; rows hidden by
         * the filter stay in the stored set.
         */
        private void refreshFilteredItems() {
            List<TriggerHistory> filteredList = new ArrayList<>();
            for (TriggerHistory triggerHistory : allTriggerHistories) {
                if (!isFilteredOut(triggerHistory)) {
                    filteredList.add(triggerHistory);
                }
            }
            // Replacing the items clears the grid's selection, and that server event arrives with
            // no items, which onSelectionChanged ignores, so the stored selection survives.
            tableGrid.setItems(filteredList);
            
            // A copy is iterated because each select fires onSelectionChanged, which rewrites
            // selectedTriggerHistories.
            Set<TriggerHistory> copy = new HashSet<>(selectedTriggerHistories); 
            for ( TriggerHistory triggerHistory : copy) {
            	if (filteredList.contains(triggerHistory)) {
            		tableGrid.select(triggerHistory);
            	}
            }
        }
        
        /**
         * A row must pass the catalog, schema and table filters to stay visible.
         */
        private boolean isFilteredOut(TriggerHistory triggerHistory) {
            String catalogName = triggerHistory.getSourceCatalogName();
            String schemaName = triggerHistory.getSourceSchemaName();
            String tableName = triggerHistory.getSourceTableName();
            // The catalog and schema fields are checked for null because filtering can run before
            // every field exists.
            boolean validCatalog = catalogFilter == null || !CommonUiUtils.isFilteredOut(catalogName, catalogFilter.getValue());
            boolean validSchema = schemaFilter == null || !CommonUiUtils.isFilteredOut(schemaName, schemaFilter.getValue());
            boolean validTable = !CommonUiUtils.isFilteredOut(tableName, tableFilter.getValue());
            return !(validCatalog && validSchema && validTable);
        }
        
        /**
         * Selects only the rows the grid holds now, so hidden rows are not added.
         */
        public void selectAll() {
        	List<TriggerHistory> rows = tableGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
			for (TriggerHistory row : rows) {
				tableGrid.select(row);
			}
        }
        
        /**
         * Clears the grid and drops visible rows from the stored set, keeping selections the
         * filter hides.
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

        /**
         * Sends and then calls the close hook; unlike the other senders, failures are not caught
         * here.
         */
        private void onConfirm(ConfirmDialog.ConfirmEvent e) {
            sendTableSchemas();
            onSyncConfirmed();
        }
        
        /**
         * Client changes, or server changes that select something, replace the stored selection; a
         * server event with nothing selected, as after setItems, is ignored.
         */
        private void onSelectionChanged(SelectionEvent event) {
            Set<TriggerHistory> added = event.getAllSelectedItems();
            // Stored rows hidden by the filter are added back, since the grid cannot report them.
            if (event.isFromClient() || !added.isEmpty()) {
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
    	 * Clicks the event reports without a column leave the selection unchanged.
    	 */
    	private void onItemClick(ItemClickEvent<TriggerHistory> event) {
    	    if (event.getColumn() != null) {
        	tableGrid.deselectAll();
        	tableGrid.select(event.getItem());
    	    }
    	}
    	
    }

    /**
     * Shows the stored host records of one node, with a Clear button that deletes them.
     */
    class NodeHostDialog extends Dialog {
        
        private static final long serialVersionUID = 1L;
        private final Grid<NodeHost> nodeHostGrid;

        @SuppressWarnings("unchecked")
        public NodeHostDialog(final Node node) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(false);
            setWidth("700px");
            setHeaderTitle(message("Node Host Information"));
            
            final VerticalLayout content = new VerticalLayout();
            content.setSpacing(true);
            content.setMargin(false);
            add(content);
            
            // The bean grid creates one column per NodeHost property; the date columns are then
            // replaced below.
            nodeHostGrid = new Grid<NodeHost>(NodeHost.class);
            nodeHostGrid.setColumnReorderingAllowed(true);
            nodeHostGrid.setWidthFull();
            
            // Each date column is removed and re-added under the same key with formatted text and
            // a Date comparator, so the ordering list below finds it.
            nodeHostGrid.removeColumnByKey("heartbeatTime");
            nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) item -> formattedHeartbeatTime(item))
                    .setComparator((ValueProvider<NodeHost, Date> & Serializable) item -> heartbeatTimeOf(item))
                    .setHeader(controller.getMessage("Last Heartbeat"))
                    .setKey("heartbeatTime");
            
            nodeHostGrid.removeColumnByKey("lastRestartTime");
            nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) item -> formattedLastRestartTime(item))
                    .setComparator((ValueProvider<NodeHost, Date> & Serializable) item -> lastRestartTimeOf(item))
                    .setHeader(controller.getMessage("Last Restart Time"))
                    .setKey("lastRestartTime");
            
            nodeHostGrid.removeColumnByKey("createTime");
            nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) item -> formattedCreateTime(item))
                    .setComparator((ValueProvider<NodeHost, Date> & Serializable) item -> createTimeOf(item))
                    .setHeader(controller.getMessage("Created"))
                    .setKey("createTime");
            
            // The instance id column is dropped and left out of the ordering.
            nodeHostGrid.removeColumnByKey("instanceId");
            
            nodeHostGrid.setColumnOrder(
                Arrays.asList(
                    nodeHostGrid.getColumnByKey("nodeId"),
                    nodeHostGrid.getColumnByKey("hostName"),
                    nodeHostGrid.getColumnByKey("ipAddress"),
                    nodeHostGrid.getColumnByKey("symmetricVersion"),
                    nodeHostGrid.getColumnByKey("heartbeatTime"),
                    nodeHostGrid.getColumnByKey("timezoneOffset"),
                    nodeHostGrid.getColumnByKey("osUser"),
                    nodeHostGrid.getColumnByKey("osName"),
                    nodeHostGrid.getColumnByKey("osArch"),
                    nodeHostGrid.getColumnByKey("osVersion"),
                    nodeHostGrid.getColumnByKey("availableProcessors"),
                    nodeHostGrid.getColumnByKey("freeMemoryBytes"),
                    nodeHostGrid.getColumnByKey("totalMemoryBytes"),
                    nodeHostGrid.getColumnByKey("maxMemoryBytes"),
                    nodeHostGrid.getColumnByKey("javaVersion"),
                    nodeHostGrid.getColumnByKey("javaVendor"),
                    nodeHostGrid.getColumnByKey("jdbcVersion"),
                    nodeHostGrid.getColumnByKey("lastRestartTime"),
                    nodeHostGrid.getColumnByKey("createTime")
                )
            );
            
            // Headers for acronyms are set by hand; other headers keep the names the bean grid
            // derived.
            nodeHostGrid.getColumnByKey("ipAddress").setHeader("IP Address");
            nodeHostGrid.getColumnByKey("osUser").setHeader("OS User");
            nodeHostGrid.getColumnByKey("osName").setHeader("OS Name");
            nodeHostGrid.getColumnByKey("osArch").setHeader("OS Arch");
            nodeHostGrid.getColumnByKey("osVersion").setHeader("OS Version");
            nodeHostGrid.getColumnByKey("jdbcVersion").setHeader("JDBC Version");
            
            for (Grid.Column<NodeHost> col : nodeHostGrid.getColumns()) {
                col.setResizable(true);
            }
            
            content.add(nodeHostGrid);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            INodeService nodeService = symmetricEngine.getNodeService();
            // Hosts are read once when the dialog opens; the grid does not update later.
            List<NodeHost> nodeHosts = nodeService.findNodeHosts(node.getNodeId());
            nodeHostGrid.setItems(nodeHosts);
            
            final Button clearButton = new Button(controller.getMessage("Clear"));
            // Deletes the node's stored host records and empties the grid
            clearButton.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                public void onComponentEvent(ClickEvent<Button> event) {
                    String nodeId = node.getNodeId();
                    ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                    INodeService nodeService = symmetricEngine.getNodeService();
                    nodeService.deleteNodeHost(nodeId);
                    nodeHostGrid.setItems(new NodeHost[] {});
                }
            });
           
            final Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                @Override
                public void onComponentEvent(ClickEvent<Button> event) {
                    close();
                }
            });
            
            getFooter().add(clearButton, closeButton);
        }
        
        private static Date createTimeOf(NodeHost item) {
            return item.getCreateTime();
        }

        private Object formattedCreateTime(NodeHost item) {
            return ButtonFactory.formatDate(controller, item.getCreateTime());
        }

        private static Date lastRestartTimeOf(NodeHost item) {
            return item.getLastRestartTime();
        }

        private Object formattedLastRestartTime(NodeHost item) {
            return ButtonFactory.formatDate(controller, item.getLastRestartTime());
        }

        private static Date heartbeatTimeOf(NodeHost item) {
            return item.getHeartbeatTime();
        }

        private Object formattedHeartbeatTime(NodeHost item) {
            return ButtonFactory.formatDate(controller, item.getHeartbeatTime());
        }
    }
    
    /**
     * Read-only dialog listing one registration request's fields as name and value rows.
     */
    class RegistrationRequestDialog extends Dialog {
        
        private static final long serialVersionUID = 1L;
        
        public RegistrationRequestDialog(RegistrationRequest request) {

            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setWidth("900px");
            setHeight("630px");
            setHeaderTitle(message("Registration Request Information"));
            
            // LinkedHashMap keeps the rows in insertion order; keys are localized labels, so two
            // equal labels would share a row.
            Map<String, String> detailsMap = new LinkedHashMap<String, String>();
            detailsMap.put(message("Group Id"), request.getNodeGroupId());
            detailsMap.put(message("External Id"), request.getExternalId());
            detailsMap.put(message("Status"), request.getStatus().toString());
            detailsMap.put(message("Host Name"), request.getHostName());
            detailsMap.put(message("IP Address"), request.getIpAddress());
            detailsMap.put(message("Attempt Count"), String.valueOf(request.getAttemptCount()));
            detailsMap.put(message("Registered Node Id"), request.getRegisteredNodeId());
            detailsMap.put(message("Error Message"), request.getErrorMessage());
            detailsMap.put(message("Created"), ButtonFactory.formatDate(controller, request.getCreateTime()));
            detailsMap.put(message("Last Updated By"), request.getLastUpdateBy());
            detailsMap.put(message("Last Updated"), ButtonFactory.formatDate(controller, request.getLastUpdateTime()));
            
            Grid<String> grid = new Grid<String>();
            grid.setSizeFull();
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            grid.addColumn((ValueProvider<String, Object> & Serializable) item -> keyName(item))
                    .setHeader(message("Name")).setSortable(true).setResizable(true).setAutoWidth(true).setFlexGrow(0);
            grid.addColumn((ValueProvider<String, Object> & Serializable) item -> detailValue(detailsMap, item)).setHeader(message("Value")).setResizable(true);
            // Rows are the label strings; the value column looks each label up in the map.
            grid.setItems(detailsMap.keySet());
            // The grid sits in a layout of its own, because a dialog has no expand; there it takes
            // the free height, so long values scroll inside it.
            VerticalLayout gridLayout = new VerticalLayout();
            gridLayout.setSizeFull();
            gridLayout.setPadding(false);
            gridLayout.add(grid);
            gridLayout.expand(grid);
            add(gridLayout);

            final Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                @Override
                public void onComponentEvent(ClickEvent<Button> event) {
                    close();
                }
            });

            getFooter().add(closeButton);
        }
        
        /**
         * Static helpers so the serializable lambdas capture only the map and the label.
         */
        private static Object detailValue(Map<String, String> detailsMap, String item) {
            return detailsMap.get(item);
        }

        private static Object keyName(String item) {
            return item;
        }
    }
}
