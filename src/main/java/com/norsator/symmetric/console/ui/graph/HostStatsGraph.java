/*
 * Draws a single filled line chart of one host-level statistic over time, chosen by name through
 * setDataTypeToDisplay. refresh takes a time-ordered map of host stats and plots one point per
 * entry, plus a final point from the engine's current working stats, labelling each point with its
 * formatted time. With no map, it draws a flat zero line across the last periodsInMinutes so the
 * axis still shows a time range.
 */
package com.norsator.symmetric.console.ui.graph;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.statistic.HostStats;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

public class HostStatsGraph extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;
    
    protected ChartJs chart;

    protected LineChartConfig chartConfig;
    
    /**
     * This is the same list object given to the chart config's labels, so refresh clears and
     * refills it rather than assigning a new list.
     */
    protected List<String>labels = new ArrayList<>();

    /**
     * The length of the empty-data window drawn when refresh gets a null map.
     */
    protected int periodsInMinutes = 60;

    /**
     * The host statistic name to plot. It is null until set, so refresh draws zeros until then.
     */
    protected String dataTypeToDisplay;

    public HostStatsGraph(ConsoleController controller) {
        this.controller = controller;
        setSizeFull();
        
        chartConfig = new LineChartConfig();
        chartConfig.data().labelsAsList(labels);
        // Animation is off so redraws repaint at once. The legend and axis titles are hidden
        // because only one unnamed series is drawn.
        chartConfig
                .options()
                .animation()
                .duration(0) 
                .and()
                .tooltips()
                .mode(InteractionMode.NEAREST)
                .callbacks()
                .label("tooltipItem.yLabel")
                .and()
                .and()
                .hover()
                .mode(InteractionMode.DATASET)
                .and()
                .legend()
                .display(false)
                .and()
                .scales()
                .add(Axis.X,
                        new CategoryScale()
                                .display(true)
                                .ticks()
                                .fontSize(9)
                                .and()
                                .scaleLabel()
                                .display(false)
                                .and()
                                .position(Position.BOTTOM))
                .add(Axis.Y,
                        new LinearScale()
                                .display(true)
                                .scaleLabel()
                                .display(false)
                                .and()
                                .ticks()
                                .beginAtZero(true)
                                .fontSize(9)
                                .and()
                                .position(Position.LEFT))
                .and()
                .maintainAspectRatio(false)
                .done();
        
        chart = new ChartJs(chartConfig);
        chart.setSizeFull();
        chart.getElement().getStyle().set("margin-left", "15px");
        addAndExpand(chart);

    }
    

    /**
     * Builds one new dataset on each call and replaces whatever the chart held before.
     */
    public void refresh(TreeMap<Date, HostStats> orderedMap) {
        labels.clear();
                
        LineDataset dataset = new LineDataset();
        dataset.lineTension(0.);
        dataset.pointRadius(0);
        dataset.borderColor("#1676F3");
        dataset.backgroundColor("#1676F3");
        dataset.fill(true);
        dataset.borderWidth(1);

        if (orderedMap != null) {
            // One point per map entry in ascending time order, plus a final point from the
            // engine's working host stats labelled with the current time, so 12 entries give 13
            // points.
            for (Date time : orderedMap.keySet()) {
                HostStats stats = orderedMap.get(time);
                dataset.addData(getStatValue(stats));
                if (labels.size() < orderedMap.size()) {
                    labels.add(ButtonFactory.formatDate(controller, time, true));
                }
            }
            HostStats stats = controller.getSymmetricEngine().getStatisticManager().getWorkingHostStats();
            dataset.addData(getStatValue(stats));
            // This holds right after the loop, when the list has exactly one label per entry, so
            // the current-time label is added once.
            if (labels.size() <= orderedMap.size()) {
                labels.add(ButtonFactory.formatDate(controller, new Date(), true));
            }
        } else {
            
            // With no data, draws a flat zero line from the window start to now so the x axis
            // still shows the time range.
            Date end = new Date();

            Calendar startCal = Calendar.getInstance();
            startCal.add(Calendar.MINUTE, -periodsInMinutes);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            // The start minute is snapped down to a multiple of five, for example 14:52 to 14:50.
            startCal.set(Calendar.MINUTE, roundToNearestFive(startCal.get(Calendar.MINUTE)));
            
            // The step is 5 minutes for windows under 240 minutes and 5 minutes per 120 beyond
            // that; 1440 minutes gives a 60-minute step and 24 points.
            int interval = 5 * (periodsInMinutes/120);
            interval = interval < 5 ? 5 : interval;
            
            Date periodStart = startCal.getTime();
            
            while (periodStart.before(end)) {
                dataset.addData(0);
                
                // There is a single dataset, so every point gets its own label.
                labels.add(ButtonFactory.formatDate(controller, periodStart, true));
                periodStart = DateUtils.addMinutes(periodStart, interval);
            }            
            
        }

        
        chartConfig.data().clear();
        
        chartConfig.data().addDataset(dataset);
        
        chart.update();
    }
    /**
     * intValue() truncates the quotient, so this returns the multiple of five at or below value:
     * 52 gives 10.40, then 10, then 50.
     */
    protected int roundToNearestFive(int value) {
        return 5 * new BigDecimal((value / 5.0)).setScale(2, RoundingMode.HALF_DOWN).intValue();
    }

    
    /**
     * Returns the counter that matches the chosen name; names not listed give 0.
     */
    protected double getStatValue(HostStats stats) {
        
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (stats == null || dataTypeToDisplay==null) {
            return 0;
        }
        
        switch (dataTypeToDisplay) {
        
        case "Nodes Pushed" :               
            return stats.getNodesPushed();
        case "Total Nodes Push Time":
            return stats.getTotalNodesPushTime();
        case "Nodes Pulled":  
            return stats.getNodesPulled();
        case "Total Nodes Pull Time":
            return stats.getTotalNodesPullTime();
        case "Outgoing Batch Rows Purged":
            return stats.getPurgedBatchOutgoingRows();
        case "Incoming Batch Rows Purged":
            return stats.getPurgedBatchIncomingRows();
        case "Table Capture Created":              
            return stats.getTriggersCreatedCount();
        case "Table Capture Rebuilt": 
            return stats.getTriggersRebuiltCount();
        case "Table Capture Removed":
            return stats.getTriggersRemovedCount();
        case "Nodes Disabled": 
            return stats.getNodesDisabled();
        case "Purged Data Rows":
            return stats.getPurgedDataRows();
        case "Purged Data Event Rows":
            return stats.getPurgedDataEventRows();
        case "Nodes Loaded": 
            return stats.getNodesLoaded();
        
        }
        
        return 0;        
    }
    
    /**
     * Used only by the empty-data branch; it applies on the next refresh.
     */
    public void setPeriodsInMinutes(int periodsInMinutes) {
        this.periodsInMinutes = periodsInMinutes;
    }
    
    /**
     * Must match one of the case labels in getStatValue exactly; it applies on the next refresh.
     */
    public void setDataTypeToDisplay(String dataTypeToDisplay) {
        this.dataTypeToDisplay = dataTypeToDisplay;
    }
        
}
