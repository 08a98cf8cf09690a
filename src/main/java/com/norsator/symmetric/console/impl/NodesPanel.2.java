package com.norsator.symmetric.console.impl;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

/**
 * Console panel that lists nodes, registration requests and child ranges in a multi-select tree
 * grid. It receives clicks from the "Send ..." menu item itself and reacts to grid selection
 * changes.
 */
public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView,
        ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    protected static final String stoppedStatus = "Stopped";

    protected static final String STATUS_NOT_ENABLED = "Not Enabled";

    private TreeGrid<Object> treeGrid;

    private Set<Object> expandedItems;

    private Set<Object> clientExpandedItems;

    /**
     * Holds the text provider for each column. The Status and Sync URL columns render components,
     * so this map is the only place their plain values are kept.
     */
    private Map<Grid.Column<Object>, ValueProvider<Object, ?>> columnValueProviders;

    private HorizontalLayout toolBar;

    private Span statusLabel;

    private boolean autoRefresh;

    private Span messageSpan;

    private MenuItem controlMenuItem;

    private MenuItem startMenuItem;

    private MenuItem uninstallMenuItem;

    private MenuItem stopMenuItem;

    private MenuItem pauseResumeMenuItem;

    private MenuItem unlockMenuItem;

    private MenuItem togglePriorityMenuItem;

    private MenuItem sendMenu;

    private MenuItem sendMenuItem;

    private MenuItem sendSqlMenuItem;

    private MenuItem sendBshMenuItem;

    private MenuItem sendTableSchemaMenuItem;

    private MenuItem sendConfigurationMenuItem;

    private MenuItem sendCaCertificateMenuItem;

    private MenuItem registrationMenu;

    private MenuItem allowRegistrationMenuItem;

    private MenuItem rejectRegistrationMenuItem;

    private MenuItem reopenRegistrationMenuItem;

    private MenuItem unregisterMenuItem;

    private MenuItem showRejectedMenuItem;

    private MenuItem testMenu;

    private MenuItem testConnectionMenuItem;

    private MenuItem testDatabaseMenuItem;

    private Span infoSpan;

    private Anchor exportAnchor;

    private Button terminalButton;

    private Button loadDataButton;

    private Button selectAllLink;

    // Each flag is true when the user lacks the privilege for the matching menu item
    private boolean testConnectionDenied;

    private boolean testDatabaseDenied;

    private boolean allowRegistrationDenied;

    private boolean reopenRegistrationDenied;

    private boolean unregisterDenied;

    private boolean startDenied;

    private boolean pauseResumeDenied;

    private boolean uninstallDenied;

    private boolean unlockDenied;

    private boolean togglePriorityDenied;

    private boolean sendSqlDenied;

    private boolean sendBshDenied;

    private boolean sendTableSchemaDenied;

    private boolean sendConfigurationDenied;

    private boolean sendCaCertificateDenied;

    @Override
    public void init() {
        // Building happens once. While treeGrid is set, any later call to init leaves the existing
        // layout and listeners in place.
        if (treeGrid == null) {
            setSizeFull();

            infoSpan = new Span();
            content.add(infoSpan);

            messageSpan = new Span();
            content.add(messageSpan);

            // The asterisk matches the one the Database column appends for load-only and
            // extract-only deployments.
            Span writeOnlyMessage = new Span("* denotes a read-only or write-only node");
            content.add(writeOnlyMessage);

            toolBar = new HorizontalLayout();
            toolBar.setSpacing(true);
            Button refreshNow = ButtonFactory.createIconButton(VaadinIcon.REFRESH);
            refreshNow.addClickListener(event -> {
                onRefreshClick(event);
            });
            toolBar.add(refreshNow);
            Button exportButton = new Button(controller.getMessage("Export"));
            exportButton.addClickListener(event -> {
                onExportClick(event);
            });
            Button addNodeButton = new Button(controller.getMessage("Add..."));
            // Write privilege decides whether the button works. Read privilege, checked below,
            // decides whether it is shown at all, so a read-only role sees it disabled with a
            // tooltip naming the role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
                addNodeButton.setEnabled(true);
                addNodeButton.addClickListener(event -> {
                    onAddNodeClick(event);
                });
            } else {
                addNodeButton.setEnabled(false);
                addNodeButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Add Node")) {
                toolBar.add(addNodeButton);
            }
            // The button is created only when absent, so an instance assigned before init is
            // reused and given its listener here.
            if (loadDataButton == null) {
                loadDataButton = new Button(controller.getMessage("Load Data..."));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
                loadDataButton.addClickListener(event -> {
                    onLoadDataClick(event);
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
            // The export button is added to the toolbar and then to the anchor. A Vaadin component
            // has one parent, so from here on it sits inside the anchor.
            toolBar.add(exportButton);
            exportAnchor = new Anchor();
            exportAnchor.getStyle().set("margin", "0");
            // The anchor streams exportDownload's output as a file download. The download
            // attribute makes the browser save it rather than open it.
            exportAnchor.setHref(DownloadHandler.fromInputStream(this::exportDownload));
            exportAnchor.setTarget("_blank");
            exportAnchor.getElement().setAttribute("download", true);
            // With the button inside the anchor, one click runs onExportClick and also follows the
            // download link.
            exportAnchor.add(exportButton);
            toolBar.add(exportAnchor);
            Span separator = new Span();
            separator.setClassName("vrule");
            // Clearing the width leaves the vrule class to size the separator, while it stretches
            // to the full toolbar height.
            separator.setWidth(null);
            separator.setHeight("100%");
            toolBar.add(separator);
            MenuBar controlMenuBar = new MenuBar();
            controlMenuBar.getStyle().set("margin-top", "2px");
            controlMenuItem = controlMenuBar.addItem("Control");
            controlMenuItem.add(ButtonFactory.getDropdownIcon());

            SubMenu controlSubMenu = controlMenuItem.getSubMenu();

            startMenuItem = addMenuItemIfPermitted(controlSubMenu, "Start/Stop Node", "Start");
            // addMenuItemIfPermitted yields null when the role lacks the privilege, so each flag
            // is true exactly when its item was not added.
            startDenied = startMenuItem == null;

            // Stop uses the same "Start/Stop Node" privilege as Start, so startDenied also covers
            // it and no separate flag is kept.
            stopMenuItem = addMenuItemIfPermitted(controlSubMenu, "Start/Stop Node", "Stop");
            pauseResumeMenuItem = addMenuItemIfPermitted(controlSubMenu, "Pause/Resume Node", "Pause/Resume");
            pauseResumeDenied = pauseResumeMenuItem == null;

            uninstallMenuItem = addMenuItemIfPermitted(controlSubMenu, "Uninstall Node", "Uninstall");
            uninstallDenied = uninstallMenuItem == null;

            unlockMenuItem = addMenuItemIfPermitted(controlSubMenu, "Unlock Node", "Unlock");
            unlockDenied = unlockMenuItem == null;

            togglePriorityMenuItem = addMenuItemIfPermitted(controlSubMenu, "Toggle Node's Priority", "Toggle Priority");
            togglePriorityDenied = togglePriorityMenuItem == null;

            // The menu starts disabled, because the grid has no selection yet.
            controlMenuItem.setEnabled(false);

            MenuBar sendMenuBar = new MenuBar();
            sendMenuBar.getStyle().set("margin-top", "2px");
            sendMenu = sendMenuBar.addItem("Send");
            sendMenu.add(ButtonFactory.getDropdownIcon());

            SubMenu sendSubMenu = sendMenu.getSubMenu();
            // This item is added regardless of privileges. Its clicks go to this panel as the
            // ComponentEventListener.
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

            // Reject shares the "Allow/Reject Registration" privilege with Allow, so
            // allowRegistrationDenied covers both.
            rejectRegistrationMenuItem = addMenuItemIfPermitted(registerSubMenu, "Allow/Reject Registration", "Reject");
            reopenRegistrationMenuItem = addMenuItemIfPermitted(registerSubMenu, "Reopen Registration", "Reopen");
            reopenRegistrationDenied = reopenRegistrationMenuItem == null;

            unregisterMenuItem = addMenuItemIfPermitted(registerSubMenu, "Unregister Node", "Unregister");
            unregisterDenied = unregisterMenuItem == null;

            showRejectedMenuItem = registerSubMenu.addItem("Show Rejected", event -> {
                onShowRejectedClick(event);
            });
            // A checkable item keeps an on/off state that onShowRejectedClick can read.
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
            // A menu bar is added to the toolbar only when at least one of the listed items was
            // permitted. Otherwise the bar stays built but unattached.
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
            if (terminalButton == null) {
                terminalButton = new Button(controller.getMessage("Terminal"));
            }
            if (controller.getConsoleUser().hasPrivilegeWrite("Terminal")) {
                terminalButton.setEnabled(false);
                terminalButton.addClickListener(event -> {
                    onTerminalClick(event);
                });
            } else {
                terminalButton.setEnabled(false);
                terminalButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Terminal")) {
                toolBar.add(terminalButton);
            }
            // The expanding empty span pushes the filter field and column toggler to the right end
            // of the toolbar.
            toolBar.addAndExpand(new Span());
            TextField filterField = new TextField();
            filterField.setPlaceholder("Filter nodes");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // In LAZY mode the filter fires once typing pauses for 200 ms, not on every keystroke.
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
            treeGrid.addItemClickListener((ItemClickEvent<Object> event) -> {
                onNodeItemClick(event);
            });
            treeGrid.setPartNameGenerator(this::partName);
            // Multi selection lets the menus act on several nodes at once. Selection changes reach
            // this panel through the listener added below.
            treeGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            treeGrid.setSizeFull();
            this.columnValueProviders = new HashMap<>();
            // Node rows show their node id. A child range with no children shows "<empty>".
            // Otherwise it shows its bounds, e.g. first "001" and last "050" give "[001-050]", and
            // equal bounds give "[001]". Any other item shows "?".
            ValueProvider<Object, ?> nodeIdValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getNodeId();
                } else if (item instanceof ChildRange) {
                    ChildRange group = (ChildRange) item;
                    if (group.isEmpty()) {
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
            // Column keys are the translated header text. Each getColumnByKey lookup must use the
            // same getMessage call, or it will not find the column.
            columnValueProviders.put(treeGrid.addHierarchyColumn(nodeIdValueProvider).setHeader(controller.getMessage("Node Id")).setKey(controller.getMessage("Node Id")), nodeIdValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Node Id")), controller.getMessage("Node Id"));
            // Registration requests have no Node, but they still fill External Id and Group Id.
            // The other columns return null for them.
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
            ValueProvider<Object, ?> statusValueProvider = this::statusValue;
            // The Status column renders a component, so sorting uses statusSortKey, while the map
            // keeps statusValue as its text.
            columnValueProviders.put(treeGrid.addComponentColumn(this::statusComponent).setComparator(this::statusSortKey).setHeader(controller.getMessage("Status")).setKey(controller.getMessage("Status")), statusValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Status")), controller.getMessage("Status"));
            ValueProvider<Object, ?> heartbeatTimeValueProvider = this::heartbeatValue;
            // Heartbeat sorting uses heartbeatSortKey, not the displayed text, so rows order by
            // the key rather than alphabetically.
            columnValueProviders.put(treeGrid.addColumn(heartbeatTimeValueProvider).setComparator(this::heartbeatSortKey).setHeader(controller.getMessage("Last Heartbeat")).setKey(controller.getMessage("Last Heartbeat")), heartbeatTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Last Heartbeat")), controller.getMessage("Last Heartbeat"));
            ValueProvider<Object, ?> syncUrlValueProvider = item -> {
                if (item instanceof Node) {
                    return ((Node) item).getSyncUrl();
                }
                return null;
            };
            // The Sync URL column renders a component, so its sort order comes from this
            // comparator on the raw URL. Rows without a Node give null.
            columnValueProviders.put(treeGrid.addComponentColumn(this::syncUrlComponent).setComparator(item -> {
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
            Grid.Column<Object> schemaVersionColumn = treeGrid.addColumn(schemaVersionValueProvider).setHeader(controller.getMessage("Schema Version")).setKey(controller.getMessage("Schema Version"));
            // Columns hidden here can still be turned on through the toggler, since every column
            // is registered with it.
            schemaVersionColumn.setVisible(false);
            columnValueProviders.put(schemaVersionColumn, schemaVersionValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Schema Version")), controller.getMessage("Schema Version"));
            ValueProvider<Object, ?> databaseValueProvider = item -> {
                if (item instanceof Node) {
                    String databaseType = ((Node) item).getDatabaseType();
                    String deploymentSubType = ((Node) item).getDeploymentSubType();
                    // Load-only and extract-only nodes get "*" after the database type. For
                    // example, "postgres" with sub type "load-only" shows "postgres*".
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
            // This column's header and key come from message(), and the column object is passed
            // straight to the toggler without a key lookup.
            Grid.Column<Object> priorityColumn = treeGrid.addColumn(priorityValueProvider).setHeader(message("Priority")).setKey(message("Priority"));
            priorityColumn.setVisible(false);
            columnValueProviders.put(priorityColumn, priorityValueProvider);
            columnVisibilityToggler.addColumn(priorityColumn, message("Priority"));
            ValueProvider<Object, ?> registrationNotBeforeValueProvider = this::registrationNotBeforeValue;
            // Like the other time columns, registration times sort by a dedicated key method, not
            // by the displayed string.
            Grid.Column<Object> registrationNotBeforeColumn = treeGrid.addColumn(registrationNotBeforeValueProvider).setComparator(this::registrationNotBeforeSortKey).setHeader(controller.getMessage("Registration Not Before")).setKey(controller.getMessage("Registration Not Before"));
            registrationNotBeforeColumn.setVisible(false);
            columnValueProviders.put(registrationNotBeforeColumn, registrationNotBeforeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Not Before")), controller.getMessage("Registration Not Before"));
            ValueProvider<Object, ?> registrationNotAfterValueProvider = this::registrationNotAfterValue;
            Grid.Column<Object> registrationNotAfterColumn = treeGrid.addColumn(registrationNotAfterValueProvider).setComparator(this::registrationNotAfterSortKey).setHeader(controller.getMessage("Registration Not After")).setKey(controller.getMessage("Registration Not After"));
            registrationNotAfterColumn.setVisible(false);
            columnValueProviders.put(registrationNotAfterColumn, registrationNotAfterValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Not After")), controller.getMessage("Registration Not After"));
            ValueProvider<Object, ?> registrationTimeValueProvider = this::registrationTimeValue;
            Grid.Column<Object> registrationTimeColumn = treeGrid.addColumn(registrationTimeValueProvider).setComparator(this::registrationTimeSortKey).setHeader(controller.getMessage("Registration Time")).setKey(controller.getMessage("Registration Time"));
            registrationTimeColumn.setVisible(false);
            columnValueProviders.put(registrationTimeColumn, registrationTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Registration Time")), controller.getMessage("Registration Time"));
            ValueProvider<Object, ?> loadTimeValueProvider = this::loadTimeValue;
            Grid.Column<Object> loadTimeColumn = treeGrid.addColumn(loadTimeValueProvider).setComparator(this::loadTimeSortKey).setHeader(controller.getMessage("Load Time")).setKey(controller.getMessage("Load Time"));
            loadTimeColumn.setVisible(false);
            columnValueProviders.put(loadTimeColumn, loadTimeValueProvider);
            columnVisibilityToggler.addColumn(treeGrid.getColumnByKey(controller.getMessage("Load Time")), controller.getMessage("Load Time"));
            ValueProvider<Object, ?> reverseLoadTimeValueProvider = this::reverseLoadTimeValue;
            Grid.Column<Object> reverseLoadTimeColumn = treeGrid.addColumn(reverseLoadTimeValueProvider).setComparator(this::reverseLoadTimeSortKey).setHeader(controller.getMessage("Reverse Load Time")).setKey(controller.getMessage("Reverse Load Time"));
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
            // This loop marks every column added above as resizable and sortable. A column added
            // after it would get neither setting.
            for (Grid.Column<Object> column : treeGrid.getColumns()) {
                column.setResizable(true).setSortable(true);
            }
            treeGrid.addSelectionListener(this);
            // This is the grid's second item click listener. Each click runs both onNodeItemClick
            // and this handler.
            treeGrid.addItemClickListener((ItemClickEvent<Object> event) -> {
                onItemClick(event);
            });
            // Insertion-ordered sets record expanded rows in the order they were opened. Both sets
            // exist before the expand and collapse listeners that update them are attached.
            expandedItems = new LinkedHashSet<>();
            clientExpandedItems = new LinkedHashSet<>();
            treeGrid.addExpandListener(event -> {
                onExpand(event);
            });
            treeGrid.addCollapseListener(event -> {
                onCollapse(event);
            });
            // The grid takes the remaining vertical space, between the toolbar above and the
            // selection links below.
            content.addAndExpand(treeGrid);
            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(event -> {
                onSelectAllClick(event);
            });
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(event -> {
                onSelectNoneClick(event);
            });
            // The expanding spacer pushes statusLabel to the right edge of the footer row.
            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");
            statusLabel = new Span();
            statusLabel.setSizeUndefined();
            hlayout.add(statusLabel);
        }
    }

}
