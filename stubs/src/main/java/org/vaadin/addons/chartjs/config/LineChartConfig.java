/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.data.Data;
import org.vaadin.addons.chartjs.options.types.LineChartOptions;

public class LineChartConfig extends ChartConfig {

    private static final long serialVersionUID = 1L;

    private final Data<LineChartConfig> data = new Data<>(this);

    private final LineChartOptions options = new LineChartOptions(this);

    public LineChartConfig() {
        this("line");
    }

    protected LineChartConfig(String type) {
        super(type);
    }

    public Data<LineChartConfig> data() {
        return data;
    }

    public LineChartOptions options() {
        return options;
    }

    @Override
    protected Data<?> getData() {
        return data;
    }

    @Override
    protected LineChartOptions getOptions() {
        return options;
    }
}
