/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.cache;

/**
 * Caches of configuration read from the database.
 */
public interface ICacheManager {

    boolean isUsingTargetExternalId(boolean refreshCache);

    void flushNodeGroupLinks();
}
