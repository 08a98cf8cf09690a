/*
 * Draws a line chart of per-channel replication statistics over time, with a scrollable column of
 * checkboxes beside it that picks which channels are plotted. Callers pass a time-ordered map of
 * per-channel stats to refresh or refreshChart, and that map is kept in statsByTime so checkbox
 * toggles can redraw from it without new data. Each redraw reads the checked boxes through
 * getSeriesInfo and builds one dataset per selected channel, with points from getStatValue for the
 * chosen statistic; it also refills the shared labels list with one time label per point. The
 * legend is built in the constructor and rebuilt by refreshChart when asked and the engine or its
 * channel count has changed.
 */
package com.norsator.symmetric.console.ui.graph;

import com.norsator.symmetric.console.impl.AbstractDashboardPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.Colors;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

/**
 * The chart is child 0 and the legend scroller is child 1 of this horizontal layout, and
 * refreshLegend relies on that order.
 */
public class ChannelStatsGraph extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A palette shared by the legend swatches and the datasets; a channel's colour is picked by
     * its position among the legend checkboxes, so both places must walk channels in the same
     * order.
     */
    final protected static String[] colors = Colors.colors();

    /**
     * Legend checkboxes keyed by channel id, in display order. This is null until the
     * constructor's refreshLegend call and is replaced as a whole on each rebuild.
     */
    protected Map<String, Checkbox> checkBoxes;

    /**
     * The engine the legend was last checked against; refreshChart compares it to detect a switch
     * of engine.
     */
    protected ISymmetricEngine engine;

    protected ChartJs chart;
    
    /**
     * This is the same list object handed to the chart config's labels in the constructor, so it
     * is cleared and refilled in place on every redraw instead of being reassigned.
     */
    protected List<String>labels = new ArrayList<>();

    protected LineChartConfig chartConfig;

    protected ConsoleController controller; 

    /**
     * The length of the empty-data time window; it also sets the spacing of that window's zero
     * points.
     */
    protected int periodsInMinutes = 60;

    /**
     * The statistic name to plot. It must equal an entry of getDataTypes() exactly, trailing
     * spaces included, or getStatValue yields 0.
     */
    protected String dataTypeToDisplay;
    
    /**
     * The last map passed to refreshChart, kept so checkbox changes can redraw without new data;
     * it may be null.
     */
    protected TreeMap<Date, Map<String, ChannelStats>> statsByTime;

    /**
     * When true, the legend and the channel-count check only consider channels with the file sync
     * flag. Set it before a refresh for it to take effect.
     */
    protected boolean fileSyncOnly;

    boolean enabled = true;
    
    public ChannelStatsGraph(ConsoleController controller) {
        
        this.controller = controller;
        setWidthFull();
        
        // Index 9 of getDataTypes() is "Loaded Rows", the default statistic.
        dataTypeToDisplay = getDataTypes()[9];
        
        // Animation is off so frequent redraws repaint at once. Hover in DATASET mode highlights a
        // whole channel line, and the tooltip label callback shows the y value.
        chartConfig = new LineChartConfig();
        chartConfig.data().labelsAsList(labels);
        chartConfig
                .options()
                .animation()
                .duration(0) 
                .and()
                .legend()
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
                .scales()
                .add(Axis.X,
                        new CategoryScale()
                                .display(true)
                                .ticks()
                                .fontSize(9)
                                .and()
                                .scaleLabel()
                                .display(true)
                                .and()
                                .position(Position.BOTTOM))
                .add(Axis.Y,
                        new LinearScale()
                                .display(true)
                                .scaleLabel()
                                .display(true)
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
        // The chart takes the spare width; refreshLegend then appends the legend column as the
        // second child.
        addAndExpand(chart);
        refreshLegend();
    }

    /**
     * A checkbox fires its value listener when its value changes, so the chart is redrawn once per
     * changed box. checkBoxes is non-null here because the constructor already built the legend.
     */
    public void selectAll() {
        Collection<Checkbox> boxes = checkBoxes.values();
        for (Checkbox checkBox : boxes) {
            checkBox.setValue(true);
        }
    }

    public void selectNone() {
        Collection<Checkbox> boxes = checkBoxes.values();
        for (Checkbox checkBox : boxes) {
            checkBox.setValue(false);
        }
    }

    /**
     * Rebuilds the checkbox legend from the engine's display channels and carries over each
     * channel's previous checked state by channel id. Channels new to the legend start checked
     * only when fewer than 30 channels are returned (counted before the file sync filter): 12
     * channels start checked, 40 start cleared.
     */
    private void refreshLegend() {
        List<Channel> channels = AbstractDashboardPanel.getDisplayChannels(controller.getSymmetricEngine(), ButtonFactory.DisplayType.BOTH);
        Map<String, Checkbox> oldLegend = checkBoxes;

        checkBoxes = new LinkedHashMap<>();

        VerticalLayout layout = new VerticalLayout();
        layout.getStyle().set("margin", "16px 0 0 0");
        layout.setSizeUndefined();

        int index = 0;
        boolean defaultSetting = channels.size() < 30;
        for (final Channel channel : channels) {
            // Null entries are skipped, and in file sync mode so are channels without the flag.
            // index advances only for kept channels, so swatch colours line up with the colour
            // chosen in getSeriesInfo.
            if (channel != null && (!fileSyncOnly || channel.isFileSyncFlag())) {
                Checkbox checkBox = 
                		new Checkbox(channel.getChannelId());
                if (oldLegend != null && oldLegend.get(channel.getChannelId()) != null) {
                    checkBox.setValue(oldLegend.get(channel.getChannelId()).getValue());
                } else {
                    checkBox.setValue(defaultSetting);
                }
            
                // The intersection cast makes the lambda serializable, as Vaadin component state
                // must be. The listener redraws from the stored data and passes false, so the
                // legend that owns this checkbox is not rebuilt from inside its own event.
                checkBox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>>) event -> {
                    refresh(statsByTime, false);
                });

                HorizontalLayout checkBoxLayout = new HorizontalLayout();
                // The swatch uses the palette slot that getSeriesInfo assigns by position,
                // wrapping by modulo when there are more channels than colours.
                checkBoxLayout.add(new Label("<div style='width: 10px; height: 10px; margin: 3px; display: inline_block; "
        	            		+ "opacity:0.9; border: 1px solid gray; vertical-align: bottom; border-radius: 2px; "
        		                + "background-color: " + colors[index % colors.length] + "'></div>"));
                checkBoxLayout.add(checkBox);
                layout.add(checkBoxLayout);

                checkBoxes.put(channel.getChannelId(), checkBox);
                index++;
            }
        }
        
        // Child 0 is the chart, so a second child can only be the previous legend. Removing it
        // first leaves a single legend column after the rebuild.
        if (getComponentCount() == 2) {
            remove(getComponentAt(1));
        }

        Scroller wrapper = new Scroller();
        wrapper.setHeightFull();
        wrapper.setWidth("12em");
        wrapper.setContent(layout);
        add(wrapper);
    }

    /**
     * Returns all configured channels sorted by channel id, narrowed to file sync channels when
     * fileSyncOnly is set. Here it is used only to compare the channel count with the legend size.
     */
    protected List<Channel> getSortedChannels() {
        List<Channel> channels = new ArrayList<>(controller.getSymmetricEngine().getConfigurationService().getChannels(false).values());
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel o1, Channel o2) {
                return o1.getChannelId().compareTo(o2.getChannelId());
            }
        });
        if (fileSyncOnly) {
            List<Channel> fileSyncChannels = new ArrayList<>();
            for (Channel channel : channels) {
                if (channel.isFileSyncFlag()) {
                    fileSyncChannels.add(channel);
                }
            }
            return fileSyncChannels;
        } else {
            return channels;
        }
    }
    
    public String getName() {
        return controller.getMessage("By Channel");
    }
    
    /**
     * Stores the data, rebuilds the legend if needed, then replaces all datasets with one per
     * checked channel and repaints. Each dataset gets one point per map entry in ascending time
     * order, plus a last point from the engine's live working stats labelled with the current
     * time; 12 buckets give 13 points and 13 labels.
     */
    public void refreshChart(TreeMap<Date, Map<String, ChannelStats>> orderedMap, boolean refreshLegend) {
        
        this.statsByTime = orderedMap;
        
        ISymmetricEngine engine = controller.getSymmetricEngine();
        // The legend check runs only for a started engine, and it fires for a new engine, a
        // missing legend or a changed channel count. this.engine is updated even when
        // refreshLegend is false, so a skipped rebuild is not retried for that engine unless the
        // count differs.
        if (engine != null && engine.isStarted()) {
            if (! engine.equals(this.engine) || checkBoxes == null || getSortedChannels().size() != checkBoxes.size()) {
                if (refreshLegend) {
                    refreshLegend();            
                }
                this.engine = engine;
            }
        }
        
        // Reads the checked channels and their colours from the legend as it stands after any
        // rebuild.
        ChartSeriesInfo seriesInfo = getSeriesInfo();
        
        List<LineDataset> datasets = new ArrayList<>();
        
        // Emptied before the loop; if no channel is checked, the chart ends with no labels and no
        // datasets.
        labels.clear(); 
        if (seriesInfo.getLabels().length > 0) {
            String[] labels = seriesInfo.getLabels();
            String[] colors = seriesInfo.getColors();
            for (int i = 0; i < labels.length; i++) {
                String channel = labels[i];
                String color = colors[i];
                LineDataset dataset = new LineDataset();
                styleDataset(dataset, channel, color);
                datasets.add(dataset);    
               
                if (orderedMap != null) {
                    for (Date time : orderedMap.keySet()) {
                        // A channel missing from a time bucket gives null stats, which
                        // getStatValue turns into 0.
                        ChannelStats stats = orderedMap.get(time).get(channel);
                        dataset.addData(getStatValue(stats));
                        // Only the first dataset adds time labels: once the list holds one label
                        // per bucket, this check fails for later channels.
                        if (this.labels.size() < orderedMap.size()) {
                            this.labels.add(ButtonFactory.formatDate(controller, time, true));
                        }
                    }
                    // This uses the local engine read above, not the field. With no engine, the
                    // extra point is 0.
                    ChannelStats stats = engine != null ? engine.getStatisticManager().getWorkingChannelStats().get(channel) : null;
                    dataset.addData(getStatValue(stats));
                    // Adds the single current-time label that matches the live point. The check
                    // holds only on the first dataset, when the list holds exactly
                    // orderedMap.size() labels.
                    if (this.labels.size() <= orderedMap.size()) {
                        this.labels.add(ButtonFactory.formatDate(controller, new Date(), true));
                    }
                } else {
                    
                    // With no data, draws a zero line from the window start up to now so the x
                    // axis still shows times.
                    Date end = new Date();

                    Calendar startCal = Calendar.getInstance();
                    startCal.add(Calendar.MINUTE, -periodsInMinutes);
                    startCal.set(Calendar.SECOND, 0);
                    startCal.set(Calendar.MILLISECOND, 0);
                    // Snaps the start minute down to a multiple of five; with seconds cleared,
                    // 10:37 becomes 10:35.
                    startCal.set(Calendar.MINUTE, roundToNearestFive(startCal.get(Calendar.MINUTE)));
                    
                    // Integer division keeps the step at 5 minutes for windows under 240 minutes.
                    // A 60-minute window gives 0, raised to 5, for about 12 points; a 1440-minute
                    // window gives 5*12 = 60, for 24 points.
                    int interval = 5 * (periodsInMinutes/120);
                    interval = interval < 5 ? 5 : interval;
                    
                    Date periodStart = startCal.getTime();                
                    
                    while (periodStart.before(end)) {
                        dataset.addData(0);
                        // All datasets share one label list, so only the first dataset adds
                        // labels.
                        if (i == 0) {
                            this.labels.add(ButtonFactory.formatDate(controller, periodStart, true));
                        }
                        periodStart = DateUtils.addMinutes(periodStart, interval);
                    }                    
                }
            }
        }

        // Old datasets are dropped and the new ones added, so unchecked channels disappear on this
        // repaint.
        chartConfig.data().clear();
                
        for (LineDataset dataset : datasets) {
            chartConfig.data().addDataset(dataset);
        }
        
        chart.update();
    }

    /**
     * intValue() drops the fraction of the two-place quotient, so the result is the multiple of
     * five at or below value. For example, 37 gives 7.40, then 7, then 35; 59 gives 11.80, then
     * 11, then 55.
     */
    protected int roundToNearestFive(int value) {
        return 5 * new BigDecimal((value / 5.0)).setScale(2, RoundingMode.HALF_DOWN).intValue();
    }

    protected void styleDataset(LineDataset ds, String label, String color) {
        ds.label(label);
        ds.lineTension(0.);
        ds.pointRadius(0);
        ds.borderColor(color);
        ds.backgroundColor(color);
        ds.fill(true);
        ds.borderWidth(1);
    }
    
    /**
     * Maps the selected statistic name to its counter. Null stats or a name not listed below give
     * 0.
     */
    protected double getStatValue(ChannelStats stat) {
        double doubleValue = 0;
        if (stat != null) {
            if ("Routed Rows".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataRouted();
            } else if ("Unrouted Rows".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataUnRouted();
            } else if ("Extracted Rows".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataExtracted();
            } else if ("Extracted Bytes".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataBytesExtracted();
            } else if ("Extracted Errors".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataExtractedErrors();
            } else if ("Routed Events".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataEventInserted();
            } else if ("Sent Rows".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataSent();
            } else if ("Sent Bytes ".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataBytesSent();
            } else if ("Sent Errors".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataSentErrors();
            } else if ("Loaded Rows".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataLoaded();
            } else if ("Loaded Bytes ".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataBytesLoaded();
            } else if ("Loaded Errors".equals(dataTypeToDisplay)) {
                doubleValue = stat.getDataLoadedErrors();
            }
        }
        return doubleValue;
    }
    
    /**
     * Returns a new array on each call. The order fixes the index used for the default in the
     * constructor, and each entry must match a branch in getStatValue character for character,
     * trailing spaces included.
     */
    public static String[] getDataTypes() {
        String[] dataTypes = {
                "Routed Rows",
                "Routed Events",
                "Unrouted Rows",
                "Extracted Rows",
                "Extracted Bytes",
                "Extracted Errors",
                "Sent Rows",
                "Sent Bytes ",
                "Sent Errors",
                "Loaded Rows",
                "Loaded Bytes ",
                "Loaded Errors"
        };
        return dataTypes;     
    }

    /**
     * Has nothing to release when the application closes.
     */
    public void applicationClosing() {
    }
    
    /**
     * Walks the legend in insertion order and pairs each checked channel with the palette colour
     * at that checkbox's position. Checkboxes at or past the palette length are never plotted,
     * even when checked, so the two arrays are always the same length.
     */
    protected ChartSeriesInfo getSeriesInfo() {
       List<String> selectedChannels = new ArrayList<>();
       List<String> selectedColors = new ArrayList<>();
       int availableColors = colors.length;
       int index = 0;
       if (checkBoxes != null) {
           for (Checkbox checkBox : checkBoxes.values()) {
               if (checkBox.getValue() && index < availableColors) {                    
                   selectedChannels.add(checkBox.getLabel());
                   selectedColors.add(colors[index]);                    
               } 
               index++;
           }
       }       
       ChartSeriesInfo seriesInfo = new ChartSeriesInfo(selectedChannels.toArray(new String[selectedChannels.size()]), 
               selectedColors.toArray(new String[selectedColors.size()]));
       return seriesInfo;
    }
    
    /**
     * Never blocks exit; the closure is not used.
     */
    public boolean isOkToExit(Runnable exitClosure) {
        return true;
    }


    /**
     * The entry point for callers and for the checkbox listeners; it passes both arguments
     * unchanged to refreshChart.
     */
    public void refresh(TreeMap<Date, Map<String, ChannelStats>> orderedMap, boolean refreshLegend) {
        refreshChart(orderedMap, refreshLegend);
    }

    
    /**
     * Only affects the empty-data window, and takes effect on the next refresh.
     */
    public void setPeriodsInMinutes(int periodsInMinutes) {
        this.periodsInMinutes = periodsInMinutes;
    }

    public int getPeriodsInMinutes() {
        return periodsInMinutes;
    }

    /**
     * Takes effect on the next refresh; the name should be one of getDataTypes().
     */
    public void setDataTypeToDisplay(String dataTypeToDisplay) {
        this.dataTypeToDisplay = dataTypeToDisplay;
    }

    public String getDataTypeToDisplay() {
        return dataTypeToDisplay;
    }
    
    /**
     * Takes effect on the next legend rebuild and on the channel-count check in refreshChart.
     */
    public void setFileSyncOnly(boolean fileSyncOnly) {
        this.fileSyncOnly = fileSyncOnly;
    }

    /**
     * Parallel arrays: colors[i] is the line colour for channel labels[i].
     */
    protected class ChartSeriesInfo {
        
        private String[] labels;
        private String[] colors;
        
        public ChartSeriesInfo(String[] labels, String[] colors) {
            this.labels = labels;
            this.colors = colors;
        }
        
        public String[] getLabels() {
            return labels;
        }
        
        public void setLabels(String[] labels) {
            this.labels = labels;
        }
        
        public String[] getColors() {
            return colors;
        }
        
        public void setColors(String[] colors) {
            this.colors = colors;
        }

    } 

}
