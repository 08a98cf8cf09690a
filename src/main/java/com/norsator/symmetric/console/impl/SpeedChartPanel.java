/*
 * Shows sync throughput on a dashboard panel as four half-donut gauges with numeric labels:
 * outgoing and incoming rows per second and KB per second. An "Active" checkbox switches the data
 * source. When checked, rates come from process infos whose status is not OK. When unchecked, they
 * come from summaries of OK batches on the channels chosen for console display. setEngine computes
 * the rates into the shared rate fields, and reload then writes labels and gauges from those
 * fields, so fresh values need setEngine before reload; the checkbox listener calls them in that
 * order.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

/**
 * Dashboard panel holding the rate fields, their labels and one chart with its dataset per
 * direction and unit.
 */
@SuppressWarnings("serial")
public class SpeedChartPanel extends AbstractDashboardPanel {

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Text readouts under the gauges; reload sets their text, with the unit inside a speed-unit
     * span.
     */
    private Label outRowsLabel = new Label();

    private Label outBytesLabel = new Label();

    private Label inRowsLabel = new Label();

    private Label inBytesLabel = new Label();

    /**
     * Rates cached between setEngine and reload, in rows per second or KB per second; active mode
     * stores -1 for a row rate whose calculation throws.
     */
    private Integer outRowsPerSecond = 100;

    private Integer outBytesPerSecond = 0;
    
    private Integer inRowsPerSecond = 0;
    
    private Integer inBytesPerSecond = 0;

    private Checkbox activeCheckbox;
    
    /**
     * Copy of the checkbox state that setEngine reads to pick a data source; the listener keeps it
     * in step.
     */
    private Boolean active;

    /**
     * Full-scale values of the gauges; a rate at or above these fills the arc completely.
     */
    private static final int ROWS_SCALE_MAX = 2500;
    
    private static final int BYTES_SCALE_MAX = 250;
    
    /**
     * Placeholders only: createCharts replaces each chart with a configured one bound to the
     * dataset declared next to it.
     */
    ChartJs outRowsChart = new ChartJs();
    PieDataset outRowsDataset = new PieDataset();

    ChartJs outBytesChart = new ChartJs();
    PieDataset outBytesDataset = new PieDataset();
    
    ChartJs inRowsChart = new ChartJs();
    PieDataset inRowsDataset = new PieDataset();

    ChartJs inBytesChart = new ChartJs();
    PieDataset inBytesDataset = new PieDataset();

    private static final long serialVersionUID = 1L;

    /**
     * Builds the header with the checkbox, then the gauges, then stacks outgoing and incoming
     * sections, each a row of two charts over a row of two labels.
     */
    public SpeedChartPanel(final ConsoleController controller) {
        super("Speed", controller);
        
        this.contentLayout.setSpacing(false);
        
        HorizontalLayout header = new HorizontalLayout();
        
        activeCheckbox = new Checkbox("Active");
        activeCheckbox.addClassName("info-header-summary");
        // Toggling recomputes rates from the new source and redraws right away instead of waiting
        // for the next dashboard cycle.
        activeCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            active = event.getValue();
            setEngine(controller.getSymmetricEngine());
            reload();
        });
        // Starts in the same mode as the checkbox.
        active = activeCheckbox.getValue();
        
        HorizontalLayout headerLayout = createInfoHeader("Speed", new Span("Rate of sync"), new Icon(VaadinIcon.DASHBOARD));
        header.addAndExpand(headerLayout);
        header.add(activeCheckbox);
        header.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, activeCheckbox);
        contentLayout.add(header);

        // Must run before the layouts below are built, since they capture whichever chart objects
        // the fields hold at that moment.
        createCharts();
        
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setPadding(false);
        verticalLayout.setSpacing(false);
        verticalLayout.setSizeFull();
        
        outRowsLabel.addClassName("speed-label");
        outBytesLabel.addClassName("speed-label");
        inRowsLabel.addClassName("speed-label");
        inBytesLabel.addClassName("speed-label");

        Span outgoingSpan = new Span("Outgoing");
        outgoingSpan.addClassName("speed-header");
        outgoingSpan.setWidthFull();
        Span incomingSpan = new Span("Incoming");
        incomingSpan.addClassName("speed-header");
        incomingSpan.setWidthFull();
        
        verticalLayout.add(outgoingSpan);

        HorizontalLayout outCharts = new HorizontalLayout(outRowsChart, outBytesChart);
        outCharts.addClassName("speed-horizontal");
        HorizontalLayout outNums = new HorizontalLayout(outRowsLabel, outBytesLabel);
        outNums.addClassName("speed-horizontal");
        
        verticalLayout.add(outCharts, outNums, incomingSpan);
        
        HorizontalLayout inCharts = new HorizontalLayout(inRowsChart, inBytesChart);
        inCharts.addClassName("speed-horizontal");
        HorizontalLayout inNums = new HorizontalLayout(inRowsLabel, inBytesLabel);
        inNums.addClassName("speed-horizontal");
        
        verticalLayout.add(inCharts, inNums);

        contentLayout.add(verticalLayout);
        contentLayout.expand(verticalLayout);
    }
    
    @Override
    public void refresh() {
    	// Zeroes every rate so a reload without setEngine shows empty gauges.
    	outRowsPerSecond = 0;
    	outBytesPerSecond = 0;
    	inRowsPerSecond = 0;
    	inBytesPerSecond = 0;
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        // The doubles accumulate totals across all matching records before any division; the
        // seconds totals actually hold milliseconds.
        double outTotalRows = 0;
        double outTotalSeconds = 0;
        double outTotalBytes = 0;
        
        double inTotalRows = 0;
        double inTotalSeconds = 0;
        double inTotalBytes = 0;

        // Active mode adds up rows and elapsed time of in-flight work, split by process type into
        // outgoing (extract or transfer for a push job or pull handler) and incoming (load or
        // transfer for a pull job or push handler).
        if (active) {
            long processingOutTime = 0;
            long processingInTime = 0;
            for (ProcessInfo processInfo : controller.getSymmetricEngine().getStatisticManager()
                    .getProcessInfos()) {
                // Process infos with OK status are skipped; other types fall through both branches
                // and count nowhere.
                if (processInfo.getStatus() != ProcessInfo.ProcessStatus.OK) {
                    if (processInfo.getProcessType() == ProcessType.PULL_HANDLER_EXTRACT
                            || processInfo.getProcessType() == ProcessType.PULL_HANDLER_TRANSFER
                            || processInfo.getProcessType() == ProcessType.PUSH_JOB_EXTRACT 
                            || processInfo.getProcessType() == ProcessType.PUSH_JOB_TRANSFER) {
                        // Processes with no rows yet add neither rows nor time, so idle processes
                        // do not dilute the rate.
                        if (processInfo.getTotalDataCount() > 0) {
                            outTotalRows += processInfo.getTotalDataCount();
                            Date endDate = processInfo.getEndTime();
                            // A process with no end time is still running, so its elapsed time is
                            // measured up to now.
                            if (endDate == null) {
                                endDate = new Date();
                            }
                            processingOutTime += (endDate.getTime() - processInfo.getStartTime()
                                    .getTime());
                        } 
                    } else if (processInfo.getProcessType() == ProcessType.PULL_JOB_LOAD
                    		|| processInfo.getProcessType() == ProcessType.PULL_JOB_TRANSFER
                    		|| processInfo.getProcessType() == ProcessType.PUSH_HANDLER_LOAD
                    		|| processInfo.getProcessType() == ProcessType.PUSH_HANDLER_TRANSFER) {
                        if (processInfo.getTotalDataCount() > 0) {
                            inTotalRows += processInfo.getTotalDataCount();
                            Date endDate = processInfo.getEndTime();
                            if (endDate == null) {
                                endDate = new Date();
                            }
                            processingInTime += (endDate.getTime() - processInfo.getStartTime()
                                    .getTime());
                        } 
                    } 
                } 
            }
            try {
                BigDecimal count = new BigDecimal(outTotalRows);
                BigDecimal processingTime = new BigDecimal(processingOutTime);
                // Two significant digits, half up: 1234 rows over 3000 ms gives 0.41133, rounded
                // to 0.41, times 1000 gives 410 rows/s; 5000 rows over 2000 ms gives 2.5, so 2500.
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                // No accumulated time yields a rate of 0 instead of dividing by zero.
                outRowsPerSecond = processingTime.intValue() == 0 ? 0 : (count.divide(processingTime, mc)
                        .multiply(new BigDecimal(1000), mc).intValue());
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // -1 marks a failed calculation; reload prints it as is.
                outRowsPerSecond = -1;
            }
            
            try {
                BigDecimal count = new BigDecimal(inTotalRows);
                BigDecimal processingTime = new BigDecimal(processingInTime);
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                inRowsPerSecond = processingTime.intValue() == 0 ? 0 : (count.divide(processingTime, mc)
                        .multiply(new BigDecimal(1000), mc).intValue());
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                inRowsPerSecond = -1;
            }
            // Process infos supply no byte counts, so both KB rates are zero in this mode.
            inBytesPerSecond = 0;
            outBytesPerSecond = 0;
        } else {
            // Passive mode works from batch summaries with OK status per channel, totalling rows,
            // milliseconds and bytes per direction.
            List<OutgoingBatchSummary> outgoingBatches = controller.getSymmetricEngine()
                    .getOutgoingBatchService()
                    .findOutgoingBatchSummaryByChannel(AbstractBatch.Status.OK);

            List<IncomingBatchSummary> incomingBatches = controller.getSymmetricEngine().getIncomingBatchService()
                .findIncomingBatchSummaryByChannel(AbstractBatch.Status.OK);
    		// Only channels chosen for console display in each direction count; the sets make the
    		// per-summary lookup cheap.
    		Set<String> outDisplayChannels = new HashSet<String>(ButtonFactory.getConsoleDisplayChannelIds(controller.getSymmetricEngine(), ButtonFactory.DisplayType.OUTGOING));
    		Set<String> inDisplayChannels = new HashSet<String>(ButtonFactory.getConsoleDisplayChannelIds(controller.getSymmetricEngine(), ButtonFactory.DisplayType.INCOMING));

            for (OutgoingBatchSummary obs : outgoingBatches) {
        		if (outDisplayChannels.contains(obs.getChannel())) {
	                outTotalRows += obs.getDataCount();
	                outTotalSeconds += obs.getTotalMillis();
	                outTotalBytes += obs.getTotalBytes();
        		}
            }
            for (IncomingBatchSummary ibs : incomingBatches) {
        		if (inDisplayChannels.contains(ibs.getChannel())) {
	                inTotalRows += ibs.getDataCount();
	                inTotalSeconds += ibs.getTotalMillis();
	                inTotalBytes += ibs.getTotalBytes();
        		}
            }

            // Example: 3000 rows, 1500 ms and 2,048,000 bytes give 2000 rows/s and 2000 KB over
            // 1.5 s, cast down to 1333 KB/s. With 0 ms, 0/0 is NaN and casts to 0, while a
            // positive total over 0 ms is infinite and casts to Integer.MAX_VALUE.
            outRowsPerSecond = (int) (outTotalRows / (outTotalSeconds / 1000d));
            outBytesPerSecond = (int) ((outTotalBytes / 1024d) / (outTotalSeconds / 1000d));
            inRowsPerSecond = (int) (inTotalRows / (inTotalSeconds / 1000d));
            inBytesPerSecond = (int) ((inTotalBytes / 1024d) / (inTotalSeconds / 1000d));
        }
    }

    @Override
    public void reload() {
        // Chooses the display mode from the checkbox itself, not from the cached active field.
        if (activeCheckbox.getValue()) {
	        // KB values are not available in active mode
	        inBytesLabel.setText("- - <span class='speed-unit'>KB/Sec</span>");
	        outBytesLabel.setText("- - <span class='speed-unit'>KB/Sec</span>");
	        
	        // In active mode a zero rate shows as dashes, since it only means nothing was
	        // measured.
	        if (outRowsPerSecond == 0) {
	            outRowsLabel.setText("- - <span class='speed-unit'>Rows/Sec</span>");
	        } else {
	            outRowsLabel.setText(outRowsPerSecond +" <span class='speed-unit'>Rows/Sec</span>");
	        }
	        if (inRowsPerSecond == 0) {
	            inRowsLabel.setText("- - <span class='speed-unit'>Rows/Sec</span>");
	        } else {
	            inRowsLabel.setText(inRowsPerSecond +" <span class='speed-unit'>Rows/Sec</span>");
	        }
		} else {
	        // Passive mode prints every rate, zero included.
	        outRowsLabel.setText(outRowsPerSecond +" <span class='speed-unit'>Rows/Sec</span>");
	        inRowsLabel.setText(inRowsPerSecond +" <span class='speed-unit'>Rows/Sec</span>");
	        inBytesLabel.setText(inBytesPerSecond +" <span class='speed-unit'>KB/Sec</span>");
	        outBytesLabel.setText(outBytesPerSecond +" <span class='speed-unit'>KB/Sec</span>");
		}

        // Row gauges use the row ceiling and byte gauges the KB ceiling, picked by the boolean
        // argument.
        updateChart(outRowsDataset, true, outRowsPerSecond, outRowsChart);
        updateChart(outBytesDataset, false, outBytesPerSecond, outBytesChart);
        updateChart(inRowsDataset, true, inRowsPerSecond, inRowsChart);
        updateChart(inBytesDataset, false, inBytesPerSecond, inBytesChart);
    }
    
    /**
     * Each dataset holds two slices, the rate and the rest of the scale, which together make up
     * the half donut.
     */
    protected void updateChart(PieDataset dataSet, boolean rows, Integer rowsPerSecond, ChartJs chart) {
    	// Clearing first keeps the dataset at exactly two entries across repeated reloads.
    	if(dataSet.getData() != null) {
    		dataSet.getData().clear();    		
    	}
    	
    	int max = rows ? ROWS_SCALE_MAX : BYTES_SCALE_MAX; 
    	// Example: 400 rows/s gives slices 400 and 2100; 300 KB/s against the 250 ceiling gives
    	// -50, clamped to 0, so the arc shows full.
    	int diff = max - rowsPerSecond;
        dataSet.addData(rowsPerSecond);
        dataSet.addData(diff < 0 ? 0 : diff);

        // Pushes the changed dataset to the client chart.
        chart.update();    	
    }

    protected void createCharts() {
        outRowsChart = createChart(outRowsDataset, "Rows/S");
        outBytesChart = createChart(outBytesDataset, "KB/S");
        inRowsChart = createChart(inRowsDataset, "Rows/S");
        inBytesChart = createChart(inBytesDataset, "KB/S");
    }
    
    /**
     * Builds a half-donut gauge around the given dataset. The text is set as the title but never
     * displayed.
     */
    protected ChartJs createChart(PieDataset dataSet, String text) {
        DonutChartConfig config = new DonutChartConfig();

        // Two labels, one per slice: the rate and the unnamed remainder.
        config.data().labels("rate", "").addDataset(dataSet).and();

        // Rotation and circumference of pi radians leave the upper half of the ring; legend and
        // tooltips are off, and zero-length animation makes each update draw at once.
        config.options().legend().display(false).and()
        	// cut off half of the doughnut
        	.rotation(Math.PI)
        	.circumference(Math.PI)
        	.tooltips().enabled(false).and()
            .title().display(false).text(text).and()
            .animation().animateScale(false).animateRotate(false).duration(0).and()
    			// size of the inner cutout of the doughnut
                .cutoutPercentage(15.0)
                .maintainAspectRatio(false)
            	.responsive(true)
                .done();
        
        // Colors follow slice order: green for the rate, light grey for the remaining scale.
        String[] colors = new String[] {"#81C784", "#f2f2f2"};
        dataSet.backgroundColor(colors);
        dataSet.borderColor("#c4c4c4", "#c4c4c4");
        dataSet.borderWidth(1, 1);

        ChartJs chart = new ChartJs(config);
        
        return chart;
    }

}
