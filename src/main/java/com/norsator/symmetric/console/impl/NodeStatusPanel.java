/*
 * Shows one grid row per node, built from four fields that setEngine fills from the engine's node,
 * parameter and batch services and that reload hands to the grid. The column and style lambdas
 * read those fields when rows render, so setEngine must run before reload for new data to appear.
 * Calling reload alone redraws from the last snapshot. A node missing from the heartbeat map looks
 * up null, and a node missing from the error counts shows zero.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;

/**
 * Dashboard panel with one row per node: its status (online or offline after
 * console.report.as.offline.minutes without a heartbeat), its last heartbeat and its number of
 * outgoing and incoming batches in error.
 */
public class NodeStatusPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    private Grid<Node> nodeGrid;

    /**
     * Only setEngine reassigns these four fields, and it never edits them in place. The grid
     * lambdas look each node up in them by node ID.
     */
    private List<Node> nodes = new ArrayList<>();

    private Map<String, Date> heartbeats = new HashMap<>();

    private Set<String> offlineNodeIds = new HashSet<>();

    private Map<String, Integer> errorCounts = new HashMap<>();

    public NodeStatusPanel(ConsoleController controller) {
        super("Node Status", controller);
        setSizeFull();

        nodeGrid = new Grid<>();
        nodeGrid.addColumn((ValueProvider<Node, String>) node -> node.getNodeId())
                .setKey("nodeId").setHeader(controller.getMessage("Node Id"));
        nodeGrid.addColumn((ValueProvider<Node, String>) node -> node.getNodeGroupId())
                .setKey("nodeGroupId").setHeader(controller.getMessage("Group"));
        nodeGrid.addColumn((ValueProvider<Node, String>) node -> controller.getMessage(
                offlineNodeIds.contains(node.getNodeId()) ? "Offline" : "Online"))
                .setKey("status").setHeader(controller.getMessage("Status"));
        nodeGrid.addColumn((ValueProvider<Node, String>) node -> ButtonFactory.formatDate(controller, heartbeats.get(node.getNodeId())))
                .setKey("heartbeat").setHeader(controller.getMessage("Last Heartbeat"));
        // getOrDefault gives 0 for a node with no failed batches in either direction.
        nodeGrid.addColumn((ValueProvider<Node, Integer>) node -> errorCounts.getOrDefault(node.getNodeId(), 0))
                .setKey("errors").setHeader(controller.getMessage("Batches in Error"));
        for (Grid.Column<Node> column : nodeGrid.getColumns()) {
            column.setResizable(true);
        }
        // Offline nodes and nodes with batches in error are marked.
        nodeGrid.setPartNameGenerator((SerializableFunction<Node, String>) node ->
                offlineNodeIds.contains(node.getNodeId()) || errorCounts.getOrDefault(node.getNodeId(), 0) > 0 ? "marked" : null);
        nodeGrid.addClassName("nohscroll");
        nodeGrid.addClassName("dashboard");
        nodeGrid.getElement().getThemeList().add("compact");
        nodeGrid.setSizeFull();

        contentLayout.add(createInfoHeader(controller.getMessage("Node Status"),
                new Span(controller.getMessage("Status, last heartbeat and batches in error for each node")),
                new Icon(VaadinIcon.SITEMAP)), nodeGrid);
        contentLayout.expand(nodeGrid);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        List<Node> allNodes = engine.getNodeService().findAllNodes();
        Map<String, Date> lastHeartbeats = engine.getNodeService().findLastHeartbeats();
        // The minutes threshold passed to findOfflineNodeIds is 1440 when the parameter is unset.
        // The result is copied into a HashSet so the status column and the part name generator can
        // test each row with contains.
        Set<String> offline = new HashSet<>(engine.getNodeService().findOfflineNodeIds(
                engine.getParameterService().getInt("console.report.as.offline.minutes", 1440)));
        // Outgoing and incoming errors are summed per node ID. For example, a node with two failed
        // outgoing batches and one failed incoming batch gets 3.
        Map<String, Integer> counts = new HashMap<>();
        for (OutgoingBatch batch : engine.getOutgoingBatchService().getOutgoingBatchErrors(-1).getBatches()) {
            counts.merge(batch.getNodeId(), 1, Integer::sum);
        }
        for (IncomingBatch batch : engine.getIncomingBatchService().findIncomingBatchErrors(-1)) {
            counts.merge(batch.getNodeId(), 1, Integer::sum);
        }
        // Every query runs before any field is assigned. If one query throws, the panel keeps its
        // previous snapshot rather than a mix of old and new data.
        nodes = allNodes;
        // A null heartbeat map is replaced with an empty one so the heartbeat column's get call
        // still works, looking up null for each node.
        heartbeats = lastHeartbeats != null ? lastHeartbeats : new HashMap<>();
        offlineNodeIds = offline;
        errorCounts = counts;
    }

    @Override
    public void reload() {
        // Gives the grid the node list from the last setEngine; the rows then render through the
        // column lambdas above.
        nodeGrid.setItems(nodes);
    }
}
