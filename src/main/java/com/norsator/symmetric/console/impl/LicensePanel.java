/*
 * Shows how close the engine is to its license limits, with one row each for rows, tables and
 * nodes. The constructor builds each row as a title, a progress bar, a percent label and a
 * fraction label. setEngine reads the usage and license maximums and passes each pair to
 * updateStatBar, which fills in that row. refresh blanks the rows, and reload does nothing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

import java.text.DecimalFormat;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class LicensePanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;
    /**
     * The "#.#%" pattern multiplies the ratio by 100 and keeps at most one decimal, so 0.75 shows
     * as "75%" and 1/3 as "33.3%".
     */
    protected DecimalFormat percentFormat = new DecimalFormat("#.#%");
    protected VerticalLayout statsLayout;
    protected ProgressBar rowsBar;
    protected ProgressBar tablesBar;
    protected ProgressBar nodesBar;
    protected Label rowsPercentLabel;
    protected Label rowsFractionLabel;
    protected Label tablesPercentLabel;
    protected Label tablesFractionLabel;
    protected Label nodesPercentLabel;
    protected Label nodesFractionLabel;

    /**
     * Creates the bars and labels before addStatRow places them in statsLayout, so every field is
     * non-null once the constructor returns.
     */
    public LicensePanel(String title, ConsoleController controller) {
        super(title, controller);
        statsLayout = new VerticalLayout();
        rowsBar = new ProgressBar();
        tablesBar = new ProgressBar();
        nodesBar = new ProgressBar();
        rowsPercentLabel = new Label();
        rowsFractionLabel = new Label();
        tablesPercentLabel = new Label();
        tablesFractionLabel = new Label();
        nodesPercentLabel = new Label();
        nodesFractionLabel = new Label();
        setSizeFull();
        contentLayout.setSpacing(true);
        statsLayout.addClassName("stats");
        // The order of these calls sets the order of the rows from top to bottom.
        addStatRow(rowsPercentLabel, rowsFractionLabel, rowsBar, "Rows");
        addStatRow(tablesPercentLabel, tablesFractionLabel, tablesBar, "Tables");
        addStatRow(nodesPercentLabel, nodesFractionLabel, nodesBar, "Nodes");
        contentLayout.add(createInfoHeader(title, new Span("Stats that affect licensing"), new Icon(VaadinIcon.LOCK), null));
        contentLayout.add(statsLayout);
        // Lets the stats area take the height left below the header.
        contentLayout.expand(statsLayout);
    }

    /**
     * Lays out one row as title, bar, percent and fraction, at fixed widths of 50px, 200px and
     * 50px so the rows line up in columns. The Label fields are passed in as Span.
     */
    protected void addStatRow(Span percentSpan, Span fractionSpan, ProgressBar bar, String title) {
        HorizontalLayout item = new HorizontalLayout();
        Span titleSpan = new Span(title);
        titleSpan.setWidth("50px");
        item.add(titleSpan);
        bar.setWidth("200px");
        item.add(bar);
        percentSpan.addClassName("stats-values");
        percentSpan.setWidth("50px");
        item.add(percentSpan);
        item.add(fractionSpan);
        statsLayout.add(item);
    }

    @Override
    public void refresh() {
        rowsPercentLabel.setText("");
        rowsFractionLabel.setText("");
        tablesPercentLabel.setText("");
        tablesFractionLabel.setText("");
        nodesPercentLabel.setText("");
        nodesFractionLabel.setText("");
        rowsBar.setValue(0.0);
        tablesBar.setValue(0.0);
        nodesBar.setValue(0.0);
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        // The cast throws ClassCastException if the engine's statistic manager is of another type.
        IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine.getStatisticManager();
        // Row usage is CDC rows in plus CDC rows out, measured against getMaxConnections.
        updateStatBar(controller.getLicenseService().getMaxConnections(),
                statisticsManager.getCdcRowsIn() + statisticsManager.getCdcRowsOut(), rowsBar, rowsPercentLabel, rowsFractionLabel);
        updateStatBar(controller.getLicenseService().getMaxDatabases(),
                controller.getTableCount(),
                tablesBar, tablesPercentLabel, tablesFractionLabel);
        // The node count uses the controller's engine, not the engine passed in, and is worked out
        // by MainWindow.countLicensedNodes from the node list and the license tier.
        updateStatBar(controller.getLicenseService().getMaxNodes(),
                MainWindow.countLicensedNodes(controller.getSymmetricEngine().getNodeService().findAllNodes(true),
                        controller.getLicenseService().getLicenseTier()), nodesBar, nodesPercentLabel, nodesFractionLabel);
    }

    protected void updateStatBar(int max, long used, ProgressBar progressBar, Label percentLabel, Label fractionalLabel) {
        // A maximum of zero or less means unlimited. The bar and percent are hidden and only the
        // raw usage is shown.
        if (max <= 0) {
            progressBar.setVisible(false);
            percentLabel.setVisible(false);
            fractionalLabel.setText(used + " used, with no limit");
        } else {
            progressBar.setVisible(true);
            percentLabel.setVisible(true);
            // For example, used 150 and max 200 give 0.75, which shows as bar value 0.75, "75%"
            // and "150 used, with 200 limit".
            double rowsPercent = (double) used / (double) max;
            progressBar.setValue((float) (rowsPercent));
            percentLabel.setText("<span>" + percentFormat.format(rowsPercent) + "</span>");
            fractionalLabel.setText(used + " used, with " + max + " limit");
        }
    }

    @Override
    public void reload() {
    }
}
