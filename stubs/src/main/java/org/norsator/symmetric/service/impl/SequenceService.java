/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.ISequenceService;

/**
 * Named counters, kept in the sequence table.
 */
public class SequenceService extends AbstractService implements ISequenceService {

    public SequenceService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public synchronized long nextVal(String name) {
        if (getSqlTemplate().update("update " + tableName("sequence") + " set current_value = current_value + 1 where sequence_name = ?",
                name) == 0) {
            getSqlTemplate().update("insert into " + tableName("sequence") + " (sequence_name, current_value) values (?, ?)", name, 1);
        }
        return getSqlTemplate().queryForLong("select current_value from " + tableName("sequence") + " where sequence_name = ?", name);
    }
}
