/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options.types;

import org.vaadin.addons.chartjs.config.ChartConfig;
import org.vaadin.addons.chartjs.options.BaseOptions;
import org.vaadin.addons.chartjs.options.scale.Scales;

public class LineChartOptions extends BaseOptions<LineChartOptions> {

    private static final long serialVersionUID = 1L;

    public LineChartOptions(ChartConfig config) {
        super(config);
    }

    public Scales<LineChartOptions> scales() {
        return section("scales", new Scales<>(this));
    }
}
