/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.config;

import org.vaadin.addons.chartjs.data.Data;
import org.vaadin.addons.chartjs.options.types.PieChartOptions;

public class PieChartConfig extends ChartConfig {

    private static final long serialVersionUID = 1L;

    private final Data<PieChartConfig> data = new Data<>(this);

    private final PieChartOptions options = new PieChartOptions(this);

    public PieChartConfig() {
        this("pie");
    }

    protected PieChartConfig(String type) {
        super(type);
    }

    public Data<PieChartConfig> data() {
        return data;
    }

    public PieChartOptions options() {
        return options;
    }

    @Override
    protected Data<?> getData() {
        return data;
    }

    @Override
    protected PieChartOptions getOptions() {
        return options;
    }
}
