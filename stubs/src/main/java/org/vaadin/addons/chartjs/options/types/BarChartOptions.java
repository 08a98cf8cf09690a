/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options.types;

import org.vaadin.addons.chartjs.config.ChartConfig;
import org.vaadin.addons.chartjs.options.BaseOptions;

public class BarChartOptions extends BaseOptions<BarChartOptions> {

    private static final long serialVersionUID = 1L;

    public BarChartOptions(ChartConfig config) {
        super(config);
    }
}
