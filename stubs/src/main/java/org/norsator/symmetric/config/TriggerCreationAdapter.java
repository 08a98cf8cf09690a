/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.config;

import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * A trigger creation listener that ignores every event.
 */
public class TriggerCreationAdapter implements ITriggerCreationListener {

    @Override
    public void syncTriggersStarted() {
    }

    @Override
    public void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory history) {
    }

    @Override
    public void triggerChecked(int triggersToSync, int triggersSynced) {
    }

    @Override
    public void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex) {
    }

    @Override
    public void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory oldHistory) {
    }

    @Override
    public void syncTriggersEnded() {
    }
}
