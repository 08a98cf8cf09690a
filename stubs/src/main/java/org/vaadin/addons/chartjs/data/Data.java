/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.vaadin.addons.chartjs.options.Section;

/**
 * The labels and datasets of a chart. A list handed to labelsAsList is kept, so its later
 * changes show at the next update.
 */
public class Data<C> extends Section<C> {

    private static final long serialVersionUID = 1L;

    private List<String> labels = new ArrayList<>();

    private final List<Dataset<?>> datasets = new ArrayList<>();

    public Data(C config) {
        super(config);
    }

    public Data<C> labels(String... labels) {
        this.labels = new ArrayList<>(Arrays.asList(labels));
        return this;
    }

    public Data<C> labelsAsList(List<String> labels) {
        this.labels = labels;
        return this;
    }

    public Data<C> addDataset(Dataset<?> dataset) {
        datasets.add(dataset);
        return this;
    }

    /**
     * Removes every dataset; the labels stay.
     */
    public Data<C> clear() {
        datasets.clear();
        return this;
    }

    @Override
    public Map<String, Object> toJson() {
        Map<String, Object> json = super.toJson();
        json.put("labels", new ArrayList<>(labels));
        json.put("datasets", toJsonValue(datasets));
        return json;
    }
}
