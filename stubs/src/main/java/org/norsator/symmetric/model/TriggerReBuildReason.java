/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

public enum TriggerReBuildReason {
    NEW_TRIGGERS, TABLE_SCHEMA_CHANGED, TABLE_SYNC_CONFIGURATION_CHANGED, FORCED, TRIGGERS_MISSING, TRIGGER_HIST_MISSING
}
