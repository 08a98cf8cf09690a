/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Pairs keys and values by position; extra values are ignored.
     */
    public static <T> Map<String, T> toMap(String[] keys, T[] values) {
        Map<String, T> map = new HashMap<>();
        for (int i = 0; i < keys.length && values != null && i < values.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static <E> void mergeArrayIntoCollection(Object array, Collection<E> collection) {
        if (array != null) {
            for (Object element : (Object[]) array) {
                collection.add((E) element);
            }
        }
    }
}
