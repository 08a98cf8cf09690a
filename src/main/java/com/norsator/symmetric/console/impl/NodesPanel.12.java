package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.INodeService;

@SuppressWarnings({"serial", "deprecation"})
public class NodesPanel extends PanelLayout implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    // Node statuses
    protected static final String stoppedStatus = "Stopped";
    protected static final String startingStatus = "Starting";
    protected static final String offlineStatus = "Offline";
    protected static final String openStatus = "Open";
    protected static final String scheduledStatus = "Scheduled"; 
    
    private Span statusLabel;
    private boolean autoRefresh;
    private Anchor helpLink;
    
    class ChooseTablesToSyncSchemasLayout extends VerticalLayout {
        
        private VerticalLayout contentLayout;
        
        private static Object catalogNameOf(TriggerHistory triggerHistory) {
            return triggerHistory.getSourceCatalogName();
        }

        private static Object triggerIdOf(TriggerHistory triggerHistory) {
            return triggerHistory.getTriggerId();
        }
    }
    
    class NodeHostDialog extends Dialog {
        
        private static final long serialVersionUID = 1L;
        private final Grid<NodeHost> nodeHostGrid;

        @SuppressWarnings("unchecked")
        public NodeHostDialog(final Node node) {
            // The dialog is modal, and Esc and outside clicks are turned off. The Close button is
            // the only way to dismiss it.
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
            
            nodeHostGrid = new Grid<NodeHost>(NodeHost.class);
            nodeHostGrid.setColumnReorderingAllowed(true);
            nodeHostGrid.setWidthFull();
            
            // The Bean column is swapped for one that shows the formatted date but sorts on the
            // raw Date, so ordering is by time, not by text. The key is reused so the lookup in
            // setColumnOrder still finds it.
            nodeHostGrid.removeColumnByKey("heartbeatTime");
            // The Serializable cast keeps the lambda serializable with the grid, which Vaadin may
            // store in the session.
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
            
            // setColumnOrder must get every current column, so each bean column left out of the
            // list below has to be removed first. Otherwise the call throws an
            // IllegalArgumentException.
            nodeHostGrid.removeColumnByKey("instanceId");
            
            // This list has to match the remaining NodeHost bean columns exactly. A property added
            // to NodeHost or dropped from it makes this call fail when the dialog opens.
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
            
            // These replace headers generated from property names for the acronyms the generated
            // text would get wrong.
            nodeHostGrid.getColumnByKey("ipAddress").setHeader("IP Address");
            nodeHostGrid.getColumnByKey("osUser").setHeader("OS User");
            nodeHostGrid.getColumnByKey("osName").setHeader("OS Name");
            nodeHostGrid.getColumnByKey("osArch").setHeader("OS Arch");
            nodeHostGrid.getColumnByKey("osVersion").setHeader("OS Version");
            nodeHostGrid.getColumnByKey("jdbcVersion").setHeader("JDBC Version");
            
            // Every column, including the replaced date columns, is made resizable after all of
            // them exist.
            for (Grid.Column<NodeHost> col : (List<Grid.Column<NodeHost>>) nodeHostGrid.getColumns()) {
                col.setResizable(true);
            }
            
            content.add(nodeHostGrid);
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            INodeService nodeService = symmetricEngine.getNodeService();
            // Host rows are loaded once, when the dialog is built. They are not reloaded while it
            // stays open.
            List<NodeHost> nodeHosts = nodeService.findNodeHosts(node.getNodeId());
            nodeHostGrid.setItems(nodeHosts);
            
            // Clear acts at once and has no confirmation step.
            final Button clearButton = new Button(controller.getMessage("Clear"));
            // Deletes the node's stored host records and empties the grid
            clearButton.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                public void onComponentEvent(ClickEvent<Button> event) {
                    String nodeId = node.getNodeId();
                    ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                    INodeService nodeService = symmetricEngine.getNodeService();
                    // Stored host rows are deleted first, then the grid is emptied locally instead
                    // of being queried again.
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
            
            // LinkedHashMap keeps insertion order, so rows appear in the order put below. The keys
            // are translated labels, so two labels that translate the same would merge into one
            // row.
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
            // The name column sizes to its content and does not grow, which leaves the spare width
            // to the value column.
            grid.addColumn((ValueProvider<String, Object> & Serializable) item -> keyName(item))
                    .setHeader(message("Name")).setSortable(true).setResizable(true).setAutoWidth(true).setFlexGrow(0);
            // Each row's value is looked up from the map by its label. An absent value, such as an
            // empty error message, shows as a blank cell.
            grid.addColumn((ValueProvider<String, Object> & Serializable) item -> detailValue(detailsMap, item)).setHeader(message("Value")).setResizable(true);
            // Only the labels are grid items. Rows stay in map order until the user sorts by name.
            grid.setItems(detailsMap.keySet());
            add(grid);
            // The grid takes the dialog's free height, so long values scroll inside it.
            expand(grid);

            final Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(new ComponentEventListener<ClickEvent<Button>>() {
                @Override
                public void onComponentEvent(ClickEvent<Button> event) {
                    close();
                }
            });

            getFooter().add(closeButton);
        }
        
        private static Object detailValue(Map<String, String> detailsMap, String item) {
            return detailsMap.get(item);
        }

        private static Object keyName(String item) {
            return item;
        }
    }
}
