/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.config;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.vaadin.addons.chartjs.data.Data;
import org.vaadin.addons.chartjs.options.BaseOptions;

/**
 * A chart's type, data and options, written as a Chart.js 2 configuration.
 */
public abstract class ChartConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    protected ChartConfig(String type) {
        this.type = type;
    }

    protected abstract Data<?> getData();

    protected abstract BaseOptions<?> getOptions();

    public Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", type);
        json.put("data", getData().toJson());
        json.put("options", getOptions().toJson());
        return json;
    }
}
