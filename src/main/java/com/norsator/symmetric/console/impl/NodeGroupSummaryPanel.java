/*
 * Dashboard panel listing node groups with their node counts, database type icon and source and
 * target table counts. Data flows in two steps: setEngine fetches the summaries from the
 * controller's console service into the summaries field, and reload hands that list to the grid.
 * The constructor therefore calls them in that order, after creating the grid. refresh only
 * empties the current list. The grid starts with bean columns from NodeGroupSummary; these are
 * removed and replaced by three rendered columns whose keys setColumnOrder then arranges.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.NodeGroupSummary;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

@SuppressWarnings({ "serial" })
public class NodeGroupSummaryPanel extends AbstractDashboardPanel {
    
    private Grid<NodeGroupSummary> nodeGroupGrid;
    // Holds the summaries last fetched by setEngine. Each fetch replaces the list rather than
    // filling it, so reload must follow to show new data.
    List<NodeGroupSummary> summaries = new ArrayList<>();   
	
	public NodeGroupSummaryPanel(final ConsoleController controller)  {

		super("Node Group Summary", controller);
		
		// The grid must exist before reload runs below, since reload sets its items.
		nodeGroupGrid = new Grid<>(NodeGroupSummary.class);

        setEngine(controller.getSymmetricEngine());

        reload();
	        
		contentLayout.add(
			createInfoHeader(
				"Group Configuration", 
				new Label("Summary of table and node counts within each group."),
				new Icon(VaadinIcon.CONNECT)
			),
		    nodeGroupGrid
		);
		
		// Bean columns are removed first because the rendered columns below reuse the keys
		// nodeGroupId and nodes, and a Grid rejects a duplicate column key.
		nodeGroupGrid.removeColumnByKey("nodeGroupId");
		nodeGroupGrid.removeColumnByKey("nodes");
		nodeGroupGrid.removeColumnByKey("databaseType");
		nodeGroupGrid.removeColumnByKey("sourceTableCount");
		nodeGroupGrid.removeColumnByKey("targetTableCount");
		nodeGroupGrid.addColumn(
	            new ComponentRenderer<>(
	                (NodeGroupSummary item) -> { 
	                	
                    Div display = new Div();
                	
                    Span groupName = new Span(item.getNodeGroupId());
                    groupName.addClassName("value-numeric");
                    display.add(groupName);
                	                    
                    return display;
                	
	                }
	            ))
	            .setHeader("Groups").setFlexGrow(1).setKey("nodeGroupId");

		nodeGroupGrid.addColumn(
	            new ComponentRenderer<>(
	                (NodeGroupSummary item) -> { 
	                	
	                    Div display = new Div();
	                	
                        display.addClassName("node-image");
                        
                        Image image = null;
                        // Maps the item's database type to the name used in the icon file path.
                        String dbType = DatabaseTypes.getMappedDatabaseType(item.getDatabaseType());
                        
                        // The icon file depends on the current UI theme. With a dark theme, a type
                        // named x loads /icons/databases/x-48x48-dark.png; otherwise it loads
                        // /icons/databases/x-48x48.png. Either 48x48 image is then shown at 24
                        // pixels.
                        if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
                        	image =
		                      ButtonFactory.createImage(
				                      controller.getContextPath(),
				                      "/icons/databases/" + dbType + "-48x48-dark.png");
                        } else {
                        	image = 
		                      ButtonFactory.createImage(
				                      controller.getContextPath(),
				                      "/icons/databases/" + dbType + "-48x48.png");
                        }	                        		                      
                        image.setHeight("24px");
		                image.setWidth("24px");
                        display.add(image);
                        // The node count follows three spaces and has its own numeric style,
                        // separate from the nodes unit span after it; for example, 3 then nodes.
                        Span nodeCount = new Span("   " + String.valueOf(item.getNodes()));
                        nodeCount.addClassName("value-numeric");
                        display.add(nodeCount);
                        Span nodesLabel = new Span(" nodes");
                        nodesLabel.addClassName("value-unit");
                        display.add(nodesLabel);
                	
	                    return display; 
                	
	                }
	            ))
	            .setHeader("Nodes").setFlexGrow(0).setKey("nodes");

		nodeGroupGrid.addColumn(
	            new ComponentRenderer<>(
	                (NodeGroupSummary item) -> { 
	                	
                    Div display = new Div();
                	
                    Span sourceTable = new Span();
                    sourceTable.addClassName("tag-sm");
                    // A count above zero styles the tag as info-n and zero gets empty-n. So a
                    // group with no source tables shows a tag reading 0 source in the empty style.
                    sourceTable.addClassName((item.getSourceTableCount() > 0 ? "info-n" : "empty-n"));
					Icon table = new Icon(VaadinIcon.TABLE);
					table.setSize("10px");
                    sourceTable.add(table);
                    sourceTable.add(" " + String.valueOf(item.getSourceTableCount()) + " source");
                    
                    Span targetTable = new Span();
                    targetTable.addClassName("tag-sm");
                    targetTable.addClassName((item.getTargetTableCount() > 0 ? "info-n" : "empty-n"));
					Icon targetTableIcon = new Icon(VaadinIcon.TABLE);
					targetTableIcon.setSize("10px");
                    targetTable.add(targetTableIcon);
                    targetTable.add(" " + String.valueOf(item.getTargetTableCount()) + " target");
                	
                    display.add(sourceTable, targetTable);
                	                    
                    return display;
                	
	                }
	            ))
	            .setHeader("Tables").setFlexGrow(1).setKey("tableCounts");

		// The order list must cover every remaining column. After the removals above, that is
		// exactly the three rendered ones.
		nodeGroupGrid.setColumnOrder(Arrays.asList(
				nodeGroupGrid.getColumnByKey("nodeGroupId"),   
				nodeGroupGrid.getColumnByKey("nodes"),   
				nodeGroupGrid.getColumnByKey("tableCounts")
			)
		);
		
        contentLayout.expand(nodeGroupGrid);
        
        contentLayout.setSpacing(false);

	}

	// Empties the current list without fetching anything. A later setEngine and reload are needed
	// to fill the grid again.
	@Override
	public void refresh() {

		summaries.clear();		
		
	}

	// Loads summaries through the controller's console service. The engine argument takes no part
	// in the fetch.
	@Override
	public void setEngine(ISymmetricEngine engine) {

		summaries = controller.getProConsoleService().getNodeGroupSummary();
		
	}

	@Override
	public void reload() {
		
		nodeGroupGrid.setItems(summaries);
		
	}
}
