/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A map with String keys that finds a key in any case and keeps the order and case of insertion.
 */
public class LinkedCaseInsensitiveMap<V> extends LinkedHashMap<String, V> {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> caseInsensitiveKeys = new HashMap<>();

    public LinkedCaseInsensitiveMap() {
    }

    public LinkedCaseInsensitiveMap(int initialCapacity) {
        super(initialCapacity);
    }

    private static String lower(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public V put(String key, V value) {
        String oldKey = caseInsensitiveKeys.put(lower(key), key);
        if (oldKey != null && !oldKey.equals(key)) {
            super.remove(oldKey);
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        map.forEach(this::put);
    }

    @Override
    public boolean containsKey(Object key) {
        return caseInsensitiveKeys.containsKey(lower(key));
    }

    @Override
    public V get(Object key) {
        String realKey = caseInsensitiveKeys.get(lower(key));
        return realKey == null ? null : super.get(realKey);
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    @Override
    public V remove(Object key) {
        String realKey = caseInsensitiveKeys.remove(lower(key));
        return realKey == null ? null : super.remove(realKey);
    }

    @Override
    public void clear() {
        caseInsensitiveKeys.clear();
        super.clear();
    }
}
