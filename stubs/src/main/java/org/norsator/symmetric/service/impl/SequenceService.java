/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.ISequenceService;

/**
 * Named counters, kept in memory; the data counter starts above the highest data id stored.
 */
public class SequenceService extends AbstractService implements ISequenceService {

    protected Map<String, Long> values = new HashMap<>();

    public SequenceService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public synchronized long nextVal(String name) {
        Long current = values.get(name);
        if (current == null) {
            current = "data".equals(name) ? getSqlTemplate().queryForLong("select coalesce(max(data_id), 0) from " + tableName("data")) : 0L;
        }
        values.put(name, current + 1);
        return current + 1;
    }
}
