/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Colours are given per bar.
 */
public class BarDataset extends Dataset<BarDataset> {

    private static final long serialVersionUID = 1L;

    public BarDataset backgroundColor(String... colors) {
        put("backgroundColor", new ArrayList<>(Arrays.asList(colors)));
        return this;
    }
}
