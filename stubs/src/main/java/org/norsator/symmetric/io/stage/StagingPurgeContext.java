/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the batch staging extensions share during one clean.
 */
public class StagingPurgeContext {

    protected Map<String, Object> values = new HashMap<>();

    public Object getContextValue(String key) {
        return values.get(key);
    }

    public void putContextValue(String key, Object value) {
        values.put(key, value);
    }
}
