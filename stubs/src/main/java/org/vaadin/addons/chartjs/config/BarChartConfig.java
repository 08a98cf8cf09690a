/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.data.Data;
import org.vaadin.addons.chartjs.options.types.BarChartOptions;

public class BarChartConfig extends ChartConfig {

    private static final long serialVersionUID = 1L;

    private final Data<BarChartConfig> data = new Data<>(this);

    private final BarChartOptions options = new BarChartOptions(this);

    public BarChartConfig() {
        this("bar");
    }

    protected BarChartConfig(String type) {
        super(type);
    }

    public Data<BarChartConfig> data() {
        return data;
    }

    public BarChartOptions options() {
        return options;
    }

    @Override
    protected Data<?> getData() {
        return data;
    }

    @Override
    protected BarChartOptions getOptions() {
        return options;
    }
}
