/*
 * Shows three summary blocks, for change capture, reload and system traffic, each with a row count
 * and a byte size taken from the engine's throughput statistic manager. The constructor lays out
 * the blocks around six labels, and setEngine later writes their text, summing each category's in
 * and out figures and scaling the bytes with formatSize.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.text.DecimalFormat;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class SummaryPanel extends AbstractDashboardPanel {

	private static final long serialVersionUID = 1L;

	protected HorizontalLayout statsRow = new HorizontalLayout();
	protected Label cdcRowsLabel = new Label();
	protected Label cdcBytesLabel = new Label();
	protected Label reloadRowsLabel = new Label();
	protected Label reloadBytesLabel = new Label();
	protected Label systemRowsLabel = new Label();
	protected Label systemBytesLabel = new Label();
	
	/**
	 * Always two decimals, so 4.8828 is written as 4.88 and 0 as 0.00.
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("0.00");
	
	public SummaryPanel(String title, ConsoleController controller) {
		super(title, controller);
		
		setSizeFull();
		contentLayout.setSpacing(true);
		
		statsRow.add(createStatBlock(new Span("Changes"), cdcRowsLabel, cdcBytesLabel));
		statsRow.add(createStatBlock(new Span("Loads"), reloadRowsLabel, reloadBytesLabel));
		statsRow.add(createStatBlock(new Span("System"), systemRowsLabel, systemBytesLabel));
		statsRow.setSizeFull();
		

		contentLayout.add(createInfoHeader(title, new Span("Summary of replicated data"), new Icon(VaadinIcon.LINE_CHART), null));
		contentLayout.add(statsRow);
		contentLayout.expand(statsRow);
	}

	/**
	 * Puts the title above a column that holds the two stat components, centred, and expands to
	 * fill the block; stat-block, stat-label and stat are the CSS class hooks.
	 */
	protected VerticalLayout createStatBlock(Span title, Span stat1, Span stat2) {
		VerticalLayout layout = new VerticalLayout();
		layout.setSizeFull();
		layout.setSpacing(false);
		layout.addClassName("stat-block");
		title.addClassName("stat-label");
		layout.add(title);
		
		VerticalLayout statLayout = new VerticalLayout();
		statLayout.addClassName("stat");
		statLayout.add(stat1, stat2);
		statLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, stat1, stat2);
		
		layout.addAndExpand(statLayout);
		
		return layout;
	}
	
	/**
	 * Does nothing; the labels change only when setEngine runs.
	 */
	@Override
	public void refresh() {
	}

	@Override
	public void setEngine(ISymmetricEngine engine) {
		IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine.getStatisticManager();
		// Left-to-right evaluation adds the in and out counts before the suffix is appended, so
		// 120 in and 30 out gives 150 followed by the span-wrapped rows text.
		cdcRowsLabel.setText(statisticsManager.getCdcRowsIn() + statisticsManager.getCdcRowsOut() + " <span>rows</span>");
		cdcBytesLabel.setText(formatSize(statisticsManager.getCdcBytesIn() + statisticsManager.getCdcBytesOut()));
		reloadRowsLabel.setText(statisticsManager.getReloadRowsIn() + statisticsManager.getReloadRowsOut() + " <span>rows</span>");
		reloadBytesLabel.setText(formatSize(statisticsManager.getReloadBytesIn() + statisticsManager.getReloadBytesOut()));
		systemRowsLabel.setText(statisticsManager.getSymmetricRowsIn() + statisticsManager.getSymmetricRowsOut() + " <span>rows</span>");
		systemBytesLabel.setText(formatSize(statisticsManager.getSymmetricBytesIn() + statisticsManager.getSymmetricBytesOut()));
	}
	
	/**
	 * Divides bytes by 1000 to get KB, then tries TB, GB and MB in turn, dividing the KB figure by
	 * 1024 cubed, 1024 squared and 1024, and uses the first whose value exceeds 1. For 5,000,000
	 * bytes: 5000 KB, gb is 0.0048 and mb is 4.8828, giving 4.88 MB. Because the tests are strict,
	 * exactly 1024 KB stays 1024.00 KB.
	 */
	protected String formatSize(double size) {
		size *= .001;  // Convert to KB
		double mb = size / 1024.0;
		double gb = size / 1.048576E06;
		double tb = size / 1.073741824E09;
		if (tb > 1) {
			return decimalFormat.format(tb).concat(" <span>TB</span>");
		} else if (gb > 1) {
			return decimalFormat.format(gb).concat(" <span>GB</span>");
		} else if (mb > 1) {
			return decimalFormat.format(mb).concat(" <span>MB</span>");
		} else {
			return decimalFormat.format(size).concat(" <span>KB</span>");
		}		
	}

	@Override
	public void reload() {
	}
}
