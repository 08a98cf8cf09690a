/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.config;

/**
 * A pie chart with a hole in the middle.
 */
public class DonutChartConfig extends PieChartConfig {

    private static final long serialVersionUID = 1L;

    public DonutChartConfig() {
        super("doughnut");
    }
}
