/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.config;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * Told about each trigger as the engine synchronizes its capture configuration.
 */
public interface ITriggerCreationListener extends IExtensionPoint {

    void syncTriggersStarted();

    void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory history);

    void triggerChecked(int triggersToSync, int triggersSynced);

    void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex);

    void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory oldHistory);

    default void tableDoesNotExist(int triggersToSync, int triggersSynced, Trigger trigger) {
    }

    void syncTriggersEnded();
}
