/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Colours and border widths are given per slice.
 */
public class PieDataset extends Dataset<PieDataset> {

    private static final long serialVersionUID = 1L;

    public PieDataset backgroundColor(String... colors) {
        put("backgroundColor", new ArrayList<>(Arrays.asList(colors)));
        return this;
    }

    public PieDataset borderColor(String... colors) {
        put("borderColor", new ArrayList<>(Arrays.asList(colors)));
        return this;
    }

    public PieDataset borderWidth(int... widths) {
        put("borderWidth", Arrays.stream(widths).boxed().collect(java.util.stream.Collectors.toList()));
        return this;
    }
}
