/*
 * Renders a filled line chart of how many items one named job processed per time period, inside a
 * full-size horizontal layout. The constructor builds the chart configuration once and gives it
 * the labels list. Each refresh call rebuilds the labels and a single dataset, swaps that dataset
 * into the config and updates the chart. Given a period map, the chart plots one point per period,
 * plus one point labeled with the current time when the engine's working stats include this job.
 * Given null, it plots zero-valued points spaced over the last periodsInMinutes minutes.
 */
package com.norsator.symmetric.console.ui.graph;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.symmetric.statistic.JobStatsByPeriodMap;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.Tooltips;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;
import org.vaadin.addons.chartjs.options.types.LineChartOptions;

public class JobStatsGraph extends HorizontalLayout {

    private static final long serialVersionUID = 1L;
    
    /**
     * Used to format axis dates and to reach the engine's statistic manager for the job's
     * in-progress counts.
     */
    protected ConsoleController controller;
    /**
     * Matched against working JobStats names to pick the trailing current-time point; the period
     * map is not filtered by it.
     */
    protected String jobName;
    protected ChartJs chart;
    protected LineChartConfig chartConfig;
    /**
     * Cleared at the start of each refresh and then refilled, so labels always match the data.
     */
    protected List<String> labels = new ArrayList<>();
    /**
     * Length of the zero-filled fallback window; read only when refresh receives a null map.
     */
    protected int periodsInMinutes=60;
    
    public JobStatsGraph(ConsoleController controller, String jobName) {
        super();
        this.controller = controller;
        this.jobName = jobName;
        setSizeFull();
        chartConfig = new LineChartConfig();
        // The config gets this list object once; refresh clears and refills the same object
        // instead of assigning a new list to the field.
        chartConfig.data().labelsAsList(labels);
        // A zero-length animation makes each update redraw at once. The legend is off because
        // refresh always installs exactly one dataset. The Y axis starts at zero.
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
                        .add(Axis.X, new CategoryScale()
                                .display(true)
                                .ticks().fontSize(9).and()
                                .scaleLabel()
                                    .display(false)
                                    .and()
                                .position(Position.BOTTOM))
                        .add(Axis.Y, new LinearScale()
                                .display(true)
                                .scaleLabel()
                                    .display(false)
                                    .and()
                                .ticks().beginAtZero(true)
                                .fontSize(9)
                                .and()
                                .position(Position.LEFT)
                                ).and()
                    .maintainAspectRatio(false)
                    .done();
        
        chart = new ChartJs(chartConfig);
        chart.setSizeFull();
        chart.getElement().getStyle().set("margin-left", "15px");
        addAndExpand(chart);

    }
    
    /**
     * Rebuilds everything on each call: labels and the dataset are rebuilt, then the config's
     * datasets are replaced and the chart is updated.
     */
    public void refresh(JobStatsByPeriodMap orderedMap) {
        labels.clear();
        LineDataset dataset = new LineDataset();
        // Straight segments with no point markers, filled under the line in a single color.
        dataset.lineTension(0.0);
        dataset.pointRadius(0);
        dataset.borderColor("#1676F3");
        dataset.backgroundColor("#1676F3");
        dataset.fill(true);
        dataset.borderWidth(1);
        if (orderedMap != null) {
            // Points follow the map's key iteration order, so that order sets the x-axis order.
            Set<Date> periods = orderedMap.keySet();
            for (Date date : periods) {
                JobStats jobStats = orderedMap.get(date);
                dataset.addData(Double.valueOf(jobStats.getProcessedCount()));
                // Labels was just cleared and the keys are distinct, so this adds one label per
                // period and keeps labels and data the same length.
                if (labels.size() < orderedMap.size()) {
                    labels.add(ButtonFactory.formatDate(controller, date, true));    
                }
            }
            // Appends the job's count from stats still being gathered, as one extra point after
            // the completed periods.
            List<JobStats> jobStatsList = controller.getSymmetricEngine().getStatisticManager()
                    .getWorkingJobStats();
            for (JobStats jobStats : jobStatsList) {
                if (jobStats.getJobName().equals(this.jobName)) {
                    dataset.addData(Double.valueOf(jobStats.getProcessedCount()));
                    // After the loop, labels.size() equals the map size, so this passes and the
                    // current-time label pairs with the extra data point.
                    if (labels.size() <= orderedMap.size()) {
                        labels.add(ButtonFactory.formatDate(controller, new Date(), true));     
                    }
                    // Only the first JobStats with a matching name contributes; with no match the
                    // chart shows just the periods.
                    break;
                }
            }
        } else {
            Date endDate = new Date();
            Calendar startCal = Calendar.getInstance();
            startCal.add(Calendar.MINUTE, -periodsInMinutes);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            // Seconds and milliseconds are zeroed and the minute is rounded down; at 10:37:20 with
            // 60 minutes, the start becomes 9:35:00.
            startCal.set(Calendar.MINUTE, roundToMultipleOfFive(startCal.get(Calendar.MINUTE)));
            
            // Integer division: 60 gives 30/60 = 0, which is raised to 5 below; 1440 gives
            // 720/60*5, a 60-minute step.
            int blankDataSetInterval = (periodsInMinutes/2/60)*5;
            blankDataSetInterval = blankDataSetInterval < 5 ? 5 : blankDataSetInterval;
            
            Date startDate = startCal.getTime();
            // Continuing the 9:35 example with now at 10:37:20 and 5-minute steps, points run from
            // 9:35 through 10:35, thirteen in all.
            while (startDate.before(endDate)) {
                dataset.addData(0);
                labels.add(ButtonFactory.formatDate(controller, startDate, true));
                // advance by one interval
                startDate = DateUtils.addMinutes(startDate, blankDataSetInterval);
            }

        }
        // Clearing first leaves exactly one dataset in the config however often refresh runs.
        chartConfig.data().clear();
        chartConfig.data().addDataset(dataset);
        chart.update();
    }

    /**
     * For a non-negative num, returns the largest multiple of five not above it. num/5.0 only has
     * fractions .0, .2, .4, .6 or .8, so the two-place scaling never rounds up and intValue
     * truncates. For example, 37 gives 7.40, then 7, then 35.
     */
    protected int roundToMultipleOfFive(int num) {
        double testVal = num / 5.0;
        BigDecimal bd = new BigDecimal(testVal);          
        bd = bd.setScale(2, RoundingMode.HALF_DOWN);
        return 5*bd.intValue();
    }

    /**
     * Affects only the null-map fallback, from the next refresh call on.
     */
    public void setPeriodsInMinutes(int periodsInMinutes) {
        this.periodsInMinutes = periodsInMinutes;
    }

    
}
