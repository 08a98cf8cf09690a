/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.extract;

import org.norsator.symmetric.model.TriggerHistory;

/**
 * How to select the rows of a table for extraction.
 */
public class SelectFromTableOptions {

    protected TriggerHistory triggerHistory;

    protected String whereClause;

    protected int maxBatchSize = 10000;

    public SelectFromTableOptions triggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
        return this;
    }

    public SelectFromTableOptions whereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }
}
