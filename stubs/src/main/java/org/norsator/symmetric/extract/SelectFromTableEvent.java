/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.extract;

import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * A request to extract a whole table, e.g. for an initial load.
 */
public class SelectFromTableEvent {

    protected TriggerRouter triggerRouter;

    protected TriggerHistory triggerHistory;

    protected String initialLoadSelect;

    public SelectFromTableEvent(TriggerRouter triggerRouter, TriggerHistory triggerHistory, String initialLoadSelect) {
        this.triggerRouter = triggerRouter;
        this.triggerHistory = triggerHistory;
        this.initialLoadSelect = initialLoadSelect;
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public String getInitialLoadSelect() {
        return initialLoadSelect;
    }
}
