/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options.types;

import org.vaadin.addons.chartjs.config.ChartConfig;
import org.vaadin.addons.chartjs.options.BaseOptions;

public class PieChartOptions extends BaseOptions<PieChartOptions> {

    private static final long serialVersionUID = 1L;

    public PieChartOptions(ChartConfig config) {
        super(config);
    }

    public PieChartOptions rotation(double radians) {
        put("rotation", radians);
        return this;
    }

    public PieChartOptions circumference(double radians) {
        put("circumference", radians);
        return this;
    }

    public PieChartOptions cutoutPercentage(double percentage) {
        put("cutoutPercentage", percentage);
        return this;
    }
}
