/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties that list, and so store, their keys in sorted order.
 */
public class SortedProperties extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        Map<Object, Object> sorted = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableSet(sorted.entrySet());
    }
}
