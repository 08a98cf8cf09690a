/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A part of a chart's configuration: its options by their Chart.js names, and the part that
 * and() returns to.
 */
public abstract class Section<P> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final P parent;

    private final Map<String, Object> values = new LinkedHashMap<>();

    protected Section(P parent) {
        this.parent = parent;
    }

    public P and() {
        return parent;
    }

    protected void put(String name, Object value) {
        values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    protected <S extends Section<?>> S section(String name, S section) {
        Object existing = values.get(name);
        if (existing instanceof Section) {
            return (S) existing;
        }
        values.put(name, section);
        return section;
    }

    /**
     * The options as maps, lists and plain values, ready to be written as JSON.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        values.forEach((name, value) -> json.put(name, toJsonValue(value)));
        return json;
    }

    protected static Object toJsonValue(Object value) {
        if (value instanceof Section) {
            return ((Section<?>) value).toJson();
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(toJsonValue(element));
            }
            return list;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name().toLowerCase();
        }
        return value;
    }
}
