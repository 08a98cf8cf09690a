/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values shared by the parties of one unit of work.
 */
public class Context {

    protected Map<String, Object> context = new HashMap<>();

    public Object get(String name) {
        return context.get(name);
    }

    public void put(String name, Object value) {
        context.put(name, value);
    }

    public Object remove(String name) {
        return context.remove(name);
    }
}
