/*
 * Shows the engine's throughput statistics as a tree grid with one root row per traffic kind
 * (Changes, Loads, System) and one child row per channel under it. The constructor builds the
 * columns, a grouped header and expand and collapse listeners that record which root rows the user
 * has open. setEngine rebuilds the tree data from the statistic manager and then re-expands those
 * rows. The expandedTotals map is the state shared between the listeners and each rebuild.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.statistic.ChannelStats;

public class ChannelBreakdownPanel extends AbstractDashboardPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each column reads a ChannelStats getter; the hierarchy column shows the channel id, which
	 * for a root total row is its title.
	 */
	protected TreeGrid<ChannelStats> channelGrid = new TreeGrid<>();
	
	/**
	 * Backing store of the grid's own data provider, captured in the constructor and rebuilt on
	 * each setEngine call.
	 */
	protected TreeData<ChannelStats> treeData;
	
	/**
	 * Root total rows the user has expanded, keyed by their title, so the expansion can be
	 * restored after the tree is rebuilt.
	 */
	protected Map<String, ChannelStats> expandedTotals;

	public ChannelBreakdownPanel(String title, ConsoleController controller) {
		super(title, controller);
		
		setSizeFull();
		contentLayout.setSpacing(true);
		
		channelGrid.setSizeFull();
		channelGrid.getElement().getThemeList().add("compact");
		channelGrid.setSelectionMode(Grid.SelectionMode.NONE);

		// The intersection cast with Serializable makes each lambda serializable along with the
		// component that holds it.
		channelGrid.addHierarchyColumn((ValueProvider<ChannelStats, String> & Serializable)stats -> {return stats.getChannelId();}).setHeader("Channel").setKey("channelId");
		
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataRouted();}).setHeader("Rows").setKey("dataRouted");
		
		// Extract, Sent and Load each get Rows, Bytes and Errors headers, so only the grouping row
		// added below tells these columns apart.
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataExtracted();}).setHeader("Rows").setKey("dataExtracted");
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataBytesExtracted();}).setHeader("Bytes").setKey("dataBytesExtracted");
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataExtractedErrors();}).setHeader("Errors").setKey("dataExtractedErrors");
		
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataSent();}).setHeader("Rows").setKey("dataSent");
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataBytesSent();}).setHeader("Bytes").setKey("dataBytesSent");
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataSentErrors();}).setHeader("Errors").setKey("dataSentErrors");
		
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataLoaded();}).setHeader("Rows").setKey("dataLoaded");
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataBytesLoaded();}).setHeader("Bytes").setKey("dataBytesLoaded");
		channelGrid.addColumn((ValueProvider<ChannelStats, Long> & Serializable)stats -> {return stats.getDataLoadedErrors();}).setHeader("Errors").setKey("dataLoadedErrors");
		
		for (Grid.Column<ChannelStats> column : channelGrid.getColumns()) {
			column.setResizable(true);	
		}
		

		// The grouping row sits above the per-column headers; Routed labels its single column,
		// while each later stage joins three cells into one.
		HeaderRow groupingHeader = channelGrid.prependHeaderRow();
		
		groupingHeader.getCell(channelGrid.getColumnByKey("dataRouted")).setText("Routed");
		
		groupingHeader.join(
				groupingHeader.getCell(channelGrid.getColumnByKey("dataExtracted")),
				groupingHeader.getCell(channelGrid.getColumnByKey("dataBytesExtracted")),
				groupingHeader.getCell(channelGrid.getColumnByKey("dataExtractedErrors")
				)).setText("Extract");
		
		groupingHeader.join(
				groupingHeader.getCell(channelGrid.getColumnByKey("dataSent")),
				groupingHeader.getCell(channelGrid.getColumnByKey("dataBytesSent")),
				groupingHeader.getCell(channelGrid.getColumnByKey("dataSentErrors")
				)).setText("Sent");
		
		groupingHeader.join(
				groupingHeader.getCell(channelGrid.getColumnByKey("dataLoaded")),
				groupingHeader.getCell(channelGrid.getColumnByKey("dataBytesLoaded")),
				groupingHeader.getCell(channelGrid.getColumnByKey("dataLoadedErrors")
				)).setText("Load");
		
		expandedTotals = new HashMap<>();
		// Only the first expanded item is recorded, keyed by its channel id, so the root row
		// titled Loads is stored under Loads.
		channelGrid.addExpandListener((ComponentEventListener<ExpandEvent<ChannelStats, TreeGrid<ChannelStats>>> & Serializable) event -> {
			Iterator<ChannelStats> iterator = event.getItems().iterator();
			if (iterator.hasNext()) {
				ChannelStats stat = event.getItems().iterator().next();
				expandedTotals.put(stat.getChannelId(), stat);
			}
		});
		
		// Dropping the key means the next setEngine call leaves this total collapsed.
		channelGrid.addCollapseListener((ComponentEventListener<CollapseEvent<ChannelStats, TreeGrid<ChannelStats>>> & Serializable) event -> 
			expandedTotals.remove(event.getItems().iterator().next().getChannelId())
		);
		
		// The cast relies on the grid's default data provider being a TreeDataProvider; items
		// added to treeData appear once refreshAll runs.
		TreeDataProvider<ChannelStats> dataProvider = (TreeDataProvider<ChannelStats>) channelGrid.getDataProvider();
		treeData = dataProvider.getTreeData();		
		
		contentLayout.add(createInfoHeader(title, new Span("Breakdown of total stats"), new Icon(VaadinIcon.TABLE), null), channelGrid);
		contentLayout.expand(channelGrid);
	}
	
	/**
	 * Builds one root row named by title, passing every channel's stats to total.add for its
	 * figures, then hangs those channels under it as children. An empty collection still yields a
	 * root row with no children. An expanded entry is replaced because the earlier object came
	 * from the cleared tree, and expand must be given the object now in it.
	 */
	protected void addChannelTotal(Collection<ChannelStats> totals, String title) {
		ChannelStats total = new ChannelStats();
		total.setChannelId(title);
		for (ChannelStats cs : totals) {
			total.add(cs);
		}
		treeData.addItem(null, total);
		treeData.addItems(total, totals);
		// Point an expanded total at its new instance so it stays expanded
		if (expandedTotals.keySet().contains(title)) {
			expandedTotals.put(title, total);
		}
	}
	
	/**
	 * Does nothing; this panel fills its grid when setEngine is called.
	 */
	@Override
	public void refresh() {
	}

	@Override
	public void setEngine(ISymmetricEngine engine) {
		IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine.getStatisticManager();
		// Clearing first drops every row from the previous engine; the three totals are then added
		// in this order, which becomes the order of the root rows.
		treeData.clear();
		
		addChannelTotal(statisticsManager.getCdcChannelTotals().values(), "Changes");
		addChannelTotal(statisticsManager.getReloadChannelTotals().values(), "Loads");
		addChannelTotal(statisticsManager.getSystemChannelTotals().values(), "System");
		
		channelGrid.getDataProvider().refreshAll();
		// Runs after refreshAll so the grid knows the rebuilt items; expand receives the instances
		// that addChannelTotal stored in the map.
		channelGrid.expand(expandedTotals.values());
	}

	@Override
	public void reload() {
	}

}
