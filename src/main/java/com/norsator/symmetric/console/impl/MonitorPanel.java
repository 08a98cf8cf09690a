/*
 * Shows a dashboard grid with one row per node and one coloured status cell for each pinned,
 * non-insight monitor. setEngine builds the node map from all known nodes plus the nodes of
 * unresolved, non-insight events, and reload hands the map's values to the grid. Clicking a row
 * opens a MonitorEventWindow with that node's events.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.NodeMonitors;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class MonitorPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    private Grid<NodeMonitors> grid;
    
    /**
     * Keyed by node id. Each NodeMonitors holds at most one event per monitor type, because its
     * events are keyed by type.
     */
    private Map<String,NodeMonitors> nodeMonitors = new HashMap<String,NodeMonitors>();

	public MonitorPanel(final ConsoleController controller) {
	    
		super("Monitors", controller);

		grid = new Grid<NodeMonitors>(NodeMonitors.class);	
		
		// setEngine must run before reload so that the map is filled when the grid receives its
		// items.
		setEngine(controller.getSymmetricEngine());
				
		reload();
				
        contentLayout.add(createInfoHeader("Monitors", new Label(
                "Monitor Health"),
                new Icon (VaadinIcon.CROSSHAIRS)),
                grid);
        contentLayout.expand(grid);
        contentLayout.setSpacing(false);        
        
        // Only the row's own events are passed to the dialog, which merges and sorts them itself.
        grid.addItemClickListener(e -> {
            if (e != null && e.getItem() != null) {
                NodeMonitors nodeMonitors = e.getItem();
                new MonitorEventWindow(controller, nodeMonitors.getMonitorEvents().values()).open();
            } 
        });
        
        for (Grid.Column<NodeMonitors> column : grid.getColumns()) {
            column.setResizable(true);
            column.setSortable(true);            
        }

        // The bean-generated columns are discarded, so the loop above affects only columns that no
        // longer exist. The columns added below keep Vaadin's defaults.
        grid.removeAllColumns();
        grid.setItems(nodeMonitors.values());     

        grid.addColumn("nodeId");
        grid.getColumnByKey("nodeId").setAutoWidth(true).setFlexGrow(0);
        
        // Pinned, non-insight monitors become columns, ordered by their last update time with the
        // newest first.
        List<Monitor> monitors = controller.getMonitorService().getMonitors().stream()
            .filter (monitor -> monitor.isInsight() != true)
            .filter (monitor -> monitor.isPinned() == true)
            .sorted(Comparator.comparing(Monitor::getLastUpdateTime).reversed())
            .collect(Collectors.toList());
        
        // Each cell looks up the node's event by the monitor's type, so monitors that share a type
        // show the same event. The key joins type, target node, severity and create time so that
        // these columns still get distinct keys.
        monitors.forEach(monitor -> grid.addColumn(new ComponentRenderer<>(item -> {
            MonitorEvent monitorEvent = item.getMonitorEvents().get(monitor.getType());
            Icon icon = null;
            Div d = new Div();            
            icon = new Icon(VaadinIcon.STOP);
            icon.setSize("24px");
            // A node with no event for this type, or whose event is resolved, shows green. Levels
            // 100, 200 and 300 map to yellow, orange and red, and any other level leaves the
            // icon's default colour.
            if (monitorEvent == null || monitorEvent.isResolved() ) {
                icon.setColor("#77DD76");
            } else {
                if (monitorEvent.getSeverityLevel() == 100) {
                   icon.setColor("#FFD700");
                } else if (monitorEvent.getSeverityLevel() == 200) {
                    icon.setColor("#f39c12");
                } else if (monitorEvent.getSeverityLevel() == 300) {
                    icon.setColor("#FF6962");
                }                               
            }
            if (icon != null) { d.add(icon); }
            return d;
        })).setKey(monitor.getType() + "-" + monitor.getTargetNode() + "-" + monitor.getSeverityLevel() + "-" + monitor.getCreateTime()).setHeader(monitor.getMonitorId()));
               
	}
	
	@Override
	public void refresh() {
	    // Only empties the map. setEngine must run again to repopulate it, and reload to push the
	    // result to the grid.
	    nodeMonitors.clear();
	}

    @Override
    public void setEngine(ISymmetricEngine engine) {
        // Nodes are read from the controller's engine, not from the engine argument.
        this.nodeMonitors.clear();
        controller.getSymmetricEngine().getNodeService().findAllNodes().forEach(node -> {
            this.nodeMonitors.put(node.getNodeId(), new NodeMonitors(node.getNodeId()));
        });
        
        controller.getMonitorService().getMonitorEvents().forEach(monitorEvent -> {
            // Events from nodes missing from the node list still get a row. When several events
            // share a node and type, the one iterated last wins.
            if (!monitorEvent.isResolved() && !monitorEvent.isInsight()){
                if ( this.nodeMonitors.get(monitorEvent.getNodeId()) == null) {
                    this.nodeMonitors.put(monitorEvent.getNodeId(), new NodeMonitors(monitorEvent.getNodeId()));
                }
                this.nodeMonitors.get(monitorEvent.getNodeId()).getMonitorEvents().put(monitorEvent.getType(), monitorEvent);
            }
        });
    }

    @Override
    public void reload() {
        grid.setItems(nodeMonitors.values());
    }
}
