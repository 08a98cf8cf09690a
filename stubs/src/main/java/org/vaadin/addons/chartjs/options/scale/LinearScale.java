/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options.scale;

public class LinearScale extends BaseScale<LinearScale> {

    private static final long serialVersionUID = 1L;

    public LinearScale() {
        super("linear");
    }
}
