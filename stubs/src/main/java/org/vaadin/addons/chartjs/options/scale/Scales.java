/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options.scale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.vaadin.addons.chartjs.options.Section;

/**
 * The x and y axes, in the order they were added.
 */
public class Scales<P> extends Section<P> {

    private static final long serialVersionUID = 1L;

    private final List<BaseScale<?>> xAxes = new ArrayList<>();

    private final List<BaseScale<?>> yAxes = new ArrayList<>();

    public Scales(P parent) {
        super(parent);
    }

    public Scales<P> add(Axis axis, BaseScale<?> scale) {
        (axis == Axis.X ? xAxes : yAxes).add(scale);
        return this;
    }

    @Override
    public Map<String, Object> toJson() {
        Map<String, Object> json = super.toJson();
        json.put("xAxes", toJsonValue(xAxes));
        json.put("yAxes", toJsonValue(yAxes));
        return json;
    }
}
