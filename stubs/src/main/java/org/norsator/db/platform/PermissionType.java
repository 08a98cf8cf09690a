/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

/**
 * A database permission the engine needs.
 */
public enum PermissionType {
    CREATE_TABLE, ALTER_TABLE, DROP_TABLE, CREATE_TRIGGER, DROP_TRIGGER, LOG_MINE
}
