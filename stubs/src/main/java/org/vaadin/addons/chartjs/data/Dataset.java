/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.vaadin.addons.chartjs.options.Section;

/**
 * One series of values; D is the concrete dataset type that the methods return.
 */
public abstract class Dataset<D extends Dataset<D>> extends Section<Void> {

    private static final long serialVersionUID = 1L;

    private final List<Double> data = new ArrayList<>();

    protected Dataset() {
        super(null);
    }

    @SuppressWarnings("unchecked")
    protected D self() {
        return (D) this;
    }

    public D addData(double value) {
        data.add(value);
        return self();
    }

    /**
     * The values themselves, which callers may clear and refill.
     */
    public List<Double> getData() {
        return data;
    }

    @Override
    public Map<String, Object> toJson() {
        Map<String, Object> json = super.toJson();
        json.put("data", new ArrayList<>(data));
        return json;
    }
}
